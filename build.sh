#!/usr/bin/env bash
# Run by Maven (generate-sources), with the JDK's home as $1: fetches react-native-splash-screen
# (npm) when missing, puts the unpacked AARs' classes on the class path, makes R and the resource
# package with Debian's aapt, tells Robolectric where they are, and builds the keyboard-guard
# stand-in.
set -e
cd "$(dirname "$0")"
T=$PWD/target
[ -d node_modules/react-native-splash-screen ] || npm install --no-audit --no-fund --silent
mkdir -p "$T/classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res=(-S src/main/res)
pkgs=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}/
  [ "$a" -nt "$d" ] && rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# the splash screen's styles; its launch_screen is the app's own layout
mkdir -p "$T/splash-res/values"
cp node_modules/react-native-splash-screen/android/src/main/res/values/styles.xml "$T/splash-res/values/"
res+=(-S "$T/splash-res"); pkgs+=(org.devio.rn.splashscreen)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Manifest.java of the app is its own source
rm -f "$T/generated-sources/r/com/seldato/chaoyang/Manifest.java"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.seldato.chaoyang
PROPS
if [ -f stubs/native/keyboardGuard.c ]; then
  gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/native/keyboardGuard.c \
    -o "$T/native/libkeyboardGuard.so"
fi
