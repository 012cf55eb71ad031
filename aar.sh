#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied to target/aars, puts their classes
# into target/classes, and has aapt make the R classes of the app and of every library (into $1) and
# target/resources.ap_, the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
res=() packages=()
mkdir -p target/classes "$1"
for aar in "$PWD"/target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$1" -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
