/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

/**
 * The receiver of an RTP session has started or stopped.
 */
public class RtpStatusEvent {
	private final String status;

	public RtpStatusEvent(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return status;
	}
}
