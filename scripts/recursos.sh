#!/usr/bin/env bash
# Desempaca las AAR de las dependencias y enlaza los recursos con aapt2 (no hay Android SDK aquí).
#   recursos.sh <target> <framework-res.apk>
# Deja las clases de cada AAR en target/classes (las de pruebas en target/test-classes), el APK de
# recursos en target/viper.apk (lo lee Robolectric) y las R de las bibliotecas en generated-sources/r.
set -euo pipefail
t=$1; marco=$2; raiz=$(cd "$(dirname "$0")/.." && pwd)
aar=$t/aar; mkdir -p "$aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

desempacar() {  # <lista> <destino de clases>
  { tr ":" "\n" < "$1"; echo; } | while read -r f; do
    [ -n "$f" ] || continue
    d=$aar/$(basename "$f" .aar)
    [ -f "$d/.hecho" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    # android:lStar (API 31) no está en el framework-res de Debian (API 29): un attr local del mismo nombre.
    grep -rlq 'android:lStar' "$d/res" 2>/dev/null && grep -rl 'android:lStar' "$d/res" | xargs sed -i 's/android:lStar/lStar/g'
    touch "$d/.hecho"
  done
}
desempacar "$t/aar-main.txt" "$t/classes"
grep -vxFf <(tr ':' '\n' < "$t/aar-main.txt") <(tr ':' '\n' < "$t/aar-test.txt") | tr '\n' ':' > "$t/aar-solo-test.txt" || true
desempacar "$t/aar-solo-test.txt" "$t/test-classes"
rm -f "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA "$t"/classes/META-INF/*.DSA "$t"/classes/module-info.class

# Recursos: cada biblioteca con res/, luego los de la app.
comp=$t/res-compilados; mkdir -p "$comp"
args=(); paquetes=()
for f in $(tr ':' ' ' < "$t/aar-main.txt"); do
  d=$aar/$(basename "$f" .aar)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && paquetes+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    z=$comp/$(basename "$d").zip
    [ -f "$z" ] || aapt2 compile --dir "$d/res" -o "$z"
    args+=(-R "$z")
  fi
done
rm -f "$comp/app.zip"
aapt2 compile --dir "$raiz/src/main/res" -o "$comp/app.zip"
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
# android:dataExtractionRules (API 31) tampoco está en ese framework-res: aapt2 enlaza una copia del manifiesto
# sin él; Robolectric lee el original (test_config.properties).
sed '/android:dataExtractionRules/d' "$raiz/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
aapt2 link -o "$t/viper.apk" -I "$marco" --manifest "$t/AndroidManifest.xml" \
  --auto-add-overlay "${args[@]}" "$comp/app.zip" --java "$t/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${paquetes[@]}" | sort -u | grep -vx mx.jalsanix.viper | paste -sd:)"
# La R de la app es la que está en el repositorio, con sus números.
rm -f "$t/generated-sources/r/mx/jalsanix/viper/R.java"
