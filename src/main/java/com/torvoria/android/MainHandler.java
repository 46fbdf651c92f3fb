package com.torvoria.android;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

import com.torvoria.android.helper.DownloadListener;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaChatroomMessage;
import com.torvoria.android.helper.TorvoriaParticipant;
import com.torvoria.android.sip.TorvoriaJain;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.XmppService.EventType;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;
import com.torvoria.android.xmpp.iq.Whiteboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.TransportNotSupportedException;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The central Conversation class.
 * 
 * This is the central class of the Conversation for Android testing
 * application. It takes care of intializing the needed Android components
 * and interfacing with them.
 *
 */
public class MainHandler extends Application implements XmppListener, DownloadListener {
	/** The main handler listeners */
	private Vector<XmppListener> listeners = null;
	/** The download handler listeners */
	private Vector<DownloadListener> downloadListeners = null;
	/** The XmppService handler */
	private XmppService xmppService = null;
	/** Whether or not the XmppService has been started */
	private boolean serviceStarted = false;
	/** The list of rooms to join automatically (if any) */
	private String autojoin = null;
	/** The name of an eVC to join */
	private String name = null;

	/** The IP address of the PBX server (if any) */
	private String asteriskServer = null;

	/** Nickname of the currently selected private chat */
	private String currentPvtChat = null;
	
	/** Boolean knowing whether avatars are handled */
	private boolean avatars = false;
	
	/** Boolean knowing whether images have to be stored locally (cache) */
	private boolean cache = false;
	
	/* Login information */
	private String username = null;
	private String password = null;
	private String server = null;
	
	/* Login related */
	private boolean serviceConnected = false;

	/* Cooperation tools enabled */
	private boolean mediaSet = false;
	/**
	 * Tool flags for the next call. They are set through enableMedia/enableMedium and cleared on
	 * logout and stop.
	 */
	private boolean slidesEnabled = false;
	private boolean wysiwygEnabled = false;
	private boolean wbEnabled = false;
	private boolean pollEnabled = false;
	private boolean fileEnabled = false;
	private boolean desktopEnabled = false;
	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean cobrowseEnabled = false;
	private boolean dicomEnabled = false;
	private boolean html5Enabled = false;
	private boolean webrtcEnabled = false;
	private boolean boredEnabled = false;
	
	/*
	 * Network awareness fields
	 */
	private boolean mReceiversRegistered = false;
	/**
	 * Created while the Application is being constructed, so it is bound to that thread's Looper;
	 * the connectivity receiver registered with it in onCreate runs its onReceive there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Logs every connectivity change and, when no network is connected any more, logs out
	 * of XMPP and tells listeners the session is gone.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			Logger.getInstance().println("CNVT", context.getPackageName() +
					": " + intent.getAction());
			boolean disconnected = false;
			if(intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO) != null) {
				NetworkInfo info = (NetworkInfo)intent.
						getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if(info == null) {
					Logger.getInstance().println("CNVT", "networkInfo: No network connectivity");
					return;
				}
				Logger.getInstance().println("CNVT", "networkInfo: Network connectivity");
				Logger.getInstance().println("CNVT", "  --> Available:     " + info.isAvailable());
				Logger.getInstance().println("CNVT", "  --> Connected:     " + info.isConnected());
				// Only full connection counts: a network that is still connecting is treated as
				// disconnected.
				disconnected = !(info.isConnected());
				Logger.getInstance().println("CNVT", "  --> Connected/ing: " + info.isConnectedOrConnecting());
				Logger.getInstance().println("CNVT", "  --> Failover:      " + info.isFailover());
				Logger.getInstance().println("CNVT", "  --> Roaming:       " + info.isRoaming());
				Logger.getInstance().println("CNVT", "  --> " + info.getType() + " (" + info.getTypeName() + ")");
				Logger.getInstance().println("CNVT", "  ----> " + info.getSubtype() + " (" + info.getSubtypeName() + ")");
			}
			Logger.getInstance().println("CNVT", "isFailover: " +
					intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false));
			if(intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO) != null) {
				NetworkInfo info = (NetworkInfo)intent.
						getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				if(info == null) {
					Logger.getInstance().println("CNVT", "otherNetwork: No network connectivity");
					return;
				}
				Logger.getInstance().println("CNVT", "otherNetwork: Network connectivity");
				Logger.getInstance().println("CNVT", "  --> Available:     " + info.isAvailable());
				Logger.getInstance().println("CNVT", "  --> Connected:     " + info.isConnected());
				// When the broadcast carries both network infos, this second one overwrites the
				// earlier result, so the other network's state decides whether we treat the link
				// as down.
				disconnected = !(info.isConnected());
				Logger.getInstance().println("CNVT", "  --> Connected/ing: " + info.isConnectedOrConnecting());
				Logger.getInstance().println("CNVT", "  --> Failover:      " + info.isFailover());
				Logger.getInstance().println("CNVT", "  --> Roaming:       " + info.isRoaming());
				Logger.getInstance().println("CNVT", "  --> " + info.getType() + " (" + info.getTypeName() + ")");
				Logger.getInstance().println("CNVT", "  ----> " + info.getSubtype() + " (" + info.getSubtypeName() + ")");
			}
			Logger.getInstance().println("CNVT", "noConnectivity: " +
					intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			Logger.getInstance().println("CNVT", "reason: " +
					intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
			Logger.getInstance().println("CNVT", "extraInfo: " +
					intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
			// Only a live XMPP session is torn down, and only when no network is left: the network
			// that went may be a secondary one. logout() clears serviceConnected, so later
			// connectivity broadcasts for the same outage skip this block.
			if(disconnected && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
					&& xmppService != null && serviceConnected) {
				if(xmppService.isConnected()) {
					Logger.getInstance().println("CNVT", "XMPP " +
							logout().name());
					// Simulate that we got a DISCONNECTED event
					onEvent(new TorvoriaServiceEvent(
							XmppService.EventType.DISCONNECTED));
				}
			}
		}
	};
	
	/**
	 * Adds a new listener for XMPP-related events.
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(XmppListener listener) {
		Logger.getInstance().println("Main", "Adding a new listener");
		// Guards the listener Vector against changes while onEvent is iterating over it.
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes an existing listener for XMPP-related events.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeListener(XmppListener listener) {
		Logger.getInstance().println("Main", "Removing a listener");
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns the number of currently open listeners (0 impliest the
	 * chat is not currently in the foreground).
	 * 
	 * @return the number of active listeners
	 */
	public int numberOfListeners() {
		// Zero means no screen is currently registered, for example when the chat is not in the
		// foreground.
		int num = 0;
		synchronized(listeners) {
			num = listeners.size();
		}
		return num;
	}
	
