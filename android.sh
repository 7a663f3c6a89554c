#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by pom.xml through antrun):
#   main: unpack each AAR's classes into target/classes, then aapt: R classes and target/res.apk
#   test: unpack the test-only AARs into target/test-classes and write Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
step=$1 framework=$2
t=target
unpack() { # aar, classes dir
  local d="$t/aar/x/$(basename "$1" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  return 0
}
if [ "$step" = main ]; then
  mkdir -p "$t/classes" "$t/generated-sources/r"
  res=(-S src/main/res) pkgs=()
  for a in "$t"/aar/main/*.aar; do
    unpack "$a" "$t/classes"
    d="$t/aar/x/$(basename "$a" .aar)"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 refuses the short <id name="x"/> form
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  echo "aapt with ${#pkgs[@]} library packages: $extra"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$t/generated-sources/r" -F "$t/res.apk" "${res[@]}" --extra-packages "$extra"
else
  mkdir -p "$t/test-classes/com/android/tools"
  for a in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
  done
  base=$(pwd)
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/res.apk
android_custom_package=net.fenmeno.gallery
EOF
fi
