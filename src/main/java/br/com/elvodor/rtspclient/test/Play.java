/*
 * Builds on SetupAndTeardown to send PLAY once the session is set, and tells an RtspListener the
 * server's RTP address and port after a successful SETUP.
 */
package br.com.elvodor.rtspclient.test;

import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;

import com.torvoria.android.helper.Logger;

import java.io.IOException;
import java.net.InetAddress;

public class Play extends SetupAndTeardown {

	private Client client;

	public Play(String uri, String rtpIp, int rtpPort, RtspListener listener) throws Exception {

		super(uri, rtpIp, rtpPort, listener);
		client = null;
	}

	@Override
	public void response(Client client, Request request, Response response)
	{
		this.client = client;
		try
		{
			super.response(client, request, response);

			if (request.getMethod() == Request.Method.SETUP && response.getStatusCode() == 200)
			{
				Header transport = response.getHeader("Transport");
				if (transport != null)
				{
					Logger.getInstance().println("RTSP", " *** "+transport.getName()+" --> "+transport.getRawValue());
					String value = transport.getRawValue();
					String server = value.split("source=")[1].split(";")[0];
					int localPort = Integer.parseInt(value.split("client_port=")[1].split("-")[0]);
					int remotePort = Integer.parseInt(value.split("server_port=")[1].split("-")[0]);
					Logger.getInstance().println("RTSP", " *** " + InetAddress.getLocalHost()+":"+localPort+" --> "+server+":"+remotePort);
					listener.onSuccess(server, remotePort);
				}
			}
		} catch (Throwable t)
		{
			generalError(client, t);
		}

	}

	/**
	 * Keeps the client so teardown can end the session later, then sends PLAY.
	 */
	@Override
	protected void sessionSet(Client client) throws IOException
	{
		this.client = client;
		client.play();
	}

	public void teardown() {
		if (client != null) {
			client.teardown();
		}
		// The listener is told of teardown even when no client was ever recorded.
		listener.onTeardown();
	}

}
