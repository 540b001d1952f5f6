#!/bin/sh
# Builds the native stand-ins into <outdir>/lib<name>.so: sh stubs/native/build.sh <outdir> <java.home>
set -e
out=$1
jdk=$2
src=$(dirname "$0")
mkdir -p "$out"
lib() {
	gcc -shared -fPIC -O2 -Wall -D_FILE_OFFSET_BITS=64 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$1.so" "$src/$2" -lpthread
}
lib SKP_jni skp_jni.c
lib SKP_jni_gb empty.c
lib ffmpeg_skp empty.c
lib ffmpeg_skp_neon empty.c
lib thin_utils thin_utils.c
