#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR to target/aar/<scope>/. It does what the Android Gradle plugin
# would do for a unit-test build:
#   1. puts each AAR's classes.jar (and libs/*.jar) on the class path, by
#      unpacking it into target/classes (compile scope) or target/test-classes (test);
#   2. links app + library resources with aapt into target/android/resources.ap_
#      and writes R.java for the app and for every library package;
#   3. writes com/android/tools/test_config.properties, which tells Robolectric
#      where the manifest and the resources apk are.
# Needs: unzip, aapt and android-framework-res (Debian packages).
set -euo pipefail

PKG=${1:?app package}          # e.g. cloud.selrazo.app
MIN_SDK=${2:-24}
TARGET_SDK=${3:-35}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-build: '$tool' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-build: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

T=target
X=$T/android/aars                # unpacked AARs
GEN=$T/generated-sources/aapt    # R.java files
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# Debian's aapt is aapt v1 and links against API 29 (framework-res.apk). Two
# things in today's AndroidX resources need a rewrite of the library copies:
#  - the <id name="x"/> shorthand  ->  <item name="x" type="id"/>
#  - framework attributes newer than API 29 (e.g. android:lStar, API 31):
#    in a <declare-styleable> the attribute becomes a local one named android_X,
#    so R.styleable.<Name>_android_X still exists (it just never gets a value);
#    style items and XML attributes that set it are dropped.
FW_ATTRS=$T/android/framework-attrs.txt
if [ ! -s "$FW_ATTRS" ]; then
  aapt dump resources "$FRAMEWORK" 2>/dev/null \
    | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z_]*\): flags=0x40000000.*#\1#p' \
    | sort -u > "$FW_ATTRS"
fi
fix_library_res() {
  local res=$1 x sedf
  sedf=$(mktemp)
  echo 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' > "$sedf"
  for x in $(grep -rhoE '(name="android:[A-Za-z_]+"|android:[A-Za-z_]+=)' "$res" \
             | sed -E 's/name="android:([A-Za-z_]+)"/\1/; s/android:([A-Za-z_]+)=/\1/' | sort -u | comm -23 - "$FW_ATTRS"); do
    echo "android-build: $(basename "$(dirname "$res")") uses android:$x (newer than API 29): rewritten" >&2
    cat >> "$sedf" <<SED
s#<attr name="android:$x"[[:space:]]*/>#<attr name="android_$x" format="reference|string|color|dimension|boolean|integer|float|fraction"/>#g
s#<item name="android:$x"[^>]*>[^<]*</item>##g
s#[[:space:]]android:$x="[^"]*"##g
SED
  done
  find "$res" -name '*.xml' -exec sed -i -E -f "$sedf" {} +
  rm -f "$sedf"
}

# --- 1. classes ------------------------------------------------------------
res_dirs=()
packages=()
test_activities=""
for scope_dir in "$T"/aar/*/; do
  scope=$(basename "$scope_dir")
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$X/$name
    if [ ! -f "$d/.done" ]; then          # released AARs never change: unpack once
      rm -rf "$d"; mkdir -p "$d"
      unzip -qq -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
      [ -d "$d/res" ] && fix_library_res "$d/res"
      touch "$d/.done"
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] || continue
      probe=$(unzip -Z1 "$jar" | grep -m1 '\.class$' || true)
      if [ -n "$probe" ] && [ ! -f "$dest/$probe" ]; then
        unzip -qq -o "$jar" -d "$dest"
        rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
      fi
    done
    # library package (from its manifest); a library with resources needs an R class
    lib_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then res_dirs+=("$d/res"); fi
    if [ -s "$d/R.txt" ] && [ -n "$lib_pkg" ]; then packages+=("$lib_pkg"); fi
    # activities that test-only libraries declare (ui-test-manifest: ComponentActivity)
    if [ "$scope" = test ]; then
      test_activities+=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | grep -o '<activity[^>]*/>' || true)
    fi
  done
done

# --- 2. manifest + resources -----------------------------------------------
# The app manifest, plus the activities of test-only libraries, is what
# Robolectric reads (android_merged_manifest) and what aapt links.
manifest=$T/android/AndroidManifest.xml
src_manifest=src/main/AndroidManifest.xml
if [ ! -f "$src_manifest" ]; then
  echo "android-build: no $src_manifest, using a minimal one" >&2
  src_manifest=$T/android/MinimalManifest.xml
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s">\n  <application>\n  </application>\n</manifest>\n' "$PKG" > "$src_manifest"
fi
sed "s#</application>#${test_activities//#/\\#}</application>#" "$src_manifest" > "$manifest"
# Manifest attributes newer than API 29 (android:dataExtractionRules, API 31) are unknown
# to Debian's aapt: the linked copy leaves them out; the source manifest keeps them.
for x in $(grep -oE 'android:[A-Za-z_]+=' "$manifest" | sed -E 's/android:(.*)=/\1/' | sort -u | comm -23 - "$FW_ATTRS"); do
  sed -i -E "s#[[:space:]]android:$x=\"[^\"]*\"##g" "$manifest"
done

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
lib_res=()
for r in "${res_dirs[@]}"; do lib_res+=(-S "$r"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v "^$PKG\$" | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$manifest" -I "$FRAMEWORK" "${app_res[@]}" "${lib_res[@]}" \
  -J "$GEN" ${extra:+--extra-packages "$extra"} \
  --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_"

# An app that keeps a hand-written R.java (ids pinned by res/values/public.xml)
# uses its own R; drop the generated copy then.
app_r=src/main/java/${PKG//.//}/R.java
if [ -f "$app_r" ]; then rm -f "$GEN/${PKG//.//}/R.java"; fi

# --- 3. Robolectric --------------------------------------------------------
abs=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$abs/$manifest
android_resource_apk=$abs/$T/android/resources.ap_
android_custom_package=$PKG
EOF
echo "android-build: ${#res_dirs[@]} library res dirs, R classes for $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
