#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, links the app's and their resources with aapt
# into target/app.ap_, compiles the R classes into target/libclasses with the AARs' classes, puts
# the test-only AARs' classes (target/test-aars) into target/test-classes, and points Robolectric
# at the manifest and the .ap_. Usage: android-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/test-aar" "$T/libclasses" "$T/r"
mkdir -p "$T/aar" "$T/libclasses" "$T/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for f in "$T"/aars/*/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/libclasses"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 does not know three newer forms that these AARs use.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for f in "$T"/test-aars/*/*.aar; do
  unzip -qo "$f" classes.jar -d "$T/test-aar" && unzip -qo "$T/test-aar/classes.jar" -d "$T/test-classes"
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -I "$1" -M src/main/AndroidManifest.xml -A src/main/assets \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$T/r" -F "$T/app.ap_"
javac -nowarn -d "$T/libclasses" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.sylanix.apps.en.india.history
PROPS
