#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go into
# target/classes, their resources go to Debian's aapt, which writes R and target/resources.ap_.
# Robolectric finds that package and the manifest through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
