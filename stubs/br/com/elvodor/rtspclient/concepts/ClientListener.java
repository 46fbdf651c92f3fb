/* Stands in for the RTSP client library (br.com.elvodor.rtspclient), which no registry serves. */
package br.com.elvodor.rtspclient.concepts;

/**
 * Receives the responses and failures of a Client, on its reading thread.
 */
public interface ClientListener {
	public void response(Client client, Request request, Response response);
	public void generalError(Client client, Throwable error);
}
