/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

/**
 * The receiver of an RTP session has failed.
 */
public class RtpErrorEvent {
	private final Exception cause;

	public RtpErrorEvent(Exception cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		return String.valueOf(cause);
	}
}
