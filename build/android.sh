#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes.jar and libs/*.jar into target/classes, or target/test-classes for the
# test-only ones), then links the app's resources with the libraries' through Debian's aapt:
# R.java for the app and every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=()
pkgs=()
# -S order is priority: the app, then design, appcompat, the rest
for aar in $(ls "$t"/aar/main/*.aar "$t"/aar/test/*.aar |
        awk '{ print (/design/ ? 0 : /appcompat/ ? 1 : 2), $0 }' | sort | cut -d' ' -f2); do
    name=$(basename "$aar" .aar)
    classes=$t/classes
    if [[ $aar == */test/* ]]; then
        [ -e "$t/aar/main/$name.aar" ] && continue
        classes=$t/test-classes
    fi
    dir=$t/aar/unpacked/$name
    mkdir -p "$dir" "$classes"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$classes" && jar xf "$j")
    done
    if [ "$classes" = "$t/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
