#!/bin/bash
# Run by Maven before compiling. Maven puts no AAR on a class path, and AARs hold no R:
# each AAR named in target/test-aars.txt is unpacked, its jars into target/classes (or
# target/test-classes for those that only the tests use); each of target/aars.txt gives its res/ to aapt,
# which makes R for the app and every AAR's package (compiled into target/classes) and the apk
# that Robolectric loads, named in com/android/tools/test_config.properties.
set -euo pipefail
t=target classes=target/classes
mkdir -p $classes/com/android/tools $t/test-classes $t/aar
res=(-S src/main/res) packages=()
IFS=: read -ra aars < $t/aars.txt || true
IFS=: read -ra all < $t/test-aars.txt || true
main=":$(< $t/aars.txt):"
for aar in "${all[@]}"; do
    dir=$t/aar/$(basename "$aar" .aar)
    out=$t/test-classes
    [[ $main == *":$aar:"* ]] && out=$classes
    if [ ! -d "$dir" ]; then
        unzip -qqo "$aar" -x 'jni/*' -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d $out
        done
        # aapt 1 takes ids in values files only as items
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s|</id>|</item>|g' {} +
    fi
done
for aar in "${aars[@]}"; do
    dir=$t/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/app.apk
javac -nowarn -d $classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $classes/com/android/tools/test_config.properties
