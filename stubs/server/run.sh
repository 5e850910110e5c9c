#!/usr/bin/env bash
# REST server stand-in: builds the test class path with Maven and starts the server, or confirms an email, gives a role or a rating status or damages a firmware's downloads.
#   stubs/server/run.sh [PORT [STATE_FILE [--email-verification=no|optional|mandatory] [--token-ttl=SECONDS] [--time-zone=ZONE]]]
#   stubs/server/run.sh confirm EMAIL [PORT]
#   stubs/server/run.sh role EMAIL test|USER [PORT]
#   stubs/server/run.sh rating EMAIL under_review|none|rated|asked_support|filter [PORT]
#   stubs/server/run.sh firmware ID damaged|sound [PORT]
# Defaults: PORT 8443, STATE_FILE ~/.alvafen-stand-in/state.json; BUILD_DIR (default target) is Maven's build.dir.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"

if [ "${1:-}" = confirm ]; then
  curl -sS -k -X POST "https://localhost:${3:-8443}/_admin/confirm_email?email=${2:?EMAIL}"
  echo
  exit
fi
if [ "${1:-}" = role ]; then
  curl -sSf -k -X POST "https://localhost:${4:-8443}/_admin/role?email=${2:?EMAIL}&role=${3:?ROLE}"
  echo
  exit
fi
if [ "${1:-}" = rating ]; then
  curl -sSf -k -X POST "https://localhost:${4:-8443}/_admin/rating?email=${2:?EMAIL}&status=${3:?STATUS}"
  echo
  exit
fi

if [ "${1:-}" = firmware ]; then
  curl -sSf -k -X POST "https://localhost:${4:-8443}/_admin/firmware?id=${2:?ID}&damaged=$([ "${3:?damaged|sound}" = damaged ] && echo true || echo false)"
  echo
  exit
fi

PORT="${1:-8443}"
STATE="${2:-$HOME/.alvafen-stand-in/state.json}"
shift $(( $# < 2 ? $# : 2 ))
BUILD_DIR="${BUILD_DIR:-$ROOT/target}"
cd "$ROOT"
mvn -q -B -Dbuild.dir="$BUILD_DIR" test-compile
mvn -q -B -Dbuild.dir="$BUILD_DIR" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$BUILD_DIR/test-classpath.txt"
CP="$BUILD_DIR/test-classes:$BUILD_DIR/classes:$(cat "$BUILD_DIR/test-classpath.txt")"
exec java -cp "$CP" com.alvafen.stubserver.StandInServer "$PORT" "$STATE" "$@"
