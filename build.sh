#!/usr/bin/env bash
# Run by Maven at generate-sources: installs Capacitor (npm), unpacks the AARs' classes and
# resources, merges the assets and makes the resource apk and the libraries' R classes with aapt.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
rm -rf $T/aar $T/assets
mkdir -p $T/aar $T/assets $T/classes $T/test-classes $T/generated-sources/r
RES=(-S src/main/res -S $CAP/res)
PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $d in */monitor-*|*/espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -F $T/resources.ap_ \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
