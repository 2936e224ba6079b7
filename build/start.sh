#!/bin/bash
# Starts the program under Robolectric (its host here) and reads commands from standard input;
# see stubs/host/com/obleria/npf/stub/Launcher.kt for the commands.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp target/test-classes:target/classes:$(cat target/classpath.txt) com.obleria.npf.stub.Launcher
