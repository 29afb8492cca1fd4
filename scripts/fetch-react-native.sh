#!/usr/bin/env bash
# Fetches React Native 0.61.5's Maven repository (package/android of its npm tarball) into
# node_modules/react-native/android, where pom.xml's file repository points. Skipped when present.
set -euo pipefail
cd "$(dirname "$0")/.."
dest=node_modules/react-native
[ -f "$dest/android/com/facebook/react/react-native/0.61.5/react-native-0.61.5.pom" ] && exit 0
tmp=$(mktemp -d)
(cd "$tmp" && npm pack react-native@0.61.5 >/dev/null 2>&1)
mkdir -p "$dest"
tar xzf "$tmp/react-native-0.61.5.tgz" -C "$dest" --strip-components=1 package/android
rm -rf "$tmp"
