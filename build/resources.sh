#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes into
# target/classes (target/test-classes for test-only ones), links the app's and the AARs' resources
# with Debian's aapt into R (target/generated-sources/r) and target/app.ap_, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aars"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    dest=$t/classes
    case "$name" in monitor-*) dest=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -qo "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  "${assets[@]}" -J "$t/generated-sources/r" -F "$t/app.ap_" > "$t/aapt.log" 2>&1 || { cat "$t/aapt.log" >&2; exit 1; }
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$t/app.ap_
android_custom_package=se.welriro.swedebeat
PROPS
# The native engine's stand-in (stubs/native), built as both libraries that the app loads.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$t/native"
for lib in CrossPlayer:CROSS_PLAYER NativeAnalyzer:NATIVE_ANALYZER; do
  gcc -shared -fPIC -O2 -D"${lib#*:}" -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/lib${lib%%:*}.so" stubs/native/engine.c -lpthread
done
