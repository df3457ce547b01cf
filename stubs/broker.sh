#!/usr/bin/env bash
# Runs a command with the MQTT broker (Debian's mosquitto, stubs/mosquitto.conf) in the background,
# then stops the broker by its PID.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
mosquitto -c stubs/mosquitto.conf 2> target/mosquitto.log &
pid=$!
trap 'kill $pid' EXIT
port=$(awk '/^listener/ {print $2}' stubs/mosquitto.conf)
for i in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/$port) 2> /dev/null && break
    sleep 0.1
done
"$@"
