/*
 * Robolectric tests run AudioHandler end to end over loopback RTP against a second RTP session. A
 * shadowed AudioRecord source feeds fixed samples, and the PlayedTrack shadow captures what is
 * played. Each test sets the microphone, creates the peer, gives the handler the peer's port and
 * payload type (8 for a-law, 3 for GSM) and starts media. It then checks the packets sent, points
 * the peer at the handler's local port and sends until a matching buffer is played. peer and send
 * are public static so other test classes can reuse them.
 */
package com.torvoria.android.sip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;

import com.torvoria.android.sip.Receiver;
import com.torvoria.android.sip.audio.codecs.AlawCodec;
import com.torvoria.android.sip.audio.codecs.GsmCodec;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import torvoria.gov.nist.jrtp.RtpErrorEvent;
import torvoria.gov.nist.jrtp.RtpListener;
import torvoria.gov.nist.jrtp.RtpPacket;
import torvoria.gov.nist.jrtp.RtpPacketEvent;
import torvoria.gov.nist.jrtp.RtpSession;
import torvoria.gov.nist.jrtp.RtpStatusEvent;
import torvoria.gov.nist.jrtp.RtpTimeoutEvent;

/**
 * A plain Application replaces the app's own, and the capturing AudioTrack shadow is registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AudioHandlerTest.PlayedTrack.class)
public class AudioHandlerTest {
	/** Keeps the samples the handler plays, which Robolectric's AudioTrack shadow drops. */
	@Implements(AudioTrack.class)
	public static class PlayedTrack extends ShadowAudioTrack {
		/**
		 * Static and never cleared, so the tests loop until a matching buffer appears rather than
		 * trusting the first one.
		 */
		public static final BlockingQueue<short[]> played = new LinkedBlockingQueue<short[]>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			played.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	/** G.711 a-law both ways between the handler and a second RTP session */
	@Test(timeout = 60000)
	public void alawBothWays() throws Exception {
		microphone(false);
		final BlockingQueue<RtpPacket> received = new LinkedBlockingQueue<RtpPacket>();
		RtpSession peer = peer(received);
		AudioHandler handler = new AudioHandler();
		handler.setRemotePeer("127.0.0.1", peer.getMyRtpRecvPort(), 8);
		assertTrue(handler.startMedia(true));

		// The microphone's samples arrive a-law encoded, 320 to a packet
		byte[] voice = new byte[320];
		Arrays.fill(voice, AlawCodec.encodeFast((short)1000));
		RtpPacket pkt;
		// Earlier packets may differ, so packets are read until one matches; each must still be
		// type 8 with 320 bytes. The test timeout bounds take.
		do {
			pkt = received.take();
			assertEquals(8, pkt.getPT());
			assertEquals(320, pkt.getPayloadLength());
		} while(!Arrays.equals(voice, pkt.getPayload()));

		// What the peer sends is decoded and played
		peer.setRemoteIpAddress("127.0.0.1");
		peer.setRemoteRtpRecvPort(handler.getLocalPort());
		byte[] far = new byte[160];
		Arrays.fill(far, AlawCodec.encodeFast((short)-2000));
		short[] expected = new short[160];
		// Every payload byte is the same code, so every decoded sample equals its decoding.
		Arrays.fill(expected, AlawCodec.decodeFast(far[0]));
		boolean heard = false;
		// Packet i carries sn i and timestamp 160·i. Up to 50 sends with 40 ms polls give about 2
		// seconds.
		for(int i = 0; i < 50 && !heard; i++) {
			send(peer, 8, i, 160 * i, far);
			short[] samples = PlayedTrack.played.poll(40, TimeUnit.MILLISECONDS);
			heard = samples != null && Arrays.equals(expected, samples);
		}
		assertTrue(heard);
		handler.stopMedia();
		handler.destroy();
		peer.shutDown();
	}

	/** GSM both ways: a tone from the microphone reaches the peer, and the peer's tone is played */
	@Test(timeout = 60000)
	public void gsmBothWays() throws Exception {
		microphone(true);
		final BlockingQueue<RtpPacket> received = new LinkedBlockingQueue<RtpPacket>();
		RtpSession peer = peer(received);
		AudioHandler handler = new AudioHandler();
		handler.setRemotePeer("127.0.0.1", peer.getMyRtpRecvPort(), 3);
		assertTrue(handler.startMedia(true));

		// The microphone's tone arrives as two GSM frames a packet
		GsmCodec far = new GsmCodec();
		short[] tone;
		do {
			RtpPacket pkt = received.take();
			assertEquals(3, pkt.getPT());
			// 66 bytes are two 33-byte GSM frames, which decode to 320 samples.
			assertEquals(66, pkt.getPayloadLength());
			tone = far.decode(pkt.getPayload());
			assertEquals(320, tone.length);
		} while(loudness(tone) < 1000);

		// What the peer sends is decoded and played
		peer.setRemoteIpAddress("127.0.0.1");
		peer.setRemoteRtpRecvPort(handler.getLocalPort());
		short[] samples = new short[160];
		// The sine repeats every 20 samples, which is 400 Hz at 8 kHz.
		for(int i = 0; i < samples.length; i++)
			samples[i] = (short)(8000 * Math.sin(i * Math.PI / 10));
		byte[] frame = new byte[33];
		boolean heard = false;
		for(int i = 0; i < 50 && !heard; i++) {
			// One encoder serves all packets, so its state runs on as in a continuous stream.
			far.encode(samples, frame);
			send(peer, 3, i, 160 * i, frame);
			short[] played = PlayedTrack.played.poll(40, TimeUnit.MILLISECONDS);
			// A played buffer counts only as one 160-sample frame that is loud enough.
			heard = played != null && played.length == 160 && loudness(played) > 1000;
		}
		assertTrue(heard);
		handler.stopMedia();
		handler.destroy();
		peer.shutDown();
	}

	/** The microphone gives 1000 each sample, or with tone a sine of 400 Hz */
	private static void microphone(final boolean tone) {
		Receiver.mContext = RuntimeEnvironment.getApplication();
		// Each read restarts the sine at index 0 and sleeps 40 ms, pacing reads like a live
		// microphone. An interrupt returns 0 samples.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for(int i = 0; i < size; i++)
					buffer[offset + i] = tone ? (short)(8000 * Math.sin(i * Math.PI / 10)) : 1000;
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	/** A second RTP session that keeps what it receives */
	public static RtpSession peer(final BlockingQueue<RtpPacket> received) throws Exception {
		RtpSession peer = new RtpSession(InetAddress.getByName("127.0.0.1"), 0);
		peer.addRtpListener(new RtpListener() {
			// Whole packets are kept, so tests can check payload type and length as well as
			// payload.
			public void handleRtpPacketEvent(RtpPacketEvent e) { received.add(e.getRtpPacket()); }
			public void handleRtpStatusEvent(RtpStatusEvent e) {}
			public void handleRtpTimeoutEvent(RtpTimeoutEvent e) {}
			public void handleRtpErrorEvent(RtpErrorEvent e) {}
		});
		peer.receiveRTPPackets();
		return peer;
	}

	/** Sends one RTP packet from the peer */
	public static void send(RtpSession peer, int pt, int sn, long ts, byte[] payload) throws Exception {
		// Version 2 and a fixed SSRC of 42. The caller chooses the sequence number and timestamp.
		RtpPacket pkt = new RtpPacket();
		pkt.setV(2);
		pkt.setPT(pt);
		pkt.setSN(sn);
		pkt.setTS(ts);
		pkt.setSSRC(42);
		pkt.setPayload(payload, payload.length);
		peer.sendRtpPacket(pkt);
	}

	/**
	 * Root mean square: all samples 1000 give 1000. An empty array gives NaN. s*s fits in an int,
	 * since 32768² is below 2³¹.
	 */
	private static double loudness(short[] samples) {
		double sum = 0;
		for(short s : samples)
			sum += s * s;
		return Math.sqrt(sum / samples.length);
	}
}
