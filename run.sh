#!/usr/bin/env bash
# Starts the DradaLia Pro workbench with the plug-in and the bundles that `mvn package` put into target/.
# Its arguments go to java, e.g. -Dcom.dradalia.allowLSLocationOverride=true -Dcom.dradalia.LSLocation=http://localhost:8080
# The tests give the plug-in's folders in PLUGIN, and --config to write the configuration alone.
t=$(cd "$(dirname "$0")/target" && pwd) || exit 1
mkdir -p "$t/run/config"
bundles=$(ls -d "$t"/bundles/*.jar ${PLUGIN:-"$t"/com.dradalia.treeagepro.update-*[0-9].jar} | grep -v /org.eclipse.osgi- |
	sed -E 's/^/reference\\:file\\:/; /(equinox\.common|felix\.scr|equinox\.event)-/s/$/@2:start/; /core\.runtime-/s/$/@start/' | paste -sd,)
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.product=com.dradalia.treeagepro.update.product\n' "$bundles" > "$t/run/config/config.ini"
[ "$1" = --config ] && exit
# EclipseStarter's own main keeps the framework running after the workbench closes: this one exits with it.
echo 'class Start { public static void main(String[] a) throws Exception {
	System.exit(org.eclipse.core.runtime.adaptor.EclipseStarter.run(a, null) instanceof Integer code ? code : 13); } }' > "$t/run/Start.java"
exec java "$@" -cp "$t"/bundles/org.eclipse.osgi-*.jar "$t/run/Start.java" -configuration "$t/run/config" -data "$t/run/workspace" -consoleLog -clean
