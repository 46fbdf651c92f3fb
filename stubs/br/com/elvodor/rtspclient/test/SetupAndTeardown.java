/* Stands in for the RTSP client library (br.com.elvodor.rtspclient), which no registry serves. */
package br.com.elvodor.rtspclient.test;

import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.ClientListener;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;

import com.torvoria.android.helper.Logger;

import java.io.IOException;

/**
 * Opens an RTSP session: DESCRIBE, then SETUP of the control track the SDP names, asking for RTP
 * on rtpPort (and rtpPort+1 for RTCP), sent to rtpIp when one is given. Once the server gives a
 * Session, sessionSet is called.
 */
public class SetupAndTeardown implements ClientListener {
	protected RtspListener listener;
	private final String rtpIp;
	private final int rtpPort;

	public SetupAndTeardown(String uri, String rtpIp, int rtpPort, RtspListener listener) throws Exception {
		this.listener = listener;
		this.rtpIp = rtpIp;
		this.rtpPort = rtpPort;
		new Client(uri, this).describe();
	}

	@Override
	public void response(Client client, Request request, Response response) {
		try {
			if(response.getStatusCode() < 200 || response.getStatusCode() > 299)
				throw new IOException(request.getMethod() + " failed: " + response.getStatusCode());
			if(request.getMethod() == Request.Method.DESCRIBE) {
				Header base = response.getHeader("Content-Base");
				String transport = "RTP/AVP;unicast;client_port=" + rtpPort + "-" + (rtpPort + 1)
						+ (rtpIp != null ? ";destination=" + rtpIp : "");
				client.setup(track(base != null ? base.getRawValue() : client.getUri(), response.getBody()), transport);
			} else if(request.getMethod() == Request.Method.SETUP) {
				Header session = response.getHeader("Session");
				if(session == null)
					throw new IOException("SETUP gave no Session");
				client.setSession(session.getRawValue().split(";")[0]);
				sessionSet(client);
			}
		} catch (IOException e) {
			generalError(client, e);
		}
	}

	/* The URI of the first media's control track (the base itself when the SDP names none) */
	private static String track(String base, String sdp) {
		boolean media = false;
		for(String line : sdp.split("\r?\n")) {
			if(line.startsWith("m="))
				media = true;
			else if(media && line.startsWith("a=control:")) {
				String control = line.substring(10).trim();
				if(control.equals("*"))
					break;
				if(control.contains("://"))
					return control;
				return base + (base.endsWith("/") ? "" : "/") + control;
			}
		}
		return base;
	}

	/* Closes the connection and tells the listener */
	@Override
	public void generalError(Client client, Throwable error) {
		Logger.getInstance().println("RTSP", "RTSP error: " + error);
		if(client != null)
			client.close();
		listener.onError();
	}

	/* Called once the session is set up */
	protected void sessionSet(Client client) throws IOException {
	}
}
