#!/usr/bin/env bash
# Stand-in for the company LDAP directory: UnboundID's in-memory server on port 10389,
# base dc=fenmerex,dc=fr, loaded with stubs/people.ldif. Fetches the jar with Maven, then runs
# in the foreground (Ctrl-C stops it; the data lives in memory only).
set -e
cd "$(dirname "$0")"
jar=target/unboundid-ldapsdk-6.0.11.jar
[ -f "$jar" ] || mvn -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:6.0.11 -DoutputDirectory=target
exec java -cp "$jar" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
	--baseDN dc=fenmerex,dc=fr --port "${LDAP_PORT:-10389}" --ldifFile people.ldif
