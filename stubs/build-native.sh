#!/bin/sh
# Builds the native stand-ins for this machine into OUT_DIR: libdratavia.so (the request
# signature of NetSecret.stringFromJNI) and the empty libc++_shared.so and libmarsxlog.so.
# Usage: stubs/build-native.sh OUT_DIR
set -e
out=${1:?usage: build-native.sh OUT_DIR}
src=$(cd "$(dirname "$0")/src/main/c" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$out/libdratavia.so" "$src/dratavia.c"
gcc -shared -fPIC -o "$out/libc++_shared.so" "$src/empty.c"
gcc -shared -fPIC -o "$out/libmarsxlog.so" "$src/empty.c"
