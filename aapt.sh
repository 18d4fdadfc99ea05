#!/usr/bin/env bash
# Run by the build (pom.xml) after Maven copied the AARs to target/aars: their classes go to
# target/classes, and Debian's aapt makes R (the app's and each library's) and the resource apk
# from the app's res, then appcompat-v7's, then the others'. Robolectric finds both through
# test_config.properties.
set -e
t=$PWD/target
rm -rf $t/aar && mkdir $t/aar
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for a in $(ls $t/aars/*appcompat-v7*.aar; ls $t/aars/*.aar | grep -v appcompat-v7); do
    d=$t/aar/$(basename $a .aar)
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=bravavan.takemyhand
END
