#!/bin/sh
# Makes the stand-in's https key (every https host the app calls in its SAN) and a trust store
# holding its certificate, in the folder given ($1), unless they are there already.
set -e
cd "$1"
[ -f stub-trust.jks ] && exit 0
keytool -genkeypair -keystore stub-key.jks -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:xkcd.com,dns:comicmirror.example,dns:what-if.xkcd.com,dns:crashreports.example
keytool -exportcert -rfc -keystore stub-key.jks -storepass changeit -alias stub -file stub.crt
keytool -importcert -noprompt -keystore stub-trust.jks -storepass changeit -alias stub -file stub.crt
