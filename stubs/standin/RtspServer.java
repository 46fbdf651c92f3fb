// Stand-in for the conference's RTSP streaming server: answers DESCRIBE (one A-law audio track),
// SETUP, PLAY and TEARDOWN on any path, and while playing sends a 440 Hz tone as A-law RTP (payload
// type 8, 20 ms a packet) to the client's port; Debian's ffmpeg makes the tone once at start.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RtspServer {
	private static byte[] tone;

	/** Arguments: address (127.0.0.2), port (8554). */
	public static void main(String[] args) throws Exception {
		InetAddress host = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2");
		tone = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000:duration=1",
				"-f", "alaw", "-").start().getInputStream().readAllBytes();
		ServerSocket ss = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 8554, 50, host);
		System.out.println("RTSP server up");
		while(true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s, host)).start();
		}
	}

	private static void serve(Socket s, InetAddress host) {
		DatagramSocket rtp = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			InetAddress client = s.getInetAddress();
			int clientPort = 0;
			String l;
			while((l = in.readLine()) != null) {
				if(l.isEmpty())
					continue;
				String[] request = l.split(" ");
				String cseq = "0", transport = null;
				while(!(l = in.readLine()).isEmpty()) {
					if(l.startsWith("CSeq:"))
						cseq = l.substring(5).trim();
					else if(l.startsWith("Transport:"))
						transport = l.substring(10).trim();
				}
				System.out.println("RTSP " + request[0] + " " + request[1]);
				String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
				if(request[0].equals("DESCRIBE")) {
					String sdp = "v=0\r\no=- 1 1 IN IP4 " + host.getHostAddress() + "\r\ns=Conference\r\nt=0 0\r\na=control:*\r\n"
							+ "m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=control:trackID=1\r\n";
					reply += "Content-Base: " + request[1] + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
				} else if(request[0].equals("SETUP") && transport != null && transport.contains("client_port=")) {
					clientPort = Integer.parseInt(transport.split("client_port=")[1].split("-")[0]);
					if(transport.contains("destination="))
						client = InetAddress.getByName(transport.split("destination=")[1].split(";")[0]);
					if(rtp != null)
						rtp.close();
					rtp = new DatagramSocket(0, host);
					reply += "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + ";source=" + host.getHostAddress()
							+ ";server_port=" + rtp.getLocalPort() + "-" + (rtp.getLocalPort() + 1) + "\r\nSession: " + rtp.getLocalPort() + ";timeout=60\r\n\r\n";
				} else if(request[0].equals("PLAY") && rtp != null) {
					DatagramSocket socket = rtp;
					InetAddress to = client;
					int port = clientPort;
					// The PLAY reply carries no Session or RTP-Info header, and a client's Session
					// and Range headers are not read; each PLAY starts the tone anew on its own
					// thread, sequence number and timestamp both from zero.
					new Thread(() -> play(socket, to, port)).start();
					reply += "\r\n";
				} else if(request[0].equals("TEARDOWN") && rtp != null) {
					rtp.close();
					rtp = null;
					reply += "\r\n";
				} else if(request[0].equals("SETUP") || request[0].equals("PLAY") || request[0].equals("TEARDOWN"))
					reply = "RTSP/1.0 455 Method Not Valid in This State\r\nCSeq: " + cseq + "\r\n\r\n";
				else
					reply += "Public: DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n";
				out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch(IOException e) {
			// The client has gone
		} finally {
			if(rtp != null)
				rtp.close();
		}
	}

	/** Sends the tone in a loop until the socket is closed. */
	private static void play(DatagramSocket socket, InetAddress to, int port) {
		int sn = 0;
		long ts = 0;
		try {
			while(true) {
				for(int off = 0; off + 160 <= tone.length; off += 160) {
					byte[] pkt = new byte[12 + 160];
					pkt[0] = (byte)0x80;
					pkt[1] = 8;
					pkt[2] = (byte)(sn >> 8);
					pkt[3] = (byte)sn;
					for(int i = 0; i < 4; i++)
						pkt[4 + i] = (byte)(ts >> (24 - 8 * i));
					pkt[11] = 1;
					System.arraycopy(tone, off, pkt, 12, 160);
					socket.send(new DatagramPacket(pkt, pkt.length, to, port));
					sn = (sn + 1) & 0xffff;
					ts += 160;
					Thread.sleep(20);
				}
			}
		} catch(IOException | InterruptedException e) {
			// Torn down
		}
	}
}
