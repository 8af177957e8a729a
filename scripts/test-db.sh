#!/usr/bin/env bash
# Starts the private MariaDB instance the tests use: Debian's mariadb-server, its own data folder and
# port on 127.0.0.1, running in the background. An instance already up is reused. Each run leaves an
# empty database af_test and a user af_test (password af_test) for it.
set -euo pipefail
PORT="${AF_TEST_DB_PORT:-33306}"
DIR="${AF_TEST_DB_DIR:-/tmp/af-base-mariadb}"
SOCK="$DIR/mysqld.sock"

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

client() { mariadb --protocol=socket --socket="$SOCK" -uroot "$@"; }

if ! client -e 'SELECT 1' >/dev/null 2>&1; then
  if [ ! -d "$DIR/data/mysql" ]; then
    mkdir -p "$DIR/data"
    mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DIR/data" \
      --auth-root-authentication-method=normal >"$DIR/install.log" 2>&1
  fi
  nohup mariadbd --no-defaults --user="$(id -un)" --datadir="$DIR/data" --socket="$SOCK" \
    --port="$PORT" --bind-address=127.0.0.1 --pid-file="$DIR/mysqld.pid" \
    --log-error="$DIR/error.log" >/dev/null 2>&1 &
  for _ in $(seq 1 60); do
    client -e 'SELECT 1' >/dev/null 2>&1 && break
    sleep 1
  done
fi

client <<SQL
DROP DATABASE IF EXISTS af_test;
CREATE DATABASE af_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'af_test'@'127.0.0.1' IDENTIFIED BY 'af_test';
GRANT ALL ON af_test.* TO 'af_test'@'127.0.0.1';
SQL
echo "MariaDB ready: jdbc:mariadb://127.0.0.1:$PORT/af_test (user af_test)"
