#!/usr/bin/env bash
# Starts the program on this machine against the stand-ins: builds it, serves the web stand-in
# on 127.0.0.1:8800 (the JNA jar as the data host's lib), and runs TinyLoader with the device
# stand-in watching target/devices (drop <UDID>.plist files there), under Xvfb when no display.
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p target/web/data-host.example target/devices
cp "$(tr ':' '\n' < target/classpath.txt | grep '/jna-[0-9.]*\.jar$')" target/web/data-host.example/lib-linux.jar
java stubs/web/WebStub.java target/web 8800 target/web/truststore.p12 &
web=$!
trap 'kill $web' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8800) 2>/dev/null && break; sleep 0.2; done
run=(java -Djna.library.path=target/native --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8800 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8800
  -Djavax.net.ssl.trustStore=target/web/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
  -cp "target/classes:$(cat target/classpath.txt)" com.evmerex.TinyLoader "$@")
export DEVICE_STUB_DIR="${DEVICE_STUB_DIR:-$PWD/target/devices}"
if [ -n "$DISPLAY" ]; then "${run[@]}"; else xvfb-run -a "${run[@]}"; fi
