# Starts the app on a console stand-in of an Android device (stubs/host, the app under Robolectric) with the stand-in server: bash stubs/run.sh
set -e
cd "$(dirname "$0")/.."
mvn -B -q -o test-compile >/dev/null 2>&1 || mvn -B -q test-compile
mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >/dev/null 2>&1 \
    || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"

java -cp "$CP" stubs.server.BillServer 8686 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 100); do
    (echo >/dev/tcp/127.0.0.1/8686) 2>/dev/null && break
    kill -0 $SERVER 2>/dev/null || { echo "the stand-in server did not start" >&2; exit 1; }
    sleep 0.1
done

GRAPHICS=
[ "$(uname -m)" = x86_64 ] && GRAPHICS=-Drobolectric.graphicsMode=NATIVE
java -Drobolectric.usePreinstrumentedJars=false $GRAPHICS -cp "$CP" stubs.host.ConsoleDevice
