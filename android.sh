#!/bin/bash
# Unpacks the AARs that Maven copied to $1/aars (their classes into $1/classes),
# makes R from src/main/res with Debian's aapt and tells Robolectric where the resources are.
set -e
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    rel=${aar#$target/aars/}
    dir="$target/aar/${rel//\//_}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
        for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib"); done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/peele.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$target/peele.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.telnezo.peele
END
