#!/usr/bin/env bash
# Resource step of the Maven build: explodes the AAR dependencies that maven-dependency-plugin
# copied to BUILD/aars, puts their classes on the class path (BUILD/classes), and runs Debian's
# aapt over src/main/res and every AAR's res to write R for com.alvafen and each library package,
# and the resource APK that Robolectric reads (binary resources mode).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=${1:-$root/target}
gen=$build/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aar" "$build/classes" "$gen" "$build/test-classes/com/android/tools"

res_args=()
[ -d "$root/src/main/res" ] && res_args=(-S "$root/src/main/res")
packages=()
for aar in "$build"/aars/*/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$build/aar/$name
  if [ ! -e "$dir/.exploded" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$build/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$build/classes" -x 'META-INF/*'
    done
    # flexible-adapter 5.1.0, the one version served, is compiled as Java 21 class files from Java 8
    # sources; they load on the project's Java 17 once their version field says so
    [ -f "$dir/classes.jar" ] && python3 "$root/scripts/classversion.py" "$dir/classes.jar" "$build/classes"
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name=".."/>, android:lStar declarations, nor a format on android: attrs
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="lStar" format="float"/>#g' \
        -e 's#<item name="android:lStar">#<item name="lStar">#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
    fi
    touch "$dir/.exploded"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# AARs that only the tests use (androidx.test's monitor for Robolectric): classes only
mkdir -p "$build/aar-test"
for aar in "$build"/aars-test/*/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$build/aars/$(basename "$(dirname "$aar")")" ] && continue
  mkdir -p "$build/test-classes"
  unzip -q -o -j "$aar" classes.jar -d "$build/aar-test/$(basename "$aar" .aar)" 2>/dev/null || continue
  unzip -q -o "$build/aar-test/$(basename "$aar" .aar)/classes.jar" -d "$build/test-classes" -x 'META-INF/*'
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.alvafen' | paste -sd: -)
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.alvafen
PROPS
