#!/usr/bin/env bash
# Runs ReadCard against the reader stand-in holding the card given, on a socat pseudo-terminal pair.
# Usage, after mvn -B package: example/run.sh CARDNUMBER MEMBERID
set -eu
cd "$(dirname "$0")/.."
line=$(mktemp -d)
socat pty,raw,echo=0,link="$line/port" pty,raw,echo=0,link="$line/reader" &
socat_pid=$!
while [ ! -e "$line/reader" ]; do sleep 0.1; done

# The stand-in prints a line once it is on the line
exec 3< <(exec java -cp target/classes reader.CardReader "$line/reader" "$1" "<EID>$2</EID>")
reader_pid=$!
trap 'kill $reader_pid; sleep 0.2; kill $socat_pid; rm -rf "$line"' EXIT
read -r _ <&3

java -Djavax.comm.ports="$line/port" -cp "target/classes:target/lib/*" example/ReadCard.java "$line/port"
