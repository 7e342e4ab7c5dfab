#!/usr/bin/env bash
# Starts the browser MIDlet in MicroEmulator's window (240x320, resizable device), under Xvfb when
# no display is set, together with the stand-in servers from stubs/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
# The stand-in for the product's servers (config sync, page proxy, sample pages): stubs/server.
(cd stubs/server && mvn -B -q package dependency:build-classpath -Dmdep.outputFile=target/cp.txt)
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update -q && apt-get install -y -q xvfb; }
  exec xvfb-run -a -s "-screen 0 800x600x24" "$0" "$@"
fi
java -Djava.awt.headless=true -cp "stubs/server/target/classes:$(cat stubs/server/target/cp.txt)" \
  standin.StandInServer 127.0.0.1 8080 stubs/server/pages &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --resizableDevice 240 320 unnamed.BrowserMidlet
