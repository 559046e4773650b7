#!/usr/bin/env bash
# Run by Maven before compiling, given Capacitor's src/main: unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path, and makes with Debian's aapt the resource apk and the R of every library.
# The app keeps the R.java of src/main/java, so aapt's own is dropped. Last, tells Robolectric where the app's
# resources are.
set -euo pipefail
t=target cap=$1
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Robolectric's androidx.test AARs: their classes, for the tests alone.
  if [[ $aar == */monitor-* || $aar == */espresso-* ]]; then
    unzip -qo "$dir/classes.jar" -d $t/test-classes
    continue
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id"> where some AARs write <id>.
    sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages $packages
rm $t/generated-sources/r/cn/talbelix/chat/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cn.talbelix.chat
END
