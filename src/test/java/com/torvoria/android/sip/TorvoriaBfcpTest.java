package com.torvoria.android.sip;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torvoria.android.sip.audio.codecs.UlawCodec;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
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
import torvoria.gov.nist.jrtp.RtpPacketEvent;
import torvoria.gov.nist.jrtp.RtpSession;
import torvoria.gov.nist.jrtp.RtpStatusEvent;
import torvoria.gov.nist.jrtp.RtpTimeoutEvent;

/** Floor control against the BFCP floor server stand-in that stubs/start.sh starts (torvoria:2345) */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TorvoriaBfcpTest {
	private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

	/** The microphone follows the audio floor: muted at the Hello, live once granted, muted once released */
	@Test(timeout = 60000)
	public void micFollowsFloor() throws Exception {
		Receiver.mContext = RuntimeEnvironment.getApplication();
		final BlockingQueue<Boolean> mic = new LinkedBlockingQueue<Boolean>();
		Receiver.manager = new ManagerUI() {
			public void displayMessage(String msg) {}
			public void displayMessage(String msg, boolean status) { mic.add(status); }
		};
		Receiver.serverIpAddr = "torvoria";
		Receiver.bfcpVector = new HashMap<String, String>();
		Receiver.bfcpVector.put("audioFloorid", "1");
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
		RtpSession peer = new RtpSession(InetAddress.getByName("127.0.0.1"), 0);
		peer.addRtpListener(new RtpListener() {
			public void handleRtpPacketEvent(RtpPacketEvent e) { sent.add(e.getRtpPacket().getPayload()); }
			public void handleRtpStatusEvent(RtpStatusEvent e) {}
			public void handleRtpTimeoutEvent(RtpTimeoutEvent e) {}
			public void handleRtpErrorEvent(RtpErrorEvent e) {}
		});
		peer.receiveRTPPackets();
		TorvoriaAudioVideo av = new TorvoriaAudioVideo(true, false);
		av.launchMediaApplication(true, "127.0.0.1", peer.getMyRtpRecvPort(), 0, 0, 0);

		TorvoriaBfcp bfcp = new TorvoriaBfcp(2345, 7, 2727);
		bfcp.connect(av);
		assertEquals(false, mic.poll(10, TimeUnit.SECONDS));
		awaitSent((short)0);
		bfcp.bfcpStartStopAudio();
		assertEquals(true, mic.poll(10, TimeUnit.SECONDS));
		awaitSent((short)1000);
		bfcp.bfcpStartStopAudio();
		assertEquals(false, mic.poll(10, TimeUnit.SECONDS));
		awaitSent((short)0);
		bfcp.destroy();
		av.closeMediaApplication();
		peer.shutDown();
	}

	/** Waits until the microphone's packets carry this sample */
	private void awaitSent(short sample) throws InterruptedException {
		byte[] expected = new byte[320];
		Arrays.fill(expected, UlawCodec.encodeFast(sample));
		while(!Arrays.equals(expected, sent.take()))
			;
	}
}
