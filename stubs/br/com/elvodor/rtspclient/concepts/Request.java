/* Stands in for the RTSP client library (br.com.elvodor.rtspclient), which no registry serves. */
package br.com.elvodor.rtspclient.concepts;

/**
 * An RTSP request sent by a Client.
 */
public class Request {
	public enum Method { DESCRIBE, SETUP, PLAY, TEARDOWN }

	private final Method method;

	public Request(Method method) {
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}
}
