// Stand-in for the conference's media bridge (an Asterisk PBX, which Debian does not ship) and its
// XCON scheduler: answers SIP INVITEs to a conference number (JAIN SIP), relays each caller's G.711
// RTP to the other callers of the same conference, sends callers who offer video an H.263 QCIF
// stream (payload type 34, RFC 2190) that Debian's ffmpeg makes once at start, answers and sends
// BYE, and takes the scheduler's requests on TCP 2346: UpdateMedia pauses and resumes a caller's
// media, Kick hangs a caller up (answering with the status of the BYE's answer), Watch streams the
// callers who join and leave (with the user id the bridge gives each, which the conference's
// ReInvite push names). Arguments: address, SIP port, scheduler port.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipBridge implements SipListener {
	/** One caller of a conference. */
	private static class Caller {
		String conference, username;
		int userId;
		javax.sip.Dialog dialog;
		InetAddress address;
		int audioPort, videoPort, pt;
		DatagramSocket audio, video;
		/* Disable/EnableAudio: what the caller says; Pause/ResumeAudio: what it hears */
		volatile boolean audioIn = true, audioOut = true, videoOut = true;
	}

	private final String host;
	private final List<Caller> callers = new CopyOnWriteArrayList<>();
	private final List<OutputStream> watchers = new CopyOnWriteArrayList<>();
	private final List<byte[]> frames;
	private SipProvider provider;
	private MessageFactory messages;
	private HeaderFactory headers;
	private AddressFactory addresses;
	private int nextUserId = 1;

	public SipBridge(String host, int sipPort, int schedulerPort) throws Exception {
		this.host = host;
		frames = h263Frames();
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "bridge");
		SipStack stack = factory.createSipStack(properties);
		messages = factory.createMessageFactory();
		headers = factory.createHeaderFactory();
		addresses = factory.createAddressFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(host, sipPort, "udp"));
		provider.addSipListener(this);
		ServerSocket scheduler = new ServerSocket(schedulerPort, 50, InetAddress.getByName(host));
		new Thread(() -> {
			while(true) {
				try {
					Socket s = scheduler.accept();
					new Thread(() -> schedule(s)).start();
				} catch(IOException e) {
					return;
				}
			}
		}).start();
		if(!frames.isEmpty())
			new Thread(this::sendVideo).start();
	}

	/** Arguments: address (127.0.0.2), SIP port (5060), scheduler port (2346). */
	public static void main(String[] args) throws Exception {
		new SipBridge(args.length > 0 ? args[0] : "127.0.0.2", args.length > 1 ? Integer.parseInt(args[1]) : 5060,
				args.length > 2 ? Integer.parseInt(args[2]) : 2346);
		System.out.println("SIP bridge up");
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		System.out.println("SIP " + request.getMethod() + " " + request.getRequestURI());
		try {
			if(request.getMethod().equals(Request.ACK))
				return;
			ServerTransaction st = event.getServerTransaction();
			if(st == null)
				st = provider.getNewServerTransaction(request);
			if(request.getMethod().equals(Request.INVITE))
				invite(request, st);
			else {
				if(request.getMethod().equals(Request.BYE))
					leave(caller(st.getDialog()));
				st.sendResponse(messages.createResponse(Response.OK, request));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** Answers with one G.711 type the caller offers (0 before 8) and H.263 if it offers video. */
	private void invite(Request request, ServerTransaction st) throws Exception {
		String offer = new String(request.getRawContent(), StandardCharsets.US_ASCII);
		String[] audio = line(offer, "m=audio ").split(" ");
		List<String> offered = Arrays.asList(audio).subList(2, audio.length);
		Caller c = new Caller();
		c.pt = offered.contains("0") ? 0 : offered.contains("8") ? 8 : -1;
		if(c.pt < 0) {
			st.sendResponse(messages.createResponse(Response.NOT_ACCEPTABLE_HERE, request));
			return;
		}
		String user = ((SipURI)request.getRequestURI()).getUser();
		c.conference = user.startsWith("0") ? user.substring(1) : user;
		c.username = ((SipURI)((FromHeader)request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		c.address = InetAddress.getByName(line(offer, "c=IN IP4 "));
		c.audioPort = Integer.parseInt(audio[0]);
		c.audio = new DatagramSocket(0, InetAddress.getByName(host));
		String answer = "v=0\r\no=bridge 1 1 IN IP4 " + host + "\r\ns=" + c.conference + "\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
				+ "m=audio " + c.audio.getLocalPort() + " RTP/AVP " + c.pt + "\r\na=rtpmap:" + c.pt + (c.pt == 0 ? " PCMU" : " PCMA") + "/8000\r\na=ptime:20\r\n";
		String video = line(offer, "m=video ");
		if(video != null && video.contains(" 34")) {
			c.videoPort = Integer.parseInt(video.split(" ")[0]);
			c.video = new DatagramSocket(0, InetAddress.getByName(host));
			answer += "m=video " + c.video.getLocalPort() + " RTP/AVP 34\r\na=fmtp:34 QCIF=1\r\n";
		}
		Response ok = messages.createResponse(Response.OK, request);
		((ToHeader)ok.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
		SipURI contact = addresses.createSipURI(user, host);
		contact.setPort(provider.getListeningPoint("udp").getPort());
		ok.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
		ok.setContent(answer, headers.createContentTypeHeader("application", "sdp"));
		synchronized(this) {
			c.userId = nextUserId++;
		}
		c.dialog = st.getDialog();
		// Rings for half a second, then answers
		st.sendResponse(messages.createResponse(Response.RINGING, request));
		new Thread(() -> {
			try {
				Thread.sleep(500);
				callers.add(c);
				// Told before the 200 OK, so that no Left of this caller can come before its Joined
				tell("Joined", c);
				st.sendResponse(ok);
				relay(c);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	/** The rest of the line that starts with key, or null. */
	private static String line(String sdp, String key) {
		for(String l : sdp.split("\r?\n")) {
			if(l.startsWith(key))
				return l.substring(key.length()).trim();
		}
		return null;
	}

	/** Passes what the caller sends on to the others of its conference. */
	private void relay(Caller c) {
		byte[] buffer = new byte[2048];
		try {
			while(true) {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				c.audio.receive(p);
				if(!c.audioIn)
					continue;
				for(Caller o : callers) {
					if(o != c && o.conference.equals(c.conference) && o.audioOut)
						o.audio.send(new DatagramPacket(buffer, p.getLength(), o.address, o.audioPort));
				}
			}
		} catch(IOException e) {
			// Hung up
		}
	}

	/** An all-intra H.263 QCIF clip of 2 s at 10 frames a second, cut into pictures; none without ffmpeg. */
	private static List<byte[]> h263Frames() {
		List<byte[]> frames = new ArrayList<>();
		try {
			Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=qcif:rate=10",
					"-frames:v", "20", "-c:v", "h263", "-g", "1", "-q:v", "10", "-f", "h263", "-").start();
			byte[] s = p.getInputStream().readAllBytes();
			int start = 0;
			for(int i = 1; i + 2 < s.length; i++) {
				// Picture start code: 0000 0000 0000 0000 1000 00
				if(s[i] == 0 && s[i + 1] == 0 && (s[i + 2] & 0xfc) == 0x80) {
					frames.add(Arrays.copyOfRange(s, start, i));
					start = i;
				}
			}
			if(s.length > 0)
				frames.add(Arrays.copyOfRange(s, start, s.length));
		} catch(IOException e) {
			System.out.println("No ffmpeg, no video: " + e);
		}
		return frames;
	}

	/** Sends the clip in a loop to every caller with video, RFC 2190 mode A, 1000 bytes at most a packet. */
	private void sendVideo() {
		int sn = 0;
		long ts = 0;
		while(true) {
			for(byte[] frame : frames) {
				for(int off = 0; off < frame.length; off += 1000) {
					int len = Math.min(1000, frame.length - off);
					ByteArrayOutputStream pkt = new ByteArrayOutputStream();
					boolean last = off + len == frame.length;
					pkt.writeBytes(new byte[] { (byte)0x80, (byte)(34 | (last ? 0x80 : 0)), (byte)(sn >> 8), (byte)sn,
							(byte)(ts >> 24), (byte)(ts >> 16), (byte)(ts >> 8), (byte)ts, 0, 0, 0x12, 0x34,
							0, (byte)(2 << 5), 0, 0 });
					pkt.write(frame, off, len);
					sn = (sn + 1) & 0xffff;
					byte[] data = pkt.toByteArray();
					for(Caller c : callers) {
						try {
							if(c.video != null && c.videoOut)
								c.video.send(new DatagramPacket(data, data.length, c.address, c.videoPort));
						} catch(IOException e) {
							// Hung up meanwhile
						}
					}
				}
				ts += 9000;
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					return;
				}
			}
		}
	}

	private Caller caller(javax.sip.Dialog dialog) {
		for(Caller c : callers) {
			if(c.dialog == dialog)
				return c;
		}
		return null;
	}

	private void leave(Caller c) {
		if(c != null && callers.remove(c)) {
			c.audio.close();
			if(c.video != null)
				c.video.close();
			tell("Left", c);
		}
	}

	/** Serves one scheduler request: header lines, then an empty line. */
	private void schedule(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			Map<String, String> h = new HashMap<>();
			String l;
			while((l = in.readLine()) != null && !l.isEmpty()) {
				int colon = l.indexOf(':');
				if(colon > 0)
					h.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
			}
			System.out.println("Scheduler " + h);
			if("Watch".equals(h.get("XconScheduler"))) {
				watchers.add(s.getOutputStream());
				for(Caller c : callers)
					tell("Joined", c);
				return;
			}
			Caller c = null;
			for(Caller o : callers) {
				if(o.conference.equals(h.get("ConferenceID")) && String.valueOf(o.userId).equals(h.get("UserID")))
					c = o;
			}
			if(c != null && "Kick".equals(h.get("XconScheduler"))) {
				// Answers with the status of the BYE's answer once it comes
				javax.sip.ClientTransaction ct = provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE));
				ct.setApplicationData(s);
				c.dialog.sendRequest(ct);
				leave(c);
				return;
			} else if(c != null && "UpdateMedia".equals(h.get("XconScheduler"))) {
				String command = String.valueOf(h.get("Command"));
				if(command.endsWith("Audio") && (command.startsWith("Disable") || command.startsWith("Enable")))
					c.audioIn = command.startsWith("Enable");
				else if(command.endsWith("Audio"))
					c.audioOut = command.startsWith("Resume");
				else if(command.endsWith("Video"))
					c.videoOut = command.startsWith("Enable");
			}
			s.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** Tells the watchers that a caller joined or left. */
	private void tell(String what, Caller c) {
		byte[] event = ("XconScheduler: " + what + "\r\nConferenceID: " + c.conference + "\r\nUserID: " + c.userId
				+ "\r\nUsername: " + c.username + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		for(OutputStream w : watchers) {
			try {
				w.write(event);
				w.flush();
			} catch(IOException e) {
				watchers.remove(w);
			}
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		kicked(event.getClientTransaction(), event.getResponse().getStatusCode());
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		kicked(event.getClientTransaction(), Response.REQUEST_TIMEOUT);
	}

	/** Tells the Kick's requester how the caller answered the BYE. */
	private static void kicked(javax.sip.ClientTransaction ct, int status) {
		if(ct != null && ct.getApplicationData() instanceof Socket) {
			try(Socket s = (Socket)ct.getApplicationData()) {
				s.getOutputStream().write(("XconScheduler: Kicked\r\nStatus: " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			} catch(IOException e) {
				// The requester has gone
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
