#!/usr/bin/env bash
# Links the app's resources with each AAR's (aapt2 against Debian's framework-res.apk): writes
# TARGET/resources.ap_ for Robolectric, R classes for the app and each library package, and
# Robolectric's test_config.properties.
set -euo pipefail
root="$(cd "$1" && pwd)"; aars="$2"; target="$3"
framework=/usr/share/android-framework-res/framework-res.apk
flat="$target/aapt/flat"; gen="$target/generated-sources/r"
rm -rf "$target/aapt" "$gen"
mkdir -p "$flat" "$gen"
libs=()
for dir in "$aars"/*/; do
  name="$(basename "$dir")"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    libs+=(-R "$flat/$name.zip")
  fi
done
aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${libs[@]}" -R "$flat/app.zip" --output-text-symbols "$target/aapt/R.txt" \
  -o "$target/resources.ap_"
python3 "$root/build/rgen.py" "$target/aapt/R.txt" "$aars" "$gen" com.cevikvpn.app
props="$target/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$props"
cat > "$props/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cevikvpn.app
PROPS
