#!/usr/bin/env bash
# Starts the back-end stand-in (stubs/server.py) and launches the app's launcher activity under
# Robolectric against it; prints the screen's texts and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-8765}"
mkdir -p target
python3 stubs/server.py "$PORT" > target/stand-in.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.to.file=false \
    -Dweighscale.base_url="http://127.0.0.1:$PORT/weigh_scale_api/"
