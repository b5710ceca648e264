#!/usr/bin/env bash
# Maven generate-sources step (after maven-dependency-plugin copied every AAR to target/aar):
# unpacks AAR classes into target/classes, compiles app + library resources with Debian's aapt
# (aapt1, API 29 framework-res), compiles the R classes, writes Robolectric's test_config.properties.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target X=$PWD/target/aar-x GEN=$PWD/target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  [ -s "$d/R.txt" ] || continue   # no resources, no R class
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  res+=(-S "$d/res")
  # aapt1 wants ids that layouts use as @id/x (forward references) declared: take them from R.txt
  mkdir -p "$d/res/values"
  awk 'BEGIN{print "<resources>"} $2=="id"{print "<item type=\"id\" name=\""$3"\"/>"} END{print "</resources>"}' \
    "$d/R.txt" > "$d/res/values/rtxt_ids.xml"
done
# qualifiers above API 29 need a newer framework-res than Debian's: drop them
find "$X" -path '*/res/*' -type d -regextype egrep -regex '.*-v([3-9][0-9]|[1-9][0-9]{2})' -prune -exec rm -rf {} +
# aapt2-only value syntax that aapt1 rejects: <id name=../>, % dimens, a format on android: attrs
find "$X" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's#<dimen name="([^"]+)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
  -e 's/(<attr) format="[^"]*" (name="android:)/\1 \2/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -I "$FW" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$GEN" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ralvetro.dailydose.kannadanews
PROPS
