#!/bin/sh
# The launcher's "daemon" commands call this: mac-daemon.sh <verb> <label> [<logs dir> [<conf dir>]].
# install copies the daemon's plist from the conf dir into the launchd daemons folder
# (LAUNCH_DAEMONS_DIR, default /Library/LaunchDaemons); load and unload hand it to launchctl;
# uninstall unloads and removes it; exists tells whether it is there. Exit code 1: not in the expected state.
verb=$1
label=$2
logs=$3
conf=$4
dir=${LAUNCH_DAEMONS_DIR:-/Library/LaunchDaemons}
plist="$dir/$label.plist"
case "$verb" in
  install)
    mkdir -p "$logs" "$dir" && cp "$conf/launcher.mac.daemon.plist" "$plist" && chmod 644 "$plist" ;;
  load)
    [ -f "$plist" ] || exit 1
    launchctl load -w "$plist" ;;
  unload)
    [ -f "$plist" ] || exit 1
    launchctl unload "$plist" ;;
  uninstall)
    [ -f "$plist" ] || exit 1
    launchctl unload "$plist" 2>/dev/null
    rm -f "$plist" ;;
  exists)
    [ -f "$plist" ] ;;
  *)
    echo "Unknown command: $verb" >&2
    exit 2 ;;
esac
