# Run by Maven (exec-maven-plugin, generate-sources) after copy-dependencies put the AARs in target/aar/{compile,test}/.
# Puts AAR classes on the classpath, generates R classes for the app and every library, builds the resource APK.
set -e
cd target
[ -f resources.ap_ ] && [ -z "$(find ../pom.xml ../aar.sh ../src/main/AndroidManifest.xml ../src/main/res -newer resources.ap_)" ] && exit 0
rm -rf aars r && mkdir -p aars r classes test-classes
pkgs= res=
for f in aar/*/*.aar; do
  d=aars/$(basename $f .aar)
  unzip -qo $f -d $d
  out=classes; case $f in aar/test/*) out=test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] && res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt 10 (aapt1, API 29 framework) knows neither android:lStar (API 31) nor the aapt2-only <id name=".."/> tag. android:lStar becomes a local attr android_lStar, so androidx.core
# keeps its R.styleable.ColorStateListItem_android_lStar field (deleting it breaks ResourcesCompat.getColorStateList).
sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
  aars/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
