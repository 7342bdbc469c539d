#!/usr/bin/env bash
# standin-certs.sh KEYTOOL OUT
# For the web stand-in (stubs/standin): makes OUT/server.p12, a self-signed key and certificate for
# the hosts it stands for; OUT/truststore.p12, holding only that certificate (for the test JVM's
# -Djavax.net.ssl.trustStore); and OUT/hosts, sending those hosts to 127.0.0.1 (for
# -Djdk.net.hosts.file). Both stores have the password "stand-in". Kept once made.
set -euo pipefail
keytool=$1 out=$2
hosts="store.steampowered.com cdn.akamai.steamstatic.com avatars.steamstatic.com static3.cdn.ubi.com
  download.visualstudio.microsoft.com github.com raw.githubusercontent.com"
[ -f "$out/truststore.p12" ] && [ -f "$out/hosts" ] && exit 0
mkdir -p "$out" && cd "$out" && rm -f server.p12 truststore.p12 server.cer
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
"$keytool" -genkeypair -keystore server.p12 -storetype PKCS12 -storepass stand-in -alias stand-in -keyalg RSA \
  -keysize 2048 -validity 3650 -dname CN=web-stand-in -ext "SAN=${san%,}" 2>/dev/null
"$keytool" -exportcert -keystore server.p12 -storepass stand-in -alias stand-in -file server.cer 2>/dev/null
"$keytool" -importcert -noprompt -keystore truststore.p12 -storetype PKCS12 -storepass stand-in -alias stand-in \
  -file server.cer 2>/dev/null
# localhost and this machine's name too: with jdk.net.hosts.file the JVM resolves names from this file only
echo "127.0.0.1 localhost $(hostname) $(echo $hosts)" > hosts
echo "standin-certs.sh: made $out"
