#!/usr/bin/env bash
# Sound-device stand-in for development/tests (no sound card here), not a real setup: a PulseAudio null
# sink that keeps real time, which stubs/asound.conf makes the default ALSA device. Runs until killed.
set -eu
dir=/tmp/netradio-audio
mkdir -p "$dir"
HOME=$dir XDG_RUNTIME_DIR=$dir exec pulseaudio -n --daemonize=no --exit-idle-time=-1 --disable-shm \
    -L "module-null-sink sink_name=null" -L "module-native-protocol-unix socket=$dir/native auth-anonymous=1"
