#!/usr/bin/env bash
# Links ../src/main/res with every unpacked AAR's res/ against Debian's framework-res (API 29):
# writes target/resources.ap_ and R.java for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")"
[ "${SKIP_AAPT:-}" = 1 ] && exit 0
libs=../android-libs/target/aar
args=() pkgs=()
for d in "$libs"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
