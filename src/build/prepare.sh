#!/usr/bin/env bash
# Run by Maven at initialize: unpacks the support library's AARs (Maven puts no AAR on a class
# path), makes com.dramedex.R and the resource package with aapt, and builds the JNI library.
# Arguments: the build directory, framework-res.apk for aapt's -I, and the JDK home.
set -euo pipefail
target=$1
framework=$2
javahome=$3
cd "$(dirname "$0")/../.."

res_args=()
packages=()
rm -rf "$target/aar-unpacked"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # androidx.test's AARs belong on the test class path only.
    case "$name" in
        monitor-*|espresso-*) dest="$target/aar-test-classes" ;;
        *) dest="$target/classes" ;;
    esac
    mkdir -p "$dest"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$dir/res" ] && [ "$dest" != "$target/aar-test-classes" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libdramedex.so" src/main/jni/*.c
