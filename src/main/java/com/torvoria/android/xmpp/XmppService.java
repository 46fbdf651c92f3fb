/*
 * Runs one XMPP session inside an Android service and turns it into events for the application
 * object. It logs in, joins a multi-user chat room (optionally paired with a second linked room)
 * and drives presentations, whiteboard, file sharing, feedback and shared text editing through
 * custom IQ stanzas sent to component subdomains of the service name. Outgoing actions are public
 * methods that return an EventType status. Every incoming stanza passes through processPacket,
 * which updates the shared fields (room, participant maps, presenter and text state) and forwards
 * typed events to MainHandler.onEvent. setXmppUser and doLogin must run before anything else,
 * joinRoom before any room-scoped call, and doLogout resets the session state.
 */
package com.torvoria.android.xmpp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.torvoria.android.MainHandler;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaChatroomMessage;
import com.torvoria.android.helper.TorvoriaParticipant;
import com.sksamuel.diffpatch.DiffMatchPatch;
import com.torvoria.android.xmpp.event.TorvoriaBfcpEvent;
import com.torvoria.android.xmpp.event.TorvoriaChatStateEvent;
import com.torvoria.android.xmpp.event.TorvoriaConferencesEvent;
import com.torvoria.android.xmpp.event.TorvoriaConflict;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaFeedbackEvent;
import com.torvoria.android.xmpp.event.TorvoriaFileSharingTriggerEvent;
import com.torvoria.android.xmpp.event.TorvoriaFileSharingUploadEvent;
import com.torvoria.android.xmpp.event.TorvoriaJoinEvent;
import com.torvoria.android.xmpp.event.TorvoriaFenlanorEvent;
import com.torvoria.android.xmpp.event.TorvoriaLeaveEvent;
import com.torvoria.android.xmpp.event.TorvoriaMessageEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresenceEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationControlEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationListEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationPreloadedEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationTriggerEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationUploadEvent;
import com.torvoria.android.xmpp.event.TorvoriaPrivateMessageEvent;
import com.torvoria.android.xmpp.event.TorvoriaRtspEvent;
import com.torvoria.android.xmpp.event.TorvoriaUsersEvent;
import com.torvoria.android.xmpp.event.TorvoriaWhiteboardEvent;
import com.torvoria.android.xmpp.event.TorvoriaWysiwygEvent;
import com.torvoria.android.xmpp.iq.AsteriskStatus;
import com.torvoria.android.xmpp.iq.ConferenceList;
import com.torvoria.android.xmpp.iq.ConferenceUsers;
import com.torvoria.android.xmpp.iq.Feedback;
import com.torvoria.android.xmpp.iq.HtmlEdit;
import com.torvoria.android.xmpp.iq.PresentationControl;
import com.torvoria.android.xmpp.iq.PresentationTrigger;
import com.torvoria.android.xmpp.iq.PresentationUpload;
import com.torvoria.android.xmpp.iq.ReInvite;
import com.torvoria.android.xmpp.iq.RoomAssociations;
import com.torvoria.android.xmpp.iq.ShareFile;
import com.torvoria.android.xmpp.iq.Streaming;
import com.torvoria.android.xmpp.iq.Version;
import com.torvoria.android.xmpp.iq.Whiteboard;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jivesoftware.smack.BOSHConfiguration;
import org.jivesoftware.smack.BOSHConnection;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.ToContainsFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance serves as packet, connection, subject, chat-state and chat-manager listener, so the
 * Smack callbacks and the public methods share the same fields. Only some accesses are locked:
 * currentParticipantsList, vCards, ietfMappings and textDiffTool are each used as a monitor in
 * specific blocks, and the rest of the state is read and written without locking.
 */
