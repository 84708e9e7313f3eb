#!/bin/sh
# Starts the app under Robolectric, with the PC host stand-in running, inside the loopback-only
# namespace; prints the screen that shows and saves its picture as target/start.png.
set -e
cd "$(dirname "$0")"
mvn -B -q test -DskipTests
sh loopback.sh sh -c 'java stubs/PcHost.java & sleep 3
mvn -o -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false > target/start.log 2>&1; status=$?
kill $!; exit $status'
cat target/start.txt
echo "Screenshot: target/start.png"
