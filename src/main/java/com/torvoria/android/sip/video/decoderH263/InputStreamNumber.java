/*
 * Reads a stream as bit fields, most significant bit first: topBits peeks at the next bits,
 * skipBits consumes them and popBits does both. Bytes arrive in 2048-byte blocks in BufferHigh and
 * move 8 at a time into the 16-byte window bufferBits, where numBitsInBuffer counts the unread
 * bits that end at bit 96.
 */
package com.torvoria.android.sip.video.decoderH263;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class InputStreamNumber {

    public static final int DAFAULT_LEGTH_BUFFER_BYTE = 2048;

    private static final int LEGTH_BUFFER_BITS = 16;

    private InputStream myInputStream;

    private byte[] bufferBits;

    private int numBitsInBuffer;

    private int countReadBits;

    private byte[] BufferHigh;

    private int BufferHighSeek;

    public InputStreamNumber(InputStream myInputStream) {

        this.myInputStream = myInputStream;
        bufferBits = new byte[LEGTH_BUFFER_BITS];
        BufferHigh = new byte[DAFAULT_LEGTH_BUFFER_BYTE];
        numBitsInBuffer = 0;
        countReadBits = 0;
        BufferHighSeek = BufferHigh.length;
    }

    // Masks keeping the lowest n bits, indexed by n
    private static final int[] andMask = {0, // 0 bits
            0x00000001, // 1 bits
            0x00000003, // 2 bits
            0x00000007, // 3 bits
            0x0000000F, // 4 bits
            0x0000001F, // 5 bits
            0x0000003F, // 6 bits
            0x0000007F, // 7 bits
            0x000000FF, // 8 bits
            0x000001FF, // 9 bits
            0x000003FF, // 10 bits
            0x000007FF, // 11 bits
            0x00000FFF, // 12 bits
            0x00001FFF, // 13 bits
            0x00003FFF, // 14 bits
            0x00007FFF, // 15 bits
            0x0000FFFF, // 16 bits
            0x0001FFFF, // 17 bits
            0x0003FFFF, // 18 bits
            0x0007FFFF, // 19 bits
            0x000FFFFF, // 20 bits
            0x001FFFFF, // 21 bits
            0x003FFFFF, // 22 bits
            0x007FFFFF, // 23 bits
            0x00FFFFFF, // 24 bits
            0x01FFFFFF, // 25 bits
            0x03FFFFFF, // 26 bits
            0x07FFFFFF, // 27 bits
            0x0FFFFFFF, // 28 bits
            0x1FFFFFFF, // 29 bits
            0x3FFFFFFF, // 30 bits
            0x7FFFFFFF, // 31 bits
            0xFFFFFFFF // 32 bits
    };

    public int topBits(int numBits) throws IOException {

        // numBits indexes andMask, so it is at most 32, and a single fill adding 64 bits covers
        // it.
        if (numBitsInBuffer < numBits) fillBuffer();

        // the valid bits end at byte 12 of bufferBits
        int pstartByte = (96 - numBitsInBuffer) >>> 3;
        // Bytes 12 to 15 are never written and stay zero, so this four-byte read stays inside the
        // array even when pstartByte reaches 12.
        int value = ((bufferBits[pstartByte] & 0xFF) << 24)
                | ((bufferBits[pstartByte + 1] & 0xFF) << 16)
                | ((bufferBits[pstartByte + 2] & 0xFF) << 8)
                | (bufferBits[pstartByte + 3] & 0xFF);

        // pend counts the bits of value from the first unread bit to its end: with 5 bits unread
        // and numBits 3, pstartByte is 11, pend is 29, and shifting by 26 keeps the top three of
        // byte 11's low five bits.
        int pend = ((numBitsInBuffer - 1) & 0x7) + 25;

        return andMask[numBits] & (value >>> (pend - numBits));
    }

    public void skipBits(int numBits) throws IOException {
        countReadBits += numBits;
        // A skip past the window leaves the count negative, and each fill adds 64 until the count
        // is back at zero or more.
        numBitsInBuffer -= numBits;
        while (numBitsInBuffer < 0) fillBuffer();
    }

    public int popBits(int numBits) throws IOException {
        int value = topBits(numBits);
        skipBits(numBits);
        return value;
    }

    /**
     * Any exception from closing the stream is swallowed, so close never throws.
     */
    public void close() {
        try {
            myInputStream.close();
        } catch (Exception e) {
        }
    }

    private void read(byte[] buf, int offset, int length) throws IOException {
        int len = 0;
        int off = offset;
        int numByteDaLeggere = length;
        // Returns once length bytes have been stored. At the end of the stream a short block is
        // filled up with zeros, and a block with no bytes left ends the reading with EOFException.
        do {
            len = myInputStream.read(buf, off, numByteDaLeggere);
            if (len > 0) {
                off += len;
                numByteDaLeggere -= len;
            } else if (len < 0) {
                if (off == offset) throw new EOFException();
                Arrays.fill(buf, off, off + numByteDaLeggere, (byte) 0);
                numByteDaLeggere = 0;
            }

        } while (numByteDaLeggere > 0);
    }

    private void fillBuffer() throws IOException {

        // Bytes 8 to 11 hold any unread bits, fewer than 32 of them here; moving them to bytes 0
        // to 3 lets the 8 new bytes at 4 to 11 follow them directly.
        bufferBits[0] = bufferBits[LEGTH_BUFFER_BITS / 2];
        bufferBits[1] = bufferBits[LEGTH_BUFFER_BITS / 2 + 1];
        bufferBits[2] = bufferBits[LEGTH_BUFFER_BITS / 2 + 2];
        bufferBits[3] = bufferBits[LEGTH_BUFFER_BITS / 2 + 3];

        // BufferHighSeek starts at the block length, so the first fill reads a block; a short last
        // block is zero-padded, so those zeros are read before EOFException.
        if (BufferHighSeek >= BufferHigh.length) {
            read(BufferHigh, 0, BufferHigh.length);
            BufferHighSeek = 0;
        }

        for (int index = 0; index < LEGTH_BUFFER_BITS / 2; index++)
            bufferBits[index + LEGTH_BUFFER_BITS / 4] = BufferHigh[BufferHighSeek + index];

        BufferHighSeek += LEGTH_BUFFER_BITS / 2;
        numBitsInBuffer += LEGTH_BUFFER_BITS / 2 * 8;
    }

}
