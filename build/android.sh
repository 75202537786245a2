#!/usr/bin/env bash
# Unpacks each AAR (its classes go into the class output), links the app's resources with every unpacked AAR's res/ by Debian's aapt (R for the app and for
# each library package), hands the result to Robolectric, and builds the engine stand-in with gcc.
# Called by Maven (pom.xml, generate-sources) with the build directory as its argument.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes"
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
done

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages+=("$package")
done

mkdir -p "$target/generated-sources/r" "$target/robolectric/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$root/src/main/assets" --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/robolectric/resources.ap_"

cat > "$target/robolectric/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=openvpn.vpn
EOF

java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libactclient.so" "$root/stubs/engine/actclient.c" -lpthread
echo "" | gcc -shared -fPIC -x c -o "$target/native/libnative.so" -
