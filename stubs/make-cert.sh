#!/bin/sh
# Makes the TLS material and hosts file for the backend stand-in (stubs/src/main/java/backend),
# which replaces the app's backend and outside HTTP services on 127.0.0.1.
#   usage: stubs/make-cert.sh OUT_DIR
#   OUT_DIR/backend.p12    key store, self-signed, SAN = every host below + localhost + 127.0.0.1
#                          (server: -Dbackend.keystore=OUT_DIR/backend.p12, password changeit)
#   OUT_DIR/truststore.p12 the certificate as a trusted entry (clients:
#                          -Djavax.net.ssl.trustStore=OUT_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit)
#   OUT_DIR/backend.crt    the certificate in PEM (for curl --cacert)
#   OUT_DIR/hosts          "127.0.0.1 host" lines ($BACKEND_IP if set); hosts-N the same at 127.0.1.N (for -Djdk.net.hosts.file=OUT_DIR/hosts)
# Idempotent: existing key and trust stores are kept; hosts lines are added only when missing.
set -eu
OUT=${1:?usage: make-cert.sh OUT_DIR}
mkdir -p "$OUT"
HOSTS="dev.app-host.example www.app-host.example www.courses.example courses.cdn.example
www.learning.example learning.example webres.learning.example www.learning-portal.example
www.speechapp.example cos-storage.example cdn-storage.example cdn.speedtest.example
cos.speedtest.example download.example edu.hivoice.cn api.pr.weixin.qq.com wx.tenpay.com
baidu.com www.samsungapps.com api.weixin.qq.com localhost"
# COS buckets (a hosts file has no wildcards; the certificate covers them with *.cos...)
BUCKETS="course-xlog-YOUR_APP_ID course-wavs-YOUR_APP_ID course-phone-wavs-YOUR_APP_ID courses-replay-YOUR_APP_ID"
COS=cos.ap-beijing.myqcloud.com

if [ ! -f "$OUT/backend.p12" ]; then
  SAN="ip:127.0.0.1,dns:*.$COS"
  for h in $HOSTS; do SAN="$SAN,dns:$h"; done
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend stand-in, O=local" -ext "SAN=$SAN" -ext "BC=ca:true" \
    -keystore "$OUT/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  rm -f "$OUT/truststore.p12" "$OUT/backend.crt"
fi
if [ ! -f "$OUT/backend.crt" ]; then
  keytool -exportcert -rfc -alias backend -keystore "$OUT/backend.p12" -storetype PKCS12 \
    -storepass changeit -file "$OUT/backend.crt" >/dev/null 2>&1
fi
if [ ! -f "$OUT/truststore.p12" ]; then
  keytool -importcert -noprompt -alias backend -file "$OUT/backend.crt" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
NAMES="$HOSTS"
for b in $BUCKETS; do
  NAMES="$NAMES $b.$COS $(echo "$b" | tr 'A-Z' 'a-z').$COS"
done
write_hosts() { # FILE IP
  touch "$1"
  for h in $NAMES; do
    grep -qx "$2 $h" "$1" || echo "$2 $h" >> "$1"
  done
}
write_hosts "$OUT/hosts" "${BACKEND_IP:-127.0.0.1}"
# hosts-N: 127.0.1.N, one address per test JVM running side by side (surefire's fork number)
for n in 1 2 3 4; do write_hosts "$OUT/hosts-$n" "127.0.1.$n"; done
