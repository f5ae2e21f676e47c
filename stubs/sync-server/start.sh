#!/usr/bin/env bash
# Sync server stand-in: pouchdb-server (npm) in memory on 127.0.0.1, seeded with the web app in seed/.
# Usage: stubs/sync-server/start.sh [port]   (default 5984; runs until stopped)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-5984}
server="http://127.0.0.1:$port"

if [ ! -x "$here/node_modules/.bin/pouchdb-server" ]; then
  (cd "$here" && npm install --no-package-lock --no-audit --no-fund --loglevel=error)
fi

# pouchdb-server writes config.json and log.txt into its working directory: keep them out of the tree.
work=$(mktemp -d)
cd "$work"
"$here/node_modules/.bin/pouchdb-server" --in-memory --host 127.0.0.1 --port "$port" --no-stdout-logs &
pid=$!
trap 'kill $pid 2>/dev/null; rm -rf "$work"' EXIT INT TERM

until curl -sf "$server/" > /dev/null; do
  kill -0 $pid 2>/dev/null || { echo "pouchdb-server did not start" >&2; exit 1; }
  sleep 0.5
done
node "$here/seed.js" "$server"

echo "sync server ready on $server"
echo "  main URL       file:///cloudant_store/SampleApp/index.html"
echo "  data sync URL  $server/webapp_data"
echo "  image sync URL $server/webapp_images"
wait $pid
