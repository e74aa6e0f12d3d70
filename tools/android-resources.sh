#!/usr/bin/env bash
# Run by the build (pom.xml): unpacks the AndroidX AARs that Maven copied to target/aar, puts their
# classes on the class path, and compiles the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_ and the libraries' R classes. Usage: android-resources.sh BASEDIR TARGET
set -euo pipefail
base=$1 target=$2
work=$target/aar/unpacked gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=() packages=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Main AARs go to the classes, test-only ones to the test classes.
  if [ -f "$target/aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ -f "$target/aar/main/$name.aar" ] && [ -d "$dir/res" ] || continue
  # aapt v1 knows the Android 10 framework: drop what is newer and the short id form it can't read.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\).*' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R.java is committed, its ids pinned by res/values/public.xml.
rm "$gen/com/zalsabex/phonedesk/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalsabex.phonedesk
PROPS
