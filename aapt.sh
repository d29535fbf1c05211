#!/bin/bash
# Called by pom.xml: unpacks the AARs that Maven copied, puts their classes on the class paths, and makes R
# and the resource package (read by Robolectric) with Debian's aapt.
set -e
t=$PWD/target
rm -rf $t/aars $t/ids $t/r
mkdir -p $t/aars $t/ids/values $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  out=$t/classes
  [[ $aar == */aar-test/* ]] && out=$t/test-classes
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $out; done
  if [ -d $d/res ] && [ $out = $t/classes ]; then
    res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
# aapt v1 knows neither <id name=.../> nor a format on an android: attr in a declare-styleable
find $t/aars -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
# ids that library layouts use before they declare them
{ echo '<resources>'; cat $t/aars/*/R.txt | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > $t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $t/ids \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -F $t/resources.ap_
rm -rf $t/aar $t/aar-test
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.landano.thinflowhub\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
