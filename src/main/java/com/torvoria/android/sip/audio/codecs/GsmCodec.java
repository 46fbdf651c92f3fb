package com.torvoria.android.sip.audio.codecs;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

/**
 * GSM 06.10 full rate (RTP payload type 3): 160 samples, 20 ms at 8000 Hz, to a 33-byte frame and
 * back. The encoder and the decoder keep their state from frame to frame, so one call uses one
 * instance.
 */
public class GsmCodec {
	private Encoder encoder = new Encoder();
	private GSMDecoder decoder = new GSMDecoder();

	/* Encodes the samples, 160 to a frame, into 33 bytes a frame */
	public void encode(short[] samples, byte[] frames) {
		short[] frame = new short[160];
		byte[] out = new byte[33];
		for(int f = 0; f < samples.length / 160; f++) {
			System.arraycopy(samples, f * 160, frame, 0, 160);
			encoder.encode(frame, out);
			System.arraycopy(out, 0, frames, f * 33, 33);
		}
	}

	/* Decodes the frames, 33 bytes each, into 160 samples each; a frame that is no GSM frame ends them */
	public short[] decode(byte[] frames) {
		int n = frames.length / 33;
		byte[] pcm = new byte[n * 320];
		for(int f = 0; f < n; f++) {
			try {
				decoder.decode(frames, f * 33, pcm, f * 320, false);
			} catch (InvalidGSMFrameException e) {
				n = f;
				break;
			}
		}
		short[] samples = new short[n * 160];
		for(int i = 0; i < samples.length; i++)
			samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		return samples;
	}
}
