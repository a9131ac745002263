#!/usr/bin/env bash
# tools/android-prep.sh: the Android steps that Maven can't do, run before any Maven build.
#  1. AAR classes: Maven can't put an AAR on a class path. For every artifact of the dependency
#     closure whose .jar is missing (an AAR), fetch the .aar and put its classes.jar beside it in
#     the local repository as <artifactId>-<version>.jar. The core extension .mvn/aar-handler.jar
#     (built here from tools/aar-handler) maps dependency type "aar" to that .jar, on the class path.
#  2. Resources: aapt compiles $APP_DIR/res plus the res/ of every AAR of the closure against the
#     framework resources of Debian's framework-res.apk into target/android/resources.ap_, writes R.java for the app
#     package and for every library package into target/android/gen, and writes
#     target/android/test-config/com/android/tools/test_config.properties for Robolectric.
#  3. Sources: target/android/src mirrors $APP_DIR/java (links), less the paths named in left-out.txt.
# Env: APP_DIR (default src/main: java/, res/, AndroidManifest.xml), APP_PACKAGE (default
#      com.galdavio.pos, used when there is no AndroidManifest.xml), MVN_ARGS (extra mvn options,
#      e.g. -Dmaven.repo.local=/some/empty/dir).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
APP_DIR=${APP_DIR:-src/main}
APP_PACKAGE=${APP_PACKAGE:-com.galdavio.pos}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk   # aapt 1 can't read android-all 15's table
OUT=target/android
read -r -a MVN_EXTRA <<< "${MVN_ARGS:-}"
mvnb() { mvn -B -ntp "${MVN_EXTRA[@]}" -Dapp.dir="$ROOT/$APP_DIR" "$@"; }
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then   # Debian's aapt 1 and framework-res.apk
  if [ "$(id -u)" = 0 ]; then apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null; fi
  command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
fi
mkdir -p "$OUT" .mvn

# the core extension: a jar holding only META-INF/plexus/components.xml
if [ ! -f .mvn/aar-handler.jar ] || [ tools/aar-handler/META-INF/plexus/components.xml -nt .mvn/aar-handler.jar ]; then
  (cd tools/aar-handler && jar cf "$ROOT/.mvn/aar-handler.jar" META-INF)
fi

