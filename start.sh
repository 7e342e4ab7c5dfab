#!/usr/bin/env bash
# Starts the browser MIDlet in MicroEmulator's window (240x320, resizable device), under Xvfb when
# no display is set, together with the stand-in server from stubs/server.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update -q && apt-get install -y -q xvfb; }
  exec xvfb-run -a -s "-screen 0 800x600x24" "$0" "$@"
fi
# The file system roots are the folders of ~/.microemulator/filesystem: MicroEmulator's c and e
# (screenshots go to c/) and C:, the phone memory of the save dialog (file:///C:/).
mkdir -p "$HOME/.microemulator/filesystem/c" "$HOME/.microemulator/filesystem/e" "$HOME/.microemulator/filesystem/C:"
mvn -B -q -Dmaven.test.skip=true package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec stubs/server/serve.sh java -Dbrowser.wap.gateway=127.0.0.1:8080 \
  -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --impl standin.SmsCentre --resizableDevice 240 320 unnamed.BrowserMidlet
