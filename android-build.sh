#!/bin/sh
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpack the AARs that maven-dependency-plugin copied to target/aar/{main,test}:
#     their classes.jar (and libs/*.jar) go into target/classes resp. target/test-classes
#  2. aapt (v1): app res + assets + manifest + every library's res -> target/resources.ap_,
#     R.java for the app package and every library package that has resources
#  3. Robolectric's test_config.properties (binary resources mode)
set -eu
T=$(cd "$1" && pwd)                       # target directory
B=$(cd "$(dirname "$0")" && pwd)          # project directory
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
X=$T/aar/x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"
# unzip if present (fast), else the JDK's jar tool
x() { if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -n 1 | sed 's/package="\(.*\)"/\1/'; }
APP_PKG=$(pkg_of "$MANIFEST")
RES_ARGS=""; EXTRA=""
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  if [ $scope = main ]; then OUT=$T/classes; else OUT=$T/test-classes; fi
  for aar in "$T"/aar/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar); mkdir -p "$d"
    x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$OUT"; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 fixes: (a) framework-res.apk of API 29 lacks android:lStar (API 31), used by
      # androidx.core's styleable ColorStateListItem: declare a local attr android_lStar instead,
      # which keeps the field R.styleable.ColorStateListItem_android_lStar that core's code reads;
      # (b) aapt v1 does not know aapt2's short form <id name="x"/>
      grep -rlE 'android:lStar|<id ' "$d/res" | xargs -r sed -i \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' \
        -e 's#<id \(name="[^"]*"\)[[:space:]]*/>#<item type="id" \1/>#g'
      RES_ARGS="$RES_ARGS -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then EXTRA="$EXTRA $(pkg_of "$d/AndroidManifest.xml")"; fi
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
EXTRA=$(for p in $EXTRA; do [ "$p" = "$APP_PKG" ] || echo "$p"; done | sort -u | paste -sd: -)
APP_RES=""; [ -d "$B/src/main/res" ] && APP_RES="-S $B/src/main/res"
ASSETS=$B/src/main/assets; mkdir -p "$T/empty-assets"; [ -d "$ASSETS" ] || ASSETS=$T/empty-assets
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" $APP_RES $RES_ARGS -A "$ASSETS" -I "$FW" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
