#!/usr/bin/env bash
# Puts the classes of the AndroidX AARs that Maven resolved (copied to aar/ in the build directory, $1) into the build's classes
# (androidx.test's monitor and espresso into aar-test-classes, for the tests only), and runs aapt on
# src/main/res with the AARs' res: R classes into generated-sources/r and the resource
# package that Robolectric loads into resources.ap_.
set -euo pipefail
t="$1"
framework="$2"
cd "$(dirname "$0")/.."
mkdir -p "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] || continue
    dest="$t/classes"
    case "$dir" in */monitor*|*/espresso*) dest="$t/aar-test-classes" ;; esac
    unzip -qo "$dir/classes.jar" -d "$dest"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    ${extra:+--extra-packages "$extra"} \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
