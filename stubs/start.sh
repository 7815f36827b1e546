#!/usr/bin/env bash
# Starts the app: serves the placeholder songs of the catalog on this machine (port 8000, as
# res/values/arrays.xml names them), then runs the app under Robolectric, which stands in for the
# device, and prints what the screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/songs >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
