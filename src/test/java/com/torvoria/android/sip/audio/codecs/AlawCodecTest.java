package com.torvoria.android.sip.audio.codecs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlawCodecTest {
	/** Code points of G.711 A-law: silence, the extremes of both signs; mu-law keeps the sign of its extremes */
	@Test
	public void knownCodes() {
		assertEquals((byte)0xD5, AlawCodec.encodeFast((short)0));
		assertEquals((byte)0x55, AlawCodec.encodeFast((short)-1));
		assertEquals((byte)0xAA, AlawCodec.encodeFast(Short.MAX_VALUE));
		assertEquals((byte)0x2A, AlawCodec.encodeFast(Short.MIN_VALUE));
		assertEquals(8, AlawCodec.decodeFast((byte)0xD5));
		assertEquals(-8, AlawCodec.decodeFast((byte)0x55));
		assertEquals(32256, AlawCodec.decodeFast((byte)0xAA));
		assertEquals(-32256, AlawCodec.decodeFast((byte)0x2A));
		assertEquals((byte)0x80, UlawCodec.encodeFast(Short.MAX_VALUE));
		assertEquals((byte)0x00, UlawCodec.encodeFast(Short.MIN_VALUE));
	}

	/** Every code decodes to a sample that encodes back to it */
	@Test
	public void roundTrip() {
		for (int code = 0; code < 256; code++)
			assertEquals(code, AlawCodec.encodeFast(AlawCodec.decodeFast((byte)code)) & 0xFF);
	}
}
