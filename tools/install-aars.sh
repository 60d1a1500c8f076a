#!/usr/bin/env bash
# Installs the classes of the Android libraries that the registry serves as AARs as plain jars in the local
# Maven repository (Maven puts no AAR on a class path), and unpacks the res/ of those whose classes read
# their own resources into target/aar-res/<artifact> for the aapt step. Skips what is already there.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
work="$(mktemp -d)"; trap 'rm -rf "$work"' EXIT
while read -r gav res; do
  [[ -z "$gav" || "$gav" == \#* ]] && continue
  IFS=: read -r g a v <<<"$gav"
  dir="$repo/${g//.//}/$a/$v"
  jar="$dir/$a-$v.jar"; aar="$dir/$a-$v.aar"
  if [[ ! -f "$aar" ]]; then
    mvn -q dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
  fi
  if [[ ! -f "$jar" ]]; then
    rm -rf "$work/x"; mkdir -p "$work/x"
    unzip -q -o "$aar" classes.jar -d "$work/x"
    mvn -q install:install-file -Dfile="$work/x/classes.jar" -DgroupId="$g" -DartifactId="$a" -Dversion="$v" \
      -Dpackaging=jar -DgeneratePom=false
  fi
  if [[ "$res" == res && ! -d "target/aar-res/$a" ]]; then
    rm -rf "$work/r"; mkdir -p "$work/r" target/aar-res
    unzip -q -o "$aar" 'res/*' -d "$work/r"
    # Debian's aapt (v1) rejects a library styleable that gives a format to an android: attribute
    sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/' "$work/r/res/values/values.xml"
    # ... nor an android: attribute newer than its framework (lStar), nor the <id name="x"/> form of a view id
    sed -i -E '/<attr name="android:lStar"\/>/d' "$work/r/res/values/values.xml"
    sed -i -E 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/' "$work/r/res/values/values.xml"
    mv "$work/r/res" "target/aar-res/$a"
  fi
done < tools/aars.txt
