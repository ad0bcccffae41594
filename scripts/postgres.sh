#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it and creates the role
# and the databases of the server (001_com/src/main/resources/application.properties) and its tests.
set -euo pipefail
DB_NAME="${DB_NAME:-aampro}"
DB_USER="${DB_USER:-aam}"
DB_PASSWORD="${DB_PASSWORD:-aam}"
SUDO=""; AS_PG="runuser -u postgres --"
[ "$(id -u)" = 0 ] || { SUDO="sudo"; AS_PG="sudo -u postgres"; }
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    $SUDO apt-get update
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y postgresql
fi
VER="$(ls /usr/lib/postgresql | sort -n | tail -1)"
if ! pg_lsclusters -h | grep -q "^$VER main"; then
    $SUDO pg_createcluster "$VER" main
fi
pg_lsclusters -h | grep "^$VER main" | grep -q online || $SUDO pg_ctlcluster "$VER" main start
for i in $(seq 1 30); do
    $AS_PG psql -qtAc 'select 1' >/dev/null 2>&1 && break
    sleep 1
done
psql_pg() { (cd /tmp && $AS_PG psql -v ON_ERROR_STOP=1 -qtA "$@"); }
[ "$(psql_pg -c "select 1 from pg_roles where rolname='$DB_USER'")" = 1 ] \
    || psql_pg -c "create role $DB_USER login password '$DB_PASSWORD'"
# The server runs on $DB_NAME; its tests run on ${DB_NAME}_test.
for db in "$DB_NAME" "${DB_NAME}_test"; do
    [ "$(psql_pg -c "select 1 from pg_database where datname='$db'")" = 1 ] \
        || psql_pg -c "create database $db owner $DB_USER"
done
echo "PostgreSQL $VER is running; databases $DB_NAME and ${DB_NAME}_test, role $DB_USER"
