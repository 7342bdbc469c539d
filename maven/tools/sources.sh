#!/usr/bin/env bash
# sources.sh ROOT OUT
# Copies ROOT/src/main/java and ROOT/stubs into OUT, leaving out every file that ROOT/pending.list
# names (one path a line, relative to ROOT; '#' starts a comment): the files that don't compile yet.
set -euo pipefail
root=$(realpath "$1") out=$2
rm -rf "$out"; mkdir -p "$out"
for d in src/main/java stubs; do
  [ -d "$root/$d" ] && (cd "$root/$d" && find . -type f \( -name '*.kt' -o -name '*.java' \) | while read -r f; do
    p=$d/${f#./}
    grep -qxF "$p" <(sed 's/#.*//; s/[[:space:]]*$//' "$root/pending.list" 2>/dev/null) && continue
    mkdir -p "$out/$(dirname "${f#./}")"; cp "$root/$p" "$out/${f#./}"
  done)
done
echo "sources.sh: $(find "$out" -type f | wc -l) files to compile"
