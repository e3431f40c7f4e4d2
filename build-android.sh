#!/usr/bin/env bash
# Build step called by pom.xml: unpacks the AARs that Maven copied, puts their classes on the
# class paths and runs Debian's aapt to make R and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
frameworkres=$2
base=$(cd "$target/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$aars/$scope"/*.aar; do
        dir=${aar%.aar}
        [ -d "$dir" ] && continue
        [ "$scope" = test ] && [ -f "$aars/main/${aar##*/}" ] && continue
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$dest" && jar xf "$j")
        done
        rm -rf "$dest/META-INF"
    done
done
# Only the libraries whose classes read their own R get their res folders linked.
res=()
for lib in com.android.support.appcompat-v7-28.0.0 com.android.support.support-compat-28.0.0 \
           com.android.support.coordinatorlayout-28.0.0 com.google.android.gms.play-services-basement-17.0.0; do
    res+=(-S "$aars/main/$lib/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$frameworkres" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.google.android.gms.common \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
