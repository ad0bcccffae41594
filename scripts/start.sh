#!/usr/bin/env bash
# Starts the admin server on this machine: PostgreSQL (scripts/postgres.sh, which creates the role
# and the database), a build of the modules, the run-time folder 001_com/run (data, logs, library
# folders; kept out of git), the IAM stand-in (stubs/iam) on localhost:9443, the engine stand-in
# (stubs/engine), then the server (com.dortedex.aam.admin.ApplicationMain), which applies the schema
# and the baseline rows to the database as it starts. The stand-ins are stopped when the server ends.
set -euo pipefail
cd "$(dirname "$0")/.."
# Temurin's JDK 25, whatever the processor: temurin-25-jdk-amd64, temurin-25-jdk-arm64 ...
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
export PATH="$JAVA_HOME/bin:$PATH"

bash scripts/postgres.sh
mvn -B -q install -DskipTests

RUN_DIR=001_com/run
mkdir -p "$RUN_DIR/data/logs" "$RUN_DIR/install" "$RUN_DIR/iam" \
         "$RUN_DIR/libraries/music" "$RUN_DIR/libraries/announcement"

mvn -B -q -f stubs/iam compile exec:java &
IAM_PID=$!
mvn -B -q -f stubs/engine exec:java &
ENGINE_PID=$!
trap 'kill "$IAM_PID" "$ENGINE_PID" 2>/dev/null || true' EXIT
until (: </dev/tcp/localhost/9443) 2>/dev/null; do
    kill -0 "$IAM_PID" 2>/dev/null || { echo "The IAM stand-in did not start" >&2; exit 1; }
    sleep 1
done

mvn -B -f 001_com spring-boot:run
