#!/usr/bin/env bash
# Android resources for the Maven build: puts the AARs' classes in target/classes, links the app's and the
# libraries' resources with Debian's aapt, writes the library R classes and Robolectric's test_config.properties.
# The committed R.java files stay the R classes of the app, androidx.recyclerview and coil.base; the build fails
# when aapt gives a name of the app another id than the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$T/aar-res" "$GEN"
mkdir -p "$T/aar" "$T/aar-res" "$GEN" "$T/classes"

packages=()
resources=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt (v1) knows neither <id name="x"/> nor the API 31 attribute android:lStar
        cp -r "$dir/res" "$T/aar-res/$name"
        find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's# android:lStar="[^"]*"##g' -e '/android:lStar/d' {} +
        resources+=(-S "$T/aar-res/$name")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${resources[@]}" -J "$GEN" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

python3 - "$GEN/com/example/smart7seven/R.java" src/main/java/com/example/smart7seven/R.java <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m and 'static' in line:
            kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind:
            found[(kind, m.group(1))] = int(m.group(2), 0)
    return found
made, committed = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f"R.{k}.{n}: aapt {made[(k, n)]:#x}, R.java {v:#x}" for (k, n), v in committed.items()
         if (k, n) in made and made[(k, n)] != v]
if wrong:
    sys.exit("Resource ids differ from the committed R.java (add public entries in res/values/public.xml):\n"
             + "\n".join(wrong))
PY
rm -f "$GEN/com/example/smart7seven/R.java" "$GEN/androidx/recyclerview/R.java" "$GEN/coil/base/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.smart7seven
PROPS
