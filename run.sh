#!/usr/bin/env bash
# Starts the DradaLia Pro workbench with the plug-in and the bundles that `mvn package` put into target/.
# Its arguments go to java, e.g. -Dcom.dradalia.allowLSLocationOverride=true -Dcom.dradalia.LSLocation=http://localhost:8080
t=$(cd "$(dirname "$0")/target" && pwd) || exit 1
mkdir -p "$t/run/config"
bundles=$(ls "$t"/bundles/*.jar "$t"/com.dradalia.treeagepro.update-*[0-9].jar | grep -v /org.eclipse.osgi- |
	sed -E 's/^/reference\\:file\\:/; /(equinox\.common|felix\.scr|equinox\.event)-/s/$/@2:start/; /core\.runtime-/s/$/@start/' | paste -sd,)
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.product=com.dradalia.treeagepro.update.product\n' "$bundles" > "$t/run/config/config.ini"
exec java "$@" -cp "$t"/bundles/org.eclipse.osgi-*.jar org.eclipse.core.runtime.adaptor.EclipseStarter \
	-configuration "$t/run/config" -data "$t/run/workspace" -consoleLog
