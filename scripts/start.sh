#!/usr/bin/env bash
# The start: runs the tracking server stand-in on 127.0.0.1, then the app under Robolectric from its launcher
# screen (src/start/java/com/teldatro/gpstracker/AppLauncher.java) with the setting tracker.server pointed at it.
# Prints the texts on the screen and saves target/home-screen.png.   usage: bash scripts/start.sh [port]
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8765}
bash scripts/install-android-tools.sh
java stubs/server/tracker/TrackerServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
for _ in $(seq 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then break; fi
  sleep 0.2
done
mvn -B test -Dtest=AppLauncher -Dtracker.server="http://127.0.0.1:$PORT/"