public class XmppService extends Service
		implements PacketListener, ConnectionListener, SubjectUpdatedListener, ChatStateListener, ChatManagerListener{
	/* Custom event types */
	public enum EventType { NOT_STARTED, ALREADY_STARTED, ERROR_STARTING, STARTED,
			/**
			 * These are the status values the public methods return. Callers must also accept
			 * null: addContact and removeContact return null when offline, wysiwygEdit returns
			 * null when we already hold the edit token, and wysiwygUpdate returns null when the
			 * text did not change.
			 */
			LOGIN_ERROR, LOGIN_EXCEPTION, LOGIN_NOTLS, LOGIN_NOBOSH,
			ALREADY_CONNECTED, CONNECTED, NOT_CONNECTED, REQUEST_SENT, REQUEST_ERROR,
			ALREADY_JOINED, JOINED, CONFLICT, NOT_JOINED, LEFT,
			ALREADY_ATTENDING, ALREADY_PRESENTING, PRESENTING, ATTENDING, NO_PRESENTATION,
			DISCONNECTED, STOPPED };
	/* Reference to the MainHandler instance */
	private MainHandler handler = null;
	/* Display name of the user connected */
	private String name = null;
	/* XMPP account info */
	private String username = null;
	/**
	 * Stays in memory from setXmppUser until doLogout nulls it, and is read only by
	 * connection.login in doLogin.
	 */
	private String password = null;
	private String server = null;
	/**
	 * Root URL for presentation slides. It is never configured locally; it is taken from
	 * PresentationUpload and PresentationTrigger packets and replaced whenever the server sends a
	 * different value.
	 */
	private String webServer = null;
	/**
	 * Resolved address of server, used only to refuse a login that resolves to the loopback
	 * address 127.0.0.1.
	 */
	private String ip = null;
	/**
	 * Points at whichever of xmppconfig or boshconfig the current login built, so later code can
	 * treat both the same way.
	 */
	private ConnectionConfiguration config = null;
	/**
	 * Full JID in the form username@server/TorvoriaAndroid, with the same resource that doLogin
	 * passes to login. Null means setXmppUser has not run yet, and doLogin polls this field for
	 * that reason.
	 */
	private String jID = null;
	/* Chat State support */
	private ChatStateManager chatStateManager = null;
	/**
	 * Last chat state sent to the group chat. setTyping compares against it to suppress repeats,
	 * and sendRoomMessage sets it to active.
	 */
	private ChatState lastGroupchatState = null;
	private ChatManager chatManager = null;
	/* XMPP connection objects */
	private Roster roster = null;
	/**
	 * Main room handle. Non-null means we are joined, so joinRoom refuses a second join and most
	 * room-scoped methods check this field.
	 */
	private MultiUserChat muc = null;
	/**
	 * Standard XMPP client port, used for the direct connection.
	 */
	private int xmppport = 5222;
	private ConnectionConfiguration xmppconfig = null;
	private XMPPConnection xmppconnection = null;
	/**
	 * Reread from the default shared preferences on every doLogin call.
	 */
	private boolean useBosh = false;
	private int boshport = 7070;
	private BOSHConfiguration boshconfig = null;
	private BOSHConnection boshconnection = null;
	/**
	 * Active connection, either the XMPP or the BOSH one. Most methods guard on it being non-null
	 * and connected before sending.
	 */
	private Connection connection = null;
	private ArrayList<TorvoriaParticipant> roomParticipants = null;
	/* Other stuff */
	private String serviceName = null;
	private String room = null;
	private Vector<String> participants = null;
	public HashMap<String, TorvoriaParticipant> currentParticipantsList = new HashMap<String, TorvoriaParticipant>();
	/**
	 * Keyed by the real JID taken from the MUCUser item of a presence. It maps a ShareFile
	 * requestor, a Feedback author or an HtmlEdit user back to a participant name.
	 */
	public HashMap<String, TorvoriaParticipant> currentParticipantsJid = new HashMap<String, TorvoriaParticipant>();
	/**
	 * Chats keyed by their participant address, filled by chatCreated only while a room is joined.
	 */
	public HashMap<String, Chat> currentChats = null;
	/**
	 * Nicks allowed to receive the presenter role. Built from room presences and emptied per nick
	 * when that occupant leaves.
	 */
	private Vector<String> enabledPresenters = null;
	/**
	 * Tells the two kinds of PresentationUpload reply apart. True makes us presenter; false treats
	 * the reply as a file sharing slot.
	 */
	private boolean presenterRequest = false;
	private boolean preloadedRequest = false;
	private boolean presenter = false;
	/**
	 * currentSlide comes from incoming triggers. totSlides counts the slides of our presentation
	 * and is used by changePresenter to rebuild the slide list.
	 */
	private int currentSlide = 0, totSlides = 0;
	private String currentUrl = null;
	/**
	 * A non-null presentationId means a presentation is running, whether we present it or attend
	 * it. targetServer is the upload target from the last PresentationUpload.
	 */
	private String presentationId = null, targetServer = null;
	/**
	 * Last grant PresentationControl received. acceptHandOn reads it, so it must be set before
	 * acceptHandOn is called.
	 */
	private PresentationControl grant = null;
	/**
	 * When ietfPresenter is non-null, triggerPresentation names it as presenter and our own nick
	 * as scribe.
	 */
	private String currentSlidePresenter = null, ietfPresenter = null;
	/**
	 * Set by joinWhiteboard and cleared by leaveWhiteboard or leaveRoom. It gates
	 * sendWhiteboardMessage.
	 */
	private boolean whiteboardJoined = false;
	/* fenlaNor/fenlaNorWB */
	private int fenlanorPort = 0;
	/* Wysiwyg */
	private DiffMatchPatch textDiffTool = new DiffMatchPatch();
	/**
	 * textCreator marks that we asked to create the document. textEditor marks that we hold the
	 * edit token. textJustJoined lets the first incoming update through regardless of who sent it.
	 */
	private boolean textJustJoined = true, textCreator = false, textEditor = false;
	/**
	 * textCurrentEditor holds the nick of whoever holds the token, and textSessionId holds the id
	 * of the shared document. Null means no document exists in this room.
	 */
	private String textCreatedBy = null, textCurrentEditor = null, textSessionId = null;
	/**
	 * Revision number. It is taken from incoming create and update packets and pre-incremented for
	 * each update we send.
	 */
	private long textVersion = 0;
	/**
	 * textLastHtml is the base text for both making and applying patches, always wrapped in html
	 * tags once content exists. It starts empty so that the first patch is made against an empty
	 * string.
	 */
	private String textLastHtml = "", textLastPatch = null;
	/* IETF jabber room support */
	private boolean ietf = false;
	/**
	 * Service domain of the linked room. It is set in joinRoom when the joined room has a mapping,
	 * and cleared on leave or failure.
	 */
	private String ietfService = null;
	/**
	 * Maps a local room name to the name of its linked room. It is filled from RoomAssociations
	 * replies, and a key being present is what makes joinRoom also join the linked room.
	 */
	private HashMap<String, String> ietfMappings = null;
	private String roomIetf = null;
	/**
	 * Linked room handle. When ietf is true, chat messages, chat states and participant listings
	 * go to this room instead of muc.
	 */
	private MultiUserChat mucIetf = null;
	/* Chats stuff */
	private HashMap<String, ArrayList<TorvoriaChatroomMessage>> whispersHistory = null;
	/**
	 * Unread private message count per peer nick. It is incremented only for messages from others
	 * and zeroed by resetWhispersCounter.
	 */
	private HashMap<String, Integer> whispersCounter = null;
	/* vCard support */
	private VCard ownVcard = null;
	/**
	 * vCard cache keyed by bare JID. It is created lazily by the two loaders, which lock on it.
	 */
	private HashMap<String, VCard> vCards = null;

	/**
	 * Returning null makes the service unbindable. Callers reach it instead through the reference
	 * that onCreate hands to MainHandler.serviceHandler.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.getInstance().println("XMPP", "onBind");
		return null;
	}

	/**
	 * Casts the Application to MainHandler, so the app must declare that class as its application,
	 * otherwise creation fails with a ClassCastException.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.getInstance().println("XMPP", "onCreate");
		handler = (MainHandler)getApplication();
		handler.serviceHandler(this);
		Logger.getInstance().println("XMPP", "Logging enabled: " + (XMPPConnection.DEBUG_ENABLED ? "true" : "false"));
	}
	
	/**
	 * Ignores the whole call if any argument is null, which leaves the previous values (and a
	 * possibly null jID) in place.
	 */
	public void setXmppUser(String username, String password, String server) {
		if(username == null || password == null || server == null)
			return;
		Logger.getInstance().println("XMPP", "Setting XMPP user: " + username + " on " + server);
		this.username = new String(username);
		this.password = new String(password);
		this.server = new String(server);
		jID = new String(this.username + "@" + this.server + "/TorvoriaAndroid");
		Logger.getInstance().println("XMPP", "jID is " + jID);
	}

	/**
	 * Logs out before the service dies, so the room is left and the socket closed.
	 */
	@Override
	public void onDestroy() {
		Logger.getInstance().println("XMPP", "onDestroy");
		doLogout();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.getInstance().println("XMPP", "onStart");
	}
	
	/**
	 * True only when a connection object exists and Smack reports it connected.
	 */
	public boolean isConnected() {
		return (connection != null && connection.isConnected());
	}
	
	public String getjID() {
		return jID;
	}
	
	/**
	 * Answers only for the room we are in. When a linked room is joined, its nickname takes
	 * precedence over the main room's.
	 */
	public String getNickname(String room) {
		String nick = null;
		if(room == null || this.room == null || !room.equals(this.room))
			return nick;
		if(mucIetf != null)
			nick = mucIetf.getNickname();
		else if(muc != null)
			nick = muc.getNickname();
		return nick;
	}
	
	public String getWebServer() {
		return webServer;
	}

	/**
	 * Blocking login. It waits for account data, reads the BOSH and TLS preferences, resolves the
	 * host, builds the configuration, registers stanza providers, connects, installs the listeners
	 * and authenticates. Each failure clears the connection fields and returns a distinct
	 * EventType; success returns CONNECTED.
	 */
	public EventType doLogin() {
		/* FIXME Do we really need this method to return something? */
		if(jID == null) {
			/* Wait a few seconds, in case the intent data hasn't been set yet... */
			int counter = 0;
			// Polls every 200 ms and gives up after 15 successful sleeps, about 3 seconds. An
			// interrupted sleep is not counted, so interrupts lengthen the wait.
			while(jID == null) {
				try {
					Logger.getInstance().println("XMPP", "Waiting for the intent data...");
					Thread.sleep(200);
					if(++counter == 15) {
						Logger.getInstance().println("XMPP", "3 seconds have passed and we got no intent data...");
						return EventType.LOGIN_EXCEPTION;
					}
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Reset before the preferences are read, so a missing preferences object means a direct,
		// unencrypted connection.
		useBosh = false;
		boolean useTls = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(settings != null) {
			useBosh = settings.getBoolean("use_bosh", false);
			useTls = settings.getBoolean("use_tls", false);
		}
		Logger.getInstance().println("XMPP", "Connecting to " + server + ":" + (useBosh ? boshport : xmppport) + " (" + (useBosh ? "BOSH" : "XMPP") + "), " + (useTls ? "using" : "NOT using") + " TLS");
		// A live connection short-circuits here, before any DNS lookup or reconfiguration.
		if(connection != null && connection.isConnected()) {
			return EventType.ALREADY_CONNECTED;
		} else {
			InetAddress inet = null;
			try {
				// Resolves the name only to get its IP. An unknown host ends the login with
				// LOGIN_EXCEPTION.
				inet = InetAddress.getByName(server);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				return EventType.LOGIN_EXCEPTION;
			}
			ip = new String(inet.getHostAddress());
			Logger.getInstance().println("XMPP", "Server " + server + " is " + ip);
			// A loopback resolution is refused with the same status as an unknown host.
			if(server == null || ip.equals("127.0.0.1")) {
				return EventType.LOGIN_EXCEPTION;
			} else {
				/* Set up a configuration */
				if(useBosh) {
					// The BOSH preference builds a configuration and then drops it, returning
					// LOGIN_NOBOSH. The code below therefore runs only for the direct XMPP
					// connection.
					boshconfig = new BOSHConfiguration(server, boshport);
					config = boshconfig;
					boshconfig = null;
					boshconnection = null;
					connection = null;
					return EventType.LOGIN_NOBOSH;
				}
				xmppconfig = new ConnectionConfiguration(server, xmppport);
				config = xmppconfig;
				// Compression is off and SASL is on. The security mode below depends only on the
				// TLS preference.
				config.setCompressionEnabled(false);
				config.setSASLAuthenticationEnabled(true);
				// Without TLS, encryption is disabled outright. With TLS, it is enabled and the
				// system CA store in BKS format is used as the truststore.
				if(!useTls) {
					config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				} else {
					config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
					File keystore = new File("/system/etc/security/cacerts.bks");
					Logger.getInstance().println("XMPP", keystore.getPath() + ", exists=" + keystore.exists());
					config.setTruststorePath("/system/etc/security/cacerts.bks");
					config.setTruststorePassword("changeit");
					config.setTruststoreType("bks");
				}
				// With automatic reconnection off, a dropped link ends in connectionClosedOnError
				// and a disconnected event rather than a silent reconnect.
				config.setReconnectionAllowed(false);
				/* Use some custom stanza providers */
				ProviderManager providerManager = ProviderManager.getInstance();
				// Providers go into the process-wide ProviderManager, so incoming IQs in these
				// namespaces are parsed into the custom classes that processPacket dispatches on
				// with instanceof. Some are registered by class and some by instance.
				Logger.getInstance().println("XMPP", "Registering IQ providers");
				providerManager.addIQProvider("query", "jabber:iq:spacecl", ConferenceList.class);
				providerManager.addIQProvider("query", "jabber:iq:torvoria:rooms:associations", new RoomAssociations());
				providerManager.addIQProvider("query", "jabber:iq:spaceclusers", ConferenceUsers.class);
				providerManager.addIQProvider("query", "jabber:iq:spaceclpresentations", PresentationUpload.class);
				providerManager.addIQProvider("query", "jabber:iq:spaceclslidetrigger", PresentationTrigger.class);
				providerManager.addIQProvider("query", "jabber:iq:torvoria:presentation:control", new PresentationControl());
				providerManager.addIQProvider("query", "jabber:iq:torvoria:version", Version.class);
				providerManager.addIQProvider("query", "jabber:iq:spacecl:share:file", ShareFile.class);
				providerManager.addIQProvider("query", "jabber:iq:torvoria:bfcp", ReInvite.class);
				providerManager.addIQProvider("query", "jabber:iq:torvoria:whiteboard", new Whiteboard());
				providerManager.addIQProvider("query", "jabber:iq:spacecledit", new HtmlEdit());
				providerManager.addIQProvider("query", "jabber:iq:spaceclfeedback", new Feedback());
				providerManager.addIQProvider("query", "jabber:iq:torvoria:asterisk", AsteriskStatus.class);
				providerManager.addIQProvider("query", "jabber:iq:torvoria:streaming", Streaming.class);
				ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
				providerManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
				if(!useBosh) {
					xmppconnection = new XMPPConnection(xmppconfig);
					connection = xmppconnection;
				} else {
					boshconnection = new BOSHConnection(boshconfig);
					connection = boshconnection;
				}
				// Blocking calls that follow (login, room join, vCard load, room info) fail after
				// 10000 ms, that is 10 seconds, without a reply.
				SmackConfiguration.setPacketReplyTimeout(10000);
				try {
					/* Connect to the XMPP server */
					connection.connect();
					Logger.getInstance().println("XMPP", "Connection secured: " + connection.isSecureConnection());
					// If TLS was asked for but not negotiated, the connection is closed and
					// cleared rather than kept in the clear.
					if(useTls && !connection.isSecureConnection()) {
						Logger.getInstance().println("XMPP", "  -- It looks like the server doesn't support TLS, even if we requested it!");
						connection.disconnect();
						if(!useBosh) {
							xmppconfig = null;
							xmppconnection = null;
							connection = null;
						} else {
							boshconfig = null;
							boshconnection = null;
							connection = null;
						}
						return EventType.LOGIN_NOTLS;
					}
					/* Add all listeners */
					connection.addConnectionListener(this);
					// The chat-state manager and chat manager are bound to this connection.
					// setTyping and sendPrivateMessage rely on them being set here.
					chatStateManager = ChatStateManager.getInstance(connection);
					chatManager = connection.getChatManager();
					chatManager.addChatListener(this);
					Logger.getInstance().println("XMMP", "Service name: " + connection.getServiceName());
					// The component domain starts as a fixed name instead of the server-reported
					// domain. A remote-server-not-found error on the first ConferenceList reply
					// switches serviceName to connection.getServiceName().
					serviceName = new String("torvoria");
					Logger.getInstance().println("XMPP", "  -- Trying this service name first: " + serviceName + " (it will fallback to default if it fails)");
					// This listener receives only packets whose to address contains the username,
					// so every routed stanza reaches processPacket.
					connection.addPacketListener(this, new ToContainsFilter(this.username));
					/* Authenticate */
					connection.login(username, password, "TorvoriaAndroid");
					// Covers a login that returned without throwing but left the connection
					// unauthenticated. State is cleared as for the other failures.
					if(!connection.isAuthenticated()) {
						/* This is weird... */
						Logger.getInstance().println("XMPP", "Error authenticating?");
						if(!useBosh) {
							xmppconfig = null;
							xmppconnection = null;
							connection = null;
						} else {
							boshconfig = null;
							boshconnection = null;
							connection = null;
						}
						return EventType.LOGIN_ERROR;
					}
				} catch(XMPPException e) {
					// Connect or login failures of any kind end up here with LOGIN_EXCEPTION,
					// after the connection fields are cleared.
					e.printStackTrace();
					if(!useBosh) {
						xmppconfig = null;
						xmppconnection = null;
						connection = null;
					} else {
						boshconfig = null;
						boshconnection = null;
						connection = null;
					}
					return EventType.LOGIN_EXCEPTION;
				}
				return EventType.CONNECTED;
			}
		}
	}
	
	/**
	 * The room is left while still connected, because leaveRoom needs the connection. Account,
	 * connection, room and presentation fields are then nulled, so setXmppUser must run again
	 * before the next doLogin. currentSlide becomes -1 here, while the other reset paths use 0.
	 */
	public EventType doLogout() {
		/* Leave the room and disconnect before clearing the state */
		EventType type;
		if(connection != null && connection.isConnected()) {
			if(room != null)
				leaveRoom(room);
			connection.disconnect();
			type = EventType.DISCONNECTED;
		} else {
			type = EventType.NOT_CONNECTED;
		}
		ownVcard = null;
		name = null;
		username = null;
		password = null;
		server = null;
		webServer = null;
		ip = null;
		config = null;
		jID = null;
		roster = null;
		xmppconfig = null;
		xmppconnection = null;
		boshconfig = null;
		boshconnection = null;
		connection = null;
		muc = null;
		if(roomParticipants != null)
			roomParticipants.clear();
		roomParticipants = null;
		serviceName = null;
		room = null;
		presenter = false;
		presenterRequest = false;
		participants = null;
		currentParticipantsList.clear();
		currentParticipantsJid.clear();
		currentChats = null;
		enabledPresenters = null;
		currentSlide = -1;
		currentUrl = null;
		presentationId = null;
		targetServer = null;
		return type;
	}
	
	/**
	 * Also stores the roster in the field that getUserPresence, addContact and removeContact use,
	 * so it must be called once after login before those. Returns null when not connected.
	 */
	public Collection<RosterEntry> getRoster() {
		/* Get the roster (if any) */
		Collection<RosterEntry> entries = null;
		if(connection != null && connection.isConnected()) {
			roster = connection.getRoster();
			entries = roster.getEntries();
			Logger.getInstance().println("XMPP", "Connected as " + username);
			Logger.getInstance().println("XMPP", "Roster for user '" + username + "':");
			for(RosterEntry entry : entries) {
				Logger.getInstance().println("XMPP", "  -- " + entry);
			}
		}
		return entries;
	}
	
	/**
	 * Depends on the roster field set by getRoster.
	 */
	public Presence getUserPresence(String user) {
		if(connection == null || !connection.isConnected())
			return null;
		return roster.getPresence(user);
	}
	
	/**
	 * Loads our own vCard once and caches it in ownVcard and in vCards under the bare JID. Later
	 * calls return the cached object without another server round trip.
	 */
	public VCard getOwnVCard() {
		VCard vc = null;
		if(connection == null || !connection.isConnected())
			return vc;
		if(ownVcard != null) {
			vc = ownVcard;
		} else {
			if(vCards == null)
				vCards = new HashMap<String, VCard>();
			ownVcard = new VCard();
			try {
				ownVcard.load(connection);
			} catch(XMPPException e) {
				e.printStackTrace();
				return vc;
			}
			synchronized(vCards) {
				// Splitting on / keeps the bare part, so user@host/resource becomes user@host, the
				// same form getParticipants uses for lookups.
				vCards.put(jID.split("/")[0], ownVcard);
			}
			vc = ownVcard;
		}
		return vc;
	}
	
	/**
	 * Returns true only when the save completed. An exception is logged and reported as false.
	 */
	public boolean updateOwnAvatar(VCard vcard) {
		if(connection == null || !connection.isConnected() || vcard == null)
			return false;
		boolean needsupdate = false;
		try {
			vcard.save(connection);
			needsupdate = true;
		} catch(XMPPException e) {
			e.printStackTrace();
		}
		return needsupdate;
	}

	/**
	 * Both the lookup and a network load happen inside the lock, so concurrent callers wait, for
	 * up to the reply timeout. A failed load is not cached and is retried on the next call.
	 */
	public VCard getUserVCard(String user) {
		VCard vc = null;
		if(connection == null || !connection.isConnected())
			return vc;
		Logger.getInstance().println("XMPP", "Loading VCard for user " + user);
		if(vCards == null)
			vCards = new HashMap<String, VCard>();
		synchronized(vCards) {
			if(vCards.containsKey(user)) {
				vc = vCards.get(user);
			} else {
				VCard vcard = new VCard();
				try {
					vcard.load(connection, user);
					Logger.getInstance().println("XMPP", "  -- jID:    " + vcard.getJabberId());
					// TODO Get other info
				} catch(XMPPException e) {
					e.printStackTrace();
					return vc;
				}
				vCards.put(user, vcard);
				vc = vcard;
			}
		}
		return vc;
	}
	
	/**
	 * A bare name gets the connection's service domain appended, so bob becomes bob@domain. New
	 * entries always go into the group Friends.
	 */
	public EventType addContact(String jid, String name) {
		if(connection == null || !connection.isConnected()) {
			return null;
		} else {
			try {
				if(!jid.contains("@"))
					jid += "@" + connection.getServiceName();
				roster.createEntry(jid, name, new String[] { "Friends" });
			} catch(XMPPException e) {
				e.printStackTrace();
				return EventType.REQUEST_ERROR;
			}
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Removes the roster entry through the roster field set by getRoster. An XMPPException yields
	 * REQUEST_ERROR.
	 */
	public EventType removeContact(RosterEntry entry) {
		if(connection == null || !connection.isConnected()) {
			return null;
		} else {
			try {
				roster.removeEntry(entry);
			} catch(XMPPException e) {
				e.printStackTrace();
				return EventType.REQUEST_ERROR;
			}
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Sends the request asynchronously. The reply comes back in the ConferenceList branch of
	 * processPacket, which may call this method again once with the fallback service name.
	 */
	public EventType getConferences() {
		if(connection == null || !connection.isConnected())
			return EventType.NOT_CONNECTED;
		ConferenceList iq = new ConferenceList();
		iq.setTo("space." + serviceName);
		iq.setFrom(jID);
		connection.sendPacket(iq);
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * The reply is parsed in the ConferenceUsers branch of processPacket, which emits a
	 * TorvoriaUsersEvent.
	 */
	public EventType getUsers(String room) {
		if(connection == null || !connection.isConnected()) {
			return EventType.NOT_CONNECTED;
		} else if(room == null || room.equals("")) {
			return EventType.REQUEST_ERROR;
		}
		ConferenceUsers iq = new ConferenceUsers();
		iq.setTo("space." + serviceName);
		iq.setFrom(jID);
		iq.setConferenceId(room);
		connection.sendPacket(iq);
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * Returns 0 when the room info request fails. Unlike its neighbours, it does not check the
	 * connection first.
	 */
	public int getUsersCount(String room) {
		int count = 0;
		try {
			RoomInfo info = MultiUserChat.getRoomInfo(connection, room);
			count = info.getOccupantsCount();
		} catch(XMPPException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Everything runs under the participant-map lock, so presence packets arriving during the join
	 * wait until the join has finished. Whisper history is reset before the connection check, so
	 * even a refused join drops it.
	 */
	@SuppressWarnings("rawtypes")
	public EventType joinRoom(String room, String subject, boolean publicRoom, String password) {
		synchronized(currentParticipantsList) {
			clearWhisperHistory();
			whispersHistory = new HashMap<String, ArrayList<TorvoriaChatroomMessage>>();
			whispersCounter = new HashMap<String, Integer>();
			if(connection == null || !connection.isConnected()) {
				return EventType.NOT_CONNECTED;
			} else if(muc != null) {
				return EventType.ALREADY_JOINED;
			}
			// The linked-room flag is set before the main join so that state is already in place
			// when join presences arrive.
			if(ietfMappings != null && ietfMappings.containsKey(room)) {
				ietf = true;
				ietfService = new String("jabber.ietf.org");
			}
			muc = new MultiUserChat(connection, room + "@conference." + serviceName);
			muc.addSubjectUpdatedListener(this);
			// Nick is the display name from MainHandler, falling back to the account username.
			name = handler.getName();
			if(name == null)
				name = username;
			Logger.getInstance().println("XMPP", "Nickname: " + name);
			try {
				// The collections are created before join, because presences processed while
				// joining add to participants and enabledPresenters.
				participants = new Vector<String>();
				currentChats = new HashMap<String, Chat>();
				enabledPresenters = new Vector<String>();
				this.room = new String(room);
				// Blocks until the room answers or the reply timeout passes. The password may be
				// null for open rooms.
				muc.join(name, password);
			} catch(XMPPException e) {
				e.printStackTrace();
				roomParticipants = null;
				muc = null;
				participants = null;
				enabledPresenters = null;
				currentParticipantsList.clear();
				currentParticipantsJid.clear();
				currentChats = null;
				ietf = false;
				ietfService = null;
				/* Check if it was a conflict situation */
				XMPPError error = e.getXMPPError();
				// A CANCEL error with code 409 or condition conflict means the nick is taken. The
				// UI gets a TorvoriaConflict event carrying what it needs to retry, and the method
				// returns CONFLICT. Any other error gives NOT_JOINED.
				if(error != null && error.getType() == XMPPError.Type.CANCEL) {
					/* We got an error, a conflict? */
					Logger.getInstance().println("XMPP", "Got an error, maybe a conflict: " + error.toXML(), true);
					if(error.getCode() == 409 || "conflict".equals(error.getCondition())) {
						/* No doubt about it! */
						Logger.getInstance().println("XMPP", "Definitely a conflict!");
						handler.onEvent(new TorvoriaConflict(name, room, subject, publicRoom));
						return EventType.CONFLICT;
					}
				}
				return EventType.NOT_JOINED;
			}
			// Logs the occupants only. The participant maps are filled from presence packets
			// instead.
			if(muc.getOccupantsCount() > 0) {
				/* List who is already in the room */
				Logger.getInstance().println("XMPP", "Occupants already in conference:");
				Iterator<String> occupants = muc.getOccupants();
				while(occupants.hasNext()) {
					String occupant = occupants.next();
					Logger.getInstance().println("XMPP", "  -- " + occupant + " (" + muc.getOccupantPresence(occupant) + ")");
				}
			}
			// For a mapped room, the linked room is joined as well and the subject listener moves
			// to it, so subject changes are reported only from the linked room while both are
			// joined.
			if(ietfMappings != null && ietfMappings.containsKey(room)) {
				ietf = true;
				ietfService = new String("jabber.ietf.org");
				/* Prepare the associated IETF jabber chatroom as well */
				roomIetf = new String(ietfMappings.get(room));
				Logger.getInstance().println("XMPP", "  -- This session is associated to an IETF jabber room: " + roomIetf + "@" + ietfService);
				mucIetf = new MultiUserChat(connection, roomIetf + "@" + ietfService);
				muc.removeSubjectUpdatedListener(this);
				mucIetf.addSubjectUpdatedListener(this);
				try {
					// The linked room is joined with the same nick and no password.
					mucIetf.join(name);
				} catch(XMPPException e) {
					e.printStackTrace();
					roomParticipants = null;
					mucIetf = null;
					ietf = false;
					// If the linked join fails, the main room is left too, so the service is never
					// half joined.
					muc.leave();
					muc = null;
					ietf = false;
					ietfService = null;
					/* Check if it was a conflict situation */
					XMPPError error = e.getXMPPError();
					if(error != null && error.getType() == XMPPError.Type.CANCEL) {
						/* We got an error, a conflict? */
						Logger.getInstance().println("XMPP", "Got an error, maybe a conflict: " + error.toXML(), true);
						if(error.getCode() == 409 || "conflict".equals(error.getCondition())) {
							/* No doubt about it! */
							Logger.getInstance().println("XMPP", "Definitely a conflict!");
							handler.onEvent(new TorvoriaConflict(name, room, subject, publicRoom));
							return EventType.CONFLICT;
						}
					}
					roomIetf = null;
					return EventType.NOT_JOINED;
				}
				if(mucIetf.getOccupantsCount() > 0) {
					/* List who is already in the room */
					Logger.getInstance().println("XMPP", "Occupants already in IETF jabber room:");
					Iterator<String> occupants = mucIetf.getOccupants();
					while(occupants.hasNext()) {
						String occupant = occupants.next();
						Logger.getInstance().println("XMPP", "  -- " + occupant + " (" + mucIetf.getOccupantPresence(occupant) + ")");
					}
				}
			}
			/* Start waiting for the Whiteboard port to come... */
			Whiteboard wb = new Whiteboard();
			// Asks for the conference port. The answer is a Whiteboard packet with command port,
			// which sets fenlanorPort in processPacket. The method therefore reports REQUEST_SENT
			// rather than JOINED.
			wb.setCommand("port");
			wb.setConferenceID(room);
			wb.setFrom(jID);
			wb.setTo("space." + serviceName);
			connection.sendPacket(wb);
			/* FIXME Should we add a listener for this? */
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Holds the participant-map lock like joinRoom. A running presentation of ours is stopped
	 * first while muc is still set, then both rooms are left and the room-scoped text, whiteboard
	 * and port state is reset.
	 */
	public EventType leaveRoom(String room) {
		synchronized(currentParticipantsList) {
			clearWhisperHistory();
			if(connection == null || !connection.isConnected()) {
				return EventType.NOT_CONNECTED;
			} else if(muc == null) {
				return EventType.NOT_JOINED;
			}
			if(presenter)
				stopPresentation();
			muc.leave();
			muc = null;
			if(ietf) {
				ietf = false;
				roomIetf = null;
				mucIetf.leave();
				mucIetf = null;
			}
			ietf = false;
			ietfService = null;
			/* Clear wysiwyg details, in case we were using it */
			textJustJoined = false;
			textCreatedBy = null;
			textCreator = false;
			textEditor = false;
			textCurrentEditor = null;
			textSessionId = null;
			textVersion = 0;
			textLastHtml = "";
			textLastPatch = null;
			currentParticipantsList.clear();
			currentParticipantsJid.clear();
			whiteboardJoined = false;
			this.room = null;
			fenlanorPort = 0;
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * The string is parsed into Feedback.State, and our full connection JID is sent as author.
	 * Incoming feedback is matched against currentParticipantsJid in processPacket.
	 */
	public EventType sendFeedback(String newstate) {
		if(muc == null) {
			return EventType.NOT_JOINED;
		} else {
			Feedback feedback = new Feedback();
			feedback.setTo("torvoria." + serviceName);
			feedback.setConferenceId(room);
			feedback.setAuthor(connection.getUser());
			feedback.setState(Feedback.State.parse(newstate));
			connection.sendPacket(feedback);
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * With a peer, the state goes over that peer's existing private chat, and nothing happens if
	 * none exists yet. Without a peer, a groupchat message carrying only a chat-state extension is
	 * sent to the room.
	 */
	public void setTyping(boolean t, String peer) {
		ChatState state = null;
		if(t)
			state = ChatState.composing;
		else
			state = ChatState.paused;
		if(peer != null) {
			/* Private chat state */
			TorvoriaParticipant p = currentParticipantsList.get(peer);
			if(p == null) {
				/* TODO Show error? */
				return;
			}
			Chat chat = p.getChat();
			if(chat == null) {
				/* No chat with this user yet */
				return;
			}
			try {
				chatStateManager.setCurrentState(state, chat);
			} catch(XMPPException e) {
				e.printStackTrace();
			}
		} else {
			// Repeated group states are dropped. For example, composing then composing sends once,
			// while composing, paused and composing again sends three times.
			if(state == lastGroupchatState)
				return;
			lastGroupchatState = state;
			/* Chatroom state */
			Message message = new Message();
			message.setFrom(jID);
			// In linked mode the state goes to the linked room, the only one the UI shows.
			message.setTo(ietf ? mucIetf.getRoom() : muc.getRoom());
			message.setType(Message.Type.groupchat);
			ChatStateExtension stateMsg = new ChatStateExtension(state);
			message.addExtension(stateMsg);
			try {
				if(!ietf)
					muc.sendMessage(message);
				else
					mucIetf.sendMessage(message);
			} catch(XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends an active chat state before the text and records it, so a following setTyping(true) is
	 * not deduplicated away. Failure of the state message is ignored, while failure of the text
	 * returns REQUEST_ERROR.
	 */
	public EventType sendRoomMessage(String room, String message) {
		if(connection == null || !connection.isConnected()) {
			return EventType.NOT_CONNECTED;
		} else if(muc == null) {
			return EventType.NOT_JOINED;
		} else if(!room.equals(this.room)) {
			return EventType.NOT_JOINED;
		}
		/* Send an active chat state before the message */
		lastGroupchatState = ChatState.active;
		Message newState = new Message();
		newState.setFrom(jID);
		newState.setTo(ietf ? mucIetf.getRoom() : muc.getRoom());
		newState.setType(Message.Type.groupchat);
		ChatStateExtension stateMsg = new ChatStateExtension(ChatState.active);
		newState.addExtension(stateMsg);
		try {
			if(!ietf)
				muc.sendMessage(newState);
			else
				mucIetf.sendMessage(newState);
		} catch(XMPPException e) {
			e.printStackTrace();
		}
		try {
			if(!ietf)
				muc.sendMessage(message);
			else
				mucIetf.sendMessage(message);
		} catch(XMPPException e) {
			e.printStackTrace();
			return EventType.REQUEST_ERROR;
		}
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * The peer may be given as nick or as full occupant JID, since both key
	 * currentParticipantsList. The private chat to the occupant's room JID is created on first use
	 * and cached on the participant. Only sends that succeed are recorded in the history.
	 */
	public EventType sendPrivateMessage(String peer, String message) {
		if(muc == null)
			return EventType.NOT_JOINED;
		else if(ietf && mucIetf == null)
			return EventType.NOT_JOINED;
		TorvoriaParticipant p = currentParticipantsList.get(peer);
		if(p == null)
			return EventType.NOT_JOINED;
		Logger.getInstance().println("XMPP", "Trying to send private message to " + peer + " (" + p.getRoomJid() + ")");
		Logger.getInstance().println("XMPP", "  -- " + message);
		Chat chat = null;
		if(p.getChat() != null) {
			chat = p.getChat();
		} else {
			chat = chatManager.createChat(p.getRoomJid(), this);
			p.setChat(chat);
		}
		try {
			chat.sendMessage(message);
		} catch(XMPPException e) {
			e.printStackTrace();
			return EventType.REQUEST_SENT;
		}
		// Recorded under the peer with our own nick as sender, so addWhisperToHistory does not
		// raise the unread counter.
		addWhisperToHistory(peer, name, message);
		return EventType.REQUEST_SENT;
	}

	/**
	 * Sets presenterRequest so the PresentationUpload reply makes us presenter. A null id is sent
	 * as the literal string null, meaning a fresh upload; a real id asks for a preloaded
	 * presentation.
	 */
	public EventType getPresenterPermission(String id) {
		if(presenter)
			return EventType.ALREADY_PRESENTING;
		if(presentationId != null)
			return EventType.ALREADY_ATTENDING;
		presenterRequest = true;
		PresentationUpload upload = new PresentationUpload();
		upload.setFrom(jID);
		upload.setTo("space." + serviceName);
		upload.setConferenceId(room);
		if(id == null) {
			preloadedRequest = false;
			upload.setPresentationId("null");
		} else {
			preloadedRequest = true;
			upload.setPresentationId(id);
		}
		upload.setStatusUpload("upload");
		connection.sendPacket(upload);
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * The slide argument is a number as text, or stop. After stop is sent, the local presentation
	 * fields are cleared, but presenter itself is cleared only when the server's stop trigger
	 * comes back through processPacket.
	 */
	public EventType triggerPresentation(String slide) {
		if(presentationId == null)
			return EventType.NO_PRESENTATION;
		else if(!presenter)
			return EventType.ATTENDING;
		PresentationTrigger trigger = new PresentationTrigger();
		trigger.setFrom(jID);
		trigger.setTo("space." + serviceName);
		trigger.setConferenceId(room);
		trigger.setPresentationId(presentationId);
		trigger.setSlideNumber(slide);
		if(ietfPresenter != null) {
			trigger.setPresenter(ietfPresenter);
			trigger.setScribe(name);
		} else {
			trigger.setPresenter(name);
		}
		connection.sendPacket(trigger);
		if(slide.equals("stop")) {
			currentSlidePresenter = null;
			ietfPresenter = null;
			presentationId = null;
			totSlides = 0;
		}
		return EventType.REQUEST_SENT;
	}
	
	public void setTotSlides(int totSlides) {
		this.totSlides = totSlides;
	}
	
	/**
	 * Sends a grant straight to the chosen occupant's room JID with our current slide, the web
	 * root and a slide list rebuilt from totSlides. The new presenter answers with accept or deny,
	 * both handled in processPacket.
	 */
	public EventType changePresenter(String newPresenter) {
		if(!presenter)
			return EventType.ATTENDING;
		TorvoriaParticipant p = currentParticipantsList.get(newPresenter);
		if(p == null)
			return EventType.NOT_JOINED;
		String peerJID = p.getRoomJid();
		if(peerJID != null) {
			Logger.getInstance().println("XMPP", "Sending PresentationControl to set the new presenter: " + newPresenter + " (" + peerJID + ")");
			PresentationControl control = new PresentationControl();
			control.setFrom(jID);
			control.setTo(peerJID);
			control.setCommand("grant");
			control.setConferenceId(room);
			control.setPresentationId(presentationId);
			control.setCurrentSlide("" + currentSlide);
			control.setWebServerRoot(webServer);
			HashMap<Integer, ArrayList<String>> slides = new HashMap<Integer, ArrayList<String>>();
			// Keys are 1-based and file indices 0-based with four digits. For room r, presentation
			// p and totSlides 2 the map is 1 to r-p-0000.jpg and 2 to r-p-0001.jpg, each marked
			// public.
			for(int i=0; i<totSlides; i++) {
				ArrayList<String> props = new ArrayList<String>();
				props.add(room + "-" + presentationId + "-" + String.format("%04d", i) + ".jpg");
				props.add("public");
				slides.put(i+1, props);
			}
			control.setSlides(slides);
			connection.sendPacket(control);
			return EventType.REQUEST_SENT;
		} else {
			return EventType.NOT_JOINED;
		}
	}
	
	/**
	 * Answers the stored grant. When accepting, a reply goes only to a peer, not to the space
	 * component. The slide count is taken as the highest slide key: keys 1, 2 and 5 give 5.
	 * Refusing sends deny to whoever granted.
	 */
	public EventType acceptHandOn(boolean accepted) {
		/* Start accepting/denying HandOff requests */
		if(accepted) {
			/* Accept presentation hand on */
			if(!isFromSpaceComponent(grant.getFrom())) {
				PresentationControl reply = new PresentationControl();
				reply.setFrom(jID);
				reply.setTo(grant.getFrom());
				reply.setConferenceId(room);
				reply.setPresentationId(grant.getPresentationId());
				reply.setCommand("accept");
				connection.sendPacket(reply);
			}
			/* Find out how many presentation slides there are */
			int num = 0, temp = 0;
			Iterator<Integer> iter = grant.slides.keySet().iterator();
			while(iter.hasNext()) {
				temp = iter.next();
				if(temp > num)
					num = temp;
			}
			presentationId = new String(grant.getPresentationId());
			/* Signal the change of the presenter in the room */
			try {
				// The same fixed marker body is sent to the room when we become presenter through
				// an upload reply. A send failure is only logged.
				muc.sendMessage("TorvoriaWebLitePresenter");
			} catch(XMPPException e1) {
				e1.printStackTrace();
			}
			presenter = true;
			totSlides = num;
			// Built as root/room/id/room-id. For root R, room r and id p it is R/r/p/r-p, and the
			// UI appends the slide suffix.
			String baseUrl = grant.getWebServerRoot() + "/" + room + "/" + presentationId + "/" + room + "-" + presentationId;
			/* Notify the interface */
			handler.onEvent(new TorvoriaPresentationPreloadedEvent(baseUrl, num));
			/* Now go to the current slide */
			triggerPresentation(grant.currentSlide);
		} else {
			/* Refuse presentation hand on */
			PresentationControl reply = new PresentationControl();
			reply.setFrom(jID);
			reply.setTo(grant.getFrom());
			reply.setConferenceId(room);
			reply.setPresentationId(grant.getPresentationId());
			reply.setCommand("deny");
			connection.sendPacket(reply);
		}
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * The answer carries statusUpload presentationsList and is parsed by MetadataHandler in
	 * processPacket into an id-to-name map.
	 */
	public EventType getPreloadedSlides() {
		if(room == null)
			return EventType.NOT_JOINED;
		PresentationUpload upload = new PresentationUpload();
		upload.setFrom(jID);
		upload.setTo("space." + serviceName);
		upload.setConferenceId(room);
		upload.setStatusUpload("getList");
		connection.sendPacket(upload);
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * Only our own running presentation can be stopped, and it is stopped through the same stop
	 * trigger attendees receive.
	 */
	public EventType stopPresentation() {
		if(presentationId == null) {
			return EventType.NO_PRESENTATION;
		} else if(!presenter) {
			return EventType.ATTENDING;
		} else {
			return triggerPresentation("stop");
		}
	}
	
	/**
	 * Clears presenterRequest so the PresentationUpload reply is treated as a file sharing slot
	 * and produces a TorvoriaFileSharingUploadEvent.
	 */
	public EventType getShareFilePermission() {
		presenterRequest = false;
		preloadedRequest = false;
		PresentationUpload upload = new PresentationUpload();
		upload.setFrom(jID);
		upload.setTo("space." + serviceName);
		upload.setConferenceId(room);
		upload.setPresentationId("null");
		upload.setFiletransfer("true");
		upload.setStatusUpload("upload");
		connection.sendPacket(upload);
		return EventType.REQUEST_SENT;
	}
	
	/**
	 * Unlike the other IQs, the conference id here is the full room JID, and the link is offered
	 * to all occupants.
	 */
	public EventType shareFile(String room, String name, String size, String url) {
		ShareFile share = new ShareFile();
		share.setFrom(jID);
		share.setTo("space." + serviceName);
		share.setConferenceId(room + "@conference." + serviceName);
		share.setRequestor(jID);
		share.setUrl(url);
		share.setOriginalFileName(name);
		share.setFileSize(size);
		share.setTarget("all");
		connection.sendPacket(share);
		return EventType.REQUEST_SENT;
	}
	
	public boolean isWhiteboardJoined() {
		return whiteboardJoined;
	}
	
	/**
	 * The UI is woken with a local new event before the join is sent. The port is requested again,
	 * as in joinRoom, and its reply updates fenlanorPort.
	 */
	public EventType joinWhiteboard() {
		if(isWhiteboardJoined()) {
			return EventType.ALREADY_JOINED;
		} else {
			/* Fire up the whiteboard wake up UI */
			Whiteboard wakeup = new Whiteboard();
			wakeup.setCommand("new");
			handler.onEvent(new TorvoriaWhiteboardEvent(wakeup));
			/* Actually join the whiteboard */
			Whiteboard wb = new Whiteboard();
			wb.setFrom(jID);
			wb.setTo("space." + this.serviceName);
			wb.setConferenceID(this.room);
			wb.setCommand("join");
			connection.sendPacket(wb);
			whiteboardJoined = true;
			/* fenlaNor/fenlaNorWB */
			Whiteboard wb2 = new Whiteboard();
			wb2.setCommand("port");
			wb2.setConferenceID(room);
			wb2.setFrom(jID);
			wb2.setTo("space." + this.serviceName);
			connection.sendPacket(wb2);
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * A null whiteboard in the event tells the UI to close its view before the leave command is
	 * sent.
	 */
	public EventType leaveWhiteboard() {
		if(!isWhiteboardJoined()) {
			return EventType.NOT_JOINED;
		} else {
			/* Send a leave command to the whiteboard */
			handler.onEvent(new TorvoriaWhiteboardEvent(null));
			Whiteboard wb = new Whiteboard();
			wb.setFrom(jID);
			wb.setTo("space." + this.serviceName);
			wb.setConferenceID(this.room);
			wb.setCommand("leave");
			connection.sendPacket(wb);
			whiteboardJoined = false;
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Stamps author, addresses and room onto the caller's packet, overwriting any values it
	 * carried.
	 */
	public EventType sendWhiteboardMessage(Whiteboard wb) {
		if(!isWhiteboardJoined()) {
			return EventType.NOT_JOINED;
		} else {
			wb.setAuthor(username);
			wb.setFrom(jID);
			wb.setTo("space." + this.serviceName);
			wb.setConferenceID(this.room);
			connection.sendPacket(wb);
			return EventType.REQUEST_SENT;
		}
	}

	/**
	 * Marks us as creator so that, when the server echoes the create, processPacket requests the
	 * edit token for us instead of joining as a listener.
	 */
	public EventType wysiwygCreate() {
		if(room == null) {
			return EventType.NOT_JOINED;
		} else if(textSessionId != null) {
			return EventType.ALREADY_PRESENTING;
		} else {
			textCreator = true;
			/* Create a text document */
			HtmlEdit create = new HtmlEdit();
			create.setTo("torvoria." + serviceName);
			create.setUser(connection.getUser());
			create.setConferenceId(room);
			create.setAction(HtmlEdit.Action.create);
			connection.sendPacket(create);
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * The id must match the current document. It returns null if we already hold the token and
	 * ALREADY_STARTED if someone else holds it. Otherwise it requests the token, and the accepted
	 * or denied answer arrives as a rammotoken packet.
	 */
	public EventType wysiwygEdit(String id) {
		if(room == null) {
			return EventType.NOT_JOINED;
		} else if(textSessionId == null) {
			return EventType.NO_PRESENTATION;
		} else if(id == null || !id.equals(textSessionId)) {
			return EventType.NO_PRESENTATION;
		} else if(textEditor) {
			return null;
		} else if(textCurrentEditor != null) {
			return EventType.ALREADY_STARTED;
		} else {
			/* Get a permission token to edit the document */
			HtmlEdit edit = new HtmlEdit();
			edit.setTo("torvoria." + serviceName);
			edit.setUser(connection.getUser());
			edit.setId(textSessionId);
			edit.setConferenceId(room);
			edit.setAction(HtmlEdit.Action.rammotoken);
			edit.setPermission(HtmlEdit.Permission.request);
			connection.sendPacket(edit);
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Only the current token holder can release it. Anyone else gets ALREADY_STARTED.
	 */
	public EventType wysiwygRelease(String id) {
		if(room == null) {
			return EventType.NOT_JOINED;
		} else if(textSessionId == null) {
			return EventType.NO_PRESENTATION;
		} else if(id == null || !id.equals(textSessionId)) {
			return EventType.NO_PRESENTATION;
		} else if(!textEditor) {
			return EventType.ALREADY_STARTED;
		} else {
			/* Release the token to edit the document */
			HtmlEdit edit = new HtmlEdit();
			edit.setTo("torvoria." + serviceName);
			edit.setUser(connection.getUser());
			edit.setId(textSessionId);
			edit.setConferenceId(room);
			edit.setAction(HtmlEdit.Action.rammotoken);
			edit.setPermission(HtmlEdit.Permission.release);
			connection.sendPacket(edit);
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Diffs the previous html against the new content wrapped in html tags and sends the patch
	 * text with the next version number. With textLastHtml empty and content hi, the patch inserts
	 * the whole html-wrapped text; version 3 becomes 4 on send. No change means no patch and a
	 * null return.
	 */
	public EventType wysiwygUpdate(String id, String content) {
		if(room == null) {
			return EventType.NOT_JOINED;
		} else if(textSessionId == null) {
			return EventType.NO_PRESENTATION;
		} else if(id == null || !id.equals(textSessionId)) {
			return EventType.NO_PRESENTATION;
		} else if(!textEditor) {
			return EventType.ALREADY_STARTED;
		} else {
			synchronized(textDiffTool) {
				Logger.getInstance().println("XMPP", "Update: " + content);
				/* Prepare a patch and send it */
				Logger.getInstance().println("XMPP", "Preparing patch and sending IQ");
				LinkedList<DiffMatchPatch.Patch> patches = textDiffTool.patch_make(textLastHtml, "<html>" + content + "</html>");
				Logger.getInstance().println("XMPP", "Got " + patches.size() + " patches:");
				if(patches.size() == 0) {
					/* Nothing to do */
					return null;
				}
				/* Dump to check */
				for(DiffMatchPatch.Patch patch : patches) {
					for(DiffMatchPatch.Diff diff : patch.diffs) {
						Logger.getInstance().println("XMPP", "  -- " + diff.text);
					}
				}
				// The base is replaced only after the patch text is made, so the next update diffs
				// against what was just sent.
				textLastPatch = textDiffTool.patch_toText(patches);
				Logger.getInstance().println("XMPP", textLastPatch);
				textLastHtml = new String("<html>" + content + "</html>");
				Logger.getInstance().println("XMPP", "Current text:" + textLastHtml);
				HtmlEdit iq = new HtmlEdit();
				iq.setAction(HtmlEdit.Action.update);
				iq.setUser(connection.getUser());
				iq.setVersion(++textVersion);
				iq.setId(textSessionId);
				iq.setPatch(textLastPatch);
				iq.setTo("torvoria." + connection.getServiceName());
				Logger.getInstance().println("XMPP", "IQ packet: " + iq.toXML());	
				connection.sendPacket(iq);
			}
			return EventType.REQUEST_SENT;
		}
	}
	
	/**
	 * Only the token holder can destroy the document. The reset of local text state happens when
	 * the destroy comes back through processPacket.
	 */
	public EventType wysiwygDestroy(String id) {
		if(room == null) {
			return EventType.NOT_JOINED;
		} else if(textSessionId == null) {
			return EventType.NO_PRESENTATION;
		} else if(id == null || !id.equals(textSessionId)) {
			return EventType.NO_PRESENTATION;
		} else if(!textEditor) {
			return EventType.ALREADY_STARTED;
		} else {
			HtmlEdit edit = new HtmlEdit();
			edit.setTo("torvoria." + serviceName);
			edit.setUser(connection.getUser());
			edit.setId(textSessionId);
			edit.setConferenceId(room);
			edit.setAction(HtmlEdit.Action.destroy);
			connection.sendPacket(edit);
			return EventType.REQUEST_SENT;
		}
	}
	
	public String getTextLastHtml() {
		return textLastHtml;
	}
	
	/**
	 * Builds a fresh list from the MUC occupant lists rather than from the participant maps,
	 * preferring the linked room when it exists. Returns null when not joined, for another room,
	 * or when the room has no occupants.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<TorvoriaParticipant> getParticipants(String room, boolean avatars) {
		ArrayList<TorvoriaParticipant> list = null;
		if(connection == null || !connection.isConnected())
			return list;
		if(muc == null && mucIetf == null)
			return list;
		else if(!room.equals(this.room))
			return list;
		/* Check who is already in the room */
		if(mucIetf != null) {
			/* Check occupants of the IETF room */
			if(mucIetf.getOccupantsCount() > 0) {
				list = new ArrayList<TorvoriaParticipant>();
				/* List who is already in the room */
				Logger.getInstance().println("XMPP", "Occupants already in IETF conference:");
				Iterator<String> occupants = mucIetf.getOccupants();
				while(occupants.hasNext()) {
					String occupant = occupants.next();
					Presence presence = mucIetf.getOccupantPresence(occupant);
					Logger.getInstance().println("XMPP", "  -- " + occupant + " (" + presence + ")");
					TorvoriaParticipant participant = new TorvoriaParticipant(null, presence.getFrom());
					participant.setPresence(presence);
					if(avatars) {
						// Our own entry uses the cached own vCard. Others are looked up by bare
						// JID, and avatars set to false skips these network calls entirely.
						if(participant.getJid().equals(jID))
							participant.setVcard(getOwnVCard());
						else
							participant.setVcard(getUserVCard(participant.getJid().split("/")[0]));
					}
					participant.setCounter(getWhispersCounter(participant.getName()));
					list.add(participant);
				}
			}
		} else if(muc != null) {
			/* Check occupants of the original room */
			if(muc.getOccupantsCount() > 0) {
				list = new ArrayList<TorvoriaParticipant>();
				/* List who is already in the room */
				Logger.getInstance().println("XMPP", "Occupants already in conference:");
				Iterator<String> occupants = muc.getOccupants();
				while(occupants.hasNext()) {
					String occupant = occupants.next();
					Presence presence = muc.getOccupantPresence(occupant);
					Logger.getInstance().println("XMPP", "  -- " + occupant + " (" + presence + ")");
					TorvoriaParticipant participant = new TorvoriaParticipant();
					participant.setPresence(presence);
					if(avatars) {
						if(participant.getJid().equals(jID))
							participant.setVcard(getOwnVCard());
						else
							participant.setVcard(getUserVCard(participant.getJid().split("/")[0]));
					}
					participant.setCounter(getWhispersCounter(participant.getName()));
					list.add(participant);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the live vector, not a copy, and null when not joined to that room.
	 */
	public Vector<String> getEnabledPresenters(String room) {
		if(connection == null || !connection.isConnected())
			return null;
		if(muc == null || !room.equals(this.room))
			return null;
		return enabledPresenters;
	}
	
	/**
	 * Nulling both maps makes addWhisperToHistory ignore messages until joinRoom creates new ones.
	 */
	private void clearWhisperHistory() {
		if(whispersHistory != null)
			whispersHistory = null;
		if(whispersCounter != null)
			whispersCounter = null;
	}
	
	/**
	 * Empty or null arguments are dropped. Only messages whose sender differs from our nick raise
	 * the peer's counter, so for peer bob, a message from bob takes 0 to 1 while our reply to bob
	 * leaves it at 1.
	 */
	private void addWhisperToHistory(String peer, String sender, String message) {
		if(peer == null || peer.equals("") || sender == null || sender.equals("") || message == null || message.equals(""))
			return;
		if(whispersHistory == null || whispersCounter == null)
			return;
		if(!whispersHistory.containsKey(peer))
			whispersHistory.put(peer, new ArrayList<TorvoriaChatroomMessage>());
		if(!sender.equals(name)) {
			if(!whispersCounter.containsKey(peer))
				whispersCounter.put(peer, 1);
			else
				whispersCounter.put(peer, whispersCounter.get(peer) + 1);
		}
		ArrayList<TorvoriaChatroomMessage> msgs = whispersHistory.get(peer);
		TorvoriaChatroomMessage msg = new TorvoriaChatroomMessage();
		msg.setUsername(sender);
		msg.setMessage(message);
		msgs.add(msg);
	}
	
	/**
	 * Returns the live list for that peer, or null when no history exists or no room is joined.
	 */
	public ArrayList<TorvoriaChatroomMessage> getWhispersHistory(String peer) {
		return (whispersHistory == null ? null : whispersHistory.get(peer));
	}
	
	/**
	 * Missing map or peer gives 0, so it can be called for every participant while building lists.
	 */
	public int getWhispersCounter(String peer) {
		/* The lines below are here because when we start browsing the participants list, we ask for the counter values */
		int counter = 0;
		if(whispersCounter != null) {
			Integer x = whispersCounter.get(peer);
			if(x != null)
				counter = whispersCounter.get(peer);
		}
		return counter;
	}
	
	/**
	 * Stores 0 instead of removing the key. It does nothing when no room is joined.
	 */
	public void resetWhispersCounter(String peer) {
		if(whispersCounter != null)
			whispersCounter.put(peer, 0);
	}
	
	/**
	 * Compares the bare part case-insensitively with space. plus serviceName. For serviceName x, a
	 * sender of Space.X/abc matches and space.y does not.
	 */
	private boolean isFromSpaceComponent(String from) {
		if(from == null || serviceName == null)
			return false;
		String bare = from.split("/")[0];
		return bare.equalsIgnoreCase("space." + serviceName);
	}

	/* PacketListener */
	
	@Override
	public void processPacket(Packet packet) {
		// Single dispatch point for all routed stanzas, chosen by instanceof on the provider
		// classes registered in doLogin.
		if(packet == null) {
			Logger.getInstance().println("XMPP", "Got a packet, but it's null??");
			return;
		}
		Logger.getInstance().println("XMPP", "Got a packet: " + packet.toString());
		if(packet instanceof Message) {
			Logger.getInstance().println("XMPP", "Got a Message (room " + room + ")");
			Message message = (Message)packet;
			// Chat-type messages are skipped here because private chats arrive through
			// processMessage via the chat listener.
			if(message.getType() != Message.Type.chat) {
				if(message.getError() != null) {
					XMPPError error = message.getError();
					// A WAIT error is treated as a message the room was not ready for, and the
					// bounced body is resent to the current room, linked or main.
					if(error.getType() == XMPPError.Type.WAIT) {
						/* We got an error sending a previous message: the server probably didn't have enough time to join us to the room, for some reason */
						Logger.getInstance().println("XMPP", "Got an error sending a previous message: " + error.toXML());
						Logger.getInstance().println("XMPP", "  -- Trying to send the message again...");
						Message messageRetry = new Message();
						messageRetry.setFrom(jID);
						messageRetry.setTo(ietf ? mucIetf.getRoom() : muc.getRoom());
						messageRetry.setType(Message.Type.groupchat);
						try {
							if(!ietf)
								muc.sendMessage(message.getBody());
							else
								mucIetf.sendMessage(message.getBody());
						} catch(XMPPException e) {
							e.printStackTrace();
						}
						return;
					}
				}
				String sender = "***";
				// A from address without a resource is the room itself. Apart from skipping
				// bodyless messages, it is only used to unlock a newly created room.
				if(!message.getFrom().contains("/")) {
					/* The room itself sends bodyless messages too, e.g. the subject on join */
					if(message.getBody() == null)
						return;
					// Submitting an empty form of type submit accepts the default configuration,
					// which is the usual way to unlock an instant room. The room matched decides
					// which MUC is confirmed.
					if(message.getBody().contains("room is locked")) {
						try {
							if(message.getFrom().contains(room)) {
								Logger.getInstance().println("XMPP", "Confirming new Torvoria jabber room " + room);
								muc.sendConfigurationForm(new Form("submit"));
							} else if(message.getFrom().contains(roomIetf)) {
								Logger.getInstance().println("XMPP", "Confirming new IETF jabber room " + roomIetf);
								mucIetf.sendConfigurationForm(new Form("submit"));
							}
						} catch(XMPPException e) {
							e.printStackTrace();
						}
					}
				} else {
					sender = message.getFrom().split("/")[1];
					Logger.getInstance().println("XMPP", message.toXML());
					/* TODO Do something useful: process these messages first */
					if(!name.equals(sender)) {
						if(message.getExtensions() == null) {
							Logger.getInstance().println("XMPP", "getExtensions is null");
						} else if(message.getExtensions().isEmpty()) {
							Logger.getInstance().println("XMPP", "getExtensions is empty");
						} else {
							Iterator<PacketExtension> iter = message.getExtensions().iterator();
							while(iter.hasNext()) {
								PacketExtension pe = iter.next();
								if(pe.getNamespace().equals("http://jabber.org/protocol/chatstates")) {
									String state = pe.getElementName();
									Logger.getInstance().println("XMPP", "Received groupchat state: " + sender + " --> " + state);
									if(ietf && message.getFrom().contains(room)) {
										Logger.getInstance().println("XMPP", "  -- Ignoring chat state from hidden Torvoria room (main jabber room is IETF)");
										continue;
									}
									// The extension's element name, such as composing or paused,
									// maps directly onto the ChatState enum.
									handler.onEvent(new TorvoriaChatStateEvent(true, sender, ChatState.valueOf(state)));
								}
							}
						}
					}
					// Messages carrying only a chat state end here without a text event.
					if(message.getBody() == null)
						return;
				}
				Logger.getInstance().println("XMPP", "  -- " + sender + ", " + message.getType() + ": " + message.getBody());
				// In linked mode the main room is hidden, so its text is dropped and only linked
				// room messages reach the UI.
				if(ietf && message.getFrom().contains(room)) {
					Logger.getInstance().println("XMPP", "  -- Ignoring chatroom message from hidden Torvoria room (main jabber room is IETF)");
					return;
				}
				handler.onEvent(new TorvoriaMessageEvent(sender, message.getBody()));
			}
		} else if(packet instanceof Presence) {
			Presence presence = (Presence)packet;
			// Presences that are not from the joined room, such as roster contacts, are passed
			// through as plain presence events.
			if(!ietf) {
				if(room == null || !packet.getFrom().contains(room)) {
					handler.onEvent(new TorvoriaPresenceEvent(presence));
					return;
				}
			} else {
				// In linked mode, presences from the main room are used only to mark who may
				// present, and then return. Our own presence there triggers a scan of that room's
				// existing occupants.
				if(roomIetf == null || !packet.getFrom().contains(roomIetf)) {
					if(packet.getFrom().contains(room) && presence.isAvailable()) {
						String changed = presence.getFrom();
						Logger.getInstance().println("XMPP", "Joined: " + changed + " (Torvoria side room)");
						String[] participant = changed.split("/");
						/* TODO Do something about the presence instead of ignoring it? */
						if(!name.equals(participant[1])) {
							Logger.getInstance().println("XMPP", "  -- " + participant[1] + " can present!");
							enabledPresenters.add(participant[1]);
						} else {
							Logger.getInstance().println("XMPP", "Other occupants already in Torvoria jabber room (" + muc.getOccupantsCount() + "):");
							if(muc.getOccupantsCount() > 0) {
								Iterator<String> occupants = muc.getOccupants();
								while(occupants.hasNext()) {
									String occupant = occupants.next();
									Logger.getInstance().println("XMPP", "  -- " + occupant + " (" + muc.getOccupantPresence(occupant) + ")");
									participant = occupant.split("/");
									Occupant occ = null;
									int timeout = 0;
									// A just-listed occupant may not be resolvable yet. Lookup is
									// retried 5 times with 100 ms sleeps, up to about 500 ms,
									// before it is skipped.
									while(occ == null) {
										occ = muc.getOccupant(occupant);
										if(occ != null)
											break;
										try {
											Thread.sleep(100);
										} catch(InterruptedException e) {
											e.printStackTrace();
										}
										if(++timeout == 5)
											break;
									}
									if(occ == null) {
										Logger.getInstance().println("XMPP", "No occupant for " + occupant + "??");
									} else {
										Logger.getInstance().println("XMPP", "  -- " + occ.getNick() + " --> " + occ.getJid());
										String[] res = occ.getJid().split("/");
										Logger.getInstance().println("XMPP", "  -- -- Resource is " + res[1]);
										if(!name.equals(participant[1])) {
											TorvoriaParticipant p = currentParticipantsList.get(participant[1]);
											if(p == null) {
												Logger.getInstance().println("XMPP", "No participant for " + participant[1] + "?");
												continue;
											}
											Logger.getInstance().println("XMPP", "  -- " + participant[1] + " can present!");
											enabledPresenters.add(participant[1]);
										}
									}
								}
							}
						}
					}
					return;
				}
			}
			// Participant maps change only under this lock, the one joinRoom and leaveRoom hold.
			synchronized(currentParticipantsList) {
				if(presence.isAvailable()) {
					String changed = presence.getFrom();
					Logger.getInstance().println("XMPP", "Joined: " + changed);
					String[] participant = changed.split("/");
					// A nick already in the map is not added again, so repeated available
					// presences (status changes) do not produce repeated join events.
					if(currentParticipantsList.containsKey(participant[1])) {
						Logger.getInstance().println("XMPP", "  -- Not adding " + changed + " again");
					} else {
						String partJid = null;
						/* Get more details on this participant */
						if(presence.getExtensions() == null || presence.getExtensions().isEmpty()) {
							Logger.getInstance().println("XMPP", "  -- No presence extension");
						} else {
							Iterator<PacketExtension> iter = presence.getExtensions().iterator();
							while(iter.hasNext()) {
								PacketExtension pe = iter.next();
								if(pe instanceof MUCUser) {
									MUCUser mu = (MUCUser)pe;
									Logger.getInstance().println("XMPP", "  -- " + mu.getItem().getNick() + " --> " + mu.getItem().getJid());
									String[] resource = mu.getItem().getJid().split("/");
									Logger.getInstance().println("XMPP", "  -- -- Resource is " + resource[1]);
									partJid = mu.getItem().getJid();
									break;
								}
							}
						}
						TorvoriaParticipant p = new TorvoriaParticipant(participant[1], changed);
						p.setJid(partJid);
						p.setPresence(presence);
						p.setCounter(getWhispersCounter(p.getName()));
						// Stored under both the full occupant JID and the nick, so later lookups
						// can use either.
						currentParticipantsList.put(presence.getFrom(), p);
						currentParticipantsList.put(participant[1], p);
						currentParticipantsJid.put(partJid, p);
						// Others may present unless we are in linked mode, where the main room
						// presences must already have enabled the nick.
						if(!name.equals(participant[1]) && (!ietf || enabledPresenters.contains(participant[1]))) {
							Logger.getInstance().println("XMPP", "  -- " + participant[1] + " can present!");
							enabledPresenters.add(participant[1]);
						}
						handler.onEvent(new TorvoriaJoinEvent(participant[1]));
						// When our own presence arrives, the occupant list is read from the MUC,
						// and everyone not yet in the maps is added without a join event, using
						// the same retry and presenter rules as above.
						if(name.equals(participant[1])) {
							int count = 0;
							if(ietf)
								count = mucIetf.getOccupantsCount();
							else
								count = muc.getOccupantsCount();
							Logger.getInstance().println("XMPP", "Other occupants in " + (ietf ? "IETF" : "Torvoria") + " jabber room (" + count + "):");
							if(count > 0) {
								Iterator<String> occupants = null;
								if(ietf)
									occupants = mucIetf.getOccupants();
								else
									occupants = muc.getOccupants();
								while(occupants.hasNext()) {
									String occupant = occupants.next();
									Logger.getInstance().println("XMPP", "  -- " + occupant + " (" + (ietf ? mucIetf.getOccupantPresence(occupant) : muc.getOccupantPresence(occupant)) + ")");
									participant = occupant.split("/");
									Occupant occ = null;
									int timeout = 0;
									while(occ == null) {
										if(ietf)
											occ = mucIetf.getOccupant(occupant);
										else
											occ = muc.getOccupant(occupant);
										if(occ != null)
											break;
										try {
											Thread.sleep(100);
										} catch(InterruptedException e) {
											e.printStackTrace();
										}
										if(++timeout == 5)
											break;
									}
									if(occ == null) {
										Logger.getInstance().println("XMPP", "No occupant for " + occupant + "??");
									} else {
										Logger.getInstance().println("XMPP", "  -- " + occ.getNick() + " --> " + occ.getJid());
										String[] res = occ.getJid().split("/");
										Logger.getInstance().println("XMPP", "  -- -- Resource is " + res[1]);
										// Occupants already added from their own presence keep
										// their existing entry.
										if(currentParticipantsList.containsKey(participant[1])) {
											Logger.getInstance().println("XMPP", " ### Skipping " + participant[1] + " since we already added him/her...");
											TorvoriaParticipant already = currentParticipantsList.get(participant[1]);
											Logger.getInstance().println("XMPP", " ### ### " + already.getJid() + ", " + already.getRoomJid());
											continue;
										}
										TorvoriaParticipant p1 = new TorvoriaParticipant(participant[1], occupant);
										p1.setJid(occ.getJid());
										currentParticipantsList.put(occupant, p1);
										currentParticipantsList.put(participant[1], p1);
										currentParticipantsJid.put(occ.getJid(), p1);
										if(!name.equals(participant[1]) && (!ietf || enabledPresenters.contains(participant[1]))) {
											Logger.getInstance().println("XMPP", "  -- " + participant[1] + " can present!");
											enabledPresenters.add(participant[1]);
										}
									}
								}
							}
						}
					}
				} else {
					// An unavailable presence removes both name keys, the presenter permission and
					// the real JID entry, and emits a leave event. Unknown nicks are ignored.
					String changed = presence.getFrom();
					Logger.getInstance().println("XMPP", "Left: " + changed);
					String[] participant = changed.split("/");
					if(currentParticipantsList.containsKey(participant[1])) {
						enabledPresenters.remove(participant[1]);
						handler.onEvent(new TorvoriaLeaveEvent(participant[1]));
						currentParticipantsList.remove(presence.getFrom());
						currentParticipantsList.remove(participant[1]);
						String partJid = null;
						if(!presence.getExtensions().isEmpty()) {
							Iterator<PacketExtension> iter = presence.getExtensions().iterator();
							while(iter.hasNext()) {
								PacketExtension pe = iter.next();
								if(pe instanceof MUCUser) {
									MUCUser mu = (MUCUser)pe;
									partJid = mu.getItem().getJid();
									break;
								}
							}
						} else {
							Logger.getInstance().println("XMPP", "  -- No presence extension");
						}
						currentParticipantsJid.remove(partJid);
					}
				}
			}
		} else if(packet instanceof ConferenceList) {
			// On remote-server-not-found, the request is retried once with the server's own
			// domain. A second failure finds the names equal and stops.
			Logger.getInstance().println("XMPP", "Got a ConferenceList");
			if(packet.getError() != null) {
				/* FIXME Do something about it */
				Logger.getInstance().println("XMPP", "Error: " + packet.getError().toXML());
				if(packet.getError().getCondition() != null && packet.getError().getCondition().equals("remote-server-not-found")) {
					/* What about our serviceName, which looked just fine? Let's check */
					if(!serviceName.equals(connection.getServiceName())) {
						/* The domain is different: let's try with the default one */
						Logger.getInstance().println("XMPP", "  -- remote-server-not-found, trying to switch from '" + 
							serviceName + "' to '" + connection.getServiceName() + "'");
						serviceName = connection.getServiceName();
						getConferences();
					} else {
						Logger.getInstance().println("XMPP", "  -- remote-server-not-found, but we already switched to the default service name!");
					}
				}
			} else {
				/* Check if this Torvoria server has IETF session support as well */
				Logger.getInstance().println("XMPP", "Requesting RoomAssociations as well...");
				// The associations are fetched right after a successful list, so ietfMappings is
				// ready before the user picks a room to join.
				RoomAssociations assocs = new RoomAssociations();
				assocs.setFrom(jID);
				assocs.setTo("space." + serviceName);
				connection.sendPacket(assocs);
				/* Go on and get the list of conferences */
				ConferenceList list = (ConferenceList)packet;
				Logger.getInstance().println("XMPP", " -- " + packet.toString());
				Logger.getInstance().println("XMPP", " -- " + list.asteriskIp);
				Logger.getInstance().println("XMPP", " -- " + list.focusAsterisk);
				// The number field is a comma-separated list with a trailing separator. For a,b,
				// the last character is dropped, giving a,b, and the split gives a and b.
				if(list.conferenceNumber.contains(",")) {
					String convcl = list.conferenceNumber.substring(0, list.conferenceNumber.length()-1);
					String[] lines = convcl.split(",");
					for(String line : lines)
						Logger.getInstance().println("XMPP", " -- " + line);
					String server = new String(list.focusAsterisk);
					// The focus server named in the list is passed to the handler before the
					// conferences event, but only in the comma branch.
					handler.setAsteriskServer(server);
					handler.onEvent(new TorvoriaConferencesEvent(lines));
				} else {
					String[] lines = new String[1];
					// Without a comma the last character is still dropped, and Math.max keeps an
					// empty string from giving a negative index.
					lines[0] = new String(list.conferenceNumber.substring(0, Math.max(0, list.conferenceNumber.length()-1)));
					handler.onEvent(new TorvoriaConferencesEvent(lines));
				}
			}
		} else if(packet instanceof RoomAssociations) {
			Logger.getInstance().println("XMPP", "Got a RoomAssociations");
			/* Fill the incoming items table */
			RoomAssociations assocs = (RoomAssociations)packet;
			Logger.getInstance().println("XMPP", assocs.toXML());
			// An empty or missing association list leaves the previous mappings untouched.
			if(assocs.getRoomAssociations() == null || assocs.getRoomAssociations().isEmpty()) {
				/* FIXME Do something about it? */
			} else {
				Iterator<?> iter = assocs.getRoomAssociations().keySet().iterator();
				if(ietfMappings == null)
					ietfMappings = new HashMap<String, String>();
				synchronized(ietfMappings) {
					// Each non-empty reply replaces the whole map rather than merging into it.
					ietfMappings.clear();
					while(iter.hasNext()) {
						String localRoom = (String)iter.next();
						RoomAssociations.ConferenceAssociation assoc = assocs.getRoomAssociations().get(localRoom);
						if(assoc != null) {
							Logger.getInstance().println("XMPP", "  -- Service for " + localRoom + " is " + assoc.getServiceName());
							String remoteRoom = assoc.getJabberRoomName();
							ietfMappings.put(new String(localRoom), new String(remoteRoom));
							Logger.getInstance().println("XMPP", "  -- " + localRoom + " --> " + remoteRoom);
						}
					}
				}
			}
		} else if(packet instanceof ConferenceUsers) {
			Logger.getInstance().println("XMPP", "Got a ConferenceUsers");
			/* Go on and get the list of users */
			ConferenceUsers list = (ConferenceUsers)packet;
			Logger.getInstance().println("XMPP", " -- " + packet.toString());
			Logger.getInstance().println("XMPP", " -- " + list.getConferenceId());
			Logger.getInstance().println("XMPP", " -- " + list.getUsers());
			/* Process the list in the right Java format */
			Vector<String> tempList = new Vector<String>();
			// Parses text shaped like a map of lists and keeps the first item of each list. For
			// {1=[Alice, a], 2=[Bob, b]} the braces are stripped, the split on ], gives 1=[Alice,
			// a and 2=[Bob, b, and the part after =[ up to the first comma yields Alice and Bob.
			if(list.getUsers().contains("{")) {
				Logger.getInstance().println("XMPP", " -- -- Parsing the list");
				String users = list.getUsers().substring(1, list.getUsers().length()-1);
				Logger.getInstance().println("XMPP", " -- -- -- " + users);
				String[] tokens = users.split("], ");
				for(String token : tokens) {
					Logger.getInstance().println("XMPP", " -- -- -- Parsing token: " + token);
					String attributes = token.split("=\\[")[1];
					Logger.getInstance().println("XMPP", " -- -- -- Attributes: " + attributes);
					String display = attributes.split(", ")[0];
					Logger.getInstance().println("XMPP", " -- -- -- Display: " + display);
					tempList.add(display);
				}
			}
			// No event is emitted for an empty or unparsable list.
			if(!tempList.isEmpty()) {
				int count = tempList.size();
				String[] usersList = new String[count];
				Iterator<String> iter = tempList.iterator();
				count = 0;
				while(iter.hasNext()) {
					usersList[count] = new String(iter.next());
					count++;
				}
				Logger.getInstance().println("XMPP", " -- -- Built the event list (" + tempList.size() + "/" + usersList.length + ")");
				handler.onEvent(new TorvoriaUsersEvent(list.getConferenceId(), usersList));
			}
		} else if(packet instanceof PresentationUpload) {
			Logger.getInstance().println("XMPP", "Got a PresentationUpload");
			PresentationUpload upload = (PresentationUpload)packet;
			Logger.getInstance().println("XMPP", upload.toXML());
			/* If this is the updated list of preloaded presentations, process it */
			if(upload.getStatusUpload() != null && upload.getStatusUpload().equalsIgnoreCase("presentationsList")) {
				Logger.getInstance().println("XMPP", "  -- We got a list of preloaded presentations");
				String xmlContent = upload.getPresentationsList();
				try {
					MetadataHandler mdh = new MetadataHandler();
					XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					/* Don't resolve external entities in the server-provided list */
					try {
						// External entity resolution is turned off so the parser reads only the
						// string content. If the parser does not support the feature, the error is
						// logged and parsing continues.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch(SAXException e) {
						e.printStackTrace();
					}
					xr.setContentHandler(mdh);
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(xmlContent));
					xr.parse(is);
					Logger.getInstance().println("XMPP", "PresentationsList: " + mdh.info.size());
					handler.onEvent(new TorvoriaPresentationListEvent(mdh.info));
				} catch(ParserConfigurationException e) {
					e.printStackTrace();
				} catch(SAXException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
			} else {
				/* If we asked for presentation permission, wait for the presentation upload packet */
				targetServer = upload.getTargetServer();
				if(webServer == null || !webServer.equals(upload.getTargetServer())) {
					webServer = new String(upload.getTargetServer());
					Logger.getInstance().println("XMPP", "  -- Updating webServer: " + webServer);
				}
				// presenterRequest, set by getPresenterPermission or cleared by
				// getShareFilePermission, decides between becoming presenter and getting a file
				// sharing slot.
				if(presenterRequest) {
					/* This was a request to be the presenter */
					presentationId = upload.getPresentationId();
					/* Send a MUC message to signal the change of the presenter */
					try {
						muc.sendMessage("TorvoriaWebLitePresenter");
					} catch(XMPPException e1) {
						e1.printStackTrace();
					}
					presenter = true;
					if(preloadedRequest)
						Logger.getInstance().println("XMPP", "Preloaded request");
					handler.onEvent(new TorvoriaPresentationUploadEvent(presentationId, targetServer));
				} else {
					/* This was a request to share a local file */
					handler.onEvent(new TorvoriaFileSharingUploadEvent(upload.getPresentationId(), targetServer));
				}
			}
		} else if(packet instanceof PresentationTrigger) {
			Logger.getInstance().println("XMPP", "Got a PresentationTrigger");
			/* We're getting new presentation slides */
			PresentationTrigger trigger = (PresentationTrigger)packet;
			Logger.getInstance().println("XMPP", "  -- " + trigger.conferenceId);
			Logger.getInstance().println("XMPP", "  -- " + trigger.presentationId);
			Logger.getInstance().println("XMPP", "  -- " + trigger.slideNumber);
			Logger.getInstance().println("XMPP", "  -- " + trigger.slideURL);
			Logger.getInstance().println("XMPP", "  -- " + trigger.webServerRoot);
			Logger.getInstance().println("XMPP", "  -- " + trigger.presenter);
			Logger.getInstance().println("XMPP", "  -- " + trigger.scribe);
			// Any slide URL other than stop updates the current slide. The presentation id is
			// adopted only when none is running, so a trigger for another id does not replace it.
			if(trigger.slideURL != null && !trigger.slideURL.equals("stop")) {
				/* If we don't have a presentation running yet, it's a new session */
				if(presentationId == null) {
					presentationId = trigger.getPresentationId();
					Logger.getInstance().println("XMPP", "New presentation: " + presentationId);
				}
				/* Current slide indicated */
				Logger.getInstance().println("XMPP", "  -- Current slide: " + trigger.slideNumber);
				currentSlide = Integer.parseInt(trigger.slideNumber);
				// The slide URL is the web root and relative path concatenated with no separator
				// added.
				currentUrl = new String(trigger.webServerRoot + trigger.slideURL);
				/* The webServer may be sent dynamically: check that anyway, and update it if needed */
				if(webServer == null || !webServer.equals(trigger.webServerRoot)) {
					webServer = new String(trigger.webServerRoot);
					Logger.getInstance().println("XMPP", "  -- -- Updating webServer: " + webServer);
				}
				/* Notify the interface */
				handler.onEvent(new TorvoriaPresentationTriggerEvent(presentationId, currentSlide, currentUrl, trigger.presenter, trigger.scribe));
			} else {
				/* This is the server telling us to stop the presentation */
				presenter = false;
				presentationId = null;
				targetServer = null;
				currentSlide = 0;
				currentUrl = null;
				Logger.getInstance().println("XMPP", "  -- Presentation stopped");
				handler.onEvent(new TorvoriaPresentationTriggerEvent(null, 0, null, null, null));
			}
		} else if(packet instanceof PresentationControl) {
			Logger.getInstance().println("XMPP", "Got a PresentationControl");
			/* We're requested to grant another peer to be the new presentation owner */
			PresentationControl control = (PresentationControl)packet;
			// Commands: grant offers us the presenter role, accept and deny answer our own
			// changePresenter, and revoke is only forwarded.
			if(control.command != null) {
				if(control.command.equals("grant")) {
					// A grant from the space component is the answer to a preloaded presentation
					// request and is accepted at once. A grant from a peer is stored and shown to
					// the user, who answers through acceptHandOn.
					if(isFromSpaceComponent(control.getFrom())) {
						/* The 'grant' is really a preloaded presentations 'accept' request */
						Logger.getInstance().println("XMPP", "  -- Preloaded presentation is ready");
						/* Accept the presentation hand on */
						grant = control;
						acceptHandOn(true);
					} else {
						/* We were requested to 'grant' the presentation manually */
						Logger.getInstance().println("XMPP", "  -- Presentation granted to us by " + control.getFrom());
						/* Ask the user whether to accept or not */
						grant = control;
						handler.onEvent(new TorvoriaPresentationControlEvent(control.getFrom(), control.command));
					}
				} else if(control.command.equals("accept")) {
					Logger.getInstance().println("XMPP", "Presentation Control accepted by peer");
					/* Reset the status in our side */
					presenter = false;
					targetServer = null;
					currentSlide = 0;
					totSlides = 0;
					currentUrl = null;
					handler.onEvent(new TorvoriaPresentationControlEvent(control.getFrom(), control.command));
				} else if(control.command.equals("deny")) {
					/* Leave this decision to the controller */
					handler.onEvent(new TorvoriaPresentationControlEvent(control.getFrom(), control.command));
				} else if(control.command.equals("revoke")) {
					/* Simply notify the interface */
					handler.onEvent(new TorvoriaPresentationControlEvent(control.getFrom(), control.command));
				} else {
					Logger.getInstance().println("XMPP", "  -- Unhandled command " + control.command);
					/* FIXME Do something about it, maybe? */
				}
			}
		} else if(packet instanceof ShareFile) {
			/* Someone else shared a file, the URL of the file has been shared with the room */
			Logger.getInstance().println("XMPP", "Got a ShareFile request");
			ShareFile share = (ShareFile)packet;
			/* Process the trigger and notify the UI */
			String sharedBy = null, name = null, size = null, url = null;
			// A requestor found in the real JID map is shown by nick. Otherwise the part before @
			// is shown.
			if(currentParticipantsJid.containsKey(share.getRequestor())) {
				/* Easy, we know who sent this */
				sharedBy = currentParticipantsJid.get(share.getRequestor()).getName();
			} else {
				/* Try to figure out who sent it from the jid as well... */
				sharedBy = share.getRequestor().split("@")[0];
			}
			name = share.getOriginalFileName();
			size = share.getFileSize();
			url = share.getUrl();
			handler.onEvent(new TorvoriaFileSharingTriggerEvent(sharedBy, name, size, url));
		} else if(packet instanceof ReInvite) {
			Logger.getInstance().println("XMPP", "Got a ReInvite packet");
			/* Get this jabber packet, since it may contain BFCP info for a SDP reinvite or some fenlaNor ports */
			ReInvite reinvite = (ReInvite)packet;
			// The BFCP block and the port block are independent, and one packet may carry both.
			if(reinvite.bfcpServerPort != null) {
				/* The ReInvite packet may contain the BFCP server port, in order to do a SDP re-INVITE */
				Logger.getInstance().println("XMPP", "  -- BFCP: port=" + reinvite.bfcpServerPort);
				Logger.getInstance().println("XMPP", "  --   conferenceID=" + reinvite.conferenceId + ", " +
					"userID=" + reinvite.userId);
				Logger.getInstance().println("XMPP", "  --   audio=" + reinvite.audio + ", video=" + reinvite.video + ", fenlanor=" + reinvite.fenlanor);
				handler.onEvent(new TorvoriaBfcpEvent(reinvite.bfcpServerPort, reinvite.userId, reinvite.audio, reinvite.video, reinvite.fenlanor));
			}
			/* The ReInvite packet may contain the fenlaNor PORT for this conference */
			if(reinvite.fenlaNorPktPort != null) {
				Logger.getInstance().println("XMPP", "  -- FENLANOR: port=" + reinvite.fenlaNorPktPort);
				// The port text is parsed as a decimal int and becomes the room's current port
				// until leaveRoom sets it back to 0.
				fenlanorPort = Integer.parseInt(reinvite.fenlaNorPktPort);
				Logger.getInstance().println("XMPP", "  -- Polling-related: fenlanor port for conference " + room + " is " + fenlanorPort);
				handler.onEvent(new TorvoriaFenlanorEvent(fenlanorPort));
			}
		} else if(packet instanceof AsteriskStatus) {
			// Up, down and unknown status values are only logged. No event reaches the UI.
			String status = ((AsteriskStatus)packet).getStatus();
			if(status != null) {
				if(status.equalsIgnoreCase("up")) {
					/* FIXME Do something about it! */
					Logger.getInstance().println("XMPP", "Asterisk is back! '" + status + "'");
				} else if(status.equalsIgnoreCase("down")) {
					/* FIXME Do something about it! */
					Logger.getInstance().println("XMPP", "Asterisk has gone away... '" + status + "'");
				} else {
					/* Unhandled event, should not happen */
					Logger.getInstance().println("XMPP", "Unknown AsteriskStatus '" + status + "'");
				}
			}
		} else if(packet instanceof Streaming) {
			Streaming streaming = (Streaming)packet;
			String confId = streaming.getConferenceId();
			String streamStatus = streaming.getStatus();
			Logger.getInstance().println("XMPP", "Streaming: conference " + confId + ", " + streamStatus);
			// Stopped sends a stream-off event. Otherwise only the RTSP address is forwarded to
			// the UI, and the RTMP and HTML5 addresses are only logged.
			if(streamStatus != null && streamStatus.equalsIgnoreCase("stopped")) {
				handler.onEvent(new TorvoriaRtspEvent(false, null));
			} else {
				if(streaming.getRtsp() != null) {
					Logger.getInstance().println("XMPP", "RTSP stream in room " + confId + " is " + streaming.getRtsp());
					handler.onEvent(new TorvoriaRtspEvent(true, streaming.getRtsp()));
				}
				if(streaming.getRtmp() != null) {
					Logger.getInstance().println("XMPP", "RTMP stream in room " + confId + " is " + streaming.getRtmp());
				}
				if(streaming.getHtml5() != null) {
					Logger.getInstance().println("XMPP", "HTTP/HTML5 stream in room " + confId + " is " + streaming.getHtml5());
				}
			}
		} else if(packet instanceof Version) {
			Logger.getInstance().println("XMPP", "Got a Version request");
			/* Reply to the version request */
			Version request = (Version)packet;
			// Only a request is answered, with fixed capability flags where 1 marks a supported
			// feature and 0 an unsupported one.
			if(request.status != null && request.status.equals("request")) {
				Version version = new Version();
				version.setBfcp("1");
				version.setCCMP("0");
				version.setDesktop("0");
				version.setFilesharing("1");
				version.setPresentation("1");
				version.setWb("1");
				version.setFrom(jID);
				version.setTo("torvoria." + serviceName);
				Logger.getInstance().println("XMPP", "  -- Sending reply: " + version.toXML());
				connection.sendPacket(version);
			}
		} else if(packet instanceof Whiteboard) {
			Logger.getInstance().println("XMPP", "Got a Whiteboard");
			Whiteboard wb = (Whiteboard)packet;
			if(wb.getCommand() != null && !wb.getCommand().equals("")) {
				// A port answer updates fenlanorPort. Every other non-empty command is forwarded
				// to the whiteboard UI.
				if(wb.getCommand().equals("port")) {
					/* We've just received the fenlaNorWB port! */
					fenlanorPort = Integer.parseInt(wb.getPort());
					Logger.getInstance().println("XMPP", "  -- Polling-related: fenlanor port for conference " + room + " is " + fenlanorPort);
					handler.onEvent(new TorvoriaFenlanorEvent(fenlanorPort));
				} else {
					handler.onEvent(new TorvoriaWhiteboardEvent(wb));
				}
			}
		} else if(packet instanceof Feedback) {
			Logger.getInstance().println("XMPP", "Got a Feedback");
			Logger.getInstance().println("XMPP", packet.toXML());
			Feedback feedback = (Feedback)packet;
			// Feedback is shown only for authors found in the real JID map, under their nick.
			if(feedback.getAuthor() != null && currentParticipantsJid != null && currentParticipantsJid.containsKey(feedback.getAuthor())) {
				TorvoriaParticipant p = currentParticipantsJid.get(feedback.getAuthor());
				if(p != null)
					handler.onEvent(new TorvoriaFeedbackEvent(p.getName(), feedback.getState()));
			}
		} else if(packet instanceof HtmlEdit) {
			Logger.getInstance().println("XMPP", "Got a HtmlEdit");
			Logger.getInstance().println("XMPP", packet.toXML());
			HtmlEdit edit = (HtmlEdit)packet;
			// Packets without action, user or id are logged and dropped, and so are those from
			// users outside the real JID map.
			if(edit.getAction() == null) {
				Logger.getInstance().println("XMPP", "  -- No action??");
				/* FIXME Do something about it? */
			} else if(edit.getUser() == null) {
				Logger.getInstance().println("XMPP", "  -- No user??");
				/* FIXME Do something about it? */
			} else if(edit.getId() == null) {
				Logger.getInstance().println("XMPP", "  -- No id??");
				/* FIXME Do something about it? */
			} else if(currentParticipantsJid != null && currentParticipantsJid.containsKey(edit.getUser())) {
				// A create makes that document current. We request the token if we asked for the
				// creation, and otherwise join as a listener. Both paths emit the same create
				// event.
				if(edit.getAction() == HtmlEdit.Action.create) {
					textSessionId = new String(edit.getId());
					TorvoriaParticipant p = currentParticipantsJid.get(edit.getUser());
					if(p != null) {
						textCreatedBy = new String(p.getName());
						textVersion = edit.getVersion();
						textCurrentEditor = null;
						/* If we're creators, ask to be editors */
						if(textCreator) {
							textJustJoined = false;
							textEditor = false;
							wysiwygEdit(textSessionId);
							handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.create, p.getName(), textSessionId));
						} else {
							textJustJoined = true;
							textEditor = false;
							/* Join the session as listeners */
							HtmlEdit join = new HtmlEdit();
							join.setTo("torvoria." + serviceName);
							join.setId(textSessionId);
							join.setAction(HtmlEdit.Action.join);
							join.setUser(connection.getUser());
							connection.sendPacket(join);
							handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.create, p.getName(), textSessionId));
						}
						Logger.getInstance().println("XMPP", "New text document created by " + textCreatedBy + ": " + textSessionId);
					}
				} else if(edit.getAction() == HtmlEdit.Action.rammotoken) {
					// An accepted permission names the new editor and sets textEditor only when
					// the token is ours. Any other permission clears the editor for everyone.
					if(edit.getPermission() == null) {
						/* FIXME Do something about it? */
						Logger.getInstance().println("XMPP", "  -- No permission??");
					} else {
						Logger.getInstance().println("XMPP", "Permission on document " + textSessionId + " changed: " +
							edit.getPermission().name() + " (" + currentParticipantsJid.get(edit.getUser()) + ")");
						if(edit.getPermission() == HtmlEdit.Permission.accepted) {
							TorvoriaParticipant p = currentParticipantsJid.get(edit.getUser());
							if(p != null) {
								textCurrentEditor = p.getName();
								if(edit.getUser().equals(connection.getUser())) {
									/* We're the ones who just got a permission token! */
									textEditor = true;
								} else {
									textEditor = false;
								}
								handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.rammotoken, textCurrentEditor, null));
							}
						} else {
							textCurrentEditor = null;
							textEditor = false;
							handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.rammotoken, null, null));
						}
					}
				} else if(edit.getAction() == HtmlEdit.Action.update) {
					// Our own update echoes are ignored. Others are accepted only from the current
					// editor, except the first update after joining as listener, which is accepted
					// from anyone so the late joiner gets the text.
					if(edit.getUser().equals(connection.getUser())) {
						/* We're the author, ignore */
						Logger.getInstance().println("XMPP", "  -- Ignoring update (we're the authors)");
					} else {
						TorvoriaParticipant p = currentParticipantsJid.get(edit.getUser());
						if(p != null) {
							if(!p.getName().equals(textCurrentEditor) && !textJustJoined) {
								/* Somebody other than the current editor */
								Logger.getInstance().println("XMPP", "  -- Ignoring update (editor is " + textCurrentEditor + ", " +
										"update was sent by " + edit.getUser());
							} else {
								if(textJustJoined)
									textJustJoined = false;
								Logger.getInstance().println("XMPP", "Update available for document " + textSessionId + ": rev" + edit.getVersion() +
									" (" + currentParticipantsJid.get(edit.getUser()) + ")");
								Logger.getInstance().println("XMPP", edit.getPatch());
								if(edit.getPatch() == null || edit.getPatch().equals("")) {
									/* FIXME No patch?? */
									Logger.getInstance().println("XMPP", "  -- No patch??");
								} else {
									// An update for a document we have not seen yet means we
									// joined mid-session, so the sender is taken as creator and
									// editor.
									if(textSessionId == null) {
										/* Just joined */
										textCreator = false;
										textEditor = false;
										textCurrentEditor = p.getName();
										textSessionId = new String(edit.getId());
										textCreatedBy = new String(p.getName());
										handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.create, textCreatedBy, textSessionId));
									}
									/* Got a patch, process it */
									synchronized(textDiffTool) {
										// Patches are applied to the stored text, and the result
										// replaces it even if some hunks failed; the per-hunk
										// results are only logged. The new text and version go to
										// the UI.
										textVersion = edit.getVersion();
										LinkedList<DiffMatchPatch.Patch> patches = (LinkedList<DiffMatchPatch.Patch>)textDiffTool.patch_fromText(edit.getPatch());
										/* Dump to check */
										for(DiffMatchPatch.Patch patch : patches) {
											for(DiffMatchPatch.Diff diff : patch.diffs) {
												Logger.getInstance().println("XMPP", "  -- " + diff.text);
											}
										}
										String oldText = textLastHtml;
										Object[] result = textDiffTool.patch_apply(patches, oldText);
										String newText = (String)result[0];
										boolean[] effect = (boolean[])result[1];
										Logger.getInstance().println("XMPP", "Result of patch: " + effect.length);
										/* New version */
										Logger.getInstance().println("XMPP", "  -- New Text: " + newText);
										for(int i=0; i<effect.length; i++) {
											Logger.getInstance().println("XMPP", "  -- Patch " + i + " was " + (effect[i] ? "ok" : "NOT ok"));
										}
										Logger.getInstance().println("XMPP", "Setting new text...");
										textLastHtml = new String(newText);
										handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.update, newText, ""+textVersion));
									}
								}
							}
						}
					}
				} else if(edit.getAction() == HtmlEdit.Action.destroy) {
					/* A document has been deleted, reset the client */
					if(currentParticipantsJid.get(edit.getUser()).getName().equals(textCurrentEditor)) {
						// A destroy resets the text state only when it comes from the current
						// editor, matching the editor-only rule in wysiwygDestroy.
						textJustJoined = false;
						textCreatedBy = null;
						textCreator = false;
						textEditor = false;
						textCurrentEditor = null;
						textSessionId = null;
						textVersion = 0;
						textLastHtml = "";
						textLastPatch = null;
						handler.onEvent(new TorvoriaWysiwygEvent(HtmlEdit.Action.destroy, null, null));
					}
				} else if(edit.getAction() == HtmlEdit.Action.error) {
					/* Got an error */
					Logger.getInstance().println("XMPP", "Got an error! " + edit.getExtra());
				}
			}
		}
	}
	
	/* ConnectionListener */
	
	@Override
	public void connectionClosed() {
		// Also fires after our own disconnect in doLogout, so the UI sees a disconnected event
		// with a null reason then too.
		Logger.getInstance().println("XMPP", "Connection closed!");
		handler.onEvent(new TorvoriaDisconnectedEvent(null));
	}
	
	@Override
	public void connectionClosedOnError(Exception e) {
		Logger.getInstance().println("XMPP", "Connection closed on error! " + e.toString());
		// The exception's message becomes the reason shown to the UI.
		handler.onEvent(new TorvoriaDisconnectedEvent(e.getLocalizedMessage()));
	}
	
	/**
	 * Reconnection is disabled in doLogin, so these callbacks only log.
	 */
	@Override
	public void reconnectingIn(int seconds) {
		Logger.getInstance().println("XMPP", "Reconnecting in " + seconds + " seconds");
	}
	
	@Override
	public void reconnectionFailed(Exception e) {
		Logger.getInstance().println("XMPP", "Reconnection failed! " + e.toString());
	}
	
	@Override
	public void reconnectionSuccessful() {
		Logger.getInstance().println("XMPP", "Reconnection successful!");
	}
	
	/* SubjectUpdatedListener */
	
	@Override
	public void subjectUpdated(String subject, String from) {
		// A subject set by the bare room JID is ignored. Others appear as a system line with ***
		// as sender, naming the nick that changed it.
		Logger.getInstance().println("XMPP", "Subject has been updated by " + from + ": " + subject);
		/* A subject from the bare room JID (e.g. on join) was changed by nobody in the room */
		if(!from.contains("/"))
			return;
		handler.onEvent(new TorvoriaMessageEvent("***", from.split("/")[1] + " has changed the subject to: " + subject));
	}
	
	/* ChatStateListener */
	
	@Override
	public void stateChanged(Chat chat, ChatState state) {
		// Private chat states are forwarded only while a room (linked or main) is joined and only
		// from known occupants, keyed by the occupant JID the chat was opened with.
		Logger.getInstance().println("XMPP", "Received chat state: " + chat.getParticipant() + " (" + chat + ") --> " + state);
		if(!ietf) {
			if(room == null) {
				Logger.getInstance().println("XMPP", "  -- Ignoring chat states from people when out of a room");
				return;
			}
		} else {
			if(roomIetf == null) {
				Logger.getInstance().println("XMPP", "  -- Ignoring chat states from people when out of an IETF room");
				return;
			}
		}
		// The chat participant must be a key of currentParticipantsList, which holds full occupant
		// JIDs as well as nicks.
		if(!currentParticipantsList.containsKey(chat.getParticipant())) {
			Logger.getInstance().println("XMPP", "  -- Ignoring chat messages from people outside of this room");
		} else {
			if(chat.getParticipant().contains("/")) {
				String sender = chat.getParticipant().split("/")[1];
				handler.onEvent(new TorvoriaChatStateEvent(false, sender, state));
			} else {
				Logger.getInstance().println("XMPP", "  -- Ignoring chat messages, invalid message (no sender)");
			}
		}
	}
	
	/* MessageListener */
	
	@Override
	public void processMessage(Chat chat, Message message) {
		// Private messages from room occupants are stored under the sender's nick, so the unread
		// counter rises, and forwarded to the UI. Bodyless messages such as bare chat states are
		// skipped.
		Logger.getInstance().println("XMPP", "New message received: " +
			chat.getParticipant() + " (" + chat + ") --> " + message.toXML());
		if(!ietf) {
			if(room == null) {
				Logger.getInstance().println("XMPP", "  -- Ignoring chat messages from people when out of a room");
				return;
			}
		} else {
			if(roomIetf == null) {
				Logger.getInstance().println("XMPP", "  -- Ignoring chat messages from people when out of an IETF room");
				return;
			}
		}
		if(!currentParticipantsList.containsKey(message.getFrom())) {
			Logger.getInstance().println("XMPP", "  -- Ignoring chat messages from people outside of this room");
		} else {
			if(message.getFrom().contains("/")) {
				String sender = message.getFrom().split("/")[1];
				if(message.getBody() != null) {
					addWhisperToHistory(sender, sender, message.getBody());
					handler.onEvent(new TorvoriaPrivateMessageEvent(sender, message.getBody()));
				}
			} else {
				Logger.getInstance().println("XMPP", "  -- Ignoring chat messages, invalid message (no sender)");
			}
		}
	}
	
	/* ChatManagerListener */
	
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Chats opened by others get this instance as message listener here. Chats we create
		// already get it through createChat in sendPrivateMessage.
		Logger.getInstance().println("XMPP", "Chat created: " + chat.getParticipant() +
			" (" + chat + ") -- " + chat.getThreadID() + " (locally=" + createdLocally + ")");
		if(!createdLocally) {
			/* Added chat by some other user, add listener as well */
			chat.addMessageListener(this);
		}
		if(currentChats != null)
			currentChats.put(chat.getParticipant(), chat);
	}
	
	/* Innerclass to handle the metadata of the presentations */
	
	private class MetadataHandler extends DefaultHandler {
		/**
		 * Maps each file id to its display name. A repeated id keeps the last name seen.
		 */
		public HashMap<String, String> info = new HashMap<String, String>();
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)  throws SAXException {
			// Matches on either local or qualified name, since which one is filled depends on
			// whether the parser is namespace aware.
			if((localName != null && localName.equals("file")) || (qName != null && qName.equals("file"))) {
				String id = new String(attributes.getValue("id"));
				String name = new String(attributes.getValue("name"));
				info.put(id, name);
			}
		}
	}
}
