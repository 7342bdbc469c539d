#!/usr/bin/env bash
# aapt.sh MANIFEST APP_RES_DIR AARS_DIR[:AARS_DIR...] TARGET_DIR ASSETS_DIR EXTRA_PACKAGE[:...]
# Links the app's resources together with every AAR's res/ using Debian's aapt (v1) against
# Debian's framework-res.apk (API 29), producing:
#   TARGET/generated-sources/aapt/**/R.java   R for the app package and for every AAR package
#   TARGET/resources.ap_                      binary resources + manifest (Robolectric reads it)
#   TARGET/generated-test-resources/aapt/com/android/tools/test_config.properties
set -euo pipefail
manifest=$(realpath "$1") app_res=$(realpath "$2") aar_dirs=$3 target=$(realpath -m "$4") assets=$5 own_pkgs=$6
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "aapt.sh: needs Debian's aapt and $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }

work=$target/aapt-work gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"; mkdir -p "$work/res" "$work/fwx/res/values" "$gen"

# 1) copy each AAR's res/ (those that have any) and note its package
S=(); pkgs=()
IFS=: read -r -a aar_roots <<< "$aar_dirs"
for d in $(for r in "${aar_roots[@]}"; do ls -d "$(realpath "$r")"/*/; done); do
  n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$work/res/$n"; S+=(-S "$work/res/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand
find "$work/res" -path '*/values*' -name '*.xml' \
  -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# 2) Debian's framework-res.apk is API 29; AARs use newer framework attrs (android:lStar, API 31).
#    Give aapt a tiny extra "android" package holding them at their real public ids (from
#    android.R.attr of SDK 35), so styleables keep the same shape as a real build.
cat > "$work/fwx/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$work/fwx/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>  <!-- android.R.attr.lStar = 16844359 -->
</resources>
X
aapt package -f -x -M "$work/fwx/AndroidManifest.xml" -S "$work/fwx/res" -F "$work/fwx.apk"

# 3) link: app res first (wins), then libraries as overlays; R for the app + every library package
extra=$(printf '%s\n' "${pkgs[@]}" ${own_pkgs//:/ } | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$FW" -I "$work/fwx.apk" \
  -S "$app_res" "${S[@]}" \
  $([ -d "$assets" ] && echo -A "$assets") -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_" 2> >(grep -v 'ResourceType W' >&2)

# 4) tell Robolectric where the binary resources are
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cfg=$target/generated-test-resources/aapt/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<X
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
X
echo "aapt.sh: $(find "$gen" -name R.java | wc -l) R classes, $(( ${#S[@]} / 2 )) library res dirs -> $target/resources.ap_"
