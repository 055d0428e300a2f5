#!/usr/bin/env bash
# Starts the backend stand-in (stubs/backend) on 127.0.0.1:443, runs the given command, then stops
# the server. Its key and trust stores are made with keytool under stubs/target when missing.
set -u
cd "$(dirname "$0")/.."
t=stubs/target
if [ ! -f $t/trust.p12 ]; then
  mkdir -p $t
  hosts=$(cut -d' ' -f2- stubs/hosts)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=${hosts%% *}" \
    -ext "SAN=dns:${hosts// /,dns:}" -keystore $t/server.p12 -storetype PKCS12 -storepass tickay >/dev/null 2>&1
  keytool -exportcert -alias backend -keystore $t/server.p12 -storepass tickay -file $t/server.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias backend -file $t/server.crt -keystore $t/trust.p12 \
    -storetype PKCS12 -storepass tickay >/dev/null 2>&1
fi
java stubs/backend/Backend.java stubs/backend/datos.tsv $t/server.p12 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server 2>/dev/null || exit 1
  sleep 0.2
done
"$@"
