#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, makes R
# and target/resources.ap_ with aapt, and makes the web-service stand-in's key store and hosts file.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=()
packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    case $aar in */main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
    mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ "$out" = $t/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_

# The web-service stand-in answers as fuel-web-service.example on 127.0.0.1 (stubs/webservice).
web=$t/web-service
mkdir -p $web
echo "127.0.0.1 fuel-web-service.example" > $web/hosts
if [ ! -f $web/keystore.p12 ]; then
    keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=fuel-web-service.example -ext san=dns:fuel-web-service.example \
        -storetype PKCS12 -keystore $web/keystore.p12 -storepass changeit -keypass changeit
fi
