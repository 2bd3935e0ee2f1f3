#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs, links all resources, makes the libraries' R
# classes and merges the assets, then tells Robolectric where they lie.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  [ -f $aar/classes.jar ] && unzip -qo $aar/classes.jar -d target/classes
  [ -d $aar/res ] || continue
  # aapt 10 knows neither the <id name=""/> form nor android:lStar (API 31).
  find $aar/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S $aar/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
done
mkdir -p target/assets target/generated-sources/r target/test-classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. target/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk \
  -m -J target/generated-sources/r --extra-packages $packages
rm -r target/generated-sources/r/com/tordavik # the committed R.java is the app's R class
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_custom_package=com.tordavik.rbc27
END
