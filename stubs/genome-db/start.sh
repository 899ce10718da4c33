#!/bin/sh
# Stand-in for the UCSC genome MySQL server: installs MariaDB if missing, starts it on
# 127.0.0.1:3306, creates the databases the tools name (hg18 hg19 mm8 mm9), loads
# schema.sql (tables only, no rows) into each and creates the user spark/spark.
# Run as root; running it again leaves the server and rows as they are.
set -e
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

# no systemd here: start the server directly, in the background
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
	setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/genome-db.log 2>&1 </dev/null &
	i=0
	until mysqladmin -uroot ping >/dev/null 2>&1; do
		i=$((i+1))
		[ $i -le 60 ] || { echo "MariaDB did not answer; see /tmp/genome-db.log" >&2; exit 1; }
		sleep 1
	done
fi

mysql -uroot -e "CREATE USER IF NOT EXISTS 'spark'@'127.0.0.1' IDENTIFIED BY 'spark';
	CREATE USER IF NOT EXISTS 'spark'@'localhost' IDENTIFIED BY 'spark';"
for db in hg18 hg19 mm8 mm9; do
	mysql -uroot -e "CREATE DATABASE IF NOT EXISTS $db;
		GRANT ALL PRIVILEGES ON $db.* TO 'spark'@'127.0.0.1';
		GRANT ALL PRIVILEGES ON $db.* TO 'spark'@'localhost';"
	mysql -uroot $db < schema.sql
done
echo "genome-db stand-in ready on 127.0.0.1:3306 (user spark, password spark)"
