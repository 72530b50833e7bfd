#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources with ${project.build.directory}.
# 1) makes sure @capacitor/android (npm) is present, 2) explodes the AARs that
# maven-dependency-plugin copied into target/aars/{main,test} and unzips their
# classes.jar into target/classes (main) or target/test-classes (test),
# 3) links app + Capacitor + AAR resources with aapt (R.java for every package),
# 4) merges assets, 5) builds the JNI .so with g++, 6) writes Robolectric's
# com/android/tools/test_config.properties.
set -euo pipefail
TARGET="$1"
BASE="$(cd "$(dirname "$0")" && pwd)"
APP_PKG=com.calleren
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
CAP="$BASE/node_modules/@capacitor/android/capacitor/src/main"

# 1. Capacitor from the npm registry (package-lock.json pins 3.9.0)
if [ ! -f "$CAP/java/com/getcapacitor/Bridge.java" ]; then
  (cd "$BASE" && npm ci --no-audit --no-fund --silent)
fi

# 2. explode AARs, put their classes on the class path
EXPL="$TARGET/aars/exploded"
rm -rf "$EXPL"; mkdir -p "$EXPL" "$TARGET/classes" "$TARGET/test-classes"
RES_ARGS=(); PKGS=()
for scope in main test; do
  out="$TARGET/classes"; [ "$scope" = test ] && out="$TARGET/test-classes"
  for aar in "$TARGET/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d="$EXPL/$(basename "$aar" .aar)"
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ "$scope" = main ] || continue
    # aapt (v1) does not know the aapt2-only short form <id name="x"/> (lifecycle-viewmodel 2.3, savedstate 1.1)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then RES_ARGS+=(-S "$d/res"); fi
    # an R class only for library packages whose bytecode actually references <pkg>/R$...
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    if [ -f "$d/classes.jar" ] && (set +o pipefail; unzip -p "$d/classes.jar" | LC_ALL=C grep -qaF "${pkg//.//}/R\$"); then
      PKGS+=("$pkg")
    fi
  done
done

rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# 3. assets (Capacitor's native-bridge.js + app assets)
ASSETS="$TARGET/merged-assets"
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
cp -r "$CAP/assets/." "$ASSETS/"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"

# 4. aapt: one resource table for app + capacitor + libraries
GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/android"
cp "$BASE/src/main/AndroidManifest.xml" "$TARGET/android/AndroidManifest.xml"
EXTRA=$(IFS=:; echo "com.getcapacitor.android:${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$TARGET/android/AndroidManifest.xml" \
  -S "$BASE/src/main/res" -S "$CAP/res" "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -F "$TARGET/android/resources.ap_" 2> "$TARGET/android/aapt.log" \
  || { cat "$TARGET/android/aapt.log" >&2; exit 1; }

# 5. JNI library for the host JVM (x86_64 / aarch64 alike)
JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$TARGET/jni"
g++ -std=c++17 -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" \
  "$BASE/src/main/cpp/native-lib.cpp" -o "$TARGET/jni/libnative-lib.so"

# 6. Robolectric test config (binary resources)
CFG="$TARGET/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$TARGET/android/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$TARGET/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
