#!/usr/bin/env bash
# Starts every stand-in server on loopback (127.0.0.2, named by stubs/hosts), in the background.
# Run from the project root after `mvn test-compile` (the Java stand-ins are built with the app).
set -e
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
CP="target/classes:$(cat target/cp.txt)"
JAVA="java -Djdk.net.hosts.file=stubs/hosts -cp $CP"
mkdir -p target/stubs
# Each stand-in adds its line below.
nohup $JAVA standin.Web stubs/web > target/stubs/web.log 2>&1 &
nohup $JAVA standin.FenlanorServer 7000 > target/stubs/fenlanor.log 2>&1 &
# XMPP server (Prosody, stubs/prosody), fresh each start: accounts from stubs/prosody/accounts.txt, data in target/prosody
[ -f target/prosody/prosody.pid ] && kill "$(cat target/prosody/prosody.pid)" 2>/dev/null && sleep 1 || true
rm -rf target/prosody && mkdir -p target/prosody
grep -v '^#' stubs/prosody/accounts.txt | while read -r u p; do prosodyctl --config stubs/prosody/prosody.cfg.lua register "$u" torvoria "$p"; done
nohup prosody -F --config stubs/prosody/prosody.cfg.lua > target/stubs/prosody.log 2>&1 &
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.2/5347) 2>/dev/null && break; sleep 0.2; done
[ -f target/stubs/conference.pid ] && kill "$(cat target/stubs/conference.pid)" 2>/dev/null || true
nohup $JAVA standin.ConferenceComponent stubs/standin/conferences.txt > target/stubs/conference.log 2>&1 & echo $! > target/stubs/conference.pid
# Media: SIP bridge (SIP 5060, scheduler 2346), BFCP floor server (2345), RTSP server (8554); video and tone from ffmpeg
nohup $JAVA standin.SipBridge 127.0.0.2 5060 2346 > target/stubs/bridge.log 2>&1 &
nohup $JAVA standin.FloorServer 127.0.0.2 2345 > target/stubs/floor.log 2>&1 &
nohup $JAVA standin.RtspServer 127.0.0.2 8554 > target/stubs/rtsp.log 2>&1 &
