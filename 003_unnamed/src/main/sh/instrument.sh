#!/bin/sh
# Starts APKit: instrument.sh apk=<apk file> prop=<properties file>
# Runs from any working directory; the exit code is APKit's.
dir=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$dir/lib/*" unnamed.Apkit "$@"
