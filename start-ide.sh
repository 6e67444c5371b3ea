#!/bin/bash
# start-ide.sh [WORKSPACE]: builds the plug-in and starts the Eclipse IDE with it installed, from
# the bundles that the build resolves. TALDATO_DIR defaults to this checkout's stubs/.
set -e
here=$(cd "$(dirname "$0")" && pwd)
ide=$here/target/ide
export TALDATO_DIR=${TALDATO_DIR:-$here/stubs}
mvn -q -B -f "$here/pom.xml" package -DskipTests
rm -rf "$ide"
mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$ide/plugins"
swt=$(ls "$ide"/plugins/org.eclipse.swt-[0-9]*.jar); swt=${swt##*-}
mvn -q -B -f "$here/pom.xml" dependency:copy -DoutputDirectory="$ide/plugins" \
  -Dartifact=org.eclipse.platform:org.eclipse.swt.gtk.linux.$(uname -m):${swt%.jar}
cp "$here"/target/com.taldato.sosplugin-*.jar "$ide/plugins/"
bundles=
for jar in "$ide"/plugins/*.jar; do
  unzip -p "$jar" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName || continue
  case ${jar##*/} in
    org.eclipse.osgi-[0-9]*) framework=$jar; continue ;;
    org.eclipse.equinox.launcher-[0-9]*) launcher=$jar; continue ;;
    org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|org.apache.felix.scr-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles=$bundles${bundles:+,}reference:file:$jar$start
done
mkdir -p "$ide/configuration"
printf '%s\n' "osgi.bundles=$bundles" osgi.bundles.defaultStartLevel=4 \
  eclipse.application=org.eclipse.ui.ide.workbench > "$ide/configuration/config.ini"
exec java -Dosgi.framework="file:$framework" -jar "$launcher" -configuration "$ide/configuration" \
  -data "${1:-$here/workspace}" -consoleLog
