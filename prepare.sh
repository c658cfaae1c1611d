#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (classes -> target/classes, res -> aapt),
# makes R for the app and every library package plus target/resources.apk (with the assets)
# for Robolectric, and builds the native stand-ins of stubs/native with gcc.
set -euo pipefail
cd "$(dirname "$0")"
T=target GEN=target/generated-sources/r
mkdir -p "$GEN" "$T/classes" "$T/native"
res=() pkgs=()
for f in "$T"/aars/*.aar; do
  aar=${f%.aar}/
  if [ ! -d "$aar" ] || [ "$f" -nt "$aar" ]; then
    rm -rf "$aar" && unzip -q "$f" -d "$aar"
    find "$aar" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res+=(-S "$aar"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -0 mp4 -0 m4v \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk"
JDK=$1   # the JDK Maven runs on (its java.home)
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/lib$name.so" "$c"
done
