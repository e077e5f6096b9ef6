#!/usr/bin/env bash
# Builds the library and runs every test: starts PostgreSQL 15 and MariaDB on 127.0.0.1 with their
# data under target/db, hands their JDBC URLs to the tests, runs `mvn -B verify`, then stops both.
# SQLite runs inside the tests. MariaDB is installed with apt-get when it is missing.
set -euo pipefail
cd "$(dirname "$0")"
PG_PORT=${PG_PORT:-55432}
MY_PORT=${MY_PORT:-53306}
PG_BIN=/usr/lib/postgresql/15/bin
db=$PWD/target/db

stop() {
    [ -f "$db/pg/postmaster.pid" ] && as_pg "$PG_BIN/pg_ctl" -D "$db/pg" -m fast -w stop >/dev/null || true
    [ -f "$db/mariadb.pid" ] && kill "$(cat "$db/mariadb.pid")" 2>/dev/null || true
}

# PostgreSQL refuses to run as root, so as root it runs as the postgres user.
if [ "$(id -u)" = 0 ]; then as_pg() { runuser -u postgres -- "$@"; }; else as_pg() { "$@"; }; fi

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

rm -rf "$db"
mkdir -p "$db/pg" "$db/mariadb"
trap stop EXIT

# PostgreSQL, with the unaccent extension that PgSqlVisitor's accent-insensitive collations call
[ "$(id -u)" = 0 ] && chown postgres "$db" "$db/pg"
as_pg "$PG_BIN/initdb" -D "$db/pg" -U postgres --auth=trust -E UTF8 --no-locale >/dev/null
as_pg "$PG_BIN/pg_ctl" -D "$db/pg" -l "$db/pg.log" -w \
    -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -k $db" start >/dev/null
psql -q -h 127.0.0.1 -p "$PG_PORT" -U postgres -c "CREATE DATABASE qb"
psql -q -h 127.0.0.1 -p "$PG_PORT" -U postgres -d qb -c "CREATE EXTENSION unaccent"

# MariaDB, with its time zone tables so that CONVERT_TZ takes named zones
mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$db/mariadb" \
    --auth-root-authentication-method=normal --skip-test-db >"$db/mariadb-install.log" 2>&1
mariadbd --no-defaults --user="$(id -un)" --datadir="$db/mariadb" --bind-address=127.0.0.1 \
    --port="$MY_PORT" --socket="$db/mariadb.sock" --pid-file="$db/mariadb.pid" \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci >"$db/mariadb.log" 2>&1 &
for _ in $(seq 60); do
    mariadb-admin --no-defaults --socket="$db/mariadb.sock" -uroot ping >/dev/null 2>&1 && break
    sleep 1
done
mariadb --no-defaults --socket="$db/mariadb.sock" -uroot -e "CREATE DATABASE qb"
mariadb-tzinfo-to-sql /usr/share/zoneinfo 2>/dev/null | mariadb --no-defaults --socket="$db/mariadb.sock" -uroot mysql

export QB_PG_URL="jdbc:postgresql://127.0.0.1:$PG_PORT/qb?user=postgres"
export QB_MARIADB_URL="jdbc:mariadb://127.0.0.1:$MY_PORT/qb?user=root"
mvn -B verify "$@"
