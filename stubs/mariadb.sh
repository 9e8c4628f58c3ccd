#!/usr/bin/env bash
# Stand-in server for the target database's MySQL mode: installs MariaDB from Debian's packages
# when it is absent, starts it on 127.0.0.1 with a data directory of its own, and creates the
# test user and database. Idempotent; quick when the server already answers.
# Settings (environment): MARIADB_PORT (3306), MARIADB_DATA (/var/tmp/veldevel-mariadb),
# MARIADB_USER / MARIADB_PASSWORD (test / test), MARIADB_DATABASE (test).
set -euo pipefail
PORT=${MARIADB_PORT:-3306}
DATA=${MARIADB_DATA:-/var/tmp/veldevel-mariadb}
USER_NAME=${MARIADB_USER:-test}
USER_PASSWORD=${MARIADB_PASSWORD:-test}
DATABASE=${MARIADB_DATABASE:-test}
SOCK="$DATA/mysqld.sock"
HERE=$(cd "$(dirname "$0")" && pwd)

ping() { mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; }

if ! command -v mariadbd >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    # keep the package's own service from starting: this script runs its own server
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d
    apt-get update -qq
    apt-get install -y -qq mariadb-server >/dev/null
    rm -f /usr/sbin/policy-rc.d
fi

if ! ping; then
    if [ ! -d "$DATA/mysql" ]; then
        mkdir -p "$DATA"
        mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null
    fi
    nohup mariadbd --user=root --datadir="$DATA" --socket="$SOCK" --pid-file="$DATA/mysqld.pid" \
        --port="$PORT" --bind-address=127.0.0.1 --skip-name-resolve \
        --lower-case-table-names=1 > "$DATA/server.log" 2>&1 &
    for _ in $(seq 1 60); do ping && break; sleep 0.5; done
    ping || { echo "MariaDB did not start; see $DATA/server.log" >&2; tail -20 "$DATA/server.log" >&2; exit 1; }
fi

# the fixture's GV$OB_MEMSTORE counts InnoDB's dirty pages as memstore use: InnoDB flushes them from 10%
# of the pool on (as the target frees its memstore by freezing it), not only at innodb_max_dirty_pages_pct,
# which lies above the loader's pause threshold (a load would wait forever)
mariadb --socket="$SOCK" -uroot <<SQL
SET GLOBAL innodb_max_dirty_pages_pct_lwm = 10;
CREATE DATABASE IF NOT EXISTS \`$DATABASE\`;
CREATE USER IF NOT EXISTS '$USER_NAME'@'%' IDENTIFIED BY '$USER_PASSWORD';
CREATE USER IF NOT EXISTS '$USER_NAME'@'localhost' IDENTIFIED BY '$USER_PASSWORD';
GRANT ALL PRIVILEGES ON *.* TO '$USER_NAME'@'%' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO '$USER_NAME'@'localhost' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL
# no anonymous users, as after a secure installation (mariadb-install-db makes them; the target has none)
mariadb --socket="$SOCK" -uroot -N -e "SELECT CONCAT('DROP USER ''''@', QUOTE(Host), ';') FROM mysql.user
    WHERE User = '' AND is_role = 'N'" | mariadb --socket="$SOCK" -uroot
# fixture SQL files of the stand-ins (system views the code reads that MariaDB lacks)
for f in "$HERE"/src/main/resources/fixture/*.sql; do
    [ -f "$f" ] && mariadb --socket="$SOCK" -uroot < "$f"
done
echo "MariaDB ready on 127.0.0.1:$PORT (user $USER_NAME, database $DATABASE)"
