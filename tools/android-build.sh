#!/usr/bin/env bash
# Run by Maven (antrun) before compiling: puts the AARs' classes on the class paths, makes the R
# classes that the libraries call with Debian's aapt, tells Robolectric where the resources are,
# and makes the certificate of the gateway server stand-in (stubs/server) and the trust store
# that the test JVM starts with.
set -eu
target=$1
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case $aar in */test/*) classes=$target/test-classes;; *)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)");;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
done
# aapt1 reads neither the <id name="x"/> shorthand nor android:lStar (API 31, above its framework-res).
find "$work" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '\|<attr name="android:lStar"/>|d' {} +
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  -J "$target/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
if [ ! -e "$target/gateway-trust.p12" ]; then
  keytool -genkeypair -alias gateway -keyalg EC -groupname secp256r1 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
    -keystore "$target/gateway-server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias gateway -keystore "$target/gateway-server.p12" -storepass changeit \
    -file "$target/gateway.crt"
  keytool -importcert -noprompt -alias gateway -file "$target/gateway.crt" -storetype PKCS12 \
    -keystore "$target/gateway-trust.p12" -storepass changeit
fi
