#!/usr/bin/env bash
# "Run the app" on the JVM: ./run-app.sh [ActivityClass] [id,id...] [extra=value,...]
# Starts the back-end replacement, then the launcher activity (or the named one, with the given string
# extras) under Robolectric, clicks the given view ids, prints the view tree and writes
# app/target/screenshots/<Activity>.png.
cd "$(dirname "$0")" || exit 1
activity=""
case "$1" in *Activity) activity=$1; shift ;; esac
exec mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dactivity="$activity" -Dclicks="$1" -Dextras="$2"
