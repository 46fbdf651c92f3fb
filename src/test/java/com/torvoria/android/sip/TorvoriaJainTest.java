package com.torvoria.android.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torvoria.android.sip.audio.AudioHandlerTest;
import com.torvoria.android.sip.audio.codecs.UlawCodec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import torvoria.gov.nist.jrtp.RtpErrorEvent;
import torvoria.gov.nist.jrtp.RtpListener;
import torvoria.gov.nist.jrtp.RtpPacket;
import torvoria.gov.nist.jrtp.RtpPacketEvent;
import torvoria.gov.nist.jrtp.RtpSession;
import torvoria.gov.nist.jrtp.RtpStatusEvent;
import torvoria.gov.nist.jrtp.RtpTimeoutEvent;

/** Calls into the SIP bridge stand-in that stubs/start.sh starts on 127.0.0.2 (SIP 5060, scheduler 2346) */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AudioHandlerTest.PlayedTrack.class)
public class TorvoriaJainTest {
	/* The other caller's dialog */
	private static final String CALL = "bob" + System.nanoTime();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private TorvoriaAudioVideo av;
	/* Does what TorvoriaSip does with the call's outcome */
	private final TorvoriaJain.TorvoriaJainUserListener listener = new TorvoriaJain.TorvoriaJainUserListener() {
		public void success(String ip, int audioPort, int videoPort, boolean cif, String tunnel) {
			av.launchMediaApplication(true, "127.0.0.2", audioPort, 0, videoPort, 34);
			events.add("success");
		}
		public void error(int error) { events.add("error " + error); }
		public void terminated() {
			av.closeMediaApplication();
			events.add("terminated");
		}
	};

	private TorvoriaJain call(String user, String room) throws Exception {
		Receiver.mContext = RuntimeEnvironment.getApplication();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				Arrays.fill(buffer, offset, offset + size, (short)1000);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		TorvoriaJain jain = TorvoriaJain.getInstance("127.0.0.2", 5060);
		av = new TorvoriaAudioVideo();
		jain.sendInvite(user, room, av.getLocalAudioPort(), false, av.getLocalVideoPort(), true, false, false, listener);
		return jain;
	}

	/** Two callers of a conference hear each other through the bridge, until the app's caller hangs up */
	@Test(timeout = 60000)
	public void callersHearEachOther() throws Exception {
		// The other caller: SIP by hand, RTP by the RTP library
		final BlockingQueue<RtpPacket> heard = new LinkedBlockingQueue<RtpPacket>();
		RtpSession other = new RtpSession(InetAddress.getByName("127.0.0.1"), 0);
		other.addRtpListener(new RtpListener() {
			public void handleRtpPacketEvent(RtpPacketEvent e) { heard.add(e.getRtpPacket()); }
			public void handleRtpStatusEvent(RtpStatusEvent e) {}
			public void handleRtpTimeoutEvent(RtpTimeoutEvent e) {}
			public void handleRtpErrorEvent(RtpErrorEvent e) {}
		});
		other.receiveRTPPackets();
		DatagramSocket sip = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		String answer = invite(sip, "2424", other.getMyRtpRecvPort());
		other.setRemoteIpAddress("127.0.0.2");
		other.setRemoteRtpRecvPort(Integer.parseInt(answer.split("m=audio ")[1].split(" ")[0]));

		TorvoriaJain jain = call("alice", "2424");
		assertEquals("success", events.poll(10, TimeUnit.SECONDS));
		// The app's microphone reaches the other caller, mu-law
		byte[] voice = new byte[320];
		Arrays.fill(voice, UlawCodec.encodeFast((short)1000));
		RtpPacket pkt;
		do {
			pkt = heard.take();
		} while(!Arrays.equals(voice, pkt.getPayload()));
		assertEquals(0, pkt.getPT());
		// The other caller's voice is played by the app
		byte[] far = new byte[160];
		Arrays.fill(far, UlawCodec.encodeFast((short)-2000));
		short[] expected = new short[160];
		Arrays.fill(expected, UlawCodec.decoderFast(far[0]));
		boolean played = false;
		for(int i = 0; i < 100 && !played; i++) {
			RtpPacket out = new RtpPacket();
			out.setV(2);
			out.setSN(i);
			out.setTS(160 * i);
			out.setSSRC(42);
			out.setPayload(far, far.length);
			other.sendRtpPacket(out);
			short[] samples = AudioHandlerTest.PlayedTrack.played.poll(40, TimeUnit.MILLISECONDS);
			played = samples != null && Arrays.equals(expected, samples);
		}
		assertTrue(played);
		jain.sendBye("alice", "2424");
		assertEquals("terminated", events.poll(10, TimeUnit.SECONDS));
		sip.send(packet(request("BYE", 2, answer.split("\r\n")[0], sip.getLocalPort(), "")));
		sip.close();
		other.shutDown();
	}

