#!/bin/bash
# Build step called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aars, merges their classes onto the class path (main AARs into target/classes,
# test-only AARs into target/test-classes) and runs Debian's aapt once to make R for the app and
# every library, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
res=()
pkgs=()
for kind in main test; do
    dest="$T/classes"
    [ "$kind" = test ] && dest="$T/test-classes"
    mkdir -p "$dest"
    for aar in "$T/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$dest" && jar xf "$j")
        done
        # androidx.core is only there for its classes; its resources clash with support-compat's
        if [ "$kind" = main ] && [ "$(basename "$dir")" != androidx.core.core ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$T/classes/META-INF"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
