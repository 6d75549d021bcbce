#!/usr/bin/env bash
# Joins the AARs (their classes and resources) and links the app's resources with Debian's aapt into
# R classes and the resource package that Robolectric loads. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r $T/aapt
res_args=() pkgs=()
unpack() { # aar, class dir
  local aar=$1 out=$2 name tmp
  name=$(basename "$aar" .aar)
  tmp=$T/aar-x/$name
  rm -rf "$tmp" && mkdir -p "$tmp" && unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || true
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || true; done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    rm -rf "$T/aar-res/$name" && cp -r "$tmp/res" "$T/aar-res/$name"
    # aapt v1 reads no aapt2-era XML: plain <item type="id">, no format= on android: attrs in styleables.
    find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+name="android:#<attr name="android:#g' {} +
    res_args+=(-S "$T/aar-res/$name")
    pkgs+=("$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for a in $T/aar/main/*.aar; do [ -f "$a" ] && unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/aapt/resources.ap_ --output-text-symbols $T/aapt
B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$B/aapt/resources.ap_
android_custom_package=com.xiaomi.mirror
P
