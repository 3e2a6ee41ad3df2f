#!/bin/sh
# Builds the stand-ins of this folder: the native libraries libLocal.so, libRegistry.so and
# libGui.so into <target>/native, and the web search service into <target>/stubs.
# Called by Maven (pom.xml) with the JDK's home and the build folder.
set -e
jdk=$1
out=$2
cd "$(dirname "$0")"
mkdir -p "$out/native" "$out/stubs"
for lib in Local Registry Gui; do
  gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
      -o "$out/native/lib$lib.so" "$lib.c" -lpthread
done
"$jdk/bin/javac" -d "$out/stubs" SearchService.java
