#!/usr/bin/env bash
# Starts the app on this machine: the stand-in backend (stubs/backend), then MainActivity under
# Robolectric (stubs/host/StartApp.kt), the app's host here. Run from anywhere, as root (port 443).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java stubs/backend/StubBackend.java target/stub/stub.p12 &
backend=$!
trap 'kill $backend' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/backend/hosts \
  -Djavax.net.ssl.trustStore=target/stub/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.ellavex.vpn.StartApp
