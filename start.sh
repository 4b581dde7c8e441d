#!/usr/bin/env bash
# Starts Ariane on this machine: builds it, starts the stand-ins it needs (licence server, satellite tile server,
# both on 127.0.0.1), then the program pointed at them. Arguments are handed to the program (e.g. a file to open),
# JAVA_OPTS to its Java.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
LICENSE_PORT=${LICENSE_PORT:-18080}
TILE_PORT=${TILE_PORT:-18081}
java -cp "$CP" com.garribex.stubs.LicenseServerStub "$LICENSE_PORT" "${LATEST_VERSION:-22.1.4}" &
java -cp "$CP" com.garribex.stubs.TileServerStub "$TILE_PORT" &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java ${JAVA_OPTS:-} -Dariane.licenseServer="http://127.0.0.1:$LICENSE_PORT/api/" -Dariane.tileServer="http://127.0.0.1:$TILE_PORT" \
    -cp "$CP" com.garribex.ariane.Main "$@"
