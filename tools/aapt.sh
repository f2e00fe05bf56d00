#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts each AAR's classes on the class path,
# generates R with Debian's aapt and links the resource package that Robolectric loads.
# Usage: tools/aapt.sh BASEDIR BUILD_DIR
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$classes/com/android/tools"
res=(-S "$base/src/main/res"); packages=com.ixravio.android.ion
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}; [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done
# The app's assets go into the resource package too: Robolectric reads them from there.
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  -I "$framework" -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.ixravio.careaware.dialer
PROPS
