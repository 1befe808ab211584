#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# every AAR into target/aar/main (compile+runtime scope) and target/aar/all (all scopes).
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) goes into target/classes (main AARs) or
#     target/test-classes (test-only AARs): Maven already puts those two folders on Kotlin's
#     compile class path and on Surefire's test class path;
#  2. runs aapt over src/main/res + every AAR's res: R.java for com.obvinor and for every library
#     package (--extra-packages), compiled by javac into target/classes, plus a resources apk;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
#     (Robolectric 4.18.1's DefaultManifestFactory reads exactly these three keys).
set -euo pipefail
T=${1:-target}
BASE=$(pwd)   # project dir (exec-maven-plugin workingDirectory)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.obvinor
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

X="$T/aar/x"; OUT="$T/android"; GEN="$T/generated-sources/r"
rm -rf "$X" "$OUT" "$GEN"
mkdir -p "$X" "$OUT/assets" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

extract_jar() {  # $1 jar, $2 destination folder; service files are appended, not overwritten
  # unzip warns on stderr of every excluded name a jar lacks; those warnings are dropped.
  unzip -qq -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/services/*' 'module-info.class' \
    'META-INF/versions/*/module-info.class' 2> >(grep -v '^caution: excluded filename not matched' >&2) \
    || [ $? -eq 11 ]   # 11: an excluded name was absent
  unzip -Z1 "$1" | { grep '^META-INF/services/.' || true; } | while read -r s; do
    mkdir -p "$2/META-INF/services"; unzip -p "$1" "$s" >> "$2/$s"; echo >> "$2/$s"
  done
}

res_args=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  d="$X/$name"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then extract_jar "$j" "$dest"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 + framework-res.apk of API 29 choke on newer AAR resources; patch the copies:
    # - android:lStar (API 31 attr) is unknown
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"/d; /android:lStar=/d'
    # - aapt 1 knows <item type="id" name=".."/> but not aapt2's short form <id name=".."/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # - API 31+ system colours (material3 dynamic colour, in values-v31+) are unknown
    { grep -rlE '@android:color/system_' "$d/res" || true; } | xargs -r sed -i -E 's#@android:color/system_[a-z0-9_]+#\#ff808080#g'
    res_args+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$OUT/assets/"
cp src/main/AndroidManifest.xml "$OUT/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
# -S order = priority: the app's res first, then the libraries'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -A "$OUT/assets" \
  -J "$GEN" -F "$OUT/resources.ap_" --extra-packages "$extra"

javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$GEN" -name R.java)

A=$(realpath "$OUT")
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$T"/aar/all/*.aar | wc -l) AARs, R for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
