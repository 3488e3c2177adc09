#!/usr/bin/env bash
# Build step that Maven runs before compiling (pom.xml, exec-maven-plugin): unpacks the androidx
# AARs (classes.jar into target/classes, or target/test-classes for test ones), has Debian's aapt
# make the library R classes and the resource APK that Robolectric reads, and writes Robolectric's
# test_config.properties.
set -euo pipefail
t=target
rm -rf $t/aar/res $t/r
mkdir -p $t/aar/res $t/classes $t/test-classes/com/android/tools $t/r
sources=() packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -p "$aar" classes.jar > $t/aar/classes.jar
  unzip -qo $t/aar/classes.jar -d $out
  res=$t/aar/res/$(basename "$aar" .aar)
  if [ $out = $t/classes ] && unzip -qo "$aar" 'res/*' -d $res 2>/dev/null; then
    # This aapt reads neither <id name=…/> nor android:lStar (API 31).
    find $res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
      -e '/android:lStar/d' {} +
    sources+=(-S $res/res)
    packages+=($(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p'))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sources[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/resources.ap_
# The app's own R.java stays in src/main/java; its ids must be those that aapt gave.
for id in $(sed -n 's/.* \([a-z_]*\) = \(0x7f[0-9a-f]*\);/\1=\2/p' src/main/java/com/torritix/runtime/R.java); do
  grep -q "int $id;" $t/r/com/torritix/runtime/R.java || { echo "R.java: $id differs from aapt" >&2; exit 1; }
done
rm $t/r/com/torritix/runtime/R.java
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torritix.runtime
END
