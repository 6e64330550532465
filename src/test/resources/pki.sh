#!/usr/bin/env bash
# Makes test keys in the folder given: a CA, a server key for localhost (server.p12), client keys
# alice (a UPN otherName and an email name), bob (no alternative names) and carol (revoked), each
# as .pem/.key and .p12, a trust store holding the CA (trust.p12), and the OCSP index (index.txt).
# Every store's password is "changeit". Needs openssl and the JDK's keytool.
set -eu
mkdir -p "$1" && cd "$1"
ec="-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes"
openssl req -x509 $ec -keyout ca.key -out ca.pem -subj "/O=Test/CN=Test CA" -days 2 2>/dev/null
client() { # name, alternative names or empty
  openssl req $ec -keyout "$1.key" -out "$1.csr" -subj "/O=Test/CN=$1" 2>/dev/null
  echo "${2:+subjectAltName=$2}" > "$1.ext"
  openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 2 \
    -extfile "$1.ext" -out "$1.pem" 2>/dev/null
  openssl pkcs12 -export -in "$1.pem" -inkey "$1.key" -out "$1.p12" -passout pass:changeit
}
client server "DNS:localhost,IP:127.0.0.1"
client alice "otherName:1.3.6.1.4.1.311.20.2.3;UTF8:alice@example.test,email:alice@mail.example.test"
client bob ""
client carol ""
printf '[ca]\ndefault_ca = test\n[test]\ndatabase = index.txt\ndefault_md = sha256\n' > ca.cnf
: > index.txt
for name in alice bob; do
  openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -valid "$name.pem" 2>/dev/null
done
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -revoke carol.pem 2>/dev/null
rm -f trust.p12
"${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/keytool" -importcert \
  -noprompt -alias ca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
