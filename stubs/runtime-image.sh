#!/usr/bin/env bash
# stubs/runtime-image.sh: local stand-in for the published runtime image.
# Builds the Docker image xstream-runtime:local with `docker import` from a root
# file system assembled out of this machine's own files (no image registry):
#   /opt/java             host JDK (java + javac)
#   /opt/xstream/jars     target/xstream-1.0.jar
#   /opt/lib              target/lib/*.jar (runtime dependencies)
#   /usr/local/bin/python host Python 3 (copied prefix) with pip and pyarrow
#   sh, bash, coreutils, gzip, tar, find, sed, grep, awk + the shared libraries
# Rebuilds only when the image is missing or its inputs changed (hash label).
# Usage: stubs/runtime-image.sh [--force]
set -euo pipefail

image=xstream-runtime:local
label=xstream.runtime.inputs
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
target=$(cd "$here/.." && pwd)/target
jar=$target/xstream-1.0.jar
log() { echo "runtime-image: $*" >&2; }

[ -f "$jar" ] || { log "missing $jar (run the Maven build first)"; exit 1; }
ls "$target"/lib/*.jar >/dev/null 2>&1 || { log "no jars in $target/lib (run the Maven build first)"; exit 1; }

# inputs hash: project jar, dependency jars and this script
hash=$( { (cd "$target" && sha256sum xstream-1.0.jar lib/*.jar); sha256sum <"${BASH_SOURCE[0]}"; } | sha256sum | cut -d' ' -f1)
old=$(docker image inspect -f "{{ index .Config.Labels \"$label\" }}|{{ .Id }}" "$image" 2>/dev/null || true)
if [ "${1:-}" != --force ] && [ "${old%%|*}" = "$hash" ]; then
  exit 0
fi

start=$SECONDS
R=$(mktemp -d /tmp/xstream-rootfs.XXXXXX)
trap 'rm -rf "$R"' EXIT
chmod 755 "$R"
log "building $image in $R"

# merged-/usr layout like the host (bin -> usr/bin, ...)
for d in bin sbin lib lib32 lib64 libx32; do
  if [ -L "/$d" ]; then ln -s "$(readlink "/$d")" "$R/$d"; mkdir -p "$R/$(readlink -f "/$d")"; fi
done
mkdir -p "$R"/{etc,input,operator,opt/xstream/jars,opt/lib,usr/local/bin,usr/local/lib}
install -d -m 1777 "$R/tmp"  # no /operator-work: a tmpfs over an image dir takes that dir's mode

# put FILE: copy FILE's real file to the same path in the root fs, plus a link under FILE's name
put() {
  local real dir link
  real=$(readlink -f "$1"); dir=$(readlink -f "$(dirname "$1")"); link=$dir/$(basename "$1")
  if [ ! -e "$R$real" ]; then mkdir -p "$R$(dirname "$real")"; cp -p "$real" "$R$real"; fi
  if [ "$link" != "$real" ] && [ ! -e "$R$link" ] && [ ! -L "$R$link" ]; then
    mkdir -p "$R$dir"; ln -s "$real" "$R$link"
  fi
}

# shell and tools
for f in /bin/sh $(dpkg -L coreutils bash dash gzip tar findutils sed grep | grep -E '^/(usr/)?s?bin/.') \
         "$(command -v awk)" "$(command -v which)"; do
  if [ -e "$f" ]; then put "$f"; fi
done

# JDK (javac's home), without docs, sources, jmods and headers; host symlinks resolved
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cp -a "$jdk" "$R/opt/java"
rm -rf "$R"/opt/java/{docs,legal,man,jmods,include,demo,lib/src.zip}
find "$R/opt/java" -type l | while read -r l; do
  h=$jdk${l#"$R/opt/java"}; rm -f "$l"
  if [ -e "$h" ]; then cp -rL "$h" "$l"; fi
done

# Python: the host interpreter's prefix at the same path (its binary has an absolute runpath)
read -r py pyver pyexe < <(python3 -c 'import os,sys; print(sys.base_prefix, "python%d.%d" % sys.version_info[:2], os.path.realpath(sys.executable))')
mkdir -p "$R$py/bin" "$R$py/lib"
cp -p "$pyexe" "$R$py/bin/"
ln -s "$(basename "$pyexe")" "$R$py/bin/python3"
cp -a "$py"/lib/libpython* "$R$py/lib/" 2>/dev/null || true
tar -C "$py/lib" -c --exclude="$pyver/site-packages" --exclude="$pyver/test" --exclude="$pyver/config-*" \
  --exclude="$pyver/idlelib" --exclude="$pyver/tkinter" --exclude="$pyver/turtledemo" \
  --exclude="$pyver/lib-dynload/_tkinter*" "$pyver" | tar -C "$R$py/lib" -x
site=$R$py/lib/$pyver/site-packages
log "pip install pyarrow"
python3 -m pip install --quiet --disable-pip-version-check --retries 0 --target "$site" pip pyarrow 2>&1 \
  | grep -v -e 'Retrying' -e 'as the .root. user' -e '^WARNING: Location' >&2 || true
python3 -c 'import sys; sys.path.insert(0, sys.argv[1]); import pyarrow' "$site" || { log "pyarrow install failed"; exit 1; }
rm -rf "$site/bin" "$site/pyarrow/include" "$site/pyarrow/tests"
ln -s "$py/bin/python3" "$R/usr/local/bin/python"
ln -s "$py/bin/python3" "$R/usr/local/bin/python3"
printf '#!/bin/sh\nexec /usr/local/bin/python -m pip "$@"\n' >"$R/usr/local/bin/pip"
chmod 755 "$R/usr/local/bin/pip"

# project jars
cp "$jar" "$R/opt/xstream/jars/"
cp "$target"/lib/*.jar "$R/opt/lib/"

# shared libraries of every binary and library in the root fs (ldd gives the closure)
find "$R" -type f \( -perm -u+x -o -name '*.so' -o -name '*.so.*' \) -print0 \
  | { xargs -0 -n 50 ldd 2>/dev/null || true; } \
  | awk -v r="$R/" '$2 == "=>" && $3 ~ /^\// { p = $3 } $1 ~ /^\// && $2 ~ /^\(/ { p = $1 }
                     p != "" && index(p, r) != 1 { print p } { p = "" }' \
  | sort -u | while read -r lib; do put "$lib"; done
libdirs=$(find "$R" -name '*.so*' \( -type f -o -type l \) ! -path "$R/opt/*" ! -path "$R$py/*" -printf '%h\n' \
  | sed "s|^$R||" | sort -u)
echo "$libdirs" >"$R/etc/ld.so.conf"
ldconfig -r "$R"

# minimal /etc
printf 'root:x:0:0:root:/root:/bin/sh\nnobody:x:65534:65534:nobody:/nonexistent:/bin/false\n' >"$R/etc/passwd"
printf 'root:x:0:\nnogroup:x:65534:\n' >"$R/etc/group"

log "importing ($(du -sh "$R" | cut -f1))"
tar -C "$R" -c . | docker import \
  --change "ENV PATH=/opt/java/bin:/usr/local/bin:/usr/bin:/bin" \
  --change "ENV LANG=C.UTF-8" \
  --change 'ENV JDK_JAVA_OPTIONS="--add-opens=java.base/java.nio=ALL-UNNAMED -Dlog4j2.statusLoggerLevel=OFF"' \
  --change "LABEL $label=$hash" \
  - "$image" >/dev/null
new=$(docker image inspect -f '{{ .Id }}' "$image")
if [ -n "$old" ] && [ "${old#*|}" != "$new" ]; then docker rmi "${old#*|}" >/dev/null 2>&1 || true; fi
log "built $image in $((SECONDS - start))s"
