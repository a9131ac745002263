#!/usr/bin/env bash
# ./build.sh [maven goals and options]   (default goal: test)
# Runs tools/android-prep.sh (AAR classes into the local repository, aapt resources, R.java),
# then Maven. Extra Maven options for every call can be given in MVN_ARGS.
# APP_DIR / TEST_DIR pick the source set (default src/main, src/test).
set -euo pipefail
cd "$(dirname "$0")"
export APP_DIR=${APP_DIR:-src/main} TEST_DIR=${TEST_DIR:-src/test}
tools/android-prep.sh
read -r -a MVN_EXTRA <<< "${MVN_ARGS:-}"
[ $# -gt 0 ] || set -- test
exec mvn -B -ntp "${MVN_EXTRA[@]}" -Dapp.dir="$PWD/$APP_DIR" -Dtest.dir="$PWD/$TEST_DIR" "$@"
