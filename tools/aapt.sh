#!/bin/bash
# Makes the R classes and the packaged resources ($build/resources.ap_) with Debian's aapt,
# from the app's resources and those of the AARs, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
framework="$1" build="${2:-target}"
out=$build/generated-sources/r
mkdir -p "$out" $build/test-classes/com/android/tools
# Maven puts no AAR on a class path: each AAR's classes.jar goes into the build's classes.
for file in $build/aars/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && unzip -q -o "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $build/classes -x 'META-INF/*'
done
res=() packages=jp.co.dorrovo.kisekaejump
for aar in $build/aars/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$packages" -F $build/resources.ap_
cat > $build/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$build/resources.ap_
android_custom_package=jp.co.dorrovo.kisekaejump.global
PROPS
