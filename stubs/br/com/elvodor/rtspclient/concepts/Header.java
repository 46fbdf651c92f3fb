/* Stands in for the RTSP client library (br.com.elvodor.rtspclient), which no registry serves. */
package br.com.elvodor.rtspclient.concepts;

/**
 * One header of an RTSP message.
 */
public class Header {
	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getRawValue() {
		return value;
	}
}
