#!/bin/sh
# Links src/main/res twice (viewer, and memory mode with the src/memory/res overlay) with the ids
# of the committed R.java, and writes each build's test_config.properties for Robolectric.
set -eu
PKG=jp.fenritor.ussy.shviewer R=src/main/java/jp/fenritor/ussy/shviewer/R.java OUT=target/aapt2
FW=/usr/share/android-framework-res/framework-res.apk MF=src/main/AndroidManifest.xml
rm -rf "$OUT" && mkdir -p "$OUT"
aapt2 compile --dir src/main/res -o "$OUT/res.zip"
aapt2 compile --dir src/memory/res -o "$OUT/memory-res.zip"
aapt2 link -I $FW --manifest $MF --emit-ids "$OUT/names.txt" -o "$OUT/pass1.apk" "$OUT/res.zip"
awk -v p=$PKG 'FNR==NR { split($1, a, ":"); k = a[2]; gsub(/[.:-]/, "_", k); real[k] = a[2]; next }
  / class / { t = $0; sub(/.* class /, "", t); sub(/[^A-Za-z0-9_].*/, "", t) }
  t != "styleable" && /static final int [A-Za-z0-9_]+ *= *0x/ {
    n = $0; sub(/.* int /, "", n); v = n; sub(/[ =].*/, "", n); sub(/[^=]*= */, "", v); sub(/[^0-9a-fA-Fx].*/, "", v)
    k = t "/" n; print p ":" ((k in real) ? real[k] : k) " = " v }' "$OUT/names.txt" "$R" > "$OUT/stable-ids.txt"
link() {
  V=$1; shift; CFG="$OUT/$V/com/android/tools"; mkdir -p "$CFG"
  aapt2 link -I $FW --manifest $MF --stable-ids "$OUT/stable-ids.txt" -A src/main/assets \
    -o "$OUT/$V.apk" "$OUT/res.zip" "$@"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$PWD/$OUT/$V.apk" "$PWD/$MF" $PKG > "$CFG/test_config.properties"
}
link viewer
link memory -R "$OUT/memory-res.zip"
