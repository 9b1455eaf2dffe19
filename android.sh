#!/usr/bin/env bash
# Android build step that Maven lacks: unpack the aars, run Debian's aapt over the app and library
# resources, and write the jar lists and Robolectric's test_config.properties. Called by pom.xml.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
out=$target/android
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aars" "$out/gen"

unpack() { # $1 = list file of aar paths; prints the jars, comma-separated
  local jars=() aar dir
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$out/aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    fi
    [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  done
  (IFS=,; echo "${jars[*]}")
}
# the Kotlin mojo takes one classpath: the plain jars and the aars' jars together
echo "$(tr ':' ',' < "$out/main-deps.txt"),$(unpack "$out/main-aars.txt")" > "$out/main-jars.txt"
echo "$target/classes,$(tr ':' ',' < "$out/test-deps.txt"),$(unpack "$out/test-aars.txt")" > "$out/test-jars.txt"

# library resources, mended where aapt1 rejects current aars
res=() packages=()
for aar in $(tr ':' ' ' < "$out/main-aars.txt"); do
  dir=$out/aars/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    { grep -rlE "<id name=|android:lStar" "$dir/res" 2>/dev/null || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' "$f"
    done
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -J "$out/gen" --extra-packages "$extra" -F "$target/eva.ap_"
rm -f "$out/gen/com/zenritia/eva/R.java" # the committed R.java is the app's R

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/eva.ap_
android_custom_package=com.zenritia.eva
PROPS
