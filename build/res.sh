#!/bin/bash
# Unpacks AARs (copied by maven-dependency-plugin into target/aar-files), merges their classes.jar and
# libs/*.jar into target/classes, fixes their res for Debian's aapt v1 (framework-res API 29) and
# generates R classes for the app package(s) and every library package.
set -e
cd "$(dirname "$0")/.."
T=target; AF=${AAR_FILES:-$T/aar-files}
mkdir -p $T/classes $T/generated-sources/r $T/res-fixed $T/aar
# fix 0: Jetifier (as AGP android.enableJetifier=true) for AARs still built against android.support (multipicker, ucrop)
bash build/jetify.sh $AF > $T/jetify.log
for a in $AF/*.aar; do n=$(basename $a .aar); if [ ! -d $T/aar/$n ]; then mkdir -p $T/aar/$n; unzip -qo $a -d $T/aar/$n; fi; done
S=""; P=""
for d in $T/aar/*; do
  n=$(basename $d)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo ../../$j -x 'META-INF/*' 2>/dev/null) || true; done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    rm -rf $T/res-fixed/$n; cp -r $d/res $T/res-fixed/$n
    # fix 1 (as in proto): <id name=".."/> -> <item type="id" name=".."/>; android:lStar (API 31) stripped
    find $T/res-fixed/$n -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>##g' {} +
    find $T/res-fixed/$n -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    S="$S -S $T/res-fixed/$n"
  fi
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2); P="$P:$p"
done
python3 build/fix_res.py $T/res-fixed > $T/fix_res.log
P=$(echo ${P#:} | tr ':' '\n' | sort -u | grep -v '^$' | tr '\n' ':'); P=${P%:}
APPX=${APP_EXTRA_PACKAGES:-com.pelrivo.media:com.pelrivo.breakingpush:de.pelrivo.chromecast}
aapt package -f -m -J $T/generated-sources/r -F $T/resources.ap_ -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay --extra-packages $APPX:$P -I /usr/share/android-framework-res/framework-res.apk
# android:lStar (API 31) is stripped above, but core reads R.styleable.ColorStateListItem_android_lStar:
# alias it to the library's own lStar attribute of the same item
find $T/generated-sources/r -name R.java -exec sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.pelrivo.webapp.library
EOT
