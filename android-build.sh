#!/bin/sh
# Unpacks the AARs that Maven copied (classes into target/classes, test ones into target/test-classes),
# makes R for the app and every AAR package with Debian's aapt, and points Robolectric at the resources.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res="-S src/main/res" pkgs=""
for a in $t/aars/*/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  case $a in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ $out = $t/classes ] || continue
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  if [ -d $d/res ]; then
    # Android 10's aapt takes neither <id name="x"/> nor the API 31 attribute android:lStar.
    find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages ${pkgs#:} -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valrenix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
