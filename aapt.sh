#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven can't handle itself: unpacks the
# AARs that dependency:copy-dependencies put in target/aars, links src/main/res, their res and
# src/main/assets with Debian's aapt into target/app.ap_, compiles R into target/classes, puts each
# AAR's classes beside it (androidx.test's into target/test-classes) and tells Robolectric where the
# apk is.
set -eu
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/> in values, no format on an android: attribute that it
    # already defines, nor a layout's "@id/x" before the id is declared.
    grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
    grep -rl 'format="[a-z|]*" name="android:' "$d/res" | xargs -r sed -i -E 's#format="[a-z|]*" (name="android:)#\1#g'
    grep -rl '"@id/' "$d/res" --include='*.xml' | grep /layout | xargs -r sed -i 's#"@id/#"@+id/#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  case "$aar" in
    */monitor-*|*/espresso-*) classes=$T/test-classes ;;
    *) classes=$T/classes ;;
  esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/app.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solterio.militarynotificationsounds
PROPS
