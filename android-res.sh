#!/bin/sh
# Run by Maven before compiling: aapt makes the resource APK and the R classes of Capacitor and of
# each AAR, the AARs' classes go to target/classes, and the app's assets are merged with Capacitor's.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p classes r assets
for f in aar/*.aar; do
  a=${f%.aar}; mkdir -p $a; (cd $a && jar xf ../../$f)
  # aapt 1 refuses <id name="x"/> and the API 31 attribute android:lStar: unpacked copies change.
  [ ! -f $a/res/values/values.xml ] || sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' $a/res/values/values.xml
  (cd classes && jar xf ../$a/classes.jar)
done
cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f -m -J r -M ../src/main/AndroidManifest.xml -S $cap/res $(for a in aar/*/res; do echo -S $a; done) \
  --auto-add-overlay --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | tr '\n' :)com.getcapacitor.android \
  -I /usr/share/android-framework-res/framework-res.apk -A assets -F app.apk
rm r/com/cydetro/podroznik/R.java
