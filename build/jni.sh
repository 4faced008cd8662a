#!/usr/bin/env bash
# Builds each stand-in library from stubs/ with gcc, so
# that surefire's -Djava.library.path=target/native finds it. libNAME.so is what
# System.loadLibrary("NAME") looks for on Linux.
set -euo pipefail
BASE=$1; TARGET=$2
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$TARGET/native"
for c in "$BASE"/stubs/*.c; do
  name=$(basename "$c" .c)
  gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$TARGET/native/lib$name.so" "$c"
done
