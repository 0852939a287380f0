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

wait_for() { # port
  for _ in $(seq 1 100); do (echo >"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 0.2; done
  echo "stand-in on port $1 did not start" >&2; return 1
}
wait_for 8090
echo "stand-ins running: model http://localhost:8090/v1"
