#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources: puts the classes of the AARs that
# maven-dependency-plugin copied on the class path, makes R and the resource apk with aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    [[ $scope == test && -e $t/aar/main/$name.aar ]] && continue
    unzip -qo "$aar" -d $t/aar-x/$name
    out=$t/classes
    [[ $scope == test ]] && out=$t/test-classes
    [[ -f $t/aar-x/$name/classes.jar ]] && unzip -qo $t/aar-x/$name/classes.jar -d $out
    if [[ $scope == main && -n "$(ls -A $t/aar-x/$name/res 2>/dev/null)" ]]; then
        res+=(-S $t/aar-x/$name/res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-x/$name/AndroidManifest.xml)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lanvelin.app\n' \
    "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
