#!/usr/bin/env bash
# Builds the surveyor webapp and runs it in Tomcat 9 on port 8080.
# The Tomcat home is ./tomcat (TOMCAT_HOME overrides it); Tomcat runs from that home, so the
# code finds webapps/surveyor/WEB-INF and logs/ under user.dir and catalina.home.
set -e
cd "$(dirname "$0")"
home=${TOMCAT_HOME:-$PWD/tomcat}
mvn -q package -DskipTests
if [ ! -x "$home/bin/catalina.sh" ]; then
  mvn -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:9.0.98:zip -Dmdep.overWriteReleases=true -DoutputDirectory="$home.tmp"
  mv "$home.tmp/apache-tomcat-9.0.98" "$home" && rm -rf "$home.tmp"
  chmod +x "$home"/bin/*.sh
fi
# Lay the webapp out over what is there: roles.xml, users.xml, key.inf and the settings stay.
mkdir -p "$home/webapps/surveyor"
cp -r target/surveyor/. "$home/webapps/surveyor/"
cd "$home"
exec bin/catalina.sh run
