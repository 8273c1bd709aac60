#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of the AARs it fetched (Maven puts no AAR on
# a class path) and makes R and the packaged resources (target/app.ap_, read by Robolectric) with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=target
res=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    case $aar in */main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
    unzip -qo "$d/classes.jar" -d "$out"
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages androidx.core:androidx.swiperefreshlayout \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_
