#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar.
# Puts the AARs' classes in target/classes, builds the database asset moscow1 from
# src/main/sql/moscow1.sql with sqlite3, links the app's resources with those of the AARs
# by Debian's aapt into target/resources.ap_ and R into target/generated-sources/r, and writes
# the test_config.properties by which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r $T/assets
mkdir -p $T/aar-x $T/generated-sources/r $T/assets $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="x"/> shorthand
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
sqlite3 $T/assets/moscow1 < src/main/sql/moscow1.sql
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norlarix.moscowmetro
EOF
