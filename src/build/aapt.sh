#!/bin/bash
# Android resources and AAR classes for a Maven/Robolectric build. Run by Maven
# (exec-maven-plugin, generate-sources) from the project directory, after
# maven-dependency-plugin copied every AAR into target/aar/<scope>/.
#  - classes.jar of compile/runtime AARs -> target/classes, of test AARs -> target/test-classes
#  - aapt (Debian's, API 29 framework-res.apk) compiles src/main/res + every AAR's res/
#    into target/resources.apk and writes R.java for the app and each AAR with res/
#  - com/android/tools/test_config.properties tells Robolectric where they are
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "aapt.sh: needs Debian packages aapt and android-framework-res" >&2; exit 1; }

trap 'rm -rf "$T/aar"' EXIT  # copied afresh by every build: no stale AAR after a version change
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") x="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$x"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
  if [ -d "$x/res" ]; then
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && assets=(-A src/main/assets) || assets=()
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
