#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes and
# links src/main/res with theirs into target/app.apk (the resources Robolectric reads) with Debian's
# aapt, writing the libraries' R classes. The app's own R.java is committed and kept as it is.
set -euo pipefail
t=target gen=target/generated-sources/r
rm -rf "$t/aar" "$gen"; mkdir -p "$t/aar" "$t/classes" "$gen"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/app.apk"
rm "$gen/com/prilaren/community/R.java"
