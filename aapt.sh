#!/bin/bash
# Run by the pom: adds the classes of the AARs in target/aars to target/classes and links their resources with
# the app's into target/resources.ap_ and their R classes.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes
res=() packages=()
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
# Debian's aapt knows ids only as <item type="id">.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the given one, whose ids res/values/public.xml pins.
rm gen/com/dalnofen/app/R.java
