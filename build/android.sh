#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources.
#  - unzips the AARs that maven-dependency-plugin copied to target/aars/{main,test}
#  - puts each AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#  - runs Debian's aapt over app res + every AAR's res: R.java for the app and each AAR package,
#    and the compiled resources apk that Robolectric loads (binary resources mode)
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK_RES=$3
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
GEN=$TARGET/generated-sources/r
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$GEN"

unjar() { # $1 = aar dir, $2 = classes dir
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  return 0
}

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
aapt1_compat() { # AARs are built for aapt2; rewrite the two constructs Debian's aapt (aapt1) rejects
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -E -i \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
}
explode() { # target/aars/X/name.aar -> target/aars/X/name/ (once)
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    local d=${a%.aar}
    [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$a") && aapt1_compat "$d"; }
  done
  return 0
}
explode "$TARGET/aars/main"; explode "$TARGET/aars/test"

for d in "$TARGET"/aars/main/*/; do
  unjar "$d" "$TARGET/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
for d in "$TARGET"/aars/test/*/; do
  [ -d "$d" ] && unjar "$d" "$TARGET/test-classes"
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"

# Robolectric 4.18.1 lists an asset folder of the apk as every file below it, unless the apk holds an
# entry for each folder; jar adds those entries (and the files again, unchanged).
[ -d "$BASE/src/main/assets" ] && (cd "$BASE/src/main" && jar --update --no-manifest --file "$TARGET/resources.ap_" assets)

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "aapt: ${#PKGS[@]} AAR packages, $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$TARGET/resources.ap_") bytes"
