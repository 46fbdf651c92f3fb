package com.torvoria.android.sip.video.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static com.torvoria.android.sip.audio.AudioHandlerTest.peer;
import static com.torvoria.android.sip.audio.AudioHandlerTest.send;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import torvoria.gov.nist.jrtp.RtpPacket;
import torvoria.gov.nist.jrtp.RtpSession;

public class RtpReceiverTest {
	/** H.263 RTP (payload type 34) reaches the decoder's pipe without its payload headers; other types do not */
	@Test(timeout = 10000)
	public void h263ReachesPipe() throws Exception {
		RtpReceiver receiver = new RtpReceiver(0);
		InputStream pipe = receiver.getInputStream();
		final BlockingQueue<RtpPacket> received = new LinkedBlockingQueue<RtpPacket>();
		RtpSession peer = peer(received);
		receiver.setRemotePeer("127.0.0.1", peer.getMyRtpRecvPort());
		receiver.setActive(true);
		// The keep-alive tells the peer where to send
		assertEquals(121, received.take().getPT());
		peer.setRemoteIpAddress("127.0.0.1");
		peer.setRemoteRtpRecvPort(receiver.getLocalPort());
		// One packet a frame; the first frames gather until the sixth boundary, which writes them.
		// The 32-bit timestamps wrap to 0 after the third frame.
		for(int i = 0; i < 7; i++) {
			long ts = (0x100000000L - 7500 + 3000 * i) & 0xFFFFFFFFL;
			send(peer, 34, i, ts, new byte[] { 0, 0, 0, 0, (byte)i, (byte)i });
			send(peer, 8, 100 + i, ts, new byte[] { 0, 0, 0, 0, 9, 9 });
			Thread.sleep(10);
		}
		byte[] frames = new byte[12];
		for(int i = 0; i < 6; i++)
			frames[2 * i] = frames[2 * i + 1] = (byte)i;
		assertArrayEquals(frames, pipe.readNBytes(12));
		receiver.destroy();
		peer.shutDown();
	}
}
