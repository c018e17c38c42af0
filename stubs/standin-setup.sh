#!/usr/bin/env bash
# Prepares the providers' stand-in (stubs/src): a CA and a server certificate for the providers'
# host names, a PKCS12 trust store holding the CA, and a hosts file that leads those names to
# this machine. The JVM that runs the app gets them through -Djdk.net.hosts.file and
# -Djavax.net.ssl.trustStore (pom.xml, standin.args). Skipped when already made.
set -euo pipefail
dir=$1
hosts="openrouter.ai api.anthropic.com api.openai.com api.mistral.ai api.groq.com api.together.xyz dashscope-intl.aliyuncs.com api.deepseek.com"
mkdir -p "$dir" && cd "$dir"
echo "127.0.0.1 localhost $(hostname) $hosts" > hosts
[ -f truststore.p12 ] && exit 0
san=$(for h in $hosts localhost; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Cockpit stand-in CA" \
  -keyout ca.key -out ca.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=openrouter.ai" -keyout server.key -out server.csr 2>/dev/null
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
  -extfile <(printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$san") \
  -out server.pem 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in server.key -out server.pk8.pem
keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass standin >/dev/null
