#!/usr/bin/env bash
# Starts the mod in the stand-in game (stubs/), with a JCEF stand-in archive served on 127.0.0.1 for the mod's
# mirror and the browser library's own download, and the tax backend stand-in. Commands go to standard input.
set -euo pipefail
cd "$(dirname "$0")"
WEB_PORT=${WEB_PORT:-8765}
TAX_PORT=${TAX_PORT:-8766}
PLAYER=${PLAYER:-Player}
PLAYER_UUID=${PLAYER_UUID:-00000000-0000-4000-8000-000000000001}
SECRET=${SECRET:-local-secret}
WEEKLY_DUE=${WEEKLY_DUE:-1000}

if [ ! -f bbiyak_mc/target/classpath.txt ] || [ ! -f bbiyak_mc/target/bbiyak_mc-1.2.0.jar ]; then
    mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
CP="$PWD/bbiyak_mc/target/bbiyak_mc-1.2.0.jar:$(cat bbiyak_mc/target/classpath.txt)"

# The JCEF stand-in archive: a .tar.gz holding the platform folder, with its SHA-256.
case "$(uname -m)" in aarch64|arm64) PLATFORM=linux_arm64 ;; *) PLATFORM=linux_amd64 ;; esac
WWW=run/www
if [ ! -f "$WWW/mirror/jcef-$PLATFORM.tar.gz" ]; then
    mkdir -p "$WWW/pack/$PLATFORM" "$WWW/mirror" "$WWW/mcef/aa20e50"
    echo "JCEF stand-in for $PLATFORM" > "$WWW/pack/$PLATFORM/README.txt"
    tar -czf "$WWW/mirror/jcef-$PLATFORM.tar.gz" -C "$WWW/pack" "$PLATFORM"
    (cd "$WWW/mirror" && sha256sum "jcef-$PLATFORM.tar.gz" | cut -d' ' -f1 > "jcef-$PLATFORM.tar.gz.sha256")
    cp "$WWW/mirror/jcef-$PLATFORM.tar.gz" "$WWW/mcef/aa20e50/$PLATFORM.tar.gz"
    cp "$WWW/mirror/jcef-$PLATFORM.tar.gz.sha256" "$WWW/mcef/aa20e50/$PLATFORM.tar.gz.sha256"
fi

python3 -m http.server "$WEB_PORT" --bind 127.0.0.1 --directory "$WWW" >/dev/null 2>&1 &
WEB_PID=$!
java -cp "$CP" taxbackend.TaxBackendServer "$TAX_PORT" "$SECRET" "$WEEKLY_DUE" "$PLAYER=$PLAYER_UUID" >&2 &
TAX_PID=$!
trap 'kill $WEB_PID $TAX_PID 2>/dev/null' EXIT

mkdir -p run/game/config
if [ ! -f run/game/config/bbiyak_mc_tax.json ]; then
    printf '{\n  "backendUrl": "http://127.0.0.1:%s",\n  "secret": "%s"\n}\n' "$TAX_PORT" "$SECRET" > run/game/config/bbiyak_mc_tax.json
fi
sleep 1
cd run/game
java -Dbbiyak.jcef.mirror="http://127.0.0.1:$WEB_PORT/mirror/" -Dmcef.download.url="http://127.0.0.1:$WEB_PORT/mcef" \
    -cp "$CP" net.minecraft.client.main.Main --username "$PLAYER" --uuid "$PLAYER_UUID" "$@"
