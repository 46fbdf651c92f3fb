package com.torvoria.android.sip.video.decoderH263;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class H263VideoDecoderTest {
	/**
	 * square.263: an I frame and two P frames of picture(x, y, t), t = 0, 1, 2, made by
	 * ffmpeg -f rawvideo -pix_fmt rgb24 -s 176x144 -i frames.rgb
	 * -vf scale=out_range=full:out_color_matrix=bt601,format=yuv420p -c:v h263 -qscale:v 6 -f h263.
	 * The same pictures with advanced prediction (overlapped blocks, four vectors a macroblock), as
	 * ffmpeg makes them at test time, decode as well: each frame comes out as its picture within the
	 * codec's loss.
	 */
	@Test(timeout = 20000)
	public void decodesIAndPFrames() throws Exception {
		for (byte[] stream : new byte[][] { square(), ffmpeg("-obmc", "1", "-flags", "+mv4") }) {
			List<int[]> frames = decode(stream);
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
	}

	/**
	 * A PB picture after square.263 (temporal references 0, 2, 5): its P part keeps the edge
	 * macroblocks (COD 1) and makes the others intra, of flat 8x8 blocks 200 and 60 grey; its B
	 * part moves those by (-2, -2) pixels (MVDB). So the B picture is the last picture moved by
	 * 2 pixels up and left, averaged with the P picture moved alike where that stays in the
	 * macroblock.
	 */
	@Test(timeout = 10000)
	public void decodesPBFrames() throws Exception {
		// PSC, TR 7, PTYPE (QCIF, inter, PB-frame), PQUANT 6, CPM 0, TRB 1, DBQUANT 0, PEI 0
		StringBuilder bits = new StringBuilder("0000000000000000100000" + "00000111" + "1000001010001"
				+ "00110" + "0" + "001" + "00" + "0");
		for (int mb = 0; mb < 99; mb++) {
			if (mb < 11 || mb % 11 == 0) {
				bits.append("1");
				continue;
			}
			// COD 0, MCBPC intra, MODB with MVDB, CBPY none, MVD (0, 0), MVDB (-2, -2) pixels
			bits.append("0" + "00011" + "10" + "0011" + "1" + "1" + "0000111" + "0000111");
			// INTRADC: luma 200, 60, 60, 200, chroma 128
			bits.append("11001000" + "00111100" + "00111100" + "11001000" + "11111111" + "11111111");
		}
		while (bits.length() % 8 != 0)
			bits.append("0");
		byte[] pb = new BigInteger("1" + bits, 2).toByteArray();
		byte[] square = square();
		byte[] stream = new byte[square.length + pb.length - 1];
		System.arraycopy(square, 0, stream, 0, square.length);
		System.arraycopy(pb, 1, stream, square.length, pb.length - 1);

		List<int[]> frames = decode(stream);
		assertEquals(5, frames.size());
		int[] last = frames.get(2), b = frames.get(3), p = frames.get(4);
		for (int y = 0; y < 144; y++)
			for (int x = 0; x < 176; x++) {
				String at = x + "," + y;
				if (x < 16 || y < 16) {
					assertEquals("P at " + at, last[y * 176 + x], p[y * 176 + x]);
					assertEquals("B at " + at, last[y * 176 + x], b[y * 176 + x]);
					continue;
				}
				assertEquals("P at " + at, ((x & 8) == (y & 8) ? 200 : 60) * 0x010101, p[y * 176 + x]);
				int from = (y - 2) * 176 + x - 2;
				for (int shift = 16; shift >= 0; shift -= 8) {
					int forward = last[from] >> shift & 0xFF;
					int expected = x % 16 < 2 || y % 16 < 2 ? forward : (forward + (p[from] >> shift & 0xFF)) / 2;
					assertTrue("B at " + at, Math.abs((b[y * 176 + x] >> shift & 0xFF) - expected) <= 8);
				}
			}
	}

	private byte[] square() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("square.263")) {
			return in.readAllBytes();
		}
	}

	/** picture(x, y, t), t = 0, 1, 2, made into H.263 as square.263 was, with the further options */
	private static byte[] ffmpeg(String... options) throws Exception {
		List<String> command = new ArrayList<String>(List.of("ffmpeg", "-v", "error", "-f", "rawvideo",
				"-pix_fmt", "rgb24", "-s", "176x144", "-i", "-",
				"-vf", "scale=out_range=full:out_color_matrix=bt601,format=yuv420p", "-c:v", "h263", "-qscale:v", "6"));
		command.addAll(List.of(options));
		command.addAll(List.of("-f", "h263", "-"));
		Process ffmpeg = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream out = ffmpeg.getOutputStream()) {
			for (int t = 0; t < 3; t++)
				for (int y = 0; y < 144; y++)
					for (int x = 0; x < 176; x++) {
						int c = picture(x, y, t);
						out.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
					}
		}
		return ffmpeg.getInputStream().readAllBytes();
	}

	/**
	 * Feeds the stream and an end of sequence through a pipe, as RtpReceiver hands frames to
	 * VideoView's decoder, and closes it: the frames the decoder shows until it closes.
	 */
	private static List<int[]> decode(byte[] stream) throws Exception {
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
		out.write(stream);
		out.write(new byte[] { 0, 0, (byte)0xFC });
		out.close();
		closed.await();
		return frames;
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
