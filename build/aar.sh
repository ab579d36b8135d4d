#!/bin/bash
# Unpack every AAR that maven-dependency-plugin copied to target/aar-files, put each classes.jar's
# content into target/classes (so javac and surefire see it), and run aapt over app res + all AAR res,
# generating R.java for the app package and every library package, plus the .ap_ Robolectric loads.
# usage: aar.sh <project.build.directory> <project.basedir> <framework-res.apk>
set -euo pipefail; shopt -s nullglob
T=$1; B=$2; FW=$3
cd "$T"
rm -rf aar generated-sources/r; mkdir -p aar classes generated-sources/r
res=(); pkgs=()
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aar/$n"; unzip -q -o "$f" -d "aar/$n"
  if [ -f "aar/$n/classes.jar" ]; then unzip -q -o "aar/$n/classes.jar" -d classes; fi
  if [ -d "aar/$n/libs" ]; then for j in "aar/$n"/libs/*.jar; do unzip -q -o "$j" -d classes; done; fi
  if [ -f "aar/$n/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
  if [ -d "aar/$n/res" ] && [ -n "$(ls -A "aar/$n/res")" ]; then res+=(-S "aar/$n/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
echo "aar.sh: ${#pkgs[@]} AAR packages, $(( ${#res[@]} / 2 )) AAR res dirs"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" \
  -I "$FW" \
  -J generated-sources/r \
  --extra-packages "$extra" \
  -F reversi.ap_
