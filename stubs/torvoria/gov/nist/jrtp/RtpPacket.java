/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

import java.util.Arrays;

/**
 * An RTP packet (RFC 3550): the fixed header and the payload. CSRCs, header extension and padding
 * of a received packet are skipped.
 */
public class RtpPacket {
	private int V = 2;
	private int PT;
	protected int SN;
	private long TS;
	private long SSRC;
	private byte[] payload = new byte[0];

	public RtpPacket() {
	}

	/* Parses a received packet */
	RtpPacket(byte[] data, int length) throws RtpException {
		if(length < 12)
			throw new RtpException("RTP packet too short: " + length);
		V = (data[0] >> 6) & 0x03;
		int offset = 12 + 4 * (data[0] & 0x0f);
		PT = data[1] & 0x7f;
		SN = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		TS = readInt(data, 4);
		SSRC = readInt(data, 8);
		if((data[0] & 0x10) != 0 && offset + 4 <= length)
			offset += 4 + 4 * (int)(readInt(data, offset) & 0xffff);
		if((data[0] & 0x20) != 0 && length > offset)
			length -= data[length - 1] & 0xff;
		if(offset > length)
			throw new RtpException("Malformed RTP packet");
		payload = Arrays.copyOfRange(data, offset, length);
	}

	/* The packet as sent: version, no padding, no extension, no CSRC, no marker */
	byte[] getData() {
		byte[] data = new byte[12 + payload.length];
		data[0] = (byte)(V << 6);
		data[1] = (byte)(PT & 0x7f);
		data[2] = (byte)(SN >> 8);
		data[3] = (byte)SN;
		writeInt(data, 4, TS);
		writeInt(data, 8, SSRC);
		System.arraycopy(payload, 0, data, 12, payload.length);
		return data;
	}

	private static long readInt(byte[] data, int offset) {
		return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	private static void writeInt(byte[] data, int offset, long value) {
		for(int i = 0; i < 4; i++)
			data[offset + i] = (byte)(value >> (24 - 8 * i));
	}

	public void setV(int v) {
		V = v;
	}

	public void setPT(int pt) {
		PT = pt;
	}

	public int getPT() {
		return PT;
	}

	/* Sequence numbers are 16 bits wide */
	public void setSN(int sn) {
		if(sn < 0 || sn > 0xffff)
			throw new IllegalArgumentException("RTP sequence number out of range: " + sn);
		SN = sn;
	}

	public int getSN() {
		return SN;
	}

	public void setTS(long ts) {
		TS = ts;
	}

	public long getTS() {
		return TS;
	}

	public void setSSRC(long ssrc) {
		SSRC = ssrc;
	}

	/* Takes the first length bytes of data */
	public void setPayload(byte[] data, int length) {
		payload = Arrays.copyOf(data, length);
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPayloadLength() {
		return payload.length;
	}
}
