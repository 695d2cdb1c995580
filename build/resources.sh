#!/usr/bin/env bash
# Build step (run by Maven in the initialize phase): unpacks the AARs that Maven copied to
# target/aar and puts their classes.jar contents into target/classes (Maven puts no AAR on a
# class path, and target/classes is on both), androidx.test's into one jar for the tests; compiles the app's
# resources with the AARs' ones through Debian's aapt (R classes and target/app.ap_), and writes
# Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
aar=$target/aar

# unpack each AAR of a folder, and merge its classes (and libs/*.jar) into one folder
merge() {
  local from=$1 merged=$2
  local stamp=$aar/$(basename "$from").list
  ls "$from"/*.aar >"$stamp.new" 2>/dev/null || true
  if cmp -s "$stamp" "$stamp.new"; then return; fi
  mkdir -p "$merged"
  for f in $(cat "$stamp.new"); do
    local dir=$aar/x/$(basename "$f" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$f")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$merged" && jar xf "$j"); fi
    done
  done
  rm -rf "$merged/META-INF"
  mv "$stamp.new" "$stamp"
}
merge "$aar/test" "$aar/test-classes"
rm -f "$aar/test-classes.jar" && jar cf "$aar/test-classes.jar" -C "$aar/test-classes" .
merge "$aar/main" "$aar/classes"
mkdir -p "$target/classes" && cp -r "$aar/classes/." "$target/classes/"

# resources: the app's first, then each AAR's, with an R class for every AAR package
args=(-S "$root/src/main/res")
packages=()
for f in "$aar"/main/*.aar; do
  dir=$aar/x/$(basename "$f" .aar)
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}:de.mirorix.library:de.mirorix.res")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"

conf=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$conf"
cat >"$conf/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=de.mirorix.alpregio.AmmergauerAlpen
PROPS
