#!/bin/sh
# Makes what the https stand-ins (stubs/java/stubs/StandIns.java) need at run time; none of it is
# committed. In target/standins/ (or the folder given as $1):
#   keystore.p12   self-signed key and certificate for the five hosts the code names over https
#   truststore.p12 that certificate, for -Djavax.net.ssl.trustStore
#   hosts          those hosts on 127.0.0.1, for -Djdk.net.hosts.file
# Both stores use the fixed build password "standins" (not a secret). Running it again keeps them.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target/standins}
pw=standins
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
hosts="license-server.example ipwho.is api.open-meteo.com panel.example streaming-service.example"
mkdir -p "$out"

if [ ! -f "$out/keystore.p12" ]; then
    rm -f "$out/truststore.p12"
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
    "$keytool" -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=standins -ext "SAN=$san" -storetype PKCS12 \
        -keystore "$out/keystore.p12" -storepass "$pw" -keypass "$pw"
fi

if [ ! -f "$out/truststore.p12" ]; then
    "$keytool" -exportcert -rfc -alias standins -keystore "$out/keystore.p12" -storepass "$pw" \
        -file "$out/standins.crt"
    "$keytool" -importcert -noprompt -alias standins -file "$out/standins.crt" -storetype PKCS12 \
        -keystore "$out/truststore.p12" -storepass "$pw"
fi

{
    echo "127.0.0.1 localhost $(hostname)"
    for h in $hosts; do echo "127.0.0.1 $h"; done
} > "$out/hosts"
