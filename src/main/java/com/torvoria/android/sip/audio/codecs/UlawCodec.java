package com.torvoria.android.sip.audio.codecs;

/**
 * Converts between 16-bit linear PCM and 8-bit u-law, either directly or through tables built once
 * when the class loads.
 */
public class UlawCodec {

    /**
     * Method: Converts a signed integer to a signed byte.
     * If the integer is outside the bounds of -128 to 127, it will
     * be truncated.
     *
     * @param iValue signed integer to convert
     * @returns signed byte representing input integer
     */
    private static byte int2Byte(int iValue) {
        iValue = iValue & 0xFF; // keep the lowest 8 bits

        // handle signedness
        if (iValue == 128) {
            iValue = -128;
        }
        return (byte) iValue;
    }

    public static byte[] short2byte(short i) {
        byte[] bytes;

        // Low byte comes first, so 0x1234 gives {0x34, 0x12}.
        bytes = new byte[]{(byte) (i & 0xff), (byte) (i >>> 8 & 0xffff)};
        return bytes;
    }

    // Convert a 16 bit PCM sample to an 8 bit u-law sample
    static public byte encode(short iPcmSample) {
        short shSign, shExponent, shMantissa;
        byte ubULawByte;

        // Bit 15 is the sign. The magnitude is cut to 14 bits by the shift of 2.
        if ((iPcmSample & 0x8000) != 0) {

            shSign = (short) (0x0080);
            iPcmSample = (short) (-iPcmSample >> 2);

        } else {
            shSign = 0;
            iPcmSample = (short) (iPcmSample >> 2);

        }

        // Segment i holds values below (0x20 << (i + 1)) - 0x20, which is 32, 96, 224 and so on up
        // to 8160. For example, sample 0 falls in segment 0 with mantissa 0 and encodes to ~0,
        // which is 0xFF.
        for (int i = 0; i < 8; i++) {
            if (iPcmSample < (0x0020 << (i + 1)) - 0x0020) {
                shExponent = (short) (i);
                shMantissa = (short) (((iPcmSample - (0x0020 << shExponent) + 0x21) >>> (shExponent + 1)) & 0xf);
                ubULawByte = (byte) (~((shExponent << 4) | shSign | shMantissa));
                return ubULawByte;
            }
        }

        // sample out of the encodable range: the top code of its sign
        ubULawByte = (byte) (~(0x7F | shSign));
        return ubULawByte;
    }

    static private byte[] enc_lookup_table = null;

    static private void create_enc_lookup_table() {
        if (enc_lookup_table == null) {
            // 0x20 << 8 is 8192 entries, one for each 13-bit sample from -4096 to 4095, stored at
            // index sample + 4096.
            enc_lookup_table = new byte[(0x0020 << 8)];

            // from -4096 to +4095
            for (int i = 0; i < enc_lookup_table.length; i++) {
                short iSample = (short) (i - 4096);
                iSample = (short) (iSample << 3); // 13 ==> 16 bits conversion
                enc_lookup_table[i] = encode(iSample);
            }
        }
    }

    /**
     * Method: Convert a 16 Bit PCM sample to its equivalent 8 Bit u-law sample.
     *
     * @param iPcmSample signed 16 bit PCM sample
     * @returns signed 8 bit u-law sample
     */
    static public byte encodeFast(short iPcmSample) {
        // The arithmetic shift maps any short into -4096..4095, so the index always lies in
        // 0..8191. The low 3 bits of the sample do not affect the result.
        return enc_lookup_table[(iPcmSample >> 3) + 4096];
    }


    static private short[] dec_lookup_table = null;

    static private void create_dec_lookup_table() {
        if (dec_lookup_table == null) {
            // 0x20 << 3 is 256 entries, one for each byte value.
            dec_lookup_table = new short[(0x0020 << 3)];

            // from 0 to 255
            for (int i = 0; i < dec_lookup_table.length; i++) {
                byte ubULawByte = (byte) (i);
                dec_lookup_table[i] = decode(ubULawByte);
            }
        }
    }

    /**
     * Method: Convert an 8 Bit u-law sample its equivalent 16 Bit PCM sample.
     *
     * @param ubULawByte unsigned 8 bit u-law sample
     * @returns signed 16 bit PCM sample
     */
    static public short decode(byte ubULawByte) {
        byte byTest;
        short shExponent;
        short shMantissa;
        int iSample;

        ubULawByte = int2Byte(~ubULawByte); // complement to obtain normal u-law value

        // Get the sign and the independents exponent and mantissa
        byTest = (byte) 0x0080;
        shExponent = (short) ((ubULawByte & (byte) 0x70) >> 4);
        shMantissa = (short) (ubULawByte & (byte) 0x0F);
        // The mantissa is shifted left by exponent + 3.
        shMantissa = (short) (shMantissa << (shExponent + 3));

        // Build the integer PCM sample
        iSample = shMantissa + (132 << shExponent) - 132;
        // Once complemented, bit 7 set means the sample is negative.
        iSample = (ubULawByte & byTest) == 0 ? iSample : -iSample;

        // Return either a positive or negative integer
        return (short) (iSample);
    }

    static public short decodeFast(byte ubULawByte) {
        // The & 0xFF turns a negative byte into an index from 128 to 255.
        return dec_lookup_table[ubULawByte & 0xFF];
    }

    static {
        // This block must stay below the "= null" field initializers. Static initializers run in
        // textual order, so placing it above them would let those initializers wipe the finished
        // tables.
        create_enc_lookup_table();

        create_dec_lookup_table();
    }

}
