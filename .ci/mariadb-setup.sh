#!/usr/bin/env bash
# CI: a local MariaDB for the SQL data source tests: installs Debian's mariadb-server if missing, starts it on
# 127.0.0.1 if it is not running, and makes the test database, user, table and view (the tests' defaults).
set -euo pipefail

DB=boatest
USER_NAME=boatest
PASSWORD=boatest

if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb -e 'select 1' >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &
    for _ in $(seq 1 60); do
        if mariadb -e 'select 1' >/dev/null 2>&1; then
            break
        fi
        sleep 1
    done
    mariadb -e 'select 1' >/dev/null
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$USER_NAME'@'localhost' IDENTIFIED BY '$PASSWORD';
CREATE USER IF NOT EXISTS '$USER_NAME'@'127.0.0.1' IDENTIFIED BY '$PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER_NAME'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER_NAME'@'127.0.0.1';
FLUSH PRIVILEGES;
USE \`$DB\`;
CREATE TABLE IF NOT EXISTS item (name VARCHAR(40) NOT NULL, id INT NOT NULL, PRIMARY KEY (id));
CREATE OR REPLACE VIEW item_names AS SELECT name FROM item;
SQL
