/* Stands in for the RTSP client library (br.com.elvodor.rtspclient), which no registry serves. */
package br.com.elvodor.rtspclient.concepts;

import br.com.elvodor.rtspclient.InvalidMessageException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An RTSP/1.0 connection over TCP to the host of a URI (port 554 unless the URI gives one). Requests
 * are written as they are made; a reading thread hands each response, with the request it answers,
 * to the listener.
 */
public class Client {
	private final String uri;
	private final ClientListener listener;
	private final Socket socket;
	private final OutputStream out;
	private final Map<Integer, Request> pending = new ConcurrentHashMap<Integer, Request>();
	private int cseq = 0;
	private String session = null;
	private volatile boolean closed = false;

	/* Connects and starts reading */
	public Client(String uri, ClientListener listener) throws IOException {
		this.uri = uri;
		this.listener = listener;
		URI u = URI.create(uri);
		socket = new Socket(u.getHost(), u.getPort() == -1 ? 554 : u.getPort());
		out = socket.getOutputStream();
		new Thread("RTSP " + uri) {
			@Override
			public void run() {
				read();
			}
		}.start();
	}

	public String getUri() {
		return uri;
	}

	/* The Session header's value, sent with every later request */
	public void setSession(String session) {
		this.session = session;
	}

	public void describe() throws IOException {
		send(Request.Method.DESCRIBE, uri, "Accept: application/sdp");
	}

	public void setup(String trackUri, String transport) throws IOException {
		send(Request.Method.SETUP, trackUri, "Transport: " + transport);
	}

	public void play() throws IOException {
		send(Request.Method.PLAY, uri, "Range: npt=0.000-");
	}

	/* Sends TEARDOWN and closes the connection */
	public void teardown() {
		try {
			send(Request.Method.TEARDOWN, uri);
		} catch (IOException e) {
			// Closing anyway
		}
		close();
	}

	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// Already closed
		}
	}

	private synchronized void send(Request.Method method, String target, String... headers) throws IOException {
		cseq++;
		StringBuilder message = new StringBuilder(method + " " + target + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n");
		if(session != null)
			message.append("Session: ").append(session).append("\r\n");
		for(String header : headers)
			message.append(header).append("\r\n");
		message.append("\r\n");
		pending.put(cseq, new Request(method));
		out.write(message.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/* Reads responses until the connection ends; a failure goes to the listener unless closed here */
	private void read() {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			while(true) {
				String status = readLine(in);
				if(status.isEmpty())
					continue;
				String[] parts = status.split(" ", 3);
				if(parts.length < 2 || !parts[0].startsWith("RTSP/"))
					throw new InvalidMessageException();
				int statusCode;
				List<Header> headers = new ArrayList<Header>();
				int length = 0;
				Request request;
				try {
					statusCode = Integer.parseInt(parts[1]);
					String line;
					while(!(line = readLine(in)).isEmpty()) {
						int colon = line.indexOf(':');
						if(colon < 0)
							throw new InvalidMessageException();
						headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
					}
					Response head = new Response(statusCode, headers, null);
					if(head.getHeader("Content-Length") != null)
						length = Integer.parseInt(head.getHeader("Content-Length").getRawValue());
					request = (head.getHeader("CSeq") == null ? null : pending.remove(Integer.parseInt(head.getHeader("CSeq").getRawValue())));
				} catch (NumberFormatException e) {
					throw new InvalidMessageException(e);
				}
				byte[] body = in.readNBytes(length);
				if(body.length < length)
					throw new EOFException("RTSP connection closed");
				if(request != null)
					listener.response(this, request, new Response(statusCode, headers, new String(body, StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			if(!closed)
				listener.generalError(this, e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while((c = in.read()) != '\n') {
			if(c == -1)
				throw new EOFException("RTSP connection closed");
			if(c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
