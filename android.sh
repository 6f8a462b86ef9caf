#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied to target/aars
# (classes into target/classes, test ones into target/test-classes), then links the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/r"
res=()
packages=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  dir="$T/aar/$(basename "$aar" .aar)"
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    # aapt 10 knows neither <id name=".."/> nor android:lStar (API 31).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done
rm -rf "$T/r"; mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -F "$T/resources.ap_" -J "$T/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed with fixed ids (res/values/public.xml keeps aapt's the same).
rm -f "$T/r/app/braveren/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
