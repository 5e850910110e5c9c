#!/usr/bin/env bash
# The start: builds the app and its host (src/test/java/com/alvafen/start), brings up the REST
# server stand-in (stubs/server), then runs the app under Robolectric as Android would, with the mesh
# devices stand-in (stubs/devices) in range of the phone's radio, reading the user's actions from stdin,
# one a line; see README "## Start". The app's data is kept between starts in STATE_DIR/phone, as on a phone.
# Usage: printf 'print\n' | bash scripts/start.sh      (BUILD_DIR=/tmp/x to build elsewhere than target)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=${BUILD_DIR:-$root/target}
devices=${STAND_IN_DEVICES:+$(realpath "$STAND_IN_DEVICES")}
cd "$root"

mvn -q -B -Dstyle.color=never -Dbuild.dir="$build" test-compile </dev/null >&2
mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.excludeTypes=aar \
  -Dmdep.outputFile="$build/start-classpath.txt" </dev/null >/dev/null
# the AARs' classes are in BUILD/classes (the app's) and BUILD/test-classes (androidx.test's), put there by the build
cp="$build/test-classes:$build/classes:$(cat "$build/start-classpath.txt")"

server_pid=
server_url=
truststore=
# Starts the server stand-in (state kept in STAND_IN_STATE, port STAND_IN_PORT); sets server_pid,
# server_url and truststore. Its log is BUILD/stand-in.log.
start_server() {
  local state=${STAND_IN_STATE:-$HOME/.alvafen-stand-in/state.json} log=$build/stand-in.log line=
  mkdir -p "$(dirname "$state")"
  java -cp "$cp" com.alvafen.stubserver.StandInServer "${STAND_IN_PORT:-8443}" "$state" \
    ${STAND_IN_OPTIONS:-} >"$log" 2>&1 </dev/null &
  server_pid=$!
  for _ in $(seq 300); do
    line=$(grep -m1 '^stand-in listening on ' "$log" || true)
    [ -n "$line" ] && break
    kill -0 "$server_pid" 2>/dev/null || { cat "$log" >&2; echo "the server stand-in did not start" >&2; exit 1; }
    sleep 0.1
  done
  [ -n "$line" ] || { echo "the server stand-in did not start in 30 s (see $log)" >&2; exit 1; }
  server_url=$(echo "$line" | cut -d' ' -f4)
  truststore=$(dirname "$state")/truststore.p12
  echo "server stand-in: $server_url (log $log)" >&2
}
stop_server() {
  if [ -n "$server_pid" ]; then kill "$server_pid" 2>/dev/null || true; wait "$server_pid" 2>/dev/null || true; fi
}
trap stop_server EXIT

start_server
props=(-Drobolectric.usePreinstrumentedJars=false -Drobolectric.installDefaultUncaughtExceptionHandler=true)
props+=("-Dalvafen.server.url=$server_url" "-Dalvafen.radar.url=$server_url")
props+=("-Djavax.net.ssl.trustStore=$truststore" -Djavax.net.ssl.trustStorePassword=changeit)
props+=("-Dalvafen.start.storage=$(dirname "$truststore")/phone")
# the mesh devices: their state beside the server's, settings from STAND_IN_DEVICES, out of range with STAND_IN_OUT_OF_RANGE=1
props+=("-Dalvafen.devices.state=$(dirname "${STAND_IN_STATE:-$HOME/.alvafen-stand-in/state.json}")/devices-state.json")
[ -n "$devices" ] && props+=("-Dalvafen.devices.settings=$devices")
[ "${STAND_IN_OUT_OF_RANGE:-0}" = 1 ] && props+=(-Dalvafen.devices.inRange=false)

java -Xmx3g "${props[@]}" ${START_JAVA_OPTS:-} -cp "$cp" org.junit.runner.JUnitCore com.alvafen.start.Start
