#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the unpacked AARs' classes on the classpath,
# makes R and the resource apk (with src/main/assets) with Debian's aapt, writes Robolectric's test_config.properties
# and builds the native stand-ins in stubs/native with gcc.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
aars="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/native"

res_args=(-S "$root/src/main/res")
packages=()
for file in "$aars"/*.aar; do
  aar="${file%.aar}"
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

# Robolectric's own AARs (androidx.test) go on the test classpath only
for file in "$target"/aar-test/*.aar; do
  unzip -qo -p "$file" classes.jar > "$target/aar-test/classes.jar"
  unzip -qo "$target/aar-test/classes.jar" -x 'META-INF/*' -d "$target/test-classes"
done

apk="$target/resources.ap_"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.syvonix.lib.applet
PROPS

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for src in "$root"/stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  libs=$(sed -n 's|^// LIBS: ||p' "$src")
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    "$src" -o "$target/native/lib$name.so" $libs
done
