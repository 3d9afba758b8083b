#!/usr/bin/env bash
# Starts target/DalneTraPS.jar against the stand-ins: serves stubs/site.sh's folder (target/site)
# on 127.0.0.1:$PORT (default 8765), points rwp.site and rwp.jre at it, and stops the site once
# the starter has exited, with the starter's exit code.
# Usage: stubs/run.sh [old] [java options]; "old" starts it through stubs/OldJava.java.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$stubs")
port=${PORT:-8765}
"$stubs/site.sh" "$top/target/site" "$port" > "$top/target/site.log" 2>&1 &
site=$!
trap 'kill $site' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 $site; sleep 0.5; done

start=(-jar "$top/target/DalneTraPS.jar")
if [ "$1" = old ]; then shift; start=(-cp "$top/target/DalneTraPS.jar" "$stubs/OldJava.java"); fi
java -Drwp.site="http://127.0.0.1:$port/launcher/" -Drwp.jre="http://127.0.0.1:$port/jre/" "$@" "${start[@]}"
