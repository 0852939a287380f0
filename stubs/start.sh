#!/usr/bin/env bash
# Starts every stand-in in the background on localhost and makes the docs repositories.
# STUBS_HOME (default /tmp/payara-ai-stubs) receives the repositories, the .gitconfig that maps the
# GitHub URLs onto them (run programs with -Duser.home=$STUBS_HOME), the logs and the pid file that
# stubs/stop.sh reads.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
home="${STUBS_HOME:-/tmp/payara-ai-stubs}"
"$here/stop.sh" >/dev/null 2>&1 || true
"$here/docs/make-repos.sh" "$home"

start() { # name, command...
  local name="$1"; shift
  nohup "$@" >"$home/$name.log" 2>&1 &
  echo $! >>"$home/pids"
}
start model python3 "$here/model.py" 8090
start github python3 "$here/github/search.py" 8091
start starter python3 "$here/starter/starter.py" 8092
start payara java -Duser.home="$home" -Dcom.sun.management.jmxremote.port=8686 \
  -Dcom.sun.management.jmxremote.rmi.port=8686 -Dcom.sun.management.jmxremote.host=127.0.0.1 \
  -Djava.rmi.server.hostname=localhost -Dcom.sun.management.jmxremote.authenticate=false \
  -Dcom.sun.management.jmxremote.ssl=false \
  "$here/payara/PayaraDomainStandIn.java" "$here/payara/glassfish/domains/domain1"

wait_for() { # port
  for _ in $(seq 1 100); do (echo >"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 0.2; done
  echo "stand-in on port $1 did not start" >&2; return 1
}
for port in 8090 8091 8092 4848 8080 8686; do wait_for $port; done
echo "stand-ins running: model http://localhost:8090/v1, GitHub search http://localhost:8091," \
  "starter http://localhost:8092, Payara domain (PAYARA_AI_HOME=stubs/payara) on 4848, 8080, 8686"
