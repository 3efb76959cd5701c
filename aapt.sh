#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts each unpacked AAR's classes on the class path,
# then has aapt make R (the app's and the support libraries') and the resource APK that
# Robolectric loads, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-target}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res) pkgs=()
for f in $t/aars/*.aar; do
  [ "$f" -nt "${f%.aar}/AndroidManifest.xml" ] && rm -rf "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"
done
for aar in $t/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$aar"res ] && res+=(-S "${aar}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  [ -n "$p" ] && [ -d "$aar"res ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(realpath $t/resources.ap_)
P
