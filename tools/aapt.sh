#!/bin/bash
# Makes the R classes and the packaged resources (target/resources.ap_) with Debian's aapt,
# from the app's resources and those of the AARs, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
framework="$1"
out=target/generated-sources/r
mkdir -p "$out" target/test-classes/com/android/tools
# Maven puts no AAR on a class path: each AAR's classes.jar goes into the build's classes.
for file in target/aars/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && unzip -q -o "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
done
res=() packages=jp.co.dorrovo.kisekaejump
for aar in target/aars/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$packages" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=jp.co.dorrovo.kisekaejump.global
PROPS
