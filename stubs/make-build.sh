#!/usr/bin/env bash
# Makes a build for the update server stand-in in the folder $1, e.g. FOLDER/dradaliapro/linux/amd64/25.2.0
# (the arch as Java names it: amd64 or aarch64): a silent.xml with the installer's placeholders, and a
# jre.tar.gz whose jre/bin/java stands in for the vendor's installer: it records its arguments and the
# silent.xml it was given into installed.txt beside it.
set -e
mkdir -p "$1/jre/bin"
cd "$1"
cat > silent.xml <<'XML'
<silent><installPath>@INSTALL_PATH@</installPath><tpnlsHostName>@TPNLS_HOST_NAME@</tpnlsHostName><useTpnls>@USE_TPNLS@</useTpnls><installExcelAddInOnStartup>@INSTALL_EXCEL_ADDIN_ON_STARTUP@</installExcelAddInOnStartup></silent>
XML
printf '#!/bin/sh\n# Stand-in for the vendor installer\n{ echo "$*"; cat "$4"; } > installed.txt\n' > jre/bin/java
chmod +x jre/bin/java
tar czf jre.tar.gz jre
rm -r jre
