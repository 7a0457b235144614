#!/usr/bin/env bash
# Prepares what Maven can't, before Maven resolves the project: Debian's aapt, the AndroidX list
# (android-deps.txt) as one jar, its R classes and the resources apk, and Robolectric's
# test_config.properties. Everything it makes lands in build/android.
set -euo pipefail
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
out=$PWD/build/android
mkdir -p "$out"
if [ ! -f "$out/androidx.jar" ]; then
  rm -rf "$out/aars" "$out/res" "$out/classes"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-deps.txt | while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > "$out/pom.xml"
  mvn -q -B -f "$out/pom.xml" dependency:copy-dependencies -DoutputDirectory="$out/aars"
  mkdir -p "$out/classes"
  for f in "$out"/aars/*; do
    name=$(basename "$f"); name=${name%.*}
    if [[ $f == *.aar ]]; then
      mkdir -p "$out/res/$name" && unzip -qq -o "$f" 'classes.jar' 'res/*' AndroidManifest.xml R.txt -d "$out/res/$name" || true
      jar=$out/res/$name/classes.jar
    else
      jar=$f
    fi
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  rm -f "$out/classes/META-INF/MANIFEST.MF"
  (cd "$out/classes" && jar cf "$out/androidx.jar.tmp" .) && mv "$out/androidx.jar.tmp" "$out/androidx.jar"
fi
# aapt 1 refuses <id name="x"/> and android:lStar (API 31) in some AARs, so it reads rewritten copies.
args=() packages=()
for dir in "$out"/res/*/; do
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  find "$dir/res" -name '*.xml' -path '*color*' -exec sed -i -e 's/ android:lStar="[^"]*"//g' {} +
  args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$out/gen" && mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$framework" -J "$out/gen" -F "$out/resources.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/vip/avyra/speedtest/R.java.
rm "$out/gen/vip/avyra/speedtest/R.java"
mkdir -p "$out/test-config/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$out/test-config/com/android/tools/test_config.properties"
