/*
 * Wraps a JAIN SIP stack that places one outgoing call at a time to a single peer, and receives
 * the stack's events as its SipListener. getInstance builds the stack on first use and rebuilds it
 * whenever the peer host changes. sendInvite records the call in the shared user field and sends
 * an INVITE with an SDP offer. Each event callback compares the dialog's local display name with
 * that user's username, reports success, error or termination to the user's listener, and clears
 * user when the call ends or fails. sendBye and processResponse share the byeSent flag, so a call
 * can be ended while ringing or once confirmed.
 */
package com.torvoria.android.sip;

import com.torvoria.android.helper.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * This class is used to abstract the usage of JAIN, to make using it easier
 * 
 */

public class TorvoriaJain implements SipListener {
    /**
     * The one shared instance. getInstance(String, int) replaces it when the peer host changes,
     * and the no-argument getInstance returns it as it is, which is null before the first
     * successful build.
     */
    private static TorvoriaJain instance = null;
	
	/**
	 * The one call being handled. sendInvite sets it, and it is cleared on termination, error,
	 * timeout or resetUser. Every callback ignores events whose local display name differs from
	 * its username.
	 */
	private TorvoriaJainUser user = null;
	
	/**
	 * The peer address given at construction. It serves as the outbound proxy and goes into the
	 * INVITE's To header and request URI.
	 */
	private String peerHost = null;
	private int peerPort = 0;
	/**
	 * The local address from the host's name lookup. It goes into the stack properties, the From
	 * URI and the SDP o= and c= lines.
	 */
	private String myIpAddress = null;
	/**
	 * The UDP listening point bound in the constructor. Its port goes into the Via and Contact
	 * headers.
	 */
	private ListeningPoint lp = null;

	private SipStack sipStack = null;
	private SipFactory sipFactory = null;
	private AddressFactory addressFactory = null;
	private HeaderFactory headerFactory = null;
	private MessageFactory messageFactory = null;
	private SipProvider sipProvider = null;
	
	/**
	 * This class only ever sets it to null, so sendInvite's tunnel option hands null to the
	 * listener.
	 */
	private String tunnelServer = null;
	
