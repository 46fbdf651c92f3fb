/* Stands in for the RTSP client library (br.com.elvodor.rtspclient), which no registry serves. */
package br.com.elvodor.rtspclient.concepts;

import java.util.List;

/**
 * An RTSP response: status code, headers and body.
 */
public class Response {
	private final int statusCode;
	private final List<Header> headers;
	private final String body;

	public Response(int statusCode, List<Header> headers, String body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/* The first header of that name (case-insensitive), or null */
	public Header getHeader(String name) {
		for(Header header : headers)
			if(header.getName().equalsIgnoreCase(name))
				return header;
		return null;
	}

	public String getBody() {
		return body;
	}
}
