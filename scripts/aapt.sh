#!/usr/bin/env bash
# aapt.sh MAIN_DIR AAR_UNPACK_DIR OUT_DIR FRAMEWORK_APK EXTRA_PACKAGES
# Compile MAIN_DIR/res (with MAIN_DIR/AndroidManifest.xml) plus every unpacked AAR's res/ with Debian's aapt into OUT_DIR/resources.ap_,
# generating R.java (OUT_DIR/generated-sources/r) for the manifest package, each AAR's package and the
# colon-separated EXTRA_PACKAGES.
set -euo pipefail
APP=$1; AARS=$2; OUT=$3; FRAMEWORK=$4; EXTRA=${5:-}
[ -d "$APP/src/main/res" ] && APP="$APP/src/main"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }
GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(-S "$APP/res")
[ -d "$APP/assets" ] && res_args+=(-A "$APP/assets")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
[ -n "$EXTRA" ] && extra="$extra:$EXTRA"
set -x
aapt package -f -m --auto-add-overlay --ignore-assets '!.svn:!.git:!CVS:!thumbs.db:*~' \
  -M "$APP/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
