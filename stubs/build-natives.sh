#!/bin/sh
# build-natives.sh - builds the stand-ins for the native libraries sharetars and
# sharetarc (libsharetars.so, libsharetarc.so) from sharetars.c and sharetarc.c.
# usage: build-natives.sh JAVA_HOME OUTPUT_DIR
#   JAVA_HOME: a JDK, or the java.home of a JDK run (include/ is looked up there
#   or one level up when java.home is the jre folder of the JDK).
set -e
if [ $# -ne 2 ]; then
	echo "usage: $0 JAVA_HOME OUTPUT_DIR" >&2
	exit 1
fi
jdk="$1"
if [ ! -f "$jdk/include/jni.h" ]; then
	jdk="$1/.."
fi
if [ ! -f "$jdk/include/jni.h" ]; then
	echo "$0: no include/jni.h in $1 or $1/.." >&2
	exit 1
fi
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$2"
for lib in sharetars sharetarc; do
	gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$2/lib$lib.so" "$dir/$lib.c" -lpthread
done
