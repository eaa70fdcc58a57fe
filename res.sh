#!/bin/sh
# Builds the Android resources with Debian's aapt (run by Maven in generate-sources, after the
# AARs are copied to target/aars): unpacks each AAR, links the app's res with theirs into
# target/resources.ap_, compiles the libraries' R classes beside their classes in
# target/aar-classes, and writes the test_config.properties by which Robolectric finds the app.
set -e
T=target
rm -rf $T/resources.ap_ $T/aar $T/aar-classes $T/r $T/lstar
mkdir -p $T/aar $T/aar-classes $T/r $T/lstar/res/values $T/test-classes/com/android/tools
S=""
P=""
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/aar-classes; fi
    if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done

# aapt 1 does not know some newer syntax of the libraries' res: rewrite the unpacked copies.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

# Debian's framework-res.apk predates android:lStar, which androidx.core's styleables name.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/values.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk \
    --extra-packages "${P#:}" -J $T/r -F $T/resources.ap_ > $T/aapt.log 2>&1 ||
    { grep -v -e 'entry count inconsistent' -e 0x01010647 $T/aapt.log; exit 1; }

# The app keeps its committed R.java; only the libraries' R classes are compiled here.
rm $T/r/com/elrivio/mover/R.java
javac -nowarn -d $T/aar-classes $(find $T/r -name '*.java')

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
    > $T/test-classes/com/android/tools/test_config.properties
