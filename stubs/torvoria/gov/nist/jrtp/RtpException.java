/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

/**
 * An RTP session that cannot do what it is asked.
 */
public class RtpException extends Exception {
	private static final long serialVersionUID = 1L;

	public RtpException(String message) {
		super(message);
	}
}
