#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (see pom.xml and ../shared/ANDROID.md):
# unpacks the AARs' classes into target/classes, links all resources with aapt2 against Debian's
# framework-res.apk into target/resources.ap_, keeps the ids of the committed R.java, writes an R
# class for every library package and the properties Robolectric reads to find the resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
FULL_R=androidx.appcompat
rm -rf "$T/aars" "$T/res" "$GEN"
mkdir -p "$T/aars" "$T/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

links=()
packages=()
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
    links+=(-R "$T/res/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir src/main/res -o "$T/res/app.zip"
awk '/ class [a-z]+ \{/{t=$5} /int [A-Za-z_0-9]+ = 0x/{gsub(";","",$6); print "com.dordetra.hello_kanjidic:" t "/" $4 " = " $6}' \
  src/main/java/com/dordetra/hello_kanjidic/R.java > "$T/stable-ids.txt"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay --no-version-vectors \
  "${links[@]}" -R "$T/res/app.zip" -A src/main/assets --stable-ids "$T/stable-ids.txt" \
  --java "$GEN" --custom-package "$FULL_R" -o "$T/resources.ap_"

# One full R (every resource) under FULL_R; every other library package gets an R whose nested
# classes extend it, so their static fields resolve through the superclass.
full=$GEN/${FULL_R//.//}/R.java
sed -i 's/public static final class/public static class/' "$full"
types=$(sed -n 's/^  public static class \([a-z_]*\) {/\1/p' "$full")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$FULL_R" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $FULL_R.R.$t {}"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dordetra.hello_kanjidic
EOF
