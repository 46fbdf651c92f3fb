package com.torvoria.android.sip.video.decoderH263;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class H263VideoDecoderTest {
	/**
	 * square.263: an I frame and two P frames of picture(x, y, t), t = 0, 1, 2, made by
	 * ffmpeg -f rawvideo -pix_fmt rgb24 -s 176x144 -i frames.rgb
	 * -vf scale=out_range=full:out_color_matrix=bt601,format=yuv420p -c:v h263 -qscale:v 6 -f h263.
	 * Fed through a pipe as RtpReceiver hands frames to VideoView's decoder, each frame comes out
	 * as its picture within the codec's loss.
	 */
	@Test(timeout = 10000)
	public void decodesIAndPFrames() throws Exception {
		final List<int[]> frames = new ArrayList<int[]>();
		final CountDownLatch closed = new CountDownLatch(1);
		PipedInputStream pipe = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(pipe);
		H263VideoDecoder decoder = new H263VideoDecoder();
		decoder.connect(pipe, new H263DecoderListener() {
			public void notifyClose() { closed.countDown(); }
			public void notifyWarning(String aDescription) {}
			public void notifyError(String aDescription) {}
			public void repaint(int[] image, int nWidth, int nHeight) { frames.add(image.clone()); }
		}, -1);
		decoder.opPlayPause();
		try (InputStream in = getClass().getResourceAsStream("square.263")) {
			out.write(in.readAllBytes());
		}
		// End of sequence, then zeros so that the decoder's 2048-byte read completes
		out.write(new byte[] { 0, 0, (byte)0xFC });
		out.write(new byte[2048]);
		closed.await();
		assertEquals(3, frames.size());
		for (int t = 0; t < 3; t++) {
			long sum = 0;
			for (int y = 0; y < 144; y++)
				for (int x = 0; x < 176; x++)
					for (int shift = 16; shift >= 0; shift -= 8) {
						int d = Math.abs((frames.get(t)[y * 176 + x] >> shift & 0xFF)
								- (picture(x, y, t) >> shift & 0xFF));
						assertTrue("frame " + t + " at " + x + "," + y, d < 64);
						sum += d;
					}
			assertTrue("frame " + t, sum < 3 * 176 * 144 * 3);
		}
	}

	/** A yellow square moving 6 pixels right a frame over gradients, a checkerboard top right */
	private static int picture(int x, int y, int t) {
		if (x >= 24 + 6 * t && x < 64 + 6 * t && y >= 52 && y < 92)
			return 0xFADC1E;
		if (x >= 128 && y < 32)
			return ((x >> 2) + (y >> 2)) % 2 == 1 ? 0x141414 : 0xEBEBEB;
		return (40 + x) << 16 | (60 + y) << 8 | (180 - (x + y) / 4);
	}
}
