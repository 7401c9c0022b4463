#!/usr/bin/env bash
# Before the main build: takes the classes and resources out of the AARs that build-android/pom.xml
# names, and runs aapt once to make R (for the app, the SDK and each support-library package) and the
# resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=build-android/target
deps=$out/deps
[ -d "$deps" ] || mvn -q -f build-android/pom.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=target/deps
rm -rf "$out/merge" "$out/res" "$out/gen" && mkdir -p "$out/merge" "$out/res" "$out/gen"
extra=com.dranetec.lib
res_args=()
for f in "$deps"/*; do
  name=$(basename "$f")
  case "$name" in
    *.jar) (cd "$out/merge" && unzip -qo "$root/$f" -x 'META-INF/*' 2>/dev/null || true) ;;
    *.aar)
      d=$out/res/${name%.aar}; mkdir -p "$d"
      (cd "$d" && unzip -qo "$root/$f" classes.jar AndroidManifest.xml 'res/*' R.txt 2>/dev/null || true)
      [ -f "$d/classes.jar" ] && (cd "$out/merge" && unzip -qo "$root/$d/classes.jar" -x 'META-INF/*')
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
      fi ;;
  esac
done
(cd "$out/merge" && jar cf ../android-libs.jar .)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$extra"
# The first commit holds the app package's Manifest class; a generated one would shadow android.Manifest.
find "$out/gen" -name Manifest.java -delete
mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.sl.driver.android
PROPS
