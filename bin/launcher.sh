#!/bin/sh
# Runs the launcher: "bin/launcher.sh run" starts the server; stop, status, configure, daemon and
# service are the other commands. Build first with "mvn -B package -DskipTests".
# The application home (conf/, logs/, temp/) is LAUNCHER_APP_HOME, or this checkout.
BASE_DIR=$(cd "$(dirname "$0")/.." && pwd)
exec java $JAVA_OPTS -Dlauncher.app.home="${LAUNCHER_APP_HOME:-$BASE_DIR}" \
  -cp "$BASE_DIR/target/classes:$BASE_DIR/target/lib/*" com.jetbrains.launcher.Launcher "$@"
