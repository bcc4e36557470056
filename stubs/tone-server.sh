#!/usr/bin/env bash
# Stand-in for the app's tone server (not the real one): serves the short tones in stubs/tones over
# HTTP on 127.0.0.1, at the port of base_address in src/main/res/values/strings.xml.
# Usage: bash stubs/tone-server.sh [PORT]
exec python3 -m http.server "${1:-18089}" --bind 127.0.0.1 --directory "$(dirname "$0")/tones"
