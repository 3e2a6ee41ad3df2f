#!/bin/sh
# Starts the dispatcher in a copy of the run folder Dispatcher/, made once under target/run (or
# under $DISPATCHER_RUN), so a run leaves the tracked files alone. Arguments go to Dispatcher.main
# (log, noOzy). The stand-in libraries come from target/native; the local search engine searches
# the folder named by $DISPATCHER_DOCS.
here=$(cd "$(dirname "$0")" && pwd)
run=${DISPATCHER_RUN:-$here/target/run}
[ -d "$run/Dispatcher" ] || { mkdir -p "$run" && cp -r "$here/Dispatcher" "$run/"; } || exit 1
cd "$run/Dispatcher" || exit 1
exec java -cp "$here/target/classes" -Djava.library.path="$here/target/native" -Duser.log="$PWD" Dispatcher "$@"
