#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started.
home="${STUBS_HOME:-/tmp/payara-ai-stubs}"
[ -f "$home/pids" ] && xargs -r kill <"$home/pids" 2>/dev/null
rm -f "$home/pids"
