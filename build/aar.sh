#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven copies the AAR libraries to target/aars but puts none of
# them on a class path: this unpacks each one's classes into target/classes, links src/main/res
# with the libraries' res against the framework (Debian's aapt), and writes the resource apk that
# Robolectric loads, its test_config.properties and the R classes that the first commit lacks.
set -euo pipefail
fw=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=com.torbenix.launch
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt links against API 29: attributes of later APIs are left out of the copy it reads, and
    # <id> tags are written in its <item type="id"> form.
    grep -rlE 'android:lStar|<id ' "$d/res" | xargs -r sed -i -E '/android:lStar/d; s/<id name=/<item type="id" name=/' || true
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # the first commit holds its own R for this library
    [ "$p" = com.google.android.play.corecommon ] || pkgs=$pkgs:$p
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$fw" -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.apk
# R classes that the first commit holds stay as they are: each of their resources that is linked
# must have the number they give (pinned in public.xml).
bad=$(awk 'function num(x,  i, n) { if (x !~ /^0x/) return x + 0
    for (i = 3; i <= length(x); i++) n = n * 16 + index("0123456789abcdef", substr(x, i, 1)) - 1; return n }
  /class [a-z]+ *\{/ {for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1)}
  /int [A-Za-z_0-9]+ *= *(0x)?[0-9a-f]+;/ {l = $0; sub(/.*int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l)
    split(l, a, "="); v = num(a[2])
    if (FILENAME ~ /generated/) gen[c "/" a[1]] = v; else if ((c "/" a[1]) in gen && gen[c "/" a[1]] != v) print c "/" a[1]}' \
  $t/generated-sources/r/com/torbenix/launch/R.java $(find src/main/java -name R.java))
[ -z "$bad" ] || { echo "resources not pinned in res/values/public.xml to the first commit's R numbers: $bad" >&2; exit 1; }
(cd src/main/java && find . -name R.java) | while read -r r; do rm -f "$t/generated-sources/r/$r"; done
# copied anew by each build, so a library whose version changed leaves no old copy behind
rm -rf $t/aars
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.ixsazo.tow
P
