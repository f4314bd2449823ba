#!/usr/bin/env bash
# Android build steps that Maven cannot do by itself. Called from the pom (exec-maven-plugin,
# phase generate-sources) after maven-dependency-plugin copied the AAR files to target/aar/{main,test}.
#  1. unpack every AAR; put its classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs such as androidx.test:monitor) so they are on the
#     kotlinc/javac/surefire class paths;
#  2. compile the app's res/ together with all library res/ with Debian's aapt (v1) against
#     framework-res.apk (API 29): target/resources.ap_, R.java for the app package and for every
#     library package that has resources, R.txt;
#  3. write Robolectric's com/android/tools/test_config.properties (binary resources mode).
set -euo pipefail
BASE="$1"; APP_PKG="$2"
T="$BASE/target"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir holding *.aar, $2 = class output dir
  local aar d
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# aapt2-only syntax in library values that aapt v1 rejects:
#  - <id name="x"/>                          -> <item type="id" name="x"/>
#  - <attr format="float" name="android:alpha"/> inside a declare-styleable (v1: "already defined")
#                                            -> <attr name="android:alpha"/>
find "$T"/aar/main/*/res -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id \(name="[^"]*"\)\s*/>#<item type="id" \1/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
#  - forward references "@id/x" to ids declared later with "@+id/x" (v1: "No resource found")
#                                            -> "@+id/x"
find "$T"/aar/main/*/res -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

res_args=(-S "$BASE/src/main/res")
pkgs=(com.fendavo.lib)
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] || continue
  res_args+=(-S "${d%/}/res")
  # a library's classes reference its own R only if it has resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done

gen="$T/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen" "$T/assets"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$gen" -F "$T/resources.ap_" \
  --output-text-symbols "$T"
# R.java for the library packages: aapt's --extra-packages writes the very same class under each
# package name (4 s for 20 packages, mostly javadoc); copying the app's R.java is equivalent and
# fast. The ~2 MB of javadoc per R.java is stripped: javac has 5x less to read.
app_r="$gen/${APP_PKG//.//}/R.java"
sed -i -e '/^\s*\/\*\*/,/\*\//d' "$app_r"
for p in "${pkgs[@]}"; do
  [ "$p" = "$APP_PKG" ] && continue
  mkdir -p "$gen/${p//.//}"
  sed -e "s/^package ${APP_PKG//./\\.};/package $p;/" "$app_r" > "$gen/${p//.//}/R.java"
done

cfg="$T/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
