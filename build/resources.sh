#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/, puts their classes on the class
# path, links the app's and the AARs' resources with aapt (R sources and resources.ap_), and tells
# Robolectric where they are. Called by the pom in generate-sources; $1 is framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() { # $1 = folder of .aar files, $2 = where their classes go
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        d=$t/aar/$(basename "$f" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -q -o "$f" -d "$d"
            if [ -d "$d/res" ]; then
                # aapt v1 can't read these three forms: fixed on the unpacked copies only
                find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
                find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            fi
        fi
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ ! -e "$j" ] || unzip -q -o "$j" -d "$2"
        done
    done
}
unpack $t/aar-main $t/classes
unpack $t/aar-test $t/test-classes
res=(-S src/main/res)
pkgs=()
for f in $t/aar-main/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixdano.mtdash
PROPS
