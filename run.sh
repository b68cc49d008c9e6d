#!/usr/bin/env bash
# Builds the app, starts the stand-ins of stubs/ (accounts service on 127.0.0.1:8090, file
# manager and SMS gateway on 127.0.0.1:443) and runs the app in the App Engine dev server on
# http://localhost:8080. Ctrl-C stops both. Given a mail and a password, it first registers that
# account and its local User (example/SignUp.java, the README's example).
set -eu
cd "$(dirname "$0")"
# App Engine 1.9's dev server needs these on JDK 17
export JDK_JAVA_OPTIONS="--add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.security=ALL-UNNAMED --add-opens java.base/java.nio.charset=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-opens java.base/sun.net.www.protocol.http=ALL-UNNAMED --add-opens java.base/sun.net.www.protocol.https=ALL-UNNAMED"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# the App Engine SDK, from Maven Central
sdk=target/sdk/appengine-java-sdk-1.9.98
[ -d "$sdk" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
  -Dartifact=com.google.appengine:appengine-java-sdk:1.9.98:zip -DoutputDirectory=target/sdk
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.StandIns 8090 target/stand-ins.p12 &
standins=$!
trap 'kill $standins' EXIT
sleep 3
# ./run.sh MAIL PASSWORD: first the README's example, an account to sign in with
if [ $# -ge 2 ]; then
  java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/classpath.txt)" example/SignUp.java "$1" "$2"
fi
# outside host names point at the stand-ins (stubs/hosts), which the JVM trusts for https;
# the mail service writes whole mails to the log
bash "$sdk/bin/dev_appserver.sh" --port=8080 --disable_update_check \
  --jvm_flag=-Djdk.net.hosts.file="$PWD/stubs/hosts" \
  --jvm_flag=-Djavax.net.ssl.trustStore="$PWD/target/stand-ins.p12" \
  --jvm_flag=-Djavax.net.ssl.trustStorePassword=changeit \
  --jvm_flag=-Dmail.log_mail_body=true \
  --jvm_flag=-Xbootclasspath/a:"$(tr ':' '\n' < target/classpath.txt | grep javax.activation)" \
  target/norbebex-1.0-SNAPSHOT