	/** Hanging up while the bridge still rings: the late answer is acknowledged, then the call ended */
	@Test(timeout = 30000)
	public void hangUpWhileRinging() throws Exception {
		BufferedReader watch = watch();
		TorvoriaJain jain = call("carol", "2525");
		jain.sendBye("carol", "2525");
		assertEquals("XconScheduler: Joined", watch.readLine());
		assertEquals("ConferenceID: 2525", watch.readLine());
		while(!watch.readLine().startsWith("XconScheduler: Left"))
			;
		assertEquals("terminated", events.poll(10, TimeUnit.SECONDS));
	}

	/** The bridge hangs up: the app answers the BYE and the call ends */
	@Test(timeout = 20000)
	public void bridgeHangsUp() throws Exception {
		BufferedReader watch = watch();
		call("dave", "2626");
		assertEquals("success", events.poll(10, TimeUnit.SECONDS));
		String userId = null;
		for(String line; !(line = watch.readLine()).equals("Username: dave"); )
			if(line.startsWith("UserID: "))
				userId = line.substring(8);
		Socket kick = new Socket("127.0.0.2", 2346);
		kick.getOutputStream().write(("XconScheduler: Kick\r\nConferenceID: 2626\r\nUserID: " + userId + "\r\n\r\n").getBytes());
		BufferedReader reply = new BufferedReader(new InputStreamReader(kick.getInputStream()));
		reply.readLine();
		assertEquals("Status: 200", reply.readLine());
		assertEquals("terminated", events.poll(10, TimeUnit.SECONDS));
		kick.close();
	}

	/** The bridge's stream of callers who join and leave, from now on */
	private static BufferedReader watch() throws Exception {
		Socket s = new Socket("127.0.0.2", 2346);
		s.getOutputStream().write("XconScheduler: Watch\r\n\r\n".getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		Thread.sleep(200);
		while(in.ready())
			in.readLine();
		return in;
	}

	/** Calls the room as "bob" and acknowledges the answer: its To line, then its SDP */
	private static String invite(DatagramSocket sip, String room, int rtpPort) throws Exception {
		String sdp = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtpPort + " RTP/AVP 0\r\n";
		sip.send(packet(request("INVITE", 1, "To: <sip:0" + room + "@127.0.0.2>", sip.getLocalPort(), sdp)));
		String response;
		do {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			sip.receive(p);
			response = new String(p.getData(), 0, p.getLength());
		} while(!response.startsWith("SIP/2.0 200"));
		String to = response.substring(response.indexOf("\nTo: ") + 1);
		to = to.substring(0, to.indexOf("\r\n"));
		sip.send(packet(request("ACK", 1, to, sip.getLocalPort(), "")));
		return to + "\r\n" + response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	private static String request(String method, int cseq, String to, int port, String body) {
		String uri = to.substring(to.indexOf("<") + 1, to.indexOf(">"));
		return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + CALL + method
				+ "\r\nMax-Forwards: 70\r\nFrom: <sip:bob@127.0.0.1>;tag=" + CALL + "\r\n" + to + "\r\nCall-ID: " + CALL + "\r\nCSeq: " + cseq + " " + method
				+ "\r\nContact: <sip:bob@127.0.0.1:" + port + ">\r\n" + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	private static DatagramPacket packet(String message) throws Exception {
		byte[] data = message.getBytes();
		return new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.2"), 5060);
	}
}
