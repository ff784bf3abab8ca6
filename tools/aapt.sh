#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes.jar into the build output, as an APK
# carries its libraries' classes), then makes R.java for the app, the libraries' packages and the
# cptr stand-in, and the resource apk that Robolectric loads
# (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes
res_args=(-S src/main/res)
packages=com.chanven.lib.cptr
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=target/classes
  [ "$(basename "$dir")" = test-monitor ] && classes=target/test-classes
  unzip -q -o "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$(basename "$dir")" != test-monitor ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F target/resources.ap_
