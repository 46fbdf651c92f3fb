/*
 * Callbacks for an RTSP playback's result: success with the server's address, error, or teardown.
 */
package br.com.elvodor.rtspclient.test;

public interface RtspListener {

	public void onSuccess(String remoteAddress, int remotePort);
	public void onError();
	public void onTeardown();
	
}
