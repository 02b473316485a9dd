#!/bin/bash
# Ends the stand-ins that stubs/start.sh started.
cd "$(dirname "$0")"
for s in repo db; do
  [ -f work/$s.pid ] && kill "$(cat work/$s.pid)" 2>/dev/null
  rm -f work/$s.pid
done
exit 0
