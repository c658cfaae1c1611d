#!/usr/bin/env bash
# Starts the app: the server stand-in as its own process on loopback, then the launcher activity
# under Robolectric (src/start/java). Screens go to target/screens/, their texts to the console.
# Usage: bash start.sh [view_id,view_id,...]   (taps, in order, where the app waits for the user)
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8443}
mvn -q -Pstart test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubserver.StubServer "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null && break; sleep 0.1; done
kill -0 $server 2>/dev/null || { echo "the server stand-in did not start on port $port" >&2; exit 1; }
rm -rf target/screens
mvn -q -Pstart surefire:test -Dtaps="${1:-}" -Dstart.url="https://localhost:$port/"
