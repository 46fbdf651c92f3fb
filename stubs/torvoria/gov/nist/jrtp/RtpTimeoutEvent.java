/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

/**
 * The remote peer of an RTP session has gone quiet; this stand-in keeps no such timer, so it never
 * sends one.
 */
public class RtpTimeoutEvent {
}
