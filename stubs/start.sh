#!/usr/bin/env bash
# Starts every stand-in server on loopback (127.0.0.2, named by stubs/hosts), in the background.
# Run from the project root after `mvn test-compile` (the Java stand-ins are built with the app).
set -e
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
CP="target/classes:$(cat target/cp.txt)"
JAVA="java -Djdk.net.hosts.file=stubs/hosts -cp $CP"
mkdir -p target/stubs
# Each stand-in adds its line below.
