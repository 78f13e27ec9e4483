#!/usr/bin/env bash
# Does for Maven what the Android build does with AARs: unpacks those that Maven copied to
# target/aar (and target/test-aar), puts their classes beside the app's (and the tests'), and
# runs Debian's aapt over the app's and the AARs' resources to write the resource table and the
# R classes of the AAR packages that have resources. Maven runs it before compiling.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
t="$root/target"

unpack() {  # the AAR $1 into a folder of its own, its classes.jar into $2
    local dir="${1%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
}

for aar in "$t"/test-aar/*.aar; do unpack "$aar" "$t/test-classes"; done

res=() packages=()
for aar in "$t"/aar/*.aar; do
    unpack "$aar" "$t/classes"
    dir="${aar%.aar}"
    [ -d "$dir/res" ] || continue
    # Debian's aapt 1.x rejects <id name="…"/>; the same entry written as an item passes.
    sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/*.xml
    res+=(-S "$dir/res")
    package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    # The first commit holds androidx.fragment's R, as it holds the app's.
    [ "$package" = androidx.fragment ] || packages+=("$package")
done

r="$t/generated-sources/r"
rm -rf "$r" && mkdir -p "$r"
aapt package -f --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -m -J "$r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$r/com/example/jingchenlabel/R.java"

# Where Robolectric finds the manifest and the resource table.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.jingchenlabel
PROPERTIES
