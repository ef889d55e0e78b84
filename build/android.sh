#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class path (target/classes, target/test-classes)
# and compiles the app's resources with Debian's aapt, generating R for the app and its libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/android" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  out="$t/classes"
  if [[ $aar == */test/* ]]; then
    [[ -e "$t/aars/main/$name.aar" ]] && continue
    out="$t/test-classes"
  fi
  dir="$t/aars/unpacked/$name"
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$out"
  fi
  [[ $out == "$t/test-classes" ]] && continue
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview keeps the R.java of the first commit
    [[ $package != androidx.cardview ]] && packages+=("$package")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_" --extra-packages "$extra"
