#!/bin/sh
# Starts the account service stand-in (standin.AccountService) on 127.0.0.1; pass its settings as
# -D options, e.g. -Daccount.login=admin -Daccount.password=secret.
BASE_DIR=$(cd "$(dirname "$0")/../.." && pwd)
exec java "$@" -cp "$BASE_DIR/target/classes:$BASE_DIR/target/lib/*" standin.AccountService
