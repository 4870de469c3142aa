#!/usr/bin/env bash
# Puts each AAR's classes into target/classes and links the app's resources with every AAR's,
# writing R for the app and for each AAR package, and the linked resources to target/resources.ap_.
# Usage: bash build/aar.sh AAR_DIR R_DIR (run by Maven at generate-sources).
set -euo pipefail
aars=$1 r=$2
mkdir -p target/classes "$r"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$r" -F target/resources.ap_
