#!/usr/bin/env bash
# Android part of the Maven build (called by pom.xml with the target folder):
# puts each unpacked AAR's classes into target/classes, runs Debian's aapt on the app's res and
# every library's res (R for the app and each library package, and the resource apk that
# Robolectric reads), and builds the native stand-in of stubs/jni with gcc.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target=$1
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/native"

for file in "$target"/aar-files/*.aar; do
    dir="$target/aars/$(basename "$file" .aar)"
    [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; }
done

res=(-S "$top/src/main/res")
pkgs=()
for aar in "$target"/aars/*/; do
    name=$(basename "$aar")
    # androidx.test's AARs are for the tests only (surefire puts monitor on their class path)
    if [[ "$name" != androidx.test.* ]]; then
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    ${extra:+--extra-packages "$extra"} \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    "$top/stubs/jni/lib4shared.c" -o "$target/native/lib4shared.so"