	/* Initialize class instance and create the SIP stack */
	private TorvoriaJain(String ip, int port) throws PeerUnavailableException,
			TransportNotSupportedException, InvalidArgumentException, ObjectInUseException, TooManyListenersException {
		peerHost = ip;
		peerPort = port;
		// Which address?
		boolean emulator = false;
		if(emulator) {
			myIpAddress = "10.0.2.15";
		} else {
		    try {
		        // If the lookup fails, the trace is printed and myIpAddress stays null for every
		        // step below.
		        myIpAddress = InetAddress.getLocalHost().getHostAddress();
		    } catch (UnknownHostException e) {
		        e.printStackTrace();
		    }
		}
		// Tunnel
		tunnelServer = null;
		// Now, create the stack
		sipFactory = SipFactory.getInstance();
		// Selects the gov.nist implementation of JAIN. It has to come before createSipStack to
		// take effect.
		sipFactory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.IP_ADDRESS", myIpAddress);
        properties.setProperty("javax.sip.OUTBOUND_PROXY", ip+":"+port+"/udp");
        properties.setProperty("javax.sip.STACK_NAME", "torvoria4android");
        properties.setProperty("javax.sip.RETRANSMISSION_FILTER", "on");
        properties.setProperty("gov.nist.javax.sip.CACHE_CLIENT_CONNECTIONS", "false");
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "16");
        sipStack = sipFactory.createSipStack(properties);
        Logger.getInstance().println("JAIN", "createSipStack " + sipStack);
    	headerFactory = sipFactory.createHeaderFactory();
    	addressFactory = sipFactory.createAddressFactory();
    	messageFactory = sipFactory.createMessageFactory();
    	// Loop until you find an available port to bind to
    	boolean ok = false;
    	// Ports are tried from 5060 upward, one step per failed bind. 5500 is the first port that
    	// is never tried.
    	int portSip = ListeningPoint.PORT_5060;
    	int endPortSip = 5500;
    	// Only InvalidArgumentException and ObjectInUseException move on to the next port. Any
    	// other exception leaves the constructor at once.
    	while(!ok) {
    		try {
    			Logger.getInstance().println("JAIN", "Trying to bind SIP Provider to port "+myIpAddress+":"+portSip+"...");
    			lp = sipStack.createListeningPoint(myIpAddress, portSip, "UDP");
    	    	sipProvider = sipStack.createSipProvider(lp);
    	    	Logger.getInstance().println("JAIN", "  -- OK");
    	    	ok = true;
    		} catch(InvalidArgumentException e) {
    			Logger.getInstance().println("JAIN", "  -- Error: "+e.getLocalizedMessage());
    			// Try the next port
    			if(++portSip == endPortSip)
    				// No more ports to try...
    				break;
    		} catch(ObjectInUseException e) {
    			Logger.getInstance().println("JAIN", "  -- Port is already used, trying another one");
    			// Try the next port
    			if(++portSip == endPortSip)
    				// No more ports to try...
    				break;
    		}
    	}
    	// Reaching 5500 means all 440 ports from 5060 to 5499 failed. The constructor then throws
    	// instead of going on with no provider.
    	if(portSip == endPortSip)
    		// This will make the whole thing fail...
    		throw new InvalidArgumentException();
    	// Registers this object for the provider's events. The JAIN API allows one listener per
    	// provider, which is why TooManyListenersException is declared.
    	sipProvider.addSipListener(this);
	}
	
	public TorvoriaJainUser getUser() {
		return user;
	}
	
	/**
	 * Drops the handled call without sending anything. Later events for it then fail the username
	 * check and are logged as not for us.
	 */
	public void resetUser() {
		user = null;
	}
	
	public String getPeerHost() {
		return peerHost;
	}
	public int getPeerPort() {
		return peerPort;
	}
	
	/**
	 * Stops the whole stack, together with its listening point and provider.
	 */
	private void release() {
		if(sipStack != null) {
			sipStack.stop();
		}
    }
	
	/**
	 * Returns the shared instance and builds the stack on first use. If construction throws, the
	 * exception propagates and instance stays null.
	 */
	public static TorvoriaJain getInstance(String ip, int port) throws PeerUnavailableException,
    	TransportNotSupportedException, ObjectInUseException, InvalidArgumentException, TooManyListenersException {
		if(instance != null && !ip.equals(instance.getPeerHost())) {
            instance.release();
            instance = null;
		}
		if (instance == null) {
            instance = new TorvoriaJain(ip, port);
        }
        return instance;
    }
	
	/**
	 * Builds nothing. It returns null until getInstance(String, int) has succeeded once.
	 */
	public static TorvoriaJain getInstance() throws PeerUnavailableException,
    	TransportNotSupportedException, ObjectInUseException, InvalidArgumentException, TooManyListenersException {
        return instance;
    }
	
	public String getTunnelServer() {
		return tunnelServer;
	}
	
	/**
	 * Builds and sends an INVITE with an SDP offer and makes the call the handled user. If
	 * building the headers, message or transaction throws, user is left unchanged. If sendRequest
	 * throws, user is already set to the new call.
	 */
	public void sendInvite(String username, String room, int audioPort, boolean gsm, int videoPort, boolean video, boolean cif, boolean tunnel, TorvoriaJainUserListener listener) 
			throws SipException, ParseException, InvalidArgumentException {
		// Identity
		final String fromSipAddress = myIpAddress;
		final String fromName = username;
		final String fromDisplayName = username;
		// Invitee
		final String toSipAddress = peerHost;
		String toUser = null;
		// Room "600" is dialled as it is. Any other room gets a leading zero, so room "42" becomes
		// user "042".
		if(room.equals("600")) {
			Logger.getInstance().println("JAIN", "Sending INVITE (sip:"+room+"@"+peerHost+":"+peerPort+"/udp)");
			toUser = room;
		} else {
			Logger.getInstance().println("JAIN", "Sending INVITE (sip:0"+room+"@"+peerHost+":"+peerPort+"/udp)");
			toUser = "0"+room;
		}
		final String toDisplayName = toUser;
		// create >From Header
		SipURI fromAddress = addressFactory.createSipURI(fromName, fromSipAddress);
		Address fromNameAddress = addressFactory.createAddress(fromAddress);
		fromNameAddress.setDisplayName(fromDisplayName);
		// From carries a fixed tag, while To is created without one, since in SIP the answering
		// side adds the To tag.
		FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress, "12345");
		// create To Header
		SipURI toAddress = addressFactory.createSipURI(toUser, toSipAddress);
		Address toNameAddress = addressFactory.createAddress(toAddress);
		toNameAddress.setDisplayName(toDisplayName);
		ToHeader toHeader = headerFactory.createToHeader(toNameAddress, null);
		// create Request URI
		SipURI requestURI = addressFactory.createSipURI(toUser,
				peerHost+":"+peerPort);
		// Create Via Header
		ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		// Via and Contact both use the stack's address and the bound port, so replies and later
		// in-dialog requests reach the listening point found in the constructor.
		Logger.getInstance().println("JAIN", "Setting Via header: "+sipStack.getIPAddress()+":"+lp.getPort()+"/UDP");
		ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), lp.getPort(), "UDP", null);
		viaHeaders.add(viaHeader);
		// Create a new Max-Forwards Header
		MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
		/* Create contact headers */
		String host = sipStack.getIPAddress();
		// Create the contact name address
		SipURI contactURI = addressFactory.createSipURI(fromName, host);
		contactURI.setPort(lp.getPort());
		Address contactAddress = addressFactory.createAddress(contactURI);
		contactAddress.setDisplayName(fromName);
		ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
		// Create the invite
		CallIdHeader callIdHeader = sipProvider.getNewCallId();
		// Each call starts at CSeq 1. Requests the dialog creates later, such as the BYE, take the
		// following numbers.
		long cseq = 1L;
		CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseq,
				Request.INVITE);
		Request request = messageFactory.createRequest(requestURI,
				Request.INVITE, callIdHeader, cSeqHeader, fromHeader,
				toHeader, viaHeaders, maxForwards);
		request.addHeader(contactHeader);
		// The SDP
		String sdpData = "v=0\r\n";
		// These are the session-level lines, and the c= line gives this device's address for the
		// media. Every SDP line ends with CRLF.
		sdpData += "o=4855 13760799956958020 13760799956958020 IN IP4 "+myIpAddress+"\r\n";
		sdpData += "s=mysession session\r\n";
		sdpData += "p=+1 555 0100\r\n";
		sdpData += "c=IN IP4 "+myIpAddress+"\r\n";
		sdpData += "t=0 0\r\n";
		// First audio
		if(gsm) {
			// The GSM offer lists static payload type 3 only.
			sdpData += "m=audio "+audioPort+" RTP/AVP 3\r\n";
			sdpData += "a=rtpmap:3 GSM/8000\r\n";
		} else {
			// Without GSM, PCMU (payload 0) and PCMA (payload 8) are offered, PCMU listed first.
			sdpData += "m=audio "+audioPort+" RTP/AVP 0 8\r\n";
			sdpData += "a=rtpmap:0 PCMU/8000\r\n";
			sdpData += "a=rtpmap:8 PCMA/8000\r\n";
		}
		// Written before any m=video line, so the 20 ms packet time is an attribute of the audio
		// stream.
		sdpData += "a=ptime:20\r\n";
		// Then Video
		if(video) {
			// Only one codec is offered, H.263
			if(!cif) {
				// Video offers H.263 as payload 34 only. The two branches differ only in naming
				// QCIF or CIF on the fmtp line.
				sdpData += "m=video "+videoPort+" RTP/AVP 34\r\n";
				sdpData += "a=fmtp:34 QCIF=6\r\n";
			} else {
				sdpData += "m=video "+videoPort+" RTP/AVP 34\r\n";
				sdpData += "a=fmtp:34 CIF=6\r\n";
			}
		}
		// Content type
		byte[] contents = sdpData.getBytes();
		// The SDP text goes out as the INVITE body, typed application/sdp.
		ContentTypeHeader contentTypeHeader = headerFactory
				.createContentTypeHeader("application", "sdp");
		request.setContent(contents, contentTypeHeader);
		// Refresh user
		TorvoriaJainUser newUser = new TorvoriaJainUser();
		// A new record for this call, so byeSent and the BFCP fields start from their defaults.
		newUser.username = username;
		newUser.room = room;
		newUser.listener = listener;
		// The client transaction is kept so that sendBye and processResponse can reach the call's
		// dialog through it.
		newUser.inviteTid = sipProvider.getNewClientTransaction(request);
		newUser.gsm = gsm;
		newUser.video = video;
		newUser.cif = cif;
		newUser.tunnel = null;
		// When tunnel is asked for, the record holds tunnelServer's current value, which success
		// later passes to the listener.
		if(tunnel)
			newUser.tunnel = tunnelServer;
		// Replaces any earlier user without ending its call. Events for the earlier call then pass
		// the check only if the username is the same.
		user = newUser;
		// Finally, send the invite
		user.inviteTid.sendRequest();
	}
	
	/**
	 * Ends the handled call for username. Unknown users and repeated calls return without sending
	 * anything.
	 */
	public void sendBye(String username, String room) throws SipException {
		Logger.getInstance().println("JAIN", "Sending BYE ("+username+" --> sip:"+room+"@"+peerHost+":"+peerPort+"/udp)");
		/* Check if this user is handled */
		if(user == null || user.username == null || !username.equals(user.username)) {
			Logger.getInstance().println("JAIN", "  -- No such user "+username+" in handled transactions...");
			return;
		}
		/* Generate the BYE to send */
		if(user.byeSent) {
			Logger.getInstance().println("JAIN", "  -- BYE already sent...");
			return;
		}
		// Marked before sending, so a repeated call returns early and processResponse ignores
		// every later response but a late 200 OK to the INVITE, the BYE's 200 included.
		user.byeSent = true;
		Dialog dialog = user.inviteTid.getDialog();
		// Still ringing: processResponse acknowledges the 200 OK when it comes, then sends the BYE.
		if(dialog.getState() != DialogState.CONFIRMED)
			return;
		// createRequest fills the Call-ID and tags from the dialog and takes the next CSeq, for
		// example 2 after the INVITE's 1.
		Request bye = dialog.createRequest(Request.BYE);
		ClientTransaction byeTid = sipProvider.getNewClientTransaction(bye);
		dialog.sendRequest(byeTid);
	}

	@Override
	public void processDialogTerminated(
			DialogTerminatedEvent dialogTerminatedEvent) {
		// The event is matched by the local party's display name, which sendInvite set to the
		// username.
		String username = dialogTerminatedEvent.getDialog().getLocalParty().getDisplayName();
		Logger.getInstance().println("JAIN", "processDialogTerminated: "+dialogTerminatedEvent+" ("+username+")");
		/* Check if this user is handled */
		if(user == null || user.username == null || !username.equals(user.username)) {
			Logger.getInstance().println("JAIN", "  -- Not for us, user "+username+" is not handled");
			return;
		}
		/* Notify the listener */
		if(user.listener != null) {
			Logger.getInstance().println("JAIN", "Notifying listener");
			user.listener.terminated();
		}
		// After this, further callbacks for the same dialog find no user and return early.
		user = null;
	}
	@Override
	public void processIOException(IOExceptionEvent ioExceptionEvent) {
		// I/O failures are only logged. The handled call and its listener are left as they are.
		Logger.getInstance().println("JAIN", "processIOException: "+ioExceptionEvent);
	}
	@Override
	public void processRequest(RequestEvent requestEvent) {
		// The local display name decides which handled call the request belongs to, as in the
		// other callbacks.
		String username = requestEvent.getDialog().getLocalParty().getDisplayName();
		Logger.getInstance().println("JAIN", "processRequest: "+requestEvent.getRequest().getMethod()+requestEvent+" ("+username+")");
		/* A BYE is answered, whoever it is for */
		if(requestEvent.getRequest().getMethod().equals(Request.BYE)) {
			try {
				// A BYE that arrived without a server transaction gets one, so the 200 OK can
				// still be sent. Any failure is printed and the method goes on.
				ServerTransaction st = requestEvent.getServerTransaction();
				if(st == null)
					st = sipProvider.getNewServerTransaction(requestEvent.getRequest());
				st.sendResponse(messageFactory.createResponse(Response.OK, requestEvent.getRequest()));
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SipException e) {
				e.printStackTrace();
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			}
		}
		/* Check if this user is handled */
		if(user == null || user.username == null || !username.equals(user.username)) {
			Logger.getInstance().println("JAIN", "  -- Not for us, "+username+" is not handled ("+username+" != "+(user != null ? user.username : null)+")");
			return;
		}
		/* Check if this is a call termination */
		if(!requestEvent.getRequest().getMethod().equals(Request.BYE))
			return;
		/* Notify the listener */
		if(user.listener != null) {
			Logger.getInstance().println("JAIN", "Notifying listener");
			user.listener.terminated();
		}
		// Clearing user after a received BYE makes the dialog-terminated event that follows fail
		// the user check, so terminated reaches the listener only once.
		user = null;
	}
	@Override
	public void processResponse(ResponseEvent responseEvent) {
		String username = responseEvent.getDialog().getLocalParty().getDisplayName();
		// The code decides the path: 1xx is ignored, 200 is success, and 400 or above is failure.
		// Other 2xx and all 3xx codes match no branch and change nothing.
		int code = responseEvent.getResponse().getStatusCode();
		Logger.getInstance().println("JAIN", "processResponse: "+code+" ("+username+")");
		/* Check if this user is handled */
		if(user == null || user.username == null || !username.equals(user.username)) {
			Logger.getInstance().println("JAIN", "  -- Not for us, "+username+" is not handled ("+username+" != "+(user != null ? user.username : null)+")");
			return;
		}
		// A 200 OK to an INVITE hung up while ringing is acknowledged, then the call is ended.
		if(user.byeSent && code == Response.OK && ((CSeqHeader)responseEvent.getResponse().getHeader(CSeqHeader.NAME)).getMethod().equals(Request.INVITE)) {
			// The ACK reuses the INVITE's CSeq through getLocalSeqNumber, and the BYE takes the
			// next number. Failures are printed, and user is not cleared here.
			Dialog dialog = user.inviteTid.getDialog();
			try {
				dialog.sendAck(dialog.createAck(dialog.getLocalSeqNumber()));
				dialog.sendRequest(sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			} catch (SipException e) {
				e.printStackTrace();
			}
			return;
		}
		// Provisional 1xx responses and anything else after our BYE are dropped.
		if(user.byeSent || (code > 99 && code < 200))
			// Ignore provisional responses
			return;
		/* Notify the listener */
		if(code == Response.OK) {
			String payload = new String(responseEvent.getResponse().getRawContent());
			String ip = null;
			int port = 0;
			int vport = 0;
			int start = payload.indexOf("c=IN IP4 ");
			start += "c=IN IP4 ".length();
			int end = payload.indexOf("\r\n", start);
			ip = payload.substring(start, end);
			if(payload.contains("m=audio ")) {
				// Audio is available, get the port
				start = payload.indexOf("m=audio ");
				start += "m=audio ".length();
				end = payload.indexOf(" ", start);
				port = Integer.parseInt(payload.substring(start, end));
			}
			Logger.getInstance().println("JAIN", "  -- Audio RTP: "+ip+":"+port);
			if(payload.contains("m=video ")) {
				// Video is available, get the port
				start = payload.indexOf("m=video ");
				start += "m=video ".length();
				end = payload.indexOf(" ", start);
				vport = Integer.parseInt(payload.substring(start, end));
			}
			Logger.getInstance().println("JAIN", "  -- Video RTP: "+ip+":"+vport);
			// Send an ack
			Dialog dialog = user.inviteTid.getDialog();
			try {
				// The ACK carries the INVITE's CSeq, as nothing else has been sent in this dialog
				// while byeSent is false. If sending it fails, the listener is still told of
				// success.
				Request ack = dialog.createAck(dialog.getLocalSeqNumber());
				dialog.sendAck(ack);
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			} catch (SipException e) {
				e.printStackTrace();
			}
			// Don't forget to notify the listener
			if(user.listener != null) {
				Logger.getInstance().println("JAIN", "Notifying listener");
				// The media address and ports come from the peer's answer, while cif and tunnel
				// come from what this side offered.
				user.listener.success(ip, port, vport, user.cif, user.tunnel);
			}
		} else if(code > 399) {
			// An error occurred
			if(user.listener != null) {
				Logger.getInstance().println("JAIN", "Notifying listener");
				// The SIP status is passed on as it is, for example 486 when the peer is busy.
				// user is then cleared so the next call starts from scratch.
				user.listener.error(code);
			}
			user = null;
		}
	}
	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
		// The timed-out client transaction's dialog supplies the local display name used in the
		// check.
		String username = timeoutEvent.getClientTransaction().getDialog().getLocalParty().getDisplayName();
		Logger.getInstance().println("JAIN", "processTimeout: "+timeoutEvent+" ("+username+")");
		/* Check if this user is handled */
		if(user == null || user.username == null || !username.equals(user.username)) {
			Logger.getInstance().println("JAIN", "  -- Not for us, "+username+" is not handled ("+username+" != "+(user != null ? user.username : null)+")");
			return;
		}
		/* Notify the listener */
		if(user.listener != null) {
			Logger.getInstance().println("JAIN", "Notifying listener");
			// -1 is never a SIP status, so it lets the listener tell a timeout from an error
			// response.
			user.listener.error(-1);
		}
		user = null;
	}
	@Override
	public void processTransactionTerminated(
			TransactionTerminatedEvent transactionTerminatedEvent) {
		// Only logs and checks the user. A finished transaction leaves the handled call in place.
		String username = transactionTerminatedEvent.getClientTransaction().getDialog().getLocalParty().getDisplayName();
		Logger.getInstance().println("JAIN", "processTransactionTerminated: "+transactionTerminatedEvent+" ("+username+")");
		/* Check if this user is handled */
		if(user == null || user.username == null || !username.equals(user.username)) {
			Logger.getInstance().println("JAIN", "  -- Not for us, "+username+" is not handled ("+username+" != "+(user != null ? user.username : null)+")");
			return;
		}
	}
	
	/**
	 * The per-call record that sendInvite creates and user holds. The callbacks read its listener,
	 * cif and tunnel fields, and sendBye and processResponse share byeSent.
	 */
	public class TorvoriaJainUser {
		public String username = null;
		public String room = null;
		/**
		 * The transaction of the call's INVITE. Its dialog is where the ACK and the BYE are
		 * created.
		 */
		public ClientTransaction inviteTid = null;
		public TorvoriaJainUserListener listener = null;
		public boolean gsm = false;
		public boolean video = false;
		public boolean cif = false;
		public String tunnel = null;
		public int remote_video_port = 0;
		public int local_video_port = 0;
		/*	BFCP audio/video status */
		public int bfcpAudioStatus = 0;
		public int bfcpVideoStatus = 0;
		/*	Used by BFCP to check whether this client was moderator  */
		public boolean bfcpAudioMod = false;
		public boolean bfcpVideoMod = false;
		/*	Whether a BFCP hello was received  */
		public boolean gotHello = false;
		public String bfcpPasswd = null;
		/**
		 * Never set back to false in this class. A new call gets a new record instead.
		 */
		public boolean byeSent = false;
	}
	
	/**
	 * Implemented by the caller of sendInvite. success comes once the media addresses are known,
	 * error carries a SIP status or -1 for a timeout, and terminated comes when the dialog ends or
	 * the peer sends BYE.
	 */
	public interface TorvoriaJainUserListener {
		public void success(String ip, int audioPort, int videoPort, boolean cif, String tunnel);
		public void error(int error);
		public void terminated();
	}
}
