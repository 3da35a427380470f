#!/usr/bin/env bash
# Makes R (com.renreren.talker.R, com.belletor.pttlib.R and the AARs' R, same ids) and target/resources.ap_ with
# Debian's aapt, from the app's res/ and the AARs' res/ laid out by aars/, and tells Robolectric where they are.
set -euo pipefail
base=$1 framework=$2
aars=$base/aars/target/res
out=$base/target
mkdir -p "$out/generated-sources/r" "$out/classes/com/android/tools"
args=(-S "$base/src/main/res")
for d in "$aars"/*/; do args+=(-S "$d"); done
pkgs=com.belletor.pttlib:$(paste -sd: "$aars/packages.txt")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  "${args[@]}" -I "$framework" -F "$out/resources.ap_" --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" \
  > "$out/classes/com/android/tools/test_config.properties"
