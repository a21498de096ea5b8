#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR on the class path,
# makes the final R classes with Debian's aapt from src/main/res and each AAR's res/, and writes
# the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
target="$1"
port="${2:-18765}"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen" "$target/test-config/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir="$aars/$(basename "$aar" .aar)/"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
packages+=(co.evmetec.hoponui co.evmetec.network2 co.evmetec.barcodescanner)
extra=$(IFS=:; echo "${packages[*]}")

# the app's v2 server setting points at the backend stand-in on this machine
mkdir -p "$target/generated-res/values"
cat > "$target/generated-res/values/server.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="server_url" translatable="false">http://localhost:$port/</string>
    <string name="survey_link" translatable="false">http://localhost:$port/survey</string>
</resources>
XML
res_args+=(-S "$target/generated-res")

# the app's assets and every AAR's (ThreeTen's time-zone data among them), merged
merged="$target/merged-assets"
rm -rf "$merged" && mkdir -p "$merged"
for dir in "$aars"/*/assets "$base/src/main/assets"; do
    if [ -d "$dir" ]; then cp -r "$dir"/. "$merged"/; fi
done
assets=(-A "$merged")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/app.ap_" \
    --extra-packages "$extra"

{
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$target/app.ap_"
    echo "android_custom_package=co.evmetec.hoponv2"
    echo "android_merged_assets=$merged"
} > "$target/test-config/com/android/tools/test_config.properties"
