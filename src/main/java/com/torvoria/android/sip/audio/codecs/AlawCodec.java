package com.torvoria.android.sip.audio.codecs;

/**
 * Converts between 16-bit linear PCM and 8-bit A-law (G.711) through tables built once when the
 * class loads.
 */
public class AlawCodec {

    // Convert a 16 bit PCM sample to an 8 bit A-law sample
    static private byte encode(short iPcmSample) {
        int mask;
        int pcm = iPcmSample >> 3; // A-law works on 13 bits

        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }

        // Segment i holds values up to (0x20 << i) - 1
        int seg = 0;
        while (seg < 8 && pcm > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        aval |= (pcm >> (seg < 2 ? 1 : seg)) & 0x0F;
        return (byte) (aval ^ mask);
    }

    // Convert an 8 bit A-law sample to a 16 bit PCM sample
    static private short decode(byte ubALawByte) {
        int aval = (ubALawByte ^ 0x55) & 0xFF;
        int t = (aval & 0x0F) << 4;
        int seg = (aval & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (short) ((aval & 0x80) != 0 ? t : -t);
    }

    static private byte[] enc_lookup_table = null;

    static private short[] dec_lookup_table = null;

    /**
     * Method: Convert a 16 Bit PCM sample to its equivalent 8 Bit A-law sample.
     *
     * @param iPcmSample signed 16 bit PCM sample
     * @returns signed 8 bit A-law sample
     */
    static public byte encodeFast(short iPcmSample) {
        return enc_lookup_table[(iPcmSample >> 3) + 4096];
    }

    /**
     * Method: Convert an 8 Bit A-law sample its equivalent 16 Bit PCM sample.
     *
     * @param ubALawByte 8 bit A-law sample
     * @returns signed 16 bit PCM sample
     */
    static public short decodeFast(byte ubALawByte) {
        return dec_lookup_table[ubALawByte & 0xFF];
    }

    static {
        // Must stay below the "= null" field initializers, which run first in textual order.
        enc_lookup_table = new byte[8192];
        for (int i = 0; i < enc_lookup_table.length; i++) {
            enc_lookup_table[i] = encode((short) ((i - 4096) << 3));
        }
        dec_lookup_table = new short[256];
        for (int i = 0; i < dec_lookup_table.length; i++) {
            dec_lookup_table[i] = decode((byte) i);
        }
    }

}
