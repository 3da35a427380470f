#!/usr/bin/env bash
# Takes each AAR in $1/aar apart: classes.jar into $1/classes, res/ into $1/res/<name> (ids rewritten for aapt1),
# and the AAR's package name into $1/res/packages.txt; the plain jars in $1/jar into $1/classes too.
set -euo pipefail
target=$1
rm -rf "$target/res" && mkdir -p "$target/res" "$target/classes"
: > "$target/res/packages.txt"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/unpacked/$name"
  rm -rf "$work" && mkdir -p "$work"
  (cd "$work" && jar xf "$aar")
  if [ -f "$work/classes.jar" ]; then (cd "$target/classes" && jar xf "$work/classes.jar"); fi
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    cp -r "$work/res" "$target/res/$name"
    find "$target/res/$name" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    sed -n -E 's/.*package="([^"]*)".*/\1/p' "$work/AndroidManifest.xml" | head -1 >> "$target/res/packages.txt"
  fi
done
for jar in "$target"/jar/*.jar; do (cd "$target/classes" && jar xf "$jar"); done
rm -rf "$target/classes/META-INF"
