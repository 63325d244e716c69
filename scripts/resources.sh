#!/usr/bin/env bash
# Android resources with Debian's aapt, run by Maven before compiling: unpacks the AARs that Maven
# copied to target/aar (classes into target/classes, res for aapt), makes the R classes of Capacitor
# and of each AAR's package, the resource APK, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-res" "$t/gen" "$t/assets"
mkdir -p "$t/aar-res" "$t/gen" "$t/assets" "$t/classes/com/android/tools"
res=(-S src/main/res -S "$cap/res") pkgs=(com.getcapacitor.android)
for aar in "$t"/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [[ -d $d/res ]] || continue
  # aapt 1 reads no <id name="x"/> and knows no android:lStar (API 31); lStar goes back into R below.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
done
cp -r "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/resources.ap_"
rm -r "$t/gen/com/ralsalin" # the app's R is committed
# ColorStateListItem = { color, alpha, lStar, app attrs... }: put 0x01010647 back at index 2.
grep -rl ColorStateListItem_android_alpha "$t/gen" | xargs perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_(?!android_)\w+ = )(\d+)/$1.($2+1)/ge;
  s/(public static int ColorStateListItem_android_alpha = 1;)/$1 public static int ColorStateListItem_android_lStar = 2;/'
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralsalin.autosense.tech
PROPS
