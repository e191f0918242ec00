#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes into one jar (handed to kotlinc
# and surefire), and runs Debian's aapt once to make R for the app and each library, plus the resources
# apk and the test_config.properties through which Robolectric finds them.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/aar-libs" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
JAR="$T/aar-libs/aar-classes.jar"
if [ ! -f "$JAR" ] || [ -n "$(find "$T/aars" -name '*.aar' -newer "$JAR")" ]; then
  rm -rf "$T/aar" "$T/aar-libs/merge"; mkdir -p "$T/aar" "$T/aar-libs/merge"
  for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/aar-libs/merge" && unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true)
    done
  done
  rm -f "$JAR"; jar cf "$JAR" -C "$T/aar-libs/merge" .
fi
TJAR="$T/aar-libs/test-aar-classes.jar"
if [ ! -f "$TJAR" ] && [ -d "$T/test-aars" ]; then
  rm -rf "$T/aar-libs/tmerge"; mkdir -p "$T/aar-libs/tmerge"
  for a in "$T"/test-aars/*.aar; do
    unzip -q -o -p "$a" classes.jar > "$T/aar-libs/t.jar" && (cd "$T/aar-libs/tmerge" && unzip -q -o ../t.jar -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true)
  done
  jar cf "$TJAR" -C "$T/aar-libs/tmerge" .
fi
RES=(-S "$B/src/main/res"); [ -d "$B/stubs/res" ] && RES+=(-S "$B/stubs/res")
EXTRA=io.rong.imkit
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${RES[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.pa.pianai
PROPS
