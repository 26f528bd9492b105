#!/bin/bash
# Unpacks the support-library aars onto the classpath and makes R and the resource package with aapt.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for f in $T/aar/*.aar; do
    d=$T/aar-x/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    [ -n "$(ls -A $d/res 2>/dev/null)" ] && RES+=(-S $d/res)
    PKGS+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
for f in $T/aar-test/*.aar; do
    [ -e $T/aar/$(basename $f) ] && continue
    d=$T/aar-x/test-$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages $(IFS=:; echo "${PKGS[*]}") -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quanoren.empe
P
