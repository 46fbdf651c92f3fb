/*
 * Tests Play against a scripted RTSP peer that accepts one connection on loopback. The peer stores
 * each request it gets in requests, and the listener stores each callback in events, so the test
 * can check both the order and the headers. One case runs DESCRIBE, SETUP, PLAY and TEARDOWN, and
 * the other refuses DESCRIBE.
 */
package br.com.elvodor.rtspclient.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class PlayTest {
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Each callback adds one line, giving the tests a blocking view of what Play reported.
	 */
	private final RtspListener listener = new RtspListener() {
		public void onSuccess(String remoteAddress, int remotePort) { events.add("success " + remoteAddress + ":" + remotePort); }
		public void onError() { events.add("error"); }
		public void onTeardown() { events.add("teardown"); }
	};

	/** DESCRIBE, SETUP of the SDP's track, PLAY, then TEARDOWN on request */
	@Test(timeout = 10000)
	public void playAndTeardown() throws Exception {
		String uri = serve(200);
		Play play = new Play(uri, null, 5000, listener);
		// The address and port come from source and the first server_port in the Transport header
		// of the SETUP reply.
		assertEquals("success 127.0.0.2:6970", events.take());
		assertTrue(requests.take().startsWith("DESCRIBE " + uri + " RTSP/1.0"));
		String setup = requests.take();
		// The track URL joins the Content-Base (the uri plus "/") with the SDP's
		// a=control:trackID=1.
		assertTrue(setup.startsWith("SETUP " + uri + "/trackID=1 RTSP/1.0"));
		// The port argument 5000 becomes the RTP port and 5001 the RTCP port.
		assertTrue(setup.contains("Transport: RTP/AVP;unicast;client_port=5000-5001\r\n"));
		String playRequest = requests.take();
		assertTrue(playRequest.startsWith("PLAY " + uri));
		// The session id is taken from the SETUP reply, without its ";timeout=60" suffix.
		assertTrue(playRequest.contains("Session: 4711\r\n"));
		play.teardown();
		assertEquals("teardown", events.take());
		String teardown = requests.take();
		assertTrue(teardown.startsWith("TEARDOWN " + uri));
		assertTrue(teardown.contains("Session: 4711\r\n"));
	}

	/** A failed DESCRIBE reaches the listener as an error and nothing more is sent */
	@Test(timeout = 10000)
	public void describeRefused() throws Exception {
		new Play(serve(404), null, 5000, listener);
		assertEquals("error", events.take());
		assertTrue(requests.take().startsWith("DESCRIBE"));
		// Gives Play 200 ms to send anything else before the test checks that nothing more
		// arrived.
		Thread.sleep(200);
		assertTrue(requests.isEmpty());
	}

	/** Starts a one-connection RTSP peer answering DESCRIBE with describeStatus and the rest with 200 */
	private String serve(final int describeStatus) throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final String uri = "rtsp://127.0.0.1:" + server.getLocalPort() + "/live";
		new Thread() {
			@Override
			public void run() {
				try(Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream out = socket.getOutputStream();
					String line;
					// Each pass reads one request: its first line, then headers up to the blank
					// line. The loop ends when the client closes.
					while((line = in.readLine()) != null) {
						StringBuilder request = new StringBuilder(line + "\r\n");
						String cseq = null;
						while(!(line = in.readLine()).isEmpty()) {
							request.append(line).append("\r\n");
							if(line.startsWith("CSeq:"))
								cseq = line.substring(5).trim();
						}
						requests.add(request.toString());
						String method = request.substring(0, request.indexOf(" "));
						// Every reply echoes the request's CSeq, and only DESCRIBE can carry a
						// status other than 200.
						String reply = "RTSP/1.0 " + (method.equals("DESCRIBE") ? describeStatus : 200) + " OK\r\nCSeq: " + cseq + "\r\n";
						if(method.equals("DESCRIBE")) {
							String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.2\r\ns=Room\r\nt=0 0\r\na=control:*\r\nm=audio 0 RTP/AVP 8\r\na=control:trackID=1\r\n";
							// Content-Length is the SDP's char count, which equals its byte count
							// in ISO-8859-1.
							reply += "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
						} else if(method.equals("SETUP"))
							reply += "Transport: RTP/AVP;unicast;client_port=5000-5001;source=127.0.0.2;server_port=6970-6971\r\nSession: 4711;timeout=60\r\n\r\n";
						else
							reply += "\r\n";
						out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch(Exception e) {
					// The client has gone
				} finally {
					// Closing the listening socket after the one connection frees the port when
					// the peer thread ends.
					try {
						server.close();
					} catch(Exception e) {
					}
				}
			}
		}.start();
		return uri;
	}
}
