#!/usr/bin/env bash
# Android build steps for a plain-Maven (no Gradle, no Android SDK) Kotlin Android app.
#
#   android-prep.sh classes <target>        (android-deps module)
#       <target>/aars/all/*.aar, <target>/aars/main/*.aar  (from maven-dependency-plugin copy-dependencies)
#       -> classes.jar (+ libs/*.jar) of main AARs unpacked into <target>/classes       (= the module jar)
#       -> classes of test-only AARs unpacked into <target>/test-aar-classes           (= classifier testlibs)
#
#   android-prep.sh aapt <target> <framework-res.apk> <src/main>   (app module)
#       <src/main>/AndroidManifest.xml, <src/main>/res, <target>/aars/all/*.aar
#       -> <target>/generated-sources/aapt/**/R.java  (app package + every library package, same ids)
#       -> <target>/generated-sources/aapt/<app package>/BuildConfig.java  (BUILD_TYPE "debug")
#       -> <target>/android/resources.ap_             (binary resources, read by Robolectric)
set -euo pipefail
shopt -s nullglob
mode=$1
T=$2
U="$T/aar-unpacked"

unpack_all() {
  rm -rf "$U"; mkdir -p "$U"
  for aar in "$T"/aars/all/*.aar; do
    local d="$U/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -qq -o "$aar" -d "$d"
  done
}

# extract_jar <jar> <outdir> <prefix>
extract_jar() {
  local j=$1 out=$2 prefix=$3 tmp
  mkdir -p "$out"
  unzip -qq -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]   # 11: nothing matched the exclude
  tmp=$(mktemp -d)
  unzip -qq -o "$j" 'META-INF/*' -d "$tmp" 2>/dev/null || true
  # Kotlin module metadata (needed to see top-level/extension functions); names can collide -> prefix
  for km in "$tmp"/META-INF/*.kotlin_module; do
    mkdir -p "$out/META-INF"; cp "$km" "$out/META-INF/${prefix}__$(basename "$km")"
  done
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$out/META-INF/services"
    for sf in "$tmp"/META-INF/services/*; do
      { cat "$sf"; echo; } >> "$out/META-INF/services/$(basename "$sf")"
    done
  fi
  rm -rf "$tmp"
}

case "$mode" in
classes)
  unpack_all
  rm -rf "$T/test-aar-classes"; mkdir -p "$T/classes" "$T/test-aar-classes"
  for d in "$U"/*/; do
    name=$(basename "$d")
    if [ -f "$T/aars/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-aar-classes"; fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && extract_jar "$j" "$out" "$name"
    done
  done
  ;;
aapt)
  FW=$3
  SRC=$4
  MANIFEST=$SRC/AndroidManifest.xml
  GEN="$T/generated-sources/aapt"
  unpack_all
  rm -rf "$GEN"; mkdir -p "$GEN" "$T/android"
  app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
  resargs=(); pkgs=()
  for d in "$U"/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know the aapt2 shorthand <id name="x"/> (lifecycle/savedstate 2.3+/1.1+)
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # aapt v1 treats <attr format=".." name="android:x"/> in a styleable as redefining a framework
      # attr ("has already been defined", constraintlayout 2.0.x): drop the format
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      # aapt v1 needs an id declared before it is referenced: make forward refs declaring (material 1.3.0)
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      resargs+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # every library with a non-empty R.txt gets its own R class (its code references <pkg>.R)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  assets=(); [ -d "$SRC/assets" ] && assets=(-A "$SRC/assets")
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$MANIFEST" \
    -S "$SRC/res" "${resargs[@]}" "${assets[@]}" \
    -I "$FW" \
    -J "$GEN" \
    --extra-packages "$extra" \
    -F "$T/android/resources.ap_"
  { set +x; } 2>/dev/null
  bc="$GEN/${app_pkg//.//}"; mkdir -p "$bc"
  printf 'package %s;\n\npublic final class BuildConfig {\n    public static final String BUILD_TYPE = "debug";\n}\n' \
    "$app_pkg" > "$bc/BuildConfig.java"
  ;;
*) echo "usage: $0 classes|aapt <target> [framework-res.apk]" >&2; exit 2 ;;
esac
