#!/usr/bin/env bash
# Unpacks every AAR dependency onto the class path and packages the app's resources with Debian's
# aapt into target/resources.ap_ (the apk Robolectric loads), writing R classes to target/r.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/r"
res_args=()
packages=()
while IFS= read -r line; do
  case "$line" in \#*|"") continue ;; esac
  aar="${line#*=}"
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt 10 does not know aapt2's short <id name=".."/> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$T/aars.properties"

# android:lStar (API 31) is missing from Debian's framework-res (API 29): a one-attribute include.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk" > "$T/aapt.log" 2>&1

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$T/lstar.apk" -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/r" \
  --extra-packages "$extra" >> "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
