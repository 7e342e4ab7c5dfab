#!/usr/bin/env bash
# Runs a command with the stand-in server (config sync, page proxy, sample pages) listening on
# 127.0.0.1:${STANDIN_PORT:-8080}, and stops the server when the command ends.
# Usage: [STANDIN_PORT=N] stubs/server/serve.sh CMD...
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
(cd "$here" && mvn -B -q package dependency:build-classpath -Dmdep.outputFile=target/cp.txt)
java -Djava.awt.headless=true -cp "$here/target/classes:$(cat "$here/target/cp.txt")" \
  standin.StandInServer 127.0.0.1 "${STANDIN_PORT:=8080}" "$here/pages" &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/$STANDIN_PORT) 2>/dev/null && break
  sleep 0.1
done
"$@"
