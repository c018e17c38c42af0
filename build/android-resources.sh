#!/usr/bin/env bash
# Maven puts no AAR on a class path: this explodes the AARs that the dependency plugin copied to
# TARGET/aars/{main,test}, unpacks their classes into TARGET/classes and TARGET/test-classes, and
# links the app's and the libraries' resources with Debian's aapt into R.java (one R for the app
# and one for each library package) and TARGET/android/resources.ap_, which Robolectric loads.
set -euo pipefail
t=$1
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aars/$scope"/*.aar; do
    d=$t/aar-x/$scope/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # aapt 1 refuses <id name="x"/> and the API-31 attribute android:lStar.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
  done
done
[ -f "$t/android/resources.ap_" ] && [ "$t/android/resources.ap_" -nt src/main/AndroidManifest.xml ] \
  && [ -z "$(find src/main/res -newer "$t/android/resources.ap_")" ] && exit 0
packages=() res=()
for d in "$t"/aar-x/main/*; do
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p "$t/generated-sources/r" "$t/android/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -F "$t/android/resources.ap_"
