#!/bin/bash
# Run by Maven: puts the AARs Capacitor needs into target/classes; aapt makes target/app.apk and R.
set -e
T=target X=androidx C=node_modules/@capacitor/android/capacitor/src/main
if [ ! -f $T/aar/args ]; then
  for a in $X.appcompat:appcompat{,-resources}:1.7.0 $X.core:core:1.15.0 $X.activity:activity:1.9.2 $X.fragment:fragment:1.8.4 \
      $X.coordinatorlayout:coordinatorlayout:1.2.0 $X.webkit:webkit:1.12.1 $X.lifecycle:lifecycle-{runtime,viewmodel{,-savedstate}}:2.6.2 \
      $X.savedstate:savedstate:1.2.1 $X.drawerlayout:drawerlayout:1.0.0 $X.vectordrawable:vectordrawable:1.1.0 \
      $X.arch.core:core-runtime:2.2.0 $X.test:monitor:1.8.0 org.apache.cordova:framework:10.1.1; do
    mvn -B -q dependency:copy -Dartifact=$a:aar -DoutputDirectory=$T/aar
  done
  for f in $T/aar/*.aar; do
    d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $T/classes
    [ ! -d $d/res ] || S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)"
  done
  sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $T/aar/*/res/values/values.xml
  echo "$S --extra-packages ${P#:}" > $T/aar/args
fi
rm -rf $T/r; mkdir $T/r
aapt p -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml -A src/main/assets \
  -A $C/assets -S src/main/res -S $C/res $(cat $T/aar/args) --custom-package com.getcapacitor.android -J $T/r -F $T/app.apk
javac -encoding UTF-8 -nowarn -d $T/classes $(find $T/r -name '*.java')
