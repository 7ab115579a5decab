#!/usr/bin/env bash
# Unzips each AAR in TARGET/aar: its classes (and libs/*.jar) into TARGET/classes, its res/,
# R.txt and manifest into TARGET/aar-res/NAME for aapt.
set -euo pipefail
target="$1"
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-tmp"
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  tmp="$target/aar-tmp/$name"
  mkdir -p "$tmp" "$target/aar-res/$name"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$tmp/res" ] && cp -r "$tmp/res" "$target/aar-res/$name/res"
  [ -f "$tmp/R.txt" ] && cp "$tmp/R.txt" "$target/aar-res/$name/R.txt"
  cp "$tmp/AndroidManifest.xml" "$target/aar-res/$name/"
done
rm -rf "$target/aar-tmp"
