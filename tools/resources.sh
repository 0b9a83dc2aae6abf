#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put the AARs in target/aar.
# Unpacks each AAR, puts its classes.jar on the class path (target/classes; the test-only AAR in
# target/test-classes), links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ and the R classes of the app and of every AAR package, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar-x
EXTRA=$T/aar-ids
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_ONLY="monitor"

rm -rf "$X" "$EXTRA" "$T/generated-sources/r"
mkdir -p "$X" "$EXTRA/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    unzip -qo "$aar" -d "$dir"
    dest=$T/classes
    [[ " $TEST_ONLY " == *" $name "* ]] && dest=$T/test-classes
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$dest"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither <id name="x"/> nor a format on an android: attribute in a styleable
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# every @id/x that a library layout names without declaring it
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '"@id/[A-Za-z0-9_]+"' "$X"/*/res 2>/dev/null | sed -E 's#"@id/([^"]+)"#\1#' | sort -u |
        sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$EXTRA/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$EXTRA" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$FRAMEWORK" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.oblelia.epaper
EOF
