#!/bin/bash
# AARs copied by maven-dependency-plugin to <build>/aars/*.aar  ->  classes into <build>/classes,
# resources linked by aapt into <build>/aapt/resources.ap_, R classes for the app and every library package.
# usage: aar.sh <basedir> <build-dir> <framework apk/jar for aapt -I> [strip]
set -euo pipefail
B=$1 T=$2 FW=$3 STRIP=${4:-}
A=$T/aapt
uz() { unzip -qo "$@" 2>/dev/null || [ $? = 11 ]; }   # 11: some named entry absent
rm -rf "$A"; mkdir -p "$A/gen" "$A/assets" "$T/classes"
S=() P=()
for f in "$T"/aars/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
  uz "$f" -d "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then uz "$j" -d "$T/classes" -x META-INF/MANIFEST.MF module-info.class; fi
  done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ]; then P+=("$pkg"); fi
done
# aapt v1 predates syntax that aapt2 accepts in current AARs: <id name=".."/>, format= on android:* attrs, <macro>
perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
  s#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g' \
  $(grep -rlE '<id |<attr format="[^"]*" name="android:|<dimen name="[^"]+">[0-9.]+%' "$T"/aars/*/res)
perl -pi -e 's#"\@id/#"\@+id/#g' $(grep -rl '"@id/' "$T"/aars/*/res)   # aapt v1 wants an id declared before use
perl -e 'local $/; my (%m, %t); for (@ARGV) { open my $h, "<", $_; $t{$_} = <$h>; $m{$1} = $2 while $t{$_} =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
  for (@ARGV) { (my $x = $t{$_}) =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g; $x =~ s/\@macro\/(\w+)/$m{$1}/g; open my $h, ">", $_; print $h $x }' \
  $(grep -rlE '<macro |@macro/' "$T"/aars/*/res)
if [ "$STRIP" = strip ]; then   # option (a): drop declarations of android:* attrs the API-29 framework lacks
  sed -i -E '/<attr name="android:(lStar)"[^>]*\/>/d' $(grep -rl 'android:lStar' "$T"/aars/*/res)
  rm -rf "$T"/aars/*/res/*-v3[0-9]
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -A "$B/src/main/assets" "${S[@]}" -I "$FW" \
  --min-sdk-version 24 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$A/gen" -F "$A/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$A/gen" -name R.java)
