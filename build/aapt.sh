#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR (copied to target/aars by the dependency
# plugin) and its classes.jar into target/classes, then compiles the app's resources together with the
# AARs' ones by Debian's aapt, making R for the app (in com.obleria.npf) and for each AAR's package,
# the resource apk, and the test_config.properties that tells Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=()
pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # this aapt knows <item type="id"> only, not the shorter <id>, and its framework has no lStar
    sed -i -E -e 's|<id name="([^"]*)"( ?/>\|></id>)|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>||g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f --auto-add-overlay --no-version-vectors -m -J $T/generated-sources/r \
  --custom-package com.obleria.npf --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FW -F $T/npf.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/npf.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.obleria.npf
PROPS