# --- 1. AAR classes ---------------------------------------------------------------------------
for attempt in 1 2 3 4 5; do
  if mvnb dependency:resolve > "$OUT/resolve.log" 2>&1; then break; fi
  # "The following artifacts could not be resolved: g:a:jar:v, ...: Could not find artifact ..."
  grep -E '^\[ERROR\]' "$OUT/resolve.log" | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' \
    | grep -v "^com.galdavio:" | sort -u > "$OUT/missing.txt" || true
  if [ "$attempt" = 5 ] || [ ! -s "$OUT/missing.txt" ]; then cat "$OUT/resolve.log" >&2; exit 1; fi
  echo "android-prep: $(wc -l < "$OUT/missing.txt") jars missing (AARs?), fetching the .aar files"
  mkdir -p "$OUT/fetch"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>0</version><packaging>pom</packaging><dependencies>'
    while IFS=: read -r g a _ v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar-archive</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < "$OUT/missing.txt"
    echo '</dependencies></project>'
  } > "$OUT/fetch/pom.xml"
  mvnb -f "$OUT/fetch/pom.xml" dependency:list -DoutputAbsoluteArtifactFilename=true \
       -DoutputFile="$ROOT/$OUT/fetch/list.txt" > "$OUT/fetch/log.txt" 2>&1 \
    || { cat "$OUT/fetch/log.txt" >&2; echo "android-prep: some of $OUT/missing.txt are neither jar nor aar" >&2; exit 1; }
  grep -oE '/[^ ]+\.aar' "$OUT/fetch/list.txt" | while read -r aar; do
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar) 
    [ -f "$tmp/classes.jar" ] || (cd "$tmp" && mkdir e && cd e && jar cf ../classes.jar -C . .)  # AAR without classes
    if jar tf "$aar" | grep -qE '^libs/.+\.jar$'; then   # extra jars inside the AAR: merge them in
      (cd "$tmp" && mkdir -p m && cd m && jar xf ../classes.jar && jar xf "$aar" $(jar tf "$aar" | grep -E '^libs/.+\.jar$') \
        && for l in libs/*.jar; do jar xf "$l"; done && rm -rf libs META-INF/MANIFEST.MF && jar cf ../classes.jar .)
    fi
    cp "$tmp/classes.jar" "${aar%.aar}.jar"
    rm -rf "$tmp"
  done
done

# --- 2. resources -----------------------------------------------------------------------------
mvnb dependency:list -DoutputAbsoluteArtifactFilename=true -DoutputFile="$ROOT/$OUT/deps.txt" > "$OUT/list.log" 2>&1 \
  || { cat "$OUT/list.log" >&2; exit 1; }
rm -rf "$OUT/aars" "$OUT/gen" && mkdir -p "$OUT/aars" "$OUT/gen"
RES_ARGS=() ; PKGS=()
[ -d "$APP_DIR/res" ] && RES_ARGS+=(-S "$APP_DIR/res")
[ -d "$APP_DIR/assets" ] && RES_ARGS+=(-A "$APP_DIR/assets")
for jarf in $(grep -oE '/[^ ]+\.jar' "$OUT/deps.txt" | sort -u); do
  aar=${jarf%.jar}.aar
  [ -f "$aar" ] || continue
  d=$OUT/aars/$(basename "${jarf%.jar}")
  mkdir -p "$d" && (cd "$d" && jar xf "$aar" AndroidManifest.xml $(jar tf "$aar" | grep -E '^res/' | grep -v '/$' || true))
  pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] || continue
  RES_ARGS+=(-S "$d/res")
  # aapt 1 reads no <id name="x"/> (an aapt 2 form): write it as <item type="id" name="x"/>
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  # framework-res.apk is API 29: it has no android:attr/lStar (API 31), which androidx.core's colour lists name
  find "$d/res" -name '*.xml' -exec sed -i -E 's#[[:space:]]android:lStar="[^"]*"##g; s#<attr name="android:lStar"[[:space:]]*/>##g' {} +
done
MANIFEST=$APP_DIR/AndroidManifest.xml
if [ ! -f "$MANIFEST" ]; then
  MANIFEST=$OUT/AndroidManifest.xml
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s">\n  <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35"/>\n  <application/>\n</manifest>\n' "$APP_PACKAGE" > "$MANIFEST"
fi
APP_PKG=$(grep -oE 'package="[^"]+"' "$MANIFEST" | head -1 | cut -d'"' -f2)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vxF "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" \
     --extra-packages "$EXTRA" -J "$OUT/gen" -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 \
  || { cat "$OUT/aapt.log" >&2; exit 1; }
mkdir -p "$OUT/test-config/com/android/tools"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/$MANIFEST
android_resource_apk=$ROOT/$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(grep -c . <<< "${EXTRA//:/$'\n'}") library packages, R.java in $OUT/gen, resources in $OUT/resources.ap_"

# --- 3. sources: the app's java/, the tests' java/ and stubs/, less the paths in left-out.txt ---
# (a test under com/galdavio/pos/<path> is left out with <path>; a stubs/ file by its own path)
LEFT_OUT=$(grep -vE '^[[:space:]]*(#|$)' "$ROOT/left-out.txt" 2>/dev/null | sed -E 's/[[:space:]]+#.*//' || true)
mirror() {  # mirror <from dir> <to dir> <prefix>
  rm -rf "$2" && mkdir -p "$2"
  [ -d "$1" ] || return 0
  (cd "$1" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##') | while read -r f; do
    rel=$3${f#com/galdavio/pos/}
    skip=
    while read -r p; do [ -n "$p" ] && case "$rel" in "$p"|"$p"/*) skip=1; break;; esac; done <<< "$LEFT_OUT"
    [ -n "$skip" ] && continue
    mkdir -p "$2/$(dirname "$f")" && ln -s "$ROOT/$1/$f" "$2/$f"
  done
}
mirror "$APP_DIR/java" "$OUT/src" ""
mirror "${TEST_DIR:-src/test}/java" "$OUT/test-src" ""
mirror stubs "$OUT/stubs" "stubs/"
echo "android-prep: $(find "$OUT/src" -type l | wc -l) source files in $OUT/src ($(wc -l <<< "$LEFT_OUT") paths left out)"
