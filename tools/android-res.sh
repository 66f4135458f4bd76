#!/usr/bin/env bash
# Run by pom.xml in generate-sources, from the project root, after the AARs are copied to
# target/aar: unpacks each AAR, puts its classes into target/classes, compiles the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_ and an R class for every library
# package, puts the classes of the test AARs in target/aar-test into target/test-classes, and
# points Robolectric at the manifest and the resources.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
mkdir -p $T/classes $T/r $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aar/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither the <id/> shorthand nor android:lStar (API 31, above framework-res).
  find "$dir/res" -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $T/aar-test/*.aar; do
  unzip -qo "$aar" classes.jar -d $T/aar-test && unzip -qo $T/aar-test/classes.jar -d $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf $T/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -J $T/r -F $T/resources.ap_
# The app's own R is the committed src/main/java/com/velsadex/jizhang/R.java.
rm -rf $T/r/com/velsadex
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
