#!/usr/bin/env bash
# Makes the TLS key for the local stand-in of the app's HTTPS backend (StubBackend.java),
# which replaces the real API, subscription and update servers on this machine.
# Usage: keystore.sh PATH/stub.p12   (does nothing if the file already exists)
# Files made (password "changeit"):
#   PATH/stub.p12  PKCS12, alias "stub": private key + self-signed cert (CN=stub, SAN = all stub
#                  host names + localhost, 3650 days). The server's key store; the JDK also accepts
#                  it as a client trust store (-Djavax.net.ssl.trustStore=PATH/stub.p12).
#   PATH/stub.pem  the same cert in PEM, for curl --cacert.
set -euo pipefail
ks="${1:?usage: keystore.sh PATH/stub.p12}"
[ -f "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
san="dns:localhost,dns:api.service.example,dns:sub.service.example,dns:vendor-site.example"
san="$san,dns:mobapi.provider.example,dns:sub.provider.example,ip:127.0.0.1"
keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub" -ext "san=$san" -noprompt
keytool -exportcert -rfc -keystore "$ks" -storepass changeit -alias stub \
  -file "$(dirname "$ks")/stub.pem"
