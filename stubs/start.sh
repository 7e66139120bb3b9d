#!/bin/sh
# Prepares this machine (stubs/setup.sh) and starts NDVIDownload in Jetty 9.4 on
# http://localhost:8080/NDVIDownload.
set -e
cd "$(dirname "$0")/.."
sh stubs/setup.sh
exec mvn -B -q jetty:run
