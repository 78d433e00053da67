#!/usr/bin/env bash
# Links the app's and every AAR's resources with Debian's aapt2, generates each library's R class,
# unpacks the AARs' classes.jar into target/classes and writes Robolectric's test_config.properties.
# Run by Maven in the initialize phase, after the AARs are copied into target/aar-files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/aars $T/res-compiled $T/generated-sources/r $T/assets $T/test-classes/com/android/tools

# Resources each AAR brings: Debian's aapt2 (API 29) knows neither <macro> nor android:lStar, nor
# qualifiers above v29, so the macros are inlined, lStar dropped and those folders left out.
fix_res() {
  python3 - "$1" <<'EOF'
import os, re, shutil, sys
res = sys.argv[1]
for d in os.listdir(res):
    m = re.search(r'-v(\d+)', d)
    if m and int(m.group(1)) >= 30:
        shutil.rmtree(os.path.join(res, d))
macros = {}
for root, _, files in os.walk(res):
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f)
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(p, encoding='utf-8').read()):
            macros[name] = value
for root, _, files in os.walk(res):
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f)
        s = open(p, encoding='utf-8').read()
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
        t = re.sub(r'\s*<item name="android:lStar"[^>]*>[^<]*</item>', '', t)
        # Kept as a local attribute with the same field name, R.styleable.*_android_lStar, which the
        # libraries' classes read.
        if '<attr name="android:lStar"' in t:
            t = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar"/>', t)
            t = re.sub(r'(<resources[^>]*>)', r'\1<attr name="android_lStar" format="float"/>', t, count=1)
        t = re.sub(r'\s*android:lStar="[^"]*"', '', t)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
EOF
}

for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d $T/aars/$name ] || (mkdir -p $T/aars/$name && cd $T/aars/$name && unzip -qo "../../../$aar")
done

overlays=()
packages=()
for dir in $T/aars/*/; do
  name=$(basename "$dir")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -f "$T/res-compiled/$name.zip" ]; then
      fix_res "$dir/res"
      aapt2 compile --dir "$dir/res" -o "$T/res-compiled/$name.zip"
    fi
    # Material's resources refer to those of the libraries it builds on: it goes last.
    case $name in *material.material-*) material=$T/res-compiled/$name.zip ;;
      *) overlays+=(-R "$T/res-compiled/$name.zip") ;; esac
  fi
done
overlays+=(-R "$material")

aapt2 compile --dir $CAP/res -o $T/res-compiled/capacitor.zip
packages+=(com.getcapacitor.android)
rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip

# R.java of the first commit fixes the ids of the app's own resources.
python3 - src/main/java/in/qrkey/webclient/R.java src/main/res > $T/stable-ids.txt <<'EOF'
import os, re, sys
written = set()
for d in os.listdir(sys.argv[2]):
    for f in os.listdir(os.path.join(sys.argv[2], d)):
        t = d.split('-')[0]
        if t == 'values':
            for typ, name in re.findall(r'<(string|color|style)\s+name="([^"]+)"', open(os.path.join(sys.argv[2], d, f)).read()):
                written.add((typ, name.replace('.', '_'), name))
        else:
            written.add((t, f.split('.')[0], f.split('.')[0]))
typ = None
for line in open(sys.argv[1]):
    m = re.search(r'class (\w+) \{', line)
    if m:
        typ = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m:
        for t, field, name in written:
            if t == typ and field == m.group(1):
                print(f"in.qrkey.webclient:{typ}/{name} = {m.group(2)}")
EOF

# Debian's aapt2 knows only API 29's attributes: its copy of the manifest leaves the newer ones out.
sed -E 's/ android:(usesPermissionFlags|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt-manifest.xml
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt2 link -I $FRAMEWORK --manifest $T/aapt-manifest.xml \
  "${overlays[@]}" -R $T/res-compiled/capacitor.zip -R $T/res-compiled/app.zip --auto-add-overlay \
  --stable-ids $T/stable-ids.txt --extra-packages "$extra" --non-final-ids \
  --java $T/generated-sources/r -o $T/resources.apk
# The app's own R class is the committed one.
rm -f $T/generated-sources/r/in/qrkey/webclient/R.java

# classes.jar (and libs/*.jar) of every AAR go to target/classes, which is on every class path.
if [ ! -f $T/aars/.classes-done ]; then
  mkdir -p $T/classes
  for jar in $T/aars/*/classes.jar $T/aars/*/libs/*.jar; do
    if [ -f "$jar" ]; then (cd $T/classes && unzip -qo "../../$jar"); fi
  done
  touch $T/aars/.classes-done
fi

rm -rf $T/assets && mkdir -p $T/assets
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=in.qrkey.webclient
EOF
