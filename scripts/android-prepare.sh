#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every support-library AAR on the
# class path, merges the app's and the AARs' resources with aapt (R for the app and each library
# package, and the resource APK), and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
  name=$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  dir="$target/aar-unpacked/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$root/$aar")
  # Test-only AARs (androidx.test) go to the test class path, the rest to the app's.
  classes="$target/classes"
  case "$aar" in */androidx/test/*) classes="$target/test-classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$classes" && jar xf "$root/$jar"); fi
  done
  rm -rf "$classes/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.ralronia.anashed2
PROPS
