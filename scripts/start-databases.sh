#!/usr/bin/env bash
# 在本机启动测试用的 MariaDB（代替 MySQL）与 PostgreSQL，并建测试库与用户 backend/backend；可重复执行。
set -euo pipefail
DB=backend_test
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "create database if not exists $DB;
    create user if not exists 'backend'@'localhost' identified by 'backend';
    create user if not exists 'backend'@'127.0.0.1' identified by 'backend';
    grant all on $DB.* to 'backend'@'localhost';
    grant all on $DB.* to 'backend'@'127.0.0.1';"
service postgresql start
until runuser -u postgres -- pg_isready -q; do sleep 1; done
psql_postgres() { runuser -u postgres -- psql -qtAc "$1"; }
[ -n "$(psql_postgres "select 1 from pg_roles where rolname='backend'")" ] \
    || psql_postgres "create role backend login password 'backend'"
[ -n "$(psql_postgres "select 1 from pg_database where datname='$DB'")" ] \
    || psql_postgres "create database $DB owner backend"
