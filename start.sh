#!/usr/bin/env bash
# The start: builds the app, then runs the stub server and the app on a Robolectric device
# (src/start/java/com/seldato/chaoyang/Start.java); each line on standard input plays JavaScript.
set -e
cd "$(dirname "$0")"
port=${PORT:-8765}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -DserverUrl=http://127.0.0.1:$port -DamapUrl=http://127.0.0.1:$port \
  -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" com.seldato.chaoyang.Start
