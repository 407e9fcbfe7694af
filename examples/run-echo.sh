#!/usr/bin/env bash
# Builds the library, starts the stand-in echo server on a free loopback port, runs the example
# against it with the words given (or a few of its own), then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -gt 0 ] || set -- hello socket client
mvn -B -q package -DskipTests \
	org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
	-Dmdep.outputFile=target/classpath.txt
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java stubs/EchoServer.java "$port" &
server=$!
trap 'kill $server' EXIT
for i in $(seq 100); do
	(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
	sleep 0.2
done
java -cp "target/classes:$(cat target/classpath.txt)" examples/EchoExample.java 127.0.0.1 "$port" "$@"
