#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AAR files to target/aar/{main,test}-files:
#  1. unpack each AAR (Maven's archivers don't know the .aar type) into target/aar/{main,test}/<name>/
#  2. put its classes.jar (and libs/*.jar) on the class path by unpacking them into
#     target/classes (compile-scope AARs) or target/test-classes (test-scope AARs, e.g. androidx.test:monitor)
#  3. aapt: R.java for com.teldatro.gpstracker and (--extra-packages) for every AAR's package,
#     and target/gpstracker-res.apk, the binary resources Robolectric loads (see test_config.properties)
# usage: android-resources.sh <basedir> <build dir> <java.home>
set -euo pipefail
BASEDIR=$1
TARGET=$2
JAR=$3/bin/jar
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt or $FRAMEWORK_RES missing: run scripts/install-android-tools.sh" >&2
  exit 1
fi

extract() { # <zip> <dir>: unzip is much faster than one JVM per jar; the JDK's jar tool is the fallback
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}

unpack_aars() { # <kind: main|test> <classes dir>
  local files=$TARGET/aar/$1-files out=$TARGET/aar/$1 classes=$2 aar name jar
  rm -rf "$out"
  mkdir -p "$out" "$classes"
  [ -d "$files" ] || return 0
  for aar in "$files"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    extract "$aar" "$out/$name"
    for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}
unpack_aars main "$TARGET/classes"
unpack_aars test "$TARGET/test-classes"

# app res first: with --auto-add-overlay the leftmost -S wins a conflict
res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for d in "$TARGET"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"
mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/gpstracker-res.apk"
