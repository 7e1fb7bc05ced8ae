#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# the AARs' classes, R and the resources apk from Debian's aapt,
# and the config that tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
top=$(pwd)
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

# 1. Classes of the AARs: main ones for the app, the rest (test-only) beside them.
unpack() { # aar, classes folder
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}
rm -rf "$out/aar-classes"
mkdir -p "$out/aar-classes/main" "$out/aar-classes/test"
for aar in "$out"/aars/all/*.aar; do
  if [ -f "$out/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$out/aar-classes/main"
  else unpack "$aar" "$out/aar-classes/test"; fi
done

# 2. Resources of every AAR, patched for aapt v1 (API-29 framework), then one aapt call for all R classes.
res=$out/android/aar-res
rm -rf "$res" "$out/generated-sources/r"
mkdir -p "$res" "$out/generated-sources/r"
packages=()
resdirs=()
for aar in "$out"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$res/$name"
  unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' -d "$res/$name" 2>/dev/null || true
  pkg=$(grep -o 'package="[^"]*"' "$res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$res/$name/res" ]; then
    find "$res/$name/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$res/$name/res" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resdirs+=(-S "$res/$name/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.example.aiapp$' | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The API-29 framework knows no "specialUse" service type: aapt gets the manifest without it.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$out/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/android/AndroidManifest.xml" -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/android/resources.apk"

# 3. Robolectric reads where the resources, manifest and assets are from this file on the test class path.
mkdir -p "$out/robolectric/com/android/tools"
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/android/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.example.aiapp
PROPS
