#!/usr/bin/env bash
# Stand-in for S3: installs s3rver, a local S3 from the npm registry, and makes the TLS key and
# certificate that it serves with, and a trust store holding that certificate for the JVM. Over
# plain HTTP the AWS SDK signs uploads in aws-chunked form, which s3rver stores undecoded.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
rm -rf tls
mkdir tls
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
    -addext subjectAltName=IP:127.0.0.1 -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias s3rver -file tls/cert.pem \
    -keystore tls/truststore.p12 -storetype PKCS12 -storepass s3rver-trust
