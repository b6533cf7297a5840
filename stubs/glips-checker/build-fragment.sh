#!/bin/sh
# Builds the STAND-IN GLIPS checker as a fragment of fr.zallavel.glips.platform into the folder
# given (e.g. "$BUILD_DIR/bundles"): linux/g2g and linux/GlipsChecker.java, which GlipsPlugin
# copies from its bundle's /linux folder into its state location.
#   usage: stubs/glips-checker/build-fragment.sh <folder>
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=$(mkdir -p "${1:?usage: build-fragment.sh <folder>}" && cd "$1" && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir "$tmp/linux"
cp "$here/g2g" "$here/GlipsChecker.java" "$tmp/linux/"
jar --create --file "$out/fr.zallavel.glips.platform.glipschecker_1.0.0.jar" --manifest "$here/MANIFEST.MF" -C "$tmp" linux
