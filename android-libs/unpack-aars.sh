#!/usr/bin/env bash
# Unpacks each AAR copied to target/aar: res/ and the rest into target/aar/<name>/, classes.jar into
# target/classes (this module's jar; androidx.test:monitor, for the tests alone, into target/test-classes),
# then rewrites the few resource forms that Debian's aapt 1 can't read.
set -euo pipefail
cd "$(dirname "$0")/target"
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar/$name" && mkdir -p "aar/$name"
  unzip -qo "$aar" -d "aar/$name"
  out=classes; [ "$name" = monitor ] && out=test-classes
  [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d "$out"
done
rm -f classes/META-INF/MANIFEST.MF test-classes/META-INF/MANIFEST.MF
# aapt 1: <id name="x"/> in values, formats on framework attrs, ids used before they are declared
find aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
find aar/constraintlayout -path '*/res/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
find aar/material -path '*/res/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
rm -rf aar/core-splashscreen/res/values-v31