	/**
	 * Adds a new listener for download-related events.
	 * 
	 * @param listener the download listener to add
	 */
	public void addDownloadListener(DownloadListener listener) {
		Logger.getInstance().println("Main", "Adding a new download listener");
		// Download listeners are not guarded by the lock used for XMPP listeners; only Vector's
		// own per-call locking applies.
		downloadListeners.add(listener);
	}
	
	/**
	 * Removes an existing listener for download-related events.
	 * 
	 * @param listener the download listener to remove
	 */
	public void removeDownloadListener(DownloadListener listener) {
		Logger.getInstance().println("Main", "Removing a download listener");
		downloadListeners.remove(listener);
	}
	
	/**
	 * Displays an about box in the specified context.
	 *  
	 * @param context the context in which to display the about box
	 * 
	 * @return the Android Dialog with the about box
	 * 
	 * @throws PackageManager.NameNotFoundException
	 */
	public Dialog showAboutDialog(Context context) throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException if the context's package cannot be found; no dialog is
		// created in that case.
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		String version = pInfo.versionName;
		Logger.getInstance().println("Main", pInfo.toString());
		String title = getString(R.string.about_title);
		String v = String.format(getString(R.string.about_version), version);
		String text = getString(R.string.about_text) + "\n" +
					  getString(R.string.about_smack) + "\n" +
					  getString(R.string.about_httpmime) + "\n" +
					  getString(R.string.about_diffpatch) + "\n" +
					  getString(R.string.about_jain) + "\n" +
					  getString(R.string.about_rtsplib) + "\n" +
					  getString(R.string.about_jstun) + "\n" +
					  getString(R.string.about_tesisti);
		Dialog d = new Dialog(context);
		// requestWindowFeature must come before setContentView, or Android throws.
		d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		d.setTitle(R.string.about_info);
		d.setContentView(R.layout.about);
		d.setCancelable(true);
		TextView tv = (TextView)d.findViewById(R.id.AboutText);
		SpannableString atext = new SpannableString(text);
		tv.setText(title + " " + v + "\n\n" + atext);
        // Runs after setText because Linkify scans the text the view holds at that moment.
        Linkify.addLinks(tv, Linkify.ALL);
		d.show();
		// The left icon is set only after show(), once the requested feature is in place.
		d.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_padding);
		return d;
	}
	
	/**
	 * Displays a box with the list of changes in the specified context.
	 *  
	 * @param context the context in which to display the box
	 * @param changes the text describing the changes
	 * 
	 * @return the Android Dialog with the changes box
	 */
	public Dialog showChangesDialog(Context context, String changes) {
		Dialog d = new Dialog(context);
		// Same rule as the about box: the window feature must be requested before setContentView.
		d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		d.setTitle(R.string.about_changes);
		d.setContentView(R.layout.about);
		d.setCancelable(true);
		// TODO Adapt to having an effectively scrollable view
		TextView tv = (TextView)d.findViewById(R.id.AboutText);
		SpannableString atext = new SpannableString(changes);
		tv.setText(atext);
        // Linkify has to follow setText for the links in the changes text to be found.
        Linkify.addLinks(tv, Linkify.ALL);
		d.show();
		d.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_padding);
		return d;
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.getInstance().println("Main", "onConfigurationChanged");
	}

	@Override public void onCreate() {
		super.onCreate();
		// Resets all session state because a new process may reuse a previous Application
		// configuration. Listener Vectors must exist before any screen registers, or addListener
		// fails on a null lock.
		mReceiversRegistered = false;
		username = null;
		password = null;
		server = null;
		listeners = null;
		downloadListeners = null;
		xmppService = null;
		serviceStarted = false;
		serviceConnected = false;
		asteriskServer = null;
		Logger.getInstance().println("Main", "onCreate");
		// Initialize listeners
		listeners = new Vector<XmppListener>();
		listeners.clear();
		downloadListeners = new Vector<DownloadListener>();
		downloadListeners.clear();
		// Listen for network events
		if(!mReceiversRegistered) {
			Logger.getInstance().println("Main", "Listening for network events");
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentToReceiveFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
			// No permission is required of senders, and mHandler makes onReceive run on the thread
			// that created the Application.
			registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
			mReceiversRegistered = true;
		}
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
		Logger.getInstance().println("Main", "onLowMemory");
	}

	/**
	 * On production devices Android does not call onTerminate, so the receiver is normally only
	 * released when the process dies.
	 */
	@Override public void onTerminate() {
		super.onTerminate();
		Logger.getInstance().println("Main", "onTerminate");
		// Stop listening for network events
		if(mReceiversRegistered) {
			Logger.getInstance().println("Main", "Stopping the listening for network events");
			unregisterReceiver(mIntentReceiver);
			mReceiversRegistered = false;
		}
	}
	
	/**
	 * Starts the XmppService in order for us to connect.
	 * 
	 * @param username the username
	 * @param password the password
	 * @param server the XMPP server/domain
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType startXmppService(String username, String password, String server) {
		// A second start while running returns ALREADY_STARTED and leaves the stored credentials
		// and media flags as they are.
		if(serviceStarted)
			return EventType.ALREADY_STARTED;
		if(username == null || password == null || server == null) {
			Logger.getInstance().println("Main", "Can't start service, missing required information");
			return EventType.ERROR_STARTING;
		}
		Logger.getInstance().println("Main", "Starting service");
		// Credentials are stored before startService so serviceHandler() can pass them to the
		// service as soon as it reports its handler.
		this.username = username;
		this.password = password;
		this.server = server;
		this.name = null;
		this.autojoin = null;
		// Applies the default tool set only when no enableMedia call has happened since the last
		// logout or stop. The six-argument overload always calls enableMedia first, so it never
		// gets these defaults, even with a null list.
		if(!mediaSet)
			enableMedia("slides,file,wb,poll,wysiwyg,audio,video");
		Intent service = new Intent(this, XmppService.class);
		ComponentName who = startService(service);
		if(who != null) {
			serviceStarted = true;
			Logger.getInstance().println("Main", "Service started, waiting for the handler");
			// Wait for the handler
			while(xmppService == null) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger.getInstance().println("Main", "  -- Got our handler");
			try {
				// Start the TorvoriaJain interface (port is constant)
				TorvoriaJain.getInstance(server, 5060);
			} catch (PeerUnavailableException e) {
				e.printStackTrace();
			} catch (TransportNotSupportedException e) {
				e.printStackTrace();
			} catch (ObjectInUseException e) {
				e.printStackTrace();
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			} catch (TooManyListenersException e) {
				e.printStackTrace();
			}
			return EventType.STARTED;
		} else {
			serviceStarted = false;
			return EventType.ERROR_STARTING;
		}
	}
	
	/**
	 * Starts the XmppService in order for us to connect, and
	 * passes a name and an autojoin list.
	 * 
	 * @param username the username
	 * @param password the password
	 * @param server the XMPP server/domain
	 * @param name the name of an eVC to join
	 * @param autojoin a list of rooms to join automatically
	 * @param media a list of cooperation tools to be enabled
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType startXmppService(String username, String password, String server, String name, String autojoin, String media) {
		// This version of the method allows to specify an autojoin list
		enableMedia(media);
		// The three-argument version resets name and autojoin to null, so they must be stored
		// after it returns. Either may be null.
		EventType res = startXmppService(username, password, server);
		if(res == EventType.STARTED) {
			// If this was successful, keep track of autojoin
			this.name = name;
			this.autojoin = autojoin;
		}
		return res;
	}
	
	/**
	 * Stops the XmppService and tries to disconnect.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType stopXmppService() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		// If the service was started but never delivered its handler, this reports NOT_STARTED and
		// does not stop the service.
		if(xmppService == null)
			return EventType.NOT_STARTED;
		Logger.getInstance().println("Main", "Stopping service");
		Intent service = new Intent(this, XmppService.class);
		stopService(service);
		// Resets every session field, including the media flags, so the next start falls back to
		// the default tool set unless enableMedia is called again.
		xmppService = null;
		serviceStarted = false;
		serviceConnected = false;
		name = null;
		autojoin = null;
		mediaSet = false;
		slidesEnabled = false;
		wysiwygEnabled = false;
		wbEnabled = false;
		pollEnabled = false;
		fileEnabled = false;
		desktopEnabled = false;
		audioEnabled = false;
		videoEnabled = false;
		cobrowseEnabled = false;
		dicomEnabled = false;
		html5Enabled = false;
		webrtcEnabled = false;
		boredEnabled = false;
		// TODO Stop TorvoriaJain monitoring
		return EventType.STOPPED;
	}
	
	/**
	 * Used by the XmppService once started, in order to
	 * be granted an handler it can use to interface with it.
	 * 
	 * @param service the XmppService handler
	 */
	public void serviceHandler(XmppService service) {
		// Called by XmppService once it is up. Setting xmppService ends the wait loop in
		// startXmppService, and the credentials saved there are handed over in the same step.
		xmppService = service;
		xmppService.setXmppUser(username, password, server);
		Logger.getInstance().println("Main", "Got XmppService handler");
	}
	
	/**
	 * Tries to perform the login towards the server.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType login() {
		EventType res = EventType.NOT_CONNECTED;
		if(!serviceStarted)
			res = (EventType.NOT_STARTED);
		else if(serviceConnected)
			res = (EventType.ALREADY_CONNECTED);
		else {
			// serviceConnected only becomes true here, after a successful doLogin on a non-null
			// service. The checks elsewhere that test only serviceStarted and serviceConnected
			// rely on this.
			res = xmppService.doLogin();
			if(res == EventType.CONNECTED) {
				serviceConnected = true;
				// Since we're connected, update the Avatar handling option
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// The preference counts as enabled only when the key is stored and true. If the
				// key is missing, avatars are off even though the getBoolean default is true.
				if(settings.contains("store_avatar") && settings.getBoolean("store_avatar", true)) {
					avatars = true;
				} else {
					avatars = false;
				}
				// Same rule as for avatars: no stored key means caching is off.
				if(settings.contains("store_cache") && settings.getBoolean("store_cache", true)) {
					cache = true;
				} else {
					cache = false;
				}
				res = EventType.CONNECTED;
			} else {
				serviceConnected = false;
			}
		}
		return res;
	}
	
	/**
	 * Get the user's own JID.
	 * 
	 * @return the user's own JID
	 */
	public String getJabberID() {
		// Null whenever there is no logged-in session.
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getjID();
		}
		return null;
	}
	
	/**
	 * Get the username of the user.
	 * 
	 * @return the username of the user
	 */
	public String getUsername() {
		return this.username;
	}
	
	/**
	 * Get the password of the user.
	 * 
	 * @return the password of the user
	 */
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * Get the XMPP server.
	 * 
	 * @return the server
	 */
	public String getServer() {
		return this.server;
	}
	
	/**
	 * Sets the name of the eVC to try and join.
	 * 
	 * @param name the name of the eVC to join
	 */
	public void setName(String name) {
		// A null name is ignored and the previous name is kept.
		if(name != null)
			this.name = new String(name);
	}
	
	/**
	 * Get the name of the eVC to try and join.
	 * 
	 * @return the name of the eVC to join
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get the nickname associated with the specified room.
	 * 
	 * @param room the room for which you wish to get the nickname
	 * 
	 * @return the nickname associated with the room (e.g., userA@3)
	 */
	public String getNickname(String room) {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getNickname(room);
		} else {
			return null;
		}
	}
	
	/**
	 * Checks whether or not avatar handling is currently enabled.
	 * 
	 * @return true if avatars are handled, false otherwise
	 */
	public boolean isAvatars() {
		return this.avatars;
	}
	
	/**
	 * Checks whether or not image files have to be stored locally (cache).
	 * 
	 * @return true if caching is enabled, false otherwise
	 */
	public boolean isCache() {
		return this.cache;
	}
	
	/**
	 * Get the list of rooms to join automatically (if any).
	 * 
	 * @return the autojoin list
	 */
	public String getAutojoin() {
		return this.autojoin;
	}
	
	/**
	 * Get the IP address of the Asterisk server for web sharing (if any).
	 * 
	 * @return the IP address of the Asterisk server for web sharing
	 */
	public String getAsteriskServer() {
		return this.asteriskServer;
	}
	
	/**
	 * Sets the IP address of the Asterisk server for web sharing.
	 * 
	 * @param asteriskServer the IP address of the Asterisk server for web sharing
	 */
	public void setAsteriskServer(String asteriskServer) {
		// Null or empty input is ignored, keeping the earlier address.
		if(asteriskServer != null && !asteriskServer.equals("")) {
			this.asteriskServer = new String(asteriskServer);
			Logger.getInstance().println("Main", "Asterisk IP is: " + this.asteriskServer);
		}
	}
	
	/**
	 * Get the web server that stores cooperative tools (if any) like
	 * whiteboards and polls.
	 * 
	 * @return the web server that stores the cooperative tools
	 */
	public String getWebServer() {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getWebServer();
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieves a fresh Roster from the server.
	 * 
	 * @return the updated Roster
	 */
	public Collection<RosterEntry> getRoster() {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getRoster();
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieves a fresh list of all available presences for the
	 * specified JID.
	 * 
	 * @param jid the JID to check presence information for
	 * 
	 * @return the latest available presence for the specified JID
	 */
	public Presence getUserPresence(String jid) {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getUserPresence(jid);
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieves a fresh VCard of our own.
	 * 
	 * @return our fresh VCard
	 */
	public VCard getOwnVCard() {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getOwnVCard();
		} else {
			return null;
		}
	}
	
	/**
	 * Updates the avatar in our own VCard.
	 * 
	 * @param vcard the VCard to update
	 * 
	 * @return true on success, false on error
	 */
	public boolean updateOwnAvatar(VCard vcard) {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.updateOwnAvatar(vcard);
		} else {
			return false;
		}
	}
	
	/**
	 * Retrieves a fresh VCard for the JID specified.
	 * 
	 * @param jid the JID to check the VCard of
	 * 
	 * @return the latest available VCard for the JID
	 */
	public VCard getUserVCard(String jid) {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.getUserVCard(jid);
		} else {
			return null;
		}
	}
	
	/**
	 * Adds a new contact to the roster.
	 * 
	 * @param jid the JID of the new contact
	 * @param name the nickname for the new contact
	 * 
	 * @return the result of the operation
	 */
	public EventType addContact(String jid, String name) {
		// Returns null instead of an EventType when not logged in; callers must handle null.
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.addContact(jid, name);
		} else {
			return null;
		}
	}
	
	/**
	 * Removes an existing contacts.
	 * 
	 * @param contact the existing entry to remove
	 * 
	 * @return the result of the operation
	 */
	public EventType removeContact(RosterEntry contact) {
		if(serviceStarted && serviceConnected && xmppService != null) {
			return xmppService.removeContact(contact);
		} else {
			return null;
		}
	}
	
	/**
	 * Tries to perform the logout towards the server.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType logout() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		// State is cleared before asking the service to log out, so this object reads as
		// disconnected even when doLogout reports an error; the service's result is returned
		// unchanged.
		serviceConnected = false;
		name = null;
		autojoin = null;
		// The tool selection is per call: after logout, mediaSet is false and the next start
		// applies the defaults again.
		mediaSet = false;
		slidesEnabled = false;
		wysiwygEnabled = false;
		wbEnabled = false;
		pollEnabled = false;
		fileEnabled = false;
		desktopEnabled = false;
		audioEnabled = false;
		videoEnabled = false;
		cobrowseEnabled = false;
		webrtcEnabled = false;
		dicomEnabled = false;
		html5Enabled = false;
		boredEnabled = false;
		EventType res = xmppService.doLogout();
		// TODO Stop TorvoriaJain monitoring
		return res;
	}
	
	/**
	 * Get the list of Conferences.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType getConferences() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.getConferences();
		return res;
	}
	
	/**
	 * Get the list of users in the open Room.
	 * 
	 * @param roomJid the JID of the Room to query
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType getUsers(String roomJid) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.getUsers(roomJid);
		return res;
	}
	
	/**
	 * Return the number of users in the open Room.
	 * 
	 * @param roomJid the JID of the Room to query
	 * 
	 * @return the number of occupants in the room
	 */
	public int getUsersCount(String roomJid) {
		// Unlike some of the getters above, this does not test xmppService for null. It relies on
		// serviceConnected being true only while a handler is set, which login and stopXmppService
		// keep.
		if(serviceStarted && serviceConnected) {
			return xmppService.getUsersCount(roomJid);
		} else {
			return 0;
		}
	}
	
	/**
	 * Join the specified room.
	 * 
	 * @param roomJid the JID of the room to join
	 * @param subject the subject to join the room with
	 * @param publicRoom whether the room is public
	 * @param password the password of a private room (null if none)
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType joinRoom(String roomJid, String subject, boolean publicRoom, String password) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.joinRoom(roomJid, subject, publicRoom, password);
		return res;
	}
	
	/**
	 * Leave the specified room.
	 * 
	 * @param roomJid the JID of the room to leave
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType leaveRoom(String roomJid) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.leaveRoom(roomJid);
		return res;
	}
	
	/**
	 * Sends a feedback with the specified state.
	 * 
	 * @param state the state to send
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType sendFeedback(String state) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.sendFeedback(state);
		return res;
	}
	
	/**
	 * Send message state (composing/paused/active) to peer.
	 * 
	 * @param typing whether the user is typing (i.e., composing)
	 * @param to the JID of the peer to send the state to
	 */
	public void setTyping(boolean typing, String to) {
		if(serviceStarted && serviceConnected) {
			xmppService.setTyping(typing, to);
		}
	}
	
	/**
	 * Sends a message to the open Room.
	 * 
	 * @param roomJid the JID of the Room to send the message to
	 * @param message the message to send
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType sendRoomMessage(String roomJid, String message) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.sendRoomMessage(roomJid, message);
		return res;
	}
	
	/**
	 * Sends a private message to the specified user.
	 * 
	 * @param recipient the JID of the user to send the message to
	 * @param message the message to send
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType sendPrivateMessage(String recipient, String message) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.sendPrivateMessage(recipient, message);
		return res;
	}
	
	/**
	 * Asks the Presenter to give you presentation privileges.
	 * 
	 * @param id the ID of the presentation
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType getPresenterPermission(String id) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.getPresenterPermission(id);
		return res;
	}
	
	/**
	 * Asked by the Presenter to start sharing a new slide.
	 * 
	 * @param slide the slide to start sharing
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType triggerPresentation(String slide) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.triggerPresentation(slide);
		return res;
	}
	
	/**
	 * Asked to change the current Presenter.
	 * 
	 * @param newPresenter the JID of the new Presenter
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType changePresenter(String newPresenter) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.changePresenter(newPresenter);
		return res;
	}
	
	/**
	 * Notify the presentation class that the total number of slides has been calculated.
	 * 
	 * @param totSlides the number of slides
	 */
	public void setTotSlides(int totSlides) {
		// No state check here: callers must only use this after serviceHandler has run, or the
		// call fails on a null service.
		xmppService.setTotSlides(totSlides);
	}
	
	/**
	 * Accepts or refuses the handon invitation from the Presenter.
	 * 
	 * @param accept boolean knowing whether to accept or refuse the invitation
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType acceptHandOn(boolean accept) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.acceptHandOn(accept);
		return res;
	}
	
	/**
	 * Asks for the list of available presentations that, instead of being streamed live by the Presenter, have been preloaded on the server.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType getPreloadedSlides() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.getPreloadedSlides();
		return res;
	}
	
	/**
	 * Asked to send a command to the server to stop the presentation streaming.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType stopPresentation() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.stopPresentation();
		return res;
	}
	
	/**
	 * Asks the Presenter what are the User's permissions about sharing new files.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType getShareFilePermission() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.getShareFilePermission();
		return res;
	}
	
	/**
	 * Shares a new file.
	 * 
	 * @param room the JID of the room to send the file to
	 * @param name the name of the file
	 * @param size the size of the file
	 * @param url the URL of the file
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType shareFile(String room, String name, String size, String url) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.shareFile(room, name, size, url);
		return res;
	}
	
	/**
	 * Checks if we have already joined a whiteboard session. 
	 * 
	 * @return true if the whiteboard session is open, false otherwise
	 */
	public boolean isWhiteboardJoined() {
		if(serviceStarted && serviceConnected) {
			return xmppService.isWhiteboardJoined();
		} else {
			return false;
		}
	}
	
	/**
	 * Joins an existing whiteboard session.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType joinWhiteboard() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.joinWhiteboard();
		return res;
	}
	
	/**
	 * Leaves the whiteboard session.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType leaveWhiteboard() {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.leaveWhiteboard();
		return res;
	}
	
	/**
	 * Sends a drawing message during a whiteboard session.
	 * 
	 * @param wb the Whiteboard to send
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType sendWhiteboardMessage(Whiteboard wb) {
		if(!serviceStarted)
			return EventType.NOT_STARTED;
		if(!serviceConnected)
			return EventType.NOT_CONNECTED;
		EventType res = xmppService.sendWhiteboardMessage(wb);
		return res;
	}
	
	/**
	 * The Presenter asks the server to create a new pad.
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType wysiwygCreate() {
		// Returns null rather than NOT_STARTED or NOT_CONNECTED when there is no session, so
		// callers of the wysiwyg methods must check for null.
		if(serviceStarted && serviceConnected) {
			EventType res = xmppService.wysiwygCreate();
			return res;
		} else {
			return null;
		}
	}
	
	/**
	 * The user starts editing an existing pad.
	 * 
	 * @param id the ID of the pad
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType wysiwygEdit(String id) {
		if(serviceStarted && serviceConnected) {
			EventType res = xmppService.wysiwygEdit(id);
			return res;
		} else {
			return null;
		}
	}
	
	/**
	 * The user stops editing an existing pad.
	 * 
	 * @param id the ID of the pad
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType wysiwygRelease(String id) {
		if(serviceStarted && serviceConnected) {
			EventType res = xmppService.wysiwygRelease(id);
			return res;
		} else {
			return null;
		}
	}
	
	/**
	 * Updates the content of a wysiwyg pad.
	 * 
	 * @param id the ID of the pad
	 * @param content the content of the pad
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType wysiwygUpdate(String id, String content) {
		if(serviceStarted && serviceConnected) {
			EventType res = xmppService.wysiwygUpdate(id, content);
			return res;
		} else {
			return null;
		}
	}
	
	/**
	 * The Presenter asks to close a wysiwyg pad.
	 * 
	 * @param id the ID of the pad
	 * 
	 * @return the EventType returned in response to the method
	 */
	public EventType wysiwygDestroy(String id) {
		if(serviceStarted && serviceConnected) {
			EventType res = xmppService.wysiwygDestroy(id);
			return res;
		} else {
			return null;
		}
	}
	
	/**
	 * Gets the last available HTML code in the pad.
	 * 
	 * @return the HTML code of the pad
	 */
	public String getTextLastHtml() {
		if(serviceStarted && serviceConnected) {
			return xmppService.getTextLastHtml();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the users in an open room, formatted for displaying.
	 * 
	 * @param room the room to get the participants of
	 * @param avatars whether avatars are handled
	 * 
	 * @return a TorvoriaParticipants list with the participants info
	 */
	public ArrayList<TorvoriaParticipant> getParticipants(String room, boolean avatars) {
		// Null when not logged in, so callers must tell this apart from an empty list.
		if(serviceStarted && serviceConnected) {
			return xmppService.getParticipants(room, avatars);
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieves the specified room's Presenters.
	 * 
	 * @param jid the JID of the room to get the Presenters of
	 * 
	 * @return the list of Presenters of the specified room
	 */
	public Vector<String> getEnabledPresenters(String jid) {
		if(serviceStarted && serviceConnected) {
			return xmppService.getEnabledPresenters(jid);
		} else {
			return null;
		}
	}
	
	/**
	 * Sets the nickname of the current private chat.
	 * 
	 * @param chat the nickname of the private chat
	 */
	public void setCurrentPvtChat(String chat) {
		// A null chat means no private chat is selected.
		Logger.getInstance().println("Main", "Current private chat is with: " + (chat == null ? "nobody" : chat));
		this.currentPvtChat = chat;
	}
	
	/**
	 * Retrieves the nickname of the current private chat.
	 * 
	 * @return the nickname of the current private chat (if any)
	 */
	public String getCurrentPvtChat() {
		return this.currentPvtChat;
	}
	
	/**
	 * Get a private chat message counter, in order to specify, in the
	 * contact fragment, that there are unread messages from there.
	 * 
	 * @param jid the contact to get the messages counter of
	 * 
	 * @return the private chat message counter
	 */
	public int getWhispersCounter(String jid) {
		// Returns 0 when not logged in, which looks the same as having no unread messages.
		if(serviceStarted && serviceConnected) {
			return xmppService.getWhispersCounter(jid);
		} else {
			return 0;
		}
	}
	
	/**
	 * Resets the private chat message counter, in order to point out there isn't any unread message from the contact.
	 * 
	 * @param jid the contact to reset the messages counter of
	 */
	public void resetWhispersCounter(String jid) {
		if(serviceStarted && serviceConnected) {
			xmppService.resetWhispersCounter(jid);
		}
	}
	
	/**
	 * Get a private chat history for all whispers with a specific user.
	 * 
	 * @param jid the contact to get the history of
	 * 
	 * @return the chat history
	 */
	public ArrayList<TorvoriaChatroomMessage> getWhispersHistory(String jid) {
		if(serviceStarted && serviceConnected) {
			return xmppService.getWhispersHistory(jid);
		} else {
			return null;
		}
	}
	
	/**
	 * Called both by the service and by the connectivity receiver. The listener lock is held for
	 * the whole dispatch, so a listener that adds or removes a listener from inside onEvent on
	 * this thread makes the Vector iterator throw ConcurrentModificationException.
	 */
	@Override public void onEvent(TorvoriaEvent event) {
		// Dispatch the event to all registered listeners
		synchronized(listeners) {
			if(listeners.isEmpty()) {
				Logger.getInstance().println("Main", "No listener, not dispatching... (" + event.getClass().getName() + ")");
			} else {
				Logger.getInstance().println("Main", "Dispatching a " + event.getClass().getName() + " event (" + listeners.size() + " listeners)");
				Iterator<XmppListener> i = listeners.iterator();
				while(i.hasNext()) {
					XmppListener l = i.next();
					l.onEvent(event);
				}
			}
		}
	}

	/**
	 * Forwards a finished download to every registered download listener; with none registered the
	 * event is only logged and dropped.
	 */
	@Override public void onDownloadCompleted(long downloadId, String local) {
		if(downloadListeners.isEmpty()) {
			Logger.getInstance().println("Main", "No download listener, not dispatching... (completed)");
		} else {
			Logger.getInstance().println("Main", "Dispatching a downloadCompleted event (" + downloadListeners.size() + " listeners)");
			Iterator<DownloadListener> i = downloadListeners.iterator();
			while(i.hasNext()) {
				DownloadListener l = i.next();
				l.onDownloadCompleted(downloadId, local);
			}
		}
	}

	@Override public void onDownloadError(long downloadId) {
		if(downloadListeners.isEmpty()) {
			Logger.getInstance().println("Main", "No download listener, not dispatching... (error)");
		} else {
			Logger.getInstance().println("Main", "Dispatching a downloadError event (" + downloadListeners.size() + " listeners)");
			Iterator<DownloadListener> i = downloadListeners.iterator();
			while(i.hasNext()) {
				DownloadListener l = i.next();
				l.onDownloadError(downloadId);
			}
		}
	}
	
	/**
	 * Enables a list of cooperative tools for the next call.
	 * 
	 * @param media a list of cooperative tools (or none) that can be used during the next call
	 */
	public void enableMedia(String media) {
		// The list replaces the previous selection rather than adding to it, and mediaSet stops
		// startXmppService from applying its defaults. A null or empty list therefore means every
		// tool is off.
		mediaSet = true;
		slidesEnabled = false;
		wysiwygEnabled = false;
		wbEnabled = false;
		pollEnabled = false;
		fileEnabled = false;
		desktopEnabled = false;
		audioEnabled = false;
		videoEnabled = false;
		cobrowseEnabled = false;
		dicomEnabled = false;
		html5Enabled = false;
		webrtcEnabled = false;
		boredEnabled = false;
		if(media != null && !media.equals("")) {
			// Entries are matched exactly, with no trimming or case folding. For example "slides,
			// file" enables slides only, because " file" with its leading space matches nothing.
			String[] media_list = media.split(",");
			for(String m : media_list) {
				enableMedium(m);
			}
		}
	}
	
	/**
	 * Enables an individual cooperative tool for the next call.
	 * 
	 * @param medium an individual cooperative tool that can be used during the next call
	 */
	public void enableMedium(String medium) {
		// Names not in the list below are ignored without error. Each known name only turns its
		// flag on; nothing here turns a flag off.
		if(medium == null)
			return;
		Logger.getInstance().println("Main", "Enabling medium '" + medium + "'"); 
		if(medium.equals("slides"))
			setSlidesEnabled(true);
		else if(medium.equals("wysiwyg"))
			setWysiwygEnabled(true);
		else if(medium.equals("wb"))
			setWbEnabled(true);
		else if(medium.equals("poll"))
			setPollEnabled(true);
		else if(medium.equals("file"))
			setFileEnabled(true);
		else if(medium.equals("desktop"))
			setDesktopEnabled(true);
		else if(medium.equals("cobrowse"))
			setCobrowseEnabled(true);
		else if(medium.equals("audio"))
			setAudioEnabled(true);
		else if(medium.equals("video"))
			setVideoEnabled(true);
		else if(medium.equals("dicom"))
			setDicomEnabled(true);
		else if(medium.equals("html5"))
			setHtml5Enabled(true);
		else if(medium.equals("webrtc"))
			setWebrtcEnabled(true);
		else if(medium.equals("bored"))
			setBoredEnabled(true);
	}

	/**
	 * Returns whether slides medium is enabled for the next call.
	 * 
	 * @return whether slides medium is enabled for the next call
	 */
	public boolean isSlidesEnabled() {
		return slidesEnabled;
	}

	/**
	 * Enables/disables slides medium for the next call.
	 * 
	 * @param slidesEnabled boolean knowing whether slides medium must be enabled
	 */
	public void setSlidesEnabled(boolean slidesEnabled) {
		this.slidesEnabled = slidesEnabled;
	}

	/**
	 * Returns whether wysiwyg medium is enabled for the next call.
	 * 
	 * @return whether wysiwyg medium is enabled for the next call
	 */
	public boolean isWysiwygEnabled() {
		return wysiwygEnabled;
	}

	/**
	 * Enables/disables wysiwyg medium for the next call.
	 * 
	 * @param wysiwygEnabled boolean knowing whether wysiwyg medium must be enabled
	 */
	public void setWysiwygEnabled(boolean wysiwygEnabled) {
		this.wysiwygEnabled = wysiwygEnabled;
	}

	/**
	 * Returns whether whiteboard medium is enabled for the next call.
	 * 
	 * @return whether whiteboard medium is enabled for the next call
	 */
	public boolean isWbEnabled() {
		return wbEnabled;
	}

	/**
	 * Enables/disables whiteboard medium for the next call.
	 * 
	 * @param wbEnabled boolean knowing whether whiteboard medium must be enabled
	 */
	public void setWbEnabled(boolean wbEnabled) {
		this.wbEnabled = wbEnabled;
	}

	/**
	 * Returns whether poll medium is enabled for the next call.
	 * 
	 * @return whether poll medium is enabled for the next call
	 */
	public boolean isPollEnabled() {
		return pollEnabled;
	}

	/**
	 * Enables/disables poll medium for the next call.
	 * 
	 * @param pollEnabled boolean knowing whether poll medium must be enabled
	 */
	public void setPollEnabled(boolean pollEnabled) {
		this.pollEnabled = pollEnabled;
	}

	/**
	 * Returns whether file medium is enabled for the next call.
	 * 
	 * @return whether file medium is enabled for the next call
	 */
	public boolean isFileEnabled() {
		return fileEnabled;
	}

	/**
	 * Enables/disables file medium for the next call.
	 * 
	 * @param fileEnabled boolean knowing whether file medium must be enabled
	 */
	public void setFileEnabled(boolean fileEnabled) {
		this.fileEnabled = fileEnabled;
	}

	/**
	 * Returns whether desktop medium is enabled for the next call.
	 * 
	 * @return whether desktop medium is enabled for the next call
	 */
	public boolean isDesktopEnabled() {
		return desktopEnabled;
	}

	/**
	 * Enables/disables desktop medium for the next call.
	 * 
	 * @param desktopEnabled boolean knowing whether desktop medium must be enabled
	 */
	public void setDesktopEnabled(boolean desktopEnabled) {
		this.desktopEnabled = desktopEnabled;
	}

	/**
	 * Returns whether audio medium is enabled for the next call.
	 * 
	 * @return whether audio medium is enabled for the next call
	 */
	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	/**
	 * Enables/disables audio medium for the next call.
	 * 
	 * @param audioEnabled boolean knowing whether audio medium must be enabled
	 */
	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	/**
	 * Returns whether video medium is enabled for the next call.
	 * 
	 * @return whether video medium is enabled for the next call
	 */
	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	/**
	 * Enables/disables video medium for the next call.
	 * 
	 * @param videoEnabled boolean knowing whether video medium must be enabled
	 */
	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	/**
	 * Returns whether co-browse medium is enabled for the next call.
	 * 
	 * @return whether co-browse medium is enabled for the next call
	 */
	public boolean isCobrowseEnabled() {
		return cobrowseEnabled;
	}

	/**
	 * Enables/disables co-browse medium for the next call.
	 * 
	 * @param cobrowseEnabled boolean knowing whether co-browse medium must be enabled
	 */
	public void setCobrowseEnabled(boolean cobrowseEnabled) {
		this.cobrowseEnabled = cobrowseEnabled;
	}

	/**
	 * Returns whether bored game medium is enabled for the next call.
	 * 
	 * @return whether bored game medium is enabled for the next call
	 */
	public boolean isBoredEnabled() {
		return boredEnabled;
	}

	/**
	 * Enables/disables bored game medium for the next call.
	 * 
	 * @param boredEnabled boolean knowing whether bored game medium must be enabled
	 */
	public void setBoredEnabled(boolean boredEnabled) {
		this.boredEnabled = boredEnabled;
	}

	/**
	 * Returns whether dicom medium is enabled for the next call.
	 * 
	 * @return whether dicom medium is enabled for the next call
	 */
	public boolean isDicomEnabled() {
		return dicomEnabled;
	}

	/**
	 * Enables/disables dicom medium for the next call.
	 * 
	 * @param dicomEnabled boolean knowing whether dicom medium must be enabled
	 */
	public void setDicomEnabled(boolean dicomEnabled) {
		this.dicomEnabled = dicomEnabled;
	}

	/**
	 * Returns whether html5 medium is enabled for the next call.
	 * 
	 * @return whether html5 medium is enabled for the next call
	 */
	public boolean isHtml5Enabled() {
		return html5Enabled;
	}

	/**
	 * Enables/disables html5 medium for the next call.
	 * 
	 * @param html5Enabled boolean knowing whether html5 medium must be enabled
	 */
	public void setHtml5Enabled(boolean html5Enabled) {
		this.html5Enabled = html5Enabled;
	}

	/**
	 * Returns whether WebRTC medium is enabled for the next call.
	 * 
	 * @return boolean knowing whether WebRTC medium is enabled
	 */
	public boolean isWebrtcEnabled() {
		return webrtcEnabled;
	}

	/**
	 * Enables/disables WebRTC medium for the next call.
	 * 
	 * @param webrtcEnabled boolean knowing whether WebRTC medium must be enabled
	 */
	public void setWebrtcEnabled(boolean webrtcEnabled) {
		this.webrtcEnabled = webrtcEnabled;
	}
	
}
