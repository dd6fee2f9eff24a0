#!/bin/bash
# Generates the Android parts of the Maven build: unpacks the aars, makes R with aapt,
# the AIDL interfaces with aidl, Robolectric's test config, the native stand-in library and the
# stand-in web service's TLS key and certificate (the test JVM trusts it: javax.net.ssl.trustStore in pom.xml).
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aars $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl $T/native
RES=()
PKGS=bratania.android.fad7
for aar in $T/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    unzip -qo "$aar" -d "$dir"
    dest=$T/classes
    case "$name" in monitor-*|espresso-idling-resource-*) dest=$T/test-classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$dest"
    # aapt 1 reads an id resource only as <item type="id">
    # androidx resources need a newer framework than Debian's; the app uses none of them
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ "${pkg#androidx.}" = "$pkg" ]; then
        RES+=(-S "$dir/res")
        PKGS="$PKGS:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
for f in $(find src/main/aidl -name 'I*.aidl'); do
    aidl -Isrc/main/aidl -o $T/generated-sources/aidl "$f"
done
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libradiostreams.so stubs/native/radiostreams.c
[ -f $T/stubs-tls.p12 ] || keytool -genkeypair -keystore $T/stubs-tls.p12 -storetype PKCS12 -storepass stubs-tls \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
    -ext SAN=dns:api.service.example,dns:reports.example
