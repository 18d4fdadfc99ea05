#!/usr/bin/env bash
# Starts the app's backend on this machine for the tests, installing what is missing: PostgreSQL 15
# (Debian's) on 127.0.0.1:5433 and the real parse-server (server.js) on 127.0.0.1:1337/parse, both
# in the background. Running it again is harmless.
set -e
cd "$(dirname "$0")"
up() { curl -sf http://127.0.0.1:1337/parse/health > /dev/null; }
up && exit 0
pg=/usr/lib/postgresql/15/bin
[ -x $pg/postgres ] || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql; }
[ -d node_modules/parse-server ] || npm install --no-audit --no-fund
data=/var/lib/postgresql/takemyhand
if [ ! -f $data/PG_VERSION ]; then
    mkdir -p $data && chown postgres: $data
    su postgres -c "$pg/initdb -D $data -U postgres --auth=trust" > /dev/null
fi
su postgres -c "$pg/pg_ctl -D $data status" > /dev/null ||
    su postgres -c "$pg/pg_ctl -D $data -l $data/log -o '-h 127.0.0.1 -p 5433 -k /tmp' -w start"
nohup node server.js > server.log 2>&1 &
for i in $(seq 60); do up && exit 0; sleep 1; done
cat server.log
exit 1
