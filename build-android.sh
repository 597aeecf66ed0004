#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, and runs Debian's aapt to make R and the
# resource table (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
GEN=$T/generated-sources/r
rm -rf $T/aars-unpacked $GEN
mkdir -p $T/aars-unpacked $GEN $T/classes $T/generated-test-resources/android/com/android/tools

res=()
packages=()
for aar in $T/aars/*.aar; do
    dir=$T/aars-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf $T/classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $GEN -F $T/resources.ap_ ${extra:+--extra-packages "$extra"}
# Manifest.java of the app is kept in the sources
find $GEN -name Manifest.java -delete

cat > $T/generated-test-resources/android/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bralevio.v2.rc
EOF
