#!/usr/bin/env bash
# Maven puts no AAR on a class path, so this module assembles in its own target/classes the
# androidx classes, the R classes of the app's libraries and Robolectric's test_config.properties,
# and links the app's and libraries' resources into target/res.apk with aapt.
set -euo pipefail
script=$(realpath "$0"); cd "$(dirname "$script")"
out=$PWD/target; classes=$out/classes; app=$PWD/../app/src/main
stamp=$out/assembled
if [ -f "$stamp" ] && [ -z "$(find "$app/AndroidManifest.xml" "$app/res" "$script" -newer "$stamp")" ]; then exit 0; fi

# group:artifact:version[:jar]; AARs unless marked jar. Each is fetched without its dependencies.
libs="
activity:activity:1.9.3 activity:activity-compose:1.9.3 activity:activity-ktx:1.9.3
annotation:annotation-experimental:1.5.0 annotation:annotation-jvm:1.9.1:jar
arch.core:core-common:2.2.0:jar arch.core:core-runtime:2.2.0 autofill:autofill:1.0.0
collection:collection-jvm:1.5.0:jar concurrent:concurrent-futures:1.1.0:jar
compose.animation:animation-android:1.7.5 compose.animation:animation-core-android:1.7.5
compose.foundation:foundation-android:1.7.5 compose.foundation:foundation-layout-android:1.7.5
compose.material:material-ripple-android:1.7.5 compose.material:material-icons-core-android:1.6.0
compose.material3:material3-android:1.3.1
compose.runtime:runtime-android:1.7.5 compose.runtime:runtime-saveable-android:1.7.5
compose.ui:ui-android:1.7.5 compose.ui:ui-geometry-android:1.7.5 compose.ui:ui-graphics-android:1.7.5
compose.ui:ui-text-android:1.7.5 compose.ui:ui-unit-android:1.7.5 compose.ui:ui-util-android:1.7.5
core:core:1.13.1 core:core-ktx:1.13.0 customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0
graphics:graphics-path:1.0.1 interpolator:interpolator:1.0.0
lifecycle:lifecycle-common-jvm:2.8.3:jar lifecycle:lifecycle-livedata-core:2.8.3
lifecycle:lifecycle-runtime-android:2.8.3 lifecycle:lifecycle-runtime-compose-android:2.8.3
lifecycle:lifecycle-runtime-ktx-android:2.8.3 lifecycle:lifecycle-viewmodel-android:2.8.3
lifecycle:lifecycle-viewmodel-ktx:2.8.3 lifecycle:lifecycle-viewmodel-savedstate:2.8.3
lifecycle:lifecycle-process:2.4.1 profileinstaller:profileinstaller:1.3.1
room:room-common-jvm:2.8.4:jar room:room-runtime-android:2.8.4
savedstate:savedstate:1.2.1 savedstate:savedstate-ktx:1.2.1
sqlite:sqlite-android:2.6.2 sqlite:sqlite-framework-android:2.6.2 startup:startup-runtime:1.1.1
test:monitor:1.8.0 tracing:tracing:1.1.0 versionedparcelable:versionedparcelable:1.1.1"

rm -rf "$out"; mkdir -p "$classes" "$out/libs" "$out/unpacked" "$out/gen"
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local</groupId><artifactId>androidx-fetch</artifactId><version>1</version><dependencies>'
  for lib in $libs; do
    IFS=: read -r g a v t <<< "$lib"
    echo "<dependency><groupId>androidx.$g</groupId><artifactId>$a</artifactId><version>$v</version>"
    echo "<type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$out/fetch-pom.xml"
mvn -q -B -f "$out/fetch-pom.xml" dependency:copy-dependencies -DoutputDirectory="$out/libs"

res_args=(); packages=()
for f in "$out"/libs/*; do
  name=$(basename "$f"); name=${name%.*}
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$classes"; continue; fi
  dir=$out/unpacked/$name; unzip -qo "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    # aapt reads neither <id name="x"/> nor the attribute android:lStar (newer than its framework).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done

aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" --custom-package com.example \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/res.apk"
# The app keeps its own R.java; only the libraries' R classes are compiled here.
rm "$out/gen/com/example/R.java"
javac -nowarn -d "$classes" $(find "$out/gen" -name R.java)

mkdir -p "$classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' \
  "$(realpath "$app/AndroidManifest.xml")" "$out/res.apk" > "$classes/com/android/tools/test_config.properties"
touch "$stamp"
