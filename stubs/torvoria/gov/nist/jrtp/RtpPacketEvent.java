/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

/**
 * An RTP packet has been received.
 */
public class RtpPacketEvent {
	private final RtpPacket rtpPacket;

	public RtpPacketEvent(RtpPacket rtpPacket) {
		this.rtpPacket = rtpPacket;
	}

	public RtpPacket getRtpPacket() {
		return rtpPacket;
	}
}
