/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

/**
 * Receives the events of an RTP session, on its receiving thread.
 */
public interface RtpListener {
	public void handleRtpPacketEvent(RtpPacketEvent rtpEvent);
	public void handleRtpStatusEvent(RtpStatusEvent rtpEvent);
	public void handleRtpTimeoutEvent(RtpTimeoutEvent rtpEvent);
	public void handleRtpErrorEvent(RtpErrorEvent rtpEvent);
}
