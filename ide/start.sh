#!/usr/bin/env bash
# Builds the project's bundles and an Eclipse IDE from Maven Central bundles, then starts the
# workbench on the workspace folder given as first argument. Further arguments go to Eclipse.
#   BUILD_DIR   where Maven builds the project (default: target)
#   GLIPS_NO_START=1   only build and write the configuration
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
ws=$(mkdir -p "${1:?usage: ide/start.sh <workspace folder> [eclipse arguments]}" && cd "$1" && pwd)
shift
build=${BUILD_DIR:-$root/target}
runtime=$here/target/runtime
conf=$ws.configuration

mvn -q -f "$root/pom.xml" package -DskipTests -Dbuild.dir="$build"
# The stand-in GLIPS checker, as a fragment of the platform bundle (linux/g2g)
"$root/stubs/glips-checker/build-fragment.sh" "$build/bundles"

# The IDE bundles, fetched once; the jars that are not bundles are wrapped with bnd
if [ ! -f "$runtime/.done" ]; then
  rm -rf "$runtime" && mkdir -p "$runtime/plugins" "$runtime/raw"
  mvn -q -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$runtime/raw"
  mvn -q dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:6.4.0 -DoutputDirectory="$runtime"
  mvn -q dependency:copy -Dartifact=org.eclipse.platform:org.eclipse.equinox.launcher:1.6.900 -DoutputDirectory="$runtime"
  wrap() { # jar symbolic-name version
    printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$3" > "$runtime/wrap.bnd"
    java -jar "$runtime/biz.aQute.bnd-6.4.0.jar" wrap -p "$runtime/wrap.bnd" -b "$2" -v "$3" \
      -o "$runtime/plugins/$2.jar" "$runtime/raw/$1"
  }
  for m in css util i18n constants shared-resources; do wrap batik-$m-1.17.jar org.apache.batik.$m 1.17.0; done
  wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0
  wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0
  wrap commons-logging-1.0.4.jar org.apache.commons.logging 1.0.4
  wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0
  rm "$runtime"/raw/{batik-*,xmlgraphics-*,xml-apis-ext-*,commons-logging-*,commons-jxpath-*,animal-sniffer-*}
  mv "$runtime"/raw/*.jar "$runtime/plugins/" && rmdir "$runtime/raw"
  touch "$runtime/.done"
fi

# config.ini: every bundle by reference; fragments without a start level
mkdir -p "$conf" && rm -rf "$conf/org.eclipse.osgi"
bundles=()
for jar in "$runtime"/plugins/*.jar "$build"/bundles/*.jar; do
  case $(basename "$jar") in
    org.eclipse.osgi-[0-9]*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) level=@2:start ;;
    org.eclipse.core.runtime-*|fr.zallavel.*) level=@4:start ;;
    *) level=@4 ;;
  esac
  unzip -p "$jar" META-INF/MANIFEST.MF | grep -q '^Fragment-Host' && level=
  bundles+=("reference:file:$jar$level")
done
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$conf/config.ini"

# The master password of the secure storage (server password), made once for this configuration
[ -f "$conf/secure-storage.password" ] || { head -c 24 /dev/urandom | base64 > "$conf/secure-storage.password"; chmod 600 "$conf/secure-storage.password"; }

[ -n "${GLIPS_NO_START:-}" ] && exit 0
# The Eclipse launcher shuts the framework down and ends the process with the workbench's exit code
exec java -Dosgi.framework="file:$(ls "$runtime"/plugins/org.eclipse.osgi-[0-9]*.jar)" -jar "$runtime/org.eclipse.equinox.launcher-1.6.900.jar" \
  -configuration "$conf" -data "$ws" -consoleLog -eclipse.password "$conf/secure-storage.password" -eclipse.keyring "$conf/secure_storage" "$@"
