#!/bin/sh
# Starts the server's stand-in (server.js) on 127.0.0.1:8765, runs the given command, then stops it.
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --silent
node server.js 8765 &
PID=$!
trap 'kill $PID' EXIT
i=0
until node -e "require('net').connect(8765,'127.0.0.1').on('connect',()=>process.exit(0)).on('error',()=>process.exit(1))"; do
	i=$((i+1)); [ $i -gt 50 ] && echo "stand-in did not start" && exit 1; sleep 0.2
done
cd - >/dev/null
"$@"
