#!/bin/sh
# Chiamato da Maven (generate-sources): spacchetta gli AAR in target/aar (classi in target/classes)
# e con un solo giro di aapt fa l'apk delle risorse e le classi R delle librerie.
# $1 = src/main di Capacitor (node_modules).
set -e
cap=$1
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
res="-S src/main/res -S $cap/res"
pkgs=""
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d $d/res ]; then
    # aapt v1 non legge <id name="x"/> nei values: stessa risorsa nella forma <item type="id"/>
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $d/res"
  fi
  pkgs=$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages $pkgs
