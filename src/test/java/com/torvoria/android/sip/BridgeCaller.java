/*
 * Joins a conference as a second caller, writing SIP over UDP by hand and carrying mu-law audio
 * through the RTP library. The constructor starts RTP receiving, sends an INVITE whose SDP offers
 * payload type 0 on the RTP port, waits for a 200, acknowledges it with the answered To header and
 * aims RTP at the port from the answer. The listener fills heard, which awaitHeard and hearsWithin
 * read. say sends audio, and hangUp sends BYE with the same Call-ID and To header before closing
 * both sockets. watch and next read the bridge's scheduler event stream.
 */
package com.torvoria.android.sip;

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

import torvoria.gov.nist.jrtp.RtpErrorEvent;
import torvoria.gov.nist.jrtp.RtpListener;
import torvoria.gov.nist.jrtp.RtpPacket;
import torvoria.gov.nist.jrtp.RtpPacketEvent;
import torvoria.gov.nist.jrtp.RtpSession;
import torvoria.gov.nist.jrtp.RtpStatusEvent;
import torvoria.gov.nist.jrtp.RtpTimeoutEvent;

/** A second caller "bob" of a conference at the SIP bridge stand-in (torvoria): SIP by hand, mu-law RTP by the RTP library */
public class BridgeCaller {
	/** The payloads the bridge relays to this caller */
	public final BlockingQueue<byte[]> heard = new LinkedBlockingQueue<byte[]>();
	private final RtpSession rtp;
	private final DatagramSocket sip;
	/**
	 * Unique per instance, it serves as Call-ID, From tag and branch suffix, so each request of
	 * one call belongs to the same dialog.
	 */
	private final String call = "bob" + System.nanoTime();
	/**
	 * The whole To header line of the 200, with the bridge's tag, reused for ACK and BYE.
	 */
	private final String to;
	/**
	 * Sequence number of the next packet sent; it also sets its timestamp.
	 */
	private int sn = 0;

	/** Calls the room and acknowledges the answer */
	public BridgeCaller(String room) throws Exception {
		rtp = new RtpSession(InetAddress.getByName("127.0.0.1"), 0);
		rtp.addRtpListener(new RtpListener() {
			public void handleRtpPacketEvent(RtpPacketEvent e) { heard.add(e.getRtpPacket().getPayload()); }
			public void handleRtpStatusEvent(RtpStatusEvent e) {}
			public void handleRtpTimeoutEvent(RtpTimeoutEvent e) {}
			public void handleRtpErrorEvent(RtpErrorEvent e) {}
		});
		// Receiving starts before the INVITE so audio relayed right after the answer is not lost.
		rtp.receiveRTPPackets();
		// Port 0 lets the system choose; Via and Contact carry the chosen port so responses come
		// back here.
		sip = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		send("INVITE", 1, "To: <sip:0" + room + "@torvoria>", "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
				+ rtp.getMyRtpRecvPort() + " RTP/AVP 0\r\n");
		String response;
		// Provisional responses are skipped until a 200. receive has no timeout, so without a 200
		// this blocks.
		do {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			sip.receive(p);
			response = new String(p.getData(), 0, p.getLength());
		} while(!response.startsWith("SIP/2.0 200"));
		// From "...\r\nTo: <sip:02525@torvoria>;tag=x\r\n..." this keeps "To:
		// <sip:02525@torvoria>;tag=x".
		String line = response.substring(response.indexOf("\nTo: ") + 1);
		to = line.substring(0, line.indexOf("\r\n"));
		// The ACK for a 2xx reuses the INVITE's CSeq number, 1.
		send("ACK", 1, to, "");
		rtp.setRemoteIpAddress("torvoria");
		// From "m=audio 4000 RTP/AVP 0" the port is 4000.
		rtp.setRemoteRtpRecvPort(Integer.parseInt(response.split("m=audio ")[1].split(" ")[0]));
	}

	/** Waits (10 s at most) until a packet of this sample, mu-law, comes */
	public void awaitHeard(short sample) throws InterruptedException {
		// 320 mu-law bytes are 40 ms at 8 kHz, so only packets of that size can match.
		byte[] expected = new byte[320];
		Arrays.fill(expected, UlawCodec.encodeFast(sample));
		// Non-matching packets are dropped. Each poll waits up to 10 s, so the limit applies per
		// packet.
		for(byte[] p = null; !Arrays.equals(expected, p); ) {
			if((p = heard.poll(10, TimeUnit.SECONDS)) == null)
				throw new AssertionError("not heard: " + sample);
		}
	}

	/** Whether anything comes within the time */
	public boolean hearsWithin(long ms) throws InterruptedException {
		// The pause and clear drop packets already in flight, so only later ones count.
		Thread.sleep(100);
		heard.clear();
		return heard.poll(ms, TimeUnit.MILLISECONDS) != null;
	}

	/** Sends 20 ms of this sample, mu-law */
	public void say(short sample) throws Exception {
		// 160 bytes are 20 ms at 8 kHz. The timestamp advances 160 per packet: sn 0 gives 0, sn 1
		// gives 160.
		byte[] voice = new byte[160];
		Arrays.fill(voice, UlawCodec.encodeFast(sample));
		RtpPacket out = new RtpPacket();
		out.setV(2);
		out.setSN(sn);
		out.setTS(160 * sn++);
		out.setSSRC(42);
		out.setPayload(voice, voice.length);
		rtp.sendRtpPacket(out);
	}

	public void hangUp() throws Exception {
		// CSeq 2 follows the INVITE's 1 within the dialog.
		send("BYE", 2, to, "");
		sip.close();
		rtp.shutDown();
	}

	private void send(String method, int cseq, String to, String body) throws Exception {
		// "To: <sip:02525@torvoria>;tag=x" gives the request URI "sip:02525@torvoria".
		String uri = to.substring(to.indexOf("<") + 1, to.indexOf(">"));
		// Content-Type is sent only with a body. The SDP is ASCII, so its character count equals
		// its byte count.
		byte[] data = (method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + ";branch=z9hG4bK" + call + method
				+ "\r\nMax-Forwards: 70\r\nFrom: <sip:bob@127.0.0.1>;tag=" + call + "\r\n" + to + "\r\nCall-ID: " + call + "\r\nCSeq: " + cseq + " " + method
				+ "\r\nContact: <sip:bob@127.0.0.1:" + sip.getLocalPort() + ">\r\n" + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes();
		sip.send(new DatagramPacket(data, data.length, InetAddress.getByName("torvoria"), 5060));
	}

	/** The bridge's scheduler stream of callers who join and leave, from now on */
	public static BufferedReader watch() throws Exception {
		Socket s = new Socket("torvoria", 2346);
		// With the 20 s read timeout, an event that never comes ends a wait with an exception.
		s.setSoTimeout(20000);
		s.getOutputStream().write("XconScheduler: Watch\r\n\r\n".getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		// Lines already buffered after 200 ms are discarded, so later reads see only new events.
		Thread.sleep(200);
		while(in.ready())
			in.readLine();
		return in;
	}

	/** Reads the watch until the user joins or leaves (event): its user id */
	public static String next(BufferedReader watch, String event, String username) throws Exception {
		// Remembers the latest event kind and user id lines and returns the id on the matching
		// Username line, so it relies on those lines coming before Username within an event.
		String kind = null, userId = null;
		while(true) {
			String line = watch.readLine();
			if(line.startsWith("XconScheduler: "))
				kind = line.substring(15);
			else if(line.startsWith("UserID: "))
				userId = line.substring(8);
			else if(line.equals("Username: " + username) && event.equals(kind))
				return userId;
		}
	}
}
