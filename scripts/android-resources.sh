#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (run from the project's root by pom.xml):
# unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class paths,
# compiles src/main/res with the libraries' resources using Debian's aapt (v1), and writes
# R.java for the app and for every library package (same ids), the resource apk and the
# config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN" "$T/aapt"
mkdir -p "$T/aar" "$GEN" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"

unpack_classes() { # $1 unpacked AAR, $2 class folder
    local jar
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res_args=()
libs=()
for aar in "$T"/aar-files/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    if [ ! -f "$T/aar-files/main/$name.aar" ]; then
        unpack_classes "$dir" "$T/test-classes"
        continue
    fi
    unpack_classes "$dir" "$T/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither <id name=".."/> in values nor format= on android: attributes.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
            -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' {} +
        grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" >> "$T/aapt/lib-ids.txt" || true
        res_args+=(-S "$dir/res")
    fi
    [ -f "$dir/R.txt" ] && libs+=("$dir")
done

# aapt v1 refuses a forward @id/x before the @+id/x that makes it: declare them all first.
mkdir -p "$T/aapt/ids/values"
{ echo '<resources>'; sed 's#@+id/##' "$T/aapt/lib-ids.txt" | sort -u | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } \
    > "$T/aapt/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -S "$T/aapt/ids" \
    -J "$GEN" -F "$T/resources.ap_" \
    --custom-package net.tornerel.roadrunner --output-text-symbols "$T/aapt"

# Each library gets its own R class, holding its own symbols with the app's ids.
for dir in "${libs[@]}"; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -s "$dir/R.txt" ] || continue
    out=$GEN/${pkg//.//}/R.java
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
        NR == FNR { value[$2 " " $3] = $0; next }
        { key = $2 " " $3; if (key in value && !(key in seen)) { seen[key] = 1; lines[$2] = lines[$2] value[key] "\n" } }
        END {
            print "package " pkg ";\npublic final class R {"
            for (type in lines) {
                print "  public static final class " type " {"
                n = split(lines[type], rows, "\n")
                for (i = 1; i <= n; i++) {
                    if (rows[i] == "") continue
                    split(rows[i], f, " ")
                    v = rows[i]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
                    print "    public static final " f[1] " " f[3] " = " v ";"
                }
                print "  }"
            }
            print "}"
        }' "$T/aapt/R.txt" "$dir/R.txt" > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.tornerel.roadrunner
EOF
