/*
 * Drives the app's entry screen: a ViewFlipper whose child 0 is a menu leading to a credentials
 * login form (child 1), an event join form (child 2) and a meeting agenda list (child 3).
 * Credentials login goes straight to the XMPP service held by the Application object, while event
 * join first posts the form to the event server's WebLite handler, turns the reply (plain or
 * AES-encrypted XML) into account data with MetadataHandler, and then logs in with that data.
 * Network work runs on plain threads that report back through Handlers built on the UI thread,
 * which own every dialog and view change. The default SharedPreferences tie the pieces together:
 * stored login fields, meeting name, backend, timezone and country, the last seen versionCode, and
 * ETag plus body caches kept in Database. The agenda list, the sessions field and the
 * IetfSessionsAdapter share one list, filled from the backend page in updateIetfAgenda and guarded
 * by updatingAgenda so only one load runs at a time.
 */
package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torvoria.android.helper.AvatarsCache;
import com.torvoria.android.helper.Database;
import com.torvoria.android.helper.ForceCloseHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import com.torvoria.android.helper.IetfMeetingSession;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Login activity */
public class TorvoriaAndroid extends Activity implements XmppListener {

	/**
	 * Suggestions for the login server field's autocompletion only; the user can still type any
	 * host, and login takes whatever text is in the field.
	 */
	private static final String[] SERVERS = new String[] {
		"main.videocall.example",
		"node1.videocall.example",
		"node2.videocall.example",
		"node3.videocall.example",
		"node4.videocall.example",
		"remote.standards.example"
	};
	/**
	 * Suggestions for the event server field; this text becomes the host of the WebLite POST in
	 * joinEvent and may also be overwritten by the host of a deep link.
	 */
	private static final String[] SERVERSEVENT = new String[] {
		"lite.videocall.example",
		"node1.videocall.example",
		"node2.videocall.example",
		"node3.videocall.example",
		"node4.videocall.example",
		"remote.standards.example"
	};
	
	/**
	 * Plain alias of this, used as the dialog context inside anonymous Handler and listener
	 * classes where this would mean the inner object.
	 */
	private TorvoriaAndroid mMain = this;
	/**
	 * The Application cast to MainHandler in onCreate; every XMPP start, login and stop goes
	 * through it, and the cast throws ClassCastException if the manifest names another Application
	 * class.
	 */
	private MainHandler handler = null;
	/**
	 * Holds the four screens; children are addressed by index 0 to 3, so the layout order must
	 * match the indexes used in the click listeners and in onKeyDown.
	 */
	private ViewFlipper flipper = null;
	/**
	 * Mirrors the flipper's displayed child; every setDisplayedChild call is paired with an update
	 * here because onKeyDown decides what Back does from this value alone.
	 */
	private int currentView = 0;

	/**
	 * Set by onRestart, which runs before onStart when the activity comes back from the stopped
	 * state; onStart uses it to skip update checks and autologin, then clears it.
	 */
	private boolean restarting = false;
	private SharedPreferences settings = null;
	/**
	 * Spinner position: 0 sends the code as token, 1 as event, 2 as ietf (and the mail field as
	 * org); joinEvent reads it on the worker thread when it builds the form.
	 */
	private int eventType = 0;
	
	/**
	 * Last decoded country flag; written both on the UI thread and on the flag download thread in
	 * updateIetfMeetingInfo.
	 */
	private Bitmap flag = null;
	/**
	 * The same list object is handed to IetfSessionsAdapter, so adapter.add appends here; rows
	 * whose session name is null are date headers, the rest are sessions.
	 */
	private ArrayList<IetfMeetingSession> sessions = null;
	private IetfSessionsAdapter adapter = null;
	/**
	 * Date of the last header row queued by ietfAddDateRow, so consecutive sessions on the same
	 * day get a single header; set back to null before a fresh download.
	 */
	private String lastDate = null;
	/**
	 * True while an agenda load is under way; a second updateIetfAgenda call returns at once
	 * instead of starting another worker.
	 */
	private boolean updatingAgenda = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Called ahead of everything else in onCreate, even before super.onCreate, with the
		// application context rather than the activity.
		ForceCloseHandler.setup(getApplicationContext());
		
		// A crash report zip left on external storage is moved to a timestamped name, so the next
		// launch no longer finds it under the fixed name, and the user is notified with the new
		// path; for example the file becomes torvoria-crashreport_ followed by the current
		// milliseconds and .zip.
		File sd = Environment.getExternalStorageDirectory();
		if(sd != null && sd.exists()) {
			File zip = new File(sd, "torvoria-crashreport.zip");
			if(zip != null && zip.exists()) {
				File nfc = new File(sd, "torvoria-crashreport_" + System.currentTimeMillis() + ".zip"); 
				zip.renameTo(nfc);
				triggerForceClose(nfc.getAbsolutePath());
			}
		}
		// The blocks below only log key names of the stored settings and of the saved bundle;
		// values are not printed and nothing is restored from the bundle here.
		Logger.getInstance().println("Login", "onCreate");
		
		/* Print out the stored settings */
		Logger.getInstance().println("Login", "Shared settings");
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(!settings.getAll().isEmpty()) {
			Iterator<String> iter = settings.getAll().keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				Logger.getInstance().println("Login", "  -- "+ key);
			}
		}
		
		/* Print out the last saved instance */
		if(savedInstanceState != null) {
			Logger.getInstance().println("Login", "savedInstanceState:");
			Iterator<String> iter = savedInstanceState.keySet().iterator();
			while(iter.hasNext()) {
				Logger.getInstance().println("Login", "  -- "+ iter.next());
			}
		}
		
		// super.onCreate runs after the logging above; the views looked up below exist only after
		// setContentView.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);

		// Push-left animations play on every setDisplayedChild call, including the jumps back to
		// the menu in onKeyDown.
		flipper = (ViewFlipper)findViewById(R.id.mainContent);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		
		// Start on the menu; each menu button below sets the child index and currentView together.
		currentView = 0;
		Button gologin = (Button) findViewById(R.id.PreLogin);
		gologin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flipper.setDisplayedChild(1);
				currentView = 1;
			}
		});
		Button goevent = (Button) findViewById(R.id.PreEvent);
		goevent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flipper.setDisplayedChild(2);
				currentView = 2;
			}
		});
		// Opening the agenda refreshes it first; updateIetfAgenda either rebuilds from the loaded
		// list at once or shows a wait title and downloads in the background.
		Button goreq = (Button) findViewById(R.id.PreRequest);
		goreq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateIetfAgenda();
				flipper.setDisplayedChild(3);
				currentView = 3;
			}
		});
		// The label is the app_choose_ietf format string filled with the stored meeting name, or
		// with app_choose_ietf_known when no meeting info has been stored yet.
		goreq.setText(Html.fromHtml(String.format(getString(R.string.app_choose_ietf),
			settings.getString("current_ietf_name", getString(R.string.app_choose_ietf_known)))));
		// The cache key flag@flags-<country>/torvoria must match the key used when
		// updateIetfMeetingInfo caches a downloaded flag, or the cached picture is never found.
		String country = settings.getString("current_ietf_country", null);
		if(country != null) {
			/* Check if we have the country flag cached */
			byte[] picture = AvatarsCache.setup(this).getCachedAvatar("flag@flags-" + country + "/torvoria");
			if(picture != null) {
				Logger.getInstance().println("IETF", "We have this picture cached! flags-" + country);
				flag = BitmapFactory.decodeByteArray(picture, 0, picture.length);
				if(flag != null) {
					// The same drawable is set on the left and the right of the button, framing
					// the label with the flag on both sides.
					BitmapDrawable bdflag = new BitmapDrawable(flag);
					goreq.setCompoundDrawablesWithIntrinsicBounds(bdflag, null, bdflag, null);
				}
			}
		}
		Button gofree = (Button) findViewById(R.id.PreFree);
		gofree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent("android.intent.action.VIEW",
	                    Uri.parse("http://www.videocall.example/free43"));
		        startActivity(browserIntent);
			}
		});
		// Label is set from HTML, yet the button is hidden right away, so its click listener
		// cannot fire while it stays GONE.
		gofree.setText(Html.fromHtml(getString(R.string.app_choose_free43)));
		gofree.setVisibility(View.GONE);
		
		Spinner spinner = (Spinner) findViewById(R.id.Spinner01);
		final ArrayAdapter<CharSequence> eventAdapter = ArrayAdapter.createFromResource(
			this, R.array.event_type, android.R.layout.simple_spinner_item);
		eventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(eventAdapter);
		// The listener only records the position; joinEvent reads eventType later, when the form
		// is sent.
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				eventType = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Event server suggestions, separate from the login server list.
		AutoCompleteTextView eventServerText = (AutoCompleteTextView) findViewById(R.id.EventServer);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, SERVERSEVENT);
		eventServerText.setAdapter(adapter2);
		
		final Button event = (Button) findViewById(R.id.EventButton);
		event.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// false makes joinEvent ask before going on over a roaming mobile link; the
				// dialog's Yes calls it again with true.
				mMain.joinEvent(false);
			}
		});
		// eventType is set directly as well, because the spinner reports the selection to its
		// listener later, during layout, not inside setSelection.
		spinner.setSelection(1);
		eventType = 1;
		
		/* IETF agenda */
		sessions = new ArrayList<IetfMeetingSession>();
		// Resource id 0 is never used because getView inflates its own layouts; notify-on-change
		// is off so each background add does not redraw, and redraws come from explicit
		// notifyDataSetChanged calls.
		adapter = new IetfSessionsAdapter(TorvoriaAndroid.this, 0, sessions);
		adapter.setNotifyOnChange(false);
		ListView list = (ListView)findViewById(R.id.Agenda);
		// Header rows (null session name) ignore clicks; isHappening is negative before a session,
		// positive after it and 0 while it runs, so only a running session with a link reaches the
		// join dialog.
		AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				IetfMeetingSession session = sessions.get(position);
				if(session.getSession() != null) {
					int hap = session.isHappening();
					if(hap < 0)
						Toast.makeText(TorvoriaAndroid.this, R.string.error_ietf_toosoon, Toast.LENGTH_SHORT).show();
					else if(hap > 0)
						Toast.makeText(TorvoriaAndroid.this, R.string.error_ietf_toolate, Toast.LENGTH_SHORT).show();
					else {
						if(session.getLink() == null) {
							Toast.makeText(TorvoriaAndroid.this, R.string.app_choose_ietf_missing, Toast.LENGTH_SHORT).show();
						} else {
							shouldJoinIetfSession(session);
						}
					}
				}
			}
		};
		// Listener and adapter are set on the same list whose positions index sessions, so the two
		// must keep the same order.
		list.setOnItemClickListener(listListener);
		list.setAdapter(adapter);
		
		
		/* Restore text fields contents */
		if(settings.getBoolean("store_login", false)) {
			if(settings.contains("username")) {
				String username = settings.getString("username", null);
				// Empty or missing stored values leave the field as the layout defined it.
				if(username != null && !username.equals("")) {
					EditText usernameET = (EditText) findViewById(R.id.LoginUsernameEdit);
					usernameET.setText(username);
				}
			}
			if(settings.contains("password")) {
				String password = settings.getString("password", null);
				if(password != null && !password.equals("")) {
					EditText passwordET = (EditText) findViewById(R.id.LoginPasswordEdit);
					passwordET.setText(password);
				}
			}
			if(settings.contains("server")) {
				String server = settings.getString("server", null);
				if(server != null && !server.equals("")) {
					AutoCompleteTextView serverET = (AutoCompleteTextView) findViewById(R.id.LoginServerEdit);
					serverET.setText(server);
				}
			}
			if(settings.contains("name")) {
				String name = settings.getString("name", null);
				if(name != null && !name.equals("")) {
					EditText nameET = (EditText) findViewById(R.id.FullName);
					nameET.setText(name);
				}
			}
			if(settings.contains("mail")) {
				String mail = settings.getString("mail", null);
				if(mail != null && !mail.equals("")) {
					EditText mailET = (EditText) findViewById(R.id.MailAddress);
					mailET.setText(mail);
				}
			}
		}
		
		/* Servers autocompletion */
		AutoCompleteTextView serverEditText = (AutoCompleteTextView) findViewById(R.id.LoginServerEdit);
		// Login server suggestions are attached after the restored text is set, so restoring does
		// not open the dropdown.
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, SERVERS);
		serverEditText.setAdapter(adapter1);
		
		/* Login button */
		Button login = (Button) findViewById(R.id.LoginButton);
		// The clicked view's context is this activity, so the cast reaches login; false makes
		// login ask before going on while roaming.
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TorvoriaAndroid)v.getContext()).login(false);
			}
		});
		
		/* Bind to our service */
		handler = (MainHandler) getApplication();
		/* Just in case, we should not be connected yet */
		handler.stopXmppService();
		handler.addListener(this);
	}

	/**
	 * Credentials are written from the fields only when store_login is true, and an empty field
	 * leaves the previously stored value in place; otherwise username, password and server are
	 * removed. Name and mail are left alone in both branches.
	 */
	@Override
	protected void onDestroy() {
		Logger.getInstance().println("Login", "onDestroy");
		if(settings.getBoolean("store_login", false)) {
			Logger.getInstance().println("Login", "  -- Saving credentials");
			SharedPreferences.Editor e = settings.edit();

			EditText usernameEditText = (EditText) findViewById(R.id.LoginUsernameEdit);
			String username = usernameEditText.getText().toString();
			if(username != null && !username.equals("")) {
				e.putString("username", username);
			}
			EditText passwordEditText = (EditText) findViewById(R.id.LoginPasswordEdit);
			String password = passwordEditText.getText().toString();
			if(password != null && !password.equals("")) {
				e.putString("password", password);
			}
			AutoCompleteTextView serverEditText = (AutoCompleteTextView) findViewById(R.id.LoginServerEdit);
			String server = serverEditText.getText().toString();
			if(server != null && !server.equals("")) {
				e.putString("server", server);
			}

			// commit writes synchronously, so the values are stored before the service is stopped
			// below.
			e.commit();
		} else {
			Logger.getInstance().println("Login", "  -- Removing credentials");
			SharedPreferences.Editor e = settings.edit();
			if(settings.contains("username"))
				e.remove("username");
			if(settings.contains("password"))
				e.remove("password");
			if(settings.contains("server"))
				e.remove("server");
			e.commit();
		}
		// The listener is removed before the service stops, so no further events reach this
		// finishing activity.
		handler.removeListener(this);
		/* Stop our service */
		handler.stopXmppService();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Logger.getInstance().println("Login", "onPause");
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		Logger.getInstance().println("Login", "onRestart");
		// Read and cleared in onStart, which Android calls right after onRestart.
		restarting = true;
		super.onRestart();
	}
	
	/**
	 * Only logs what the bundle holds; the login fields get their text from settings in onCreate,
	 * not from this bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.getInstance().println("Login", "onRestoreInstanceState");
		if(!settings.getBoolean("store_login", false) || savedInstanceState == null)
			return;
		Logger.getInstance().println("Login", "savedInstanceState:");
		Iterator<String> iter = savedInstanceState.keySet().iterator();
		while(iter.hasNext()) {
			Logger.getInstance().println("Login", "  -- "+ iter.next());
		}
	}
	
	/**
	 * Coming back to this screen, for example from the conferences activity, always ends the XMPP
	 * session.
	 */
	@Override
	protected void onResume() {
		Logger.getInstance().println("Login", "onResume");
		/* Make sure we're not connected while on the login screen */
		handler.stopXmppService();
		super.onResume();
	}
	
	/**
	 * Nothing is added when store_login is false; otherwise a key is added for each non-empty
	 * field, but with an empty value, so typed text never goes into the bundle and only the logged
	 * key list reflects it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.getInstance().println("Login", "onSaveInstanceState");
		if(!settings.getBoolean("store_login", false))
			return;
		EditText usernameEditText = (EditText) findViewById(R.id.LoginUsernameEdit);
		String username = usernameEditText.getText().toString();
		if(username != null && !username.equals("")) {
			outState.putString("username", "");
		}
		EditText passwordEditText = (EditText) findViewById(R.id.LoginPasswordEdit);
		String password = passwordEditText.getText().toString();
		if(password != null && !password.equals("")) {
			outState.putString("password", "");
		}
		AutoCompleteTextView serverEditText = (AutoCompleteTextView) findViewById(R.id.LoginServerEdit);
		String server = serverEditText.getText().toString();
		if(server != null && !server.equals("")) {
			outState.putString("server", "");
		}
		if(outState != null) {
			Logger.getInstance().println("Login", "outState:");
			Iterator<String> iter = outState.keySet().iterator();
			while(iter.hasNext()) {
				Logger.getInstance().println("Login", "  -- "+ iter.next());
			}
		}
		super.onSaveInstanceState(outState);
	}
	
	/** Asks for the 'real', complete URL that link redirects to; gotLabel goes before it in the log */
	private static String askRealLink(String link, final String gotLabel) {
		/* The request runs on a thread of its own, as the UI thread may not use the network */
		final String[] redirect = { link };
		// A one-element array lets the anonymous thread hand its result back, since captured
		// locals cannot be reassigned; join then blocks the calling thread, here always the UI
		// thread, until the request ends or times out.
		Thread ask = new Thread() {
			public void run() {
				String link = redirect[0];
				HttpParams httpParams = new BasicHttpParams();
				// 15 s to connect and 15 s per read, so the caller can wait for about both limits
				// in the worst case.
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				// Redirects are off so the 301 or 302 itself comes back and its Location can be
				// read; only one hop is taken, and the new location is not requested.
				HttpClientParams.setRedirecting(httpParams, false);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpResponse response = null;
				try {
					Logger.getInstance().println("Login", "Getting "+ link +"...");
					HttpGet get = new HttpGet(link);
					response = httpclient.execute(get);
					Logger.getInstance().println("Login", link +" --> "+ response.getStatusLine());
					// For example a 302 with a Location ending in ?event=42 returns that URL; any
					// other status or an I/O error returns link unchanged.
					if(response.getStatusLine().getStatusCode() == 301 || response.getStatusLine().getStatusCode() == 302) {
						/* We may need to retry... */
						link = response.getFirstHeader("Location").getValue();
						Logger.getInstance().println("Login", gotLabel + link);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				redirect[0] = link;
			}
		};
		// start followed at once by join runs the request off the UI thread while keeping this
		// method synchronous for its callers.
		ask.start();
		try {
			ask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return redirect[0];
	}

	@Override
	protected void onStart() {
		Logger.getInstance().println("Login", "onStart");
		super.onStart();
		// store_login is never written by this class, so until some other screen sets it every
		// start shows the welcome dialog and skips the rest of onStart.
		TextView thanks = (TextView) findViewById(R.id.PreThanks);
		if(!settings.contains("store_login")) {
			/* First time we run, display a welcome dialog */
			thanks.setVisibility(View.VISIBLE);
			final TorvoriaAndroid activity = this;
			// Created on the UI thread, so the message sent from the dialog button opens the
			// settings screen on that thread.
			Handler firstTimeHandler = new Handler() {
				public void handleMessage(Message msg) {
					startActivity(new Intent(activity, TorvoriaSettings.class));
				}
			};
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_first)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						firstTimeHandler.sendEmptyMessage(0);
					}
				})
				.setIcon(R.drawable.icon_padding)
				.show();
		} else {
			/* Check if we updated */
			int storedVersion = settings.getInt("version", 0);
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				int currentVersion = pInfo.versionCode;
				// Same or older code than stored hides the text; a higher one, such as 42 over a
				// stored 41, shows it and stores 42.
				if(currentVersion <= storedVersion) {
					thanks.setVisibility(View.INVISIBLE);
				} else {
					thanks.setVisibility(View.VISIBLE);
					SharedPreferences.Editor e = settings.edit();
					e.putInt("version", pInfo.versionCode);
					e.commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			/* Check if an update is available and get the current IETF meeting info */
			if(!restarting) {
				try {
					checkMarketUpdates();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				updateIetfMeetingInfo();
			} else {
				Logger.getInstance().println("Login", "This is a restart");
				/* Stop our service */
				handler.stopXmppService();
			}

			/* Check autologin */
			if(!restarting && settings.getBoolean("autologin", false))
				login(false);
			restarting = false;
			
			/* Check if we were launched by clicking on a link */
			if(Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				/* The query carries code=<access_code>, event=<event_id> or ietf=<ietf_id> */
				String link = getIntent().getData().getScheme()+ ":"+ getIntent().getData().getSchemeSpecificPart();
				Logger.getInstance().println("Login", "Event URL: "+ link);

				/* Is it a WebLite redirect? */
				if(getIntent().getData().getSchemeSpecificPart().startsWith("//www.videocall.example")) {
					/* Ask for the 'real', complete URL */
					if(!link.endsWith("/"))
						link = link + "/";
					link = askRealLink(link, "");
				}
				
				// Unlike the dialog path in shouldJoinIetfSession, parsing goes on after this
				// toast.
				if(link.contains("ops.jsp")) {
					Toast.makeText(this, R.string.error_ietf_toosoon, Toast.LENGTH_SHORT).show();
				}
				
				Uri uri = Uri.parse(link);
				String query = uri.getQuery();
				// The whole query must split into exactly two parts: code=ABC fills the access
				// code with ABC and selects position 0, while event=42&x=1 gives three parts and
				// is ignored, as is any unknown key.
				if(query != null && query.contains("=")) {
					String[] eventInfo = query.split("=");
					if(eventInfo.length == 2) {
						Spinner spinner = (Spinner) findViewById(R.id.Spinner01);
						AutoCompleteTextView eventServerText = (AutoCompleteTextView) findViewById(R.id.EventServer);
						Logger.getInstance().println("Login", "  -- "+ eventInfo[0] +"  --> "+ eventInfo[1]);
						boolean ok = false;
						if(eventInfo[0].equals("code")) {
							spinner.setSelection(0);
							eventType = 0;
							ok = true;
						} else if(eventInfo[0].equals("event")) {
							spinner.setSelection(1);
							eventType = 1;
							ok = true;
						} else if(eventInfo[0].equals("ietf")) {
							spinner.setSelection(2);
							eventType = 2;
							ok = true;
						}
						if(ok) {
							EditText codeET = (EditText) findViewById(R.id.AccessCode);
							codeET.setText(eventInfo[1]);
							// The server field takes the host of the link after any redirect, not
							// the host first opened.
							eventServerText.setText(uri.getHost());
							/* Go to the event join page */
							EditText nameET = (EditText) findViewById(R.id.FullName);
							// currentView and the flipper move together so Back from the event
							// page returns to the menu.
							currentView = 2;
							flipper.setDisplayedChild(2);
							nameET.requestFocus();
						}
					}
				}
			}
		}
	}
	

    @Override
    protected void onNewIntent(Intent intent) {
    	Logger.getInstance().println("Login", "onNewIntent");
        // onStart parses getIntent, so replacing it here makes the next onStart see the new link;
        // this method itself parses nothing.
        setIntent(intent);
        super.onNewIntent(intent);
    }
    
	@Override
	protected void onStop() {
		Logger.getInstance().println("Login", "onStop");
		super.onStop();
	}
	
	/** Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menulogin, menu);
	    return true;
	}

	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
	    // All three items return true, and so does any unknown id, so no item falls through to the
	    // default handling.
	    switch (item.getItemId()) {
		    case R.id.ml_about:
				try {
					handler.showAboutDialog(this);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
		    case R.id.ml_settings:
				/* Open up the Settings activity */
				startActivity(new Intent(this, TorvoriaSettings.class));
				break;
		    case R.id.ml_quit:
		    	reallyQuit();
				break;
			default:
				break;
	    }
	    return true;
	}
	
	
	/** Helper method to check if the app has network access permissions,
	 * and if so if there's any network connectivity available */
	private boolean isNetworkAvailable() {
		// net_pref "1" refuses mobile links, "2" refuses WiFi, and the default "3" allows both;
		// roaming on mobile always counts as unavailable here, while login and joinEvent ask the
		// user instead. Other link types pass once connected.
		ConnectivityManager network = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = network.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isAvailable()
			&& netInfo.isConnected()) {
				if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					/* Check if we're in a managed setup */
					if(settings.getString("net_pref", "3").equals("1")
						|| netInfo.isRoaming())
						return false;
				} else if(netInfo.getType() == ConnectivityManager.TYPE_WIFI &&
						settings.getString("net_pref", "3").equals("2")) {
					/* WiFi not allowed, disable network */
					return false;
				}
				/* Everything seems ok */
				return true;
		}
		/* Nothing seems to be available */
		return false;
	}
	
	/** Helper method to check if there's a serious update available */
	private void checkMarketUpdates() throws PackageManager.NameNotFoundException {
		/* No need to check if we're offline */
		if(!isNetworkAvailable())
			return;
		
		/* Get the version of the application that is installed */
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		// Finals captured by the Handler below, which compares against the installed code and
		// opens the market page for this package.
		final int installedVersion = pInfo.versionCode;
		final String packageName = pInfo.packageName;
		// Built on the UI thread (from onStart) so the dialog is shown there; only what 0 carries
		// a version, while -1 (no body) and 1 (request error) are only logged.
		Handler eventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.getInstance().println("Update", "Got a message... "+ msg.what);
				if(msg.what == 0) {
					int currentVersion = 0;
					try {
						// A reply that is not a number leaves currentVersion at 0, which is not
						// greater than any non-negative installed versionCode, so no dialog
						// appears.
						currentVersion = Integer.parseInt((String)msg.obj);
					} catch(NumberFormatException e) {
						Logger.getInstance().printStackTrace("Update", e);
					}
					Logger.getInstance().println("Update", "  -- Installed version is "+ installedVersion +", current version is "+ currentVersion);
					// For example installed 41 and a reply of 42 shows the dialog; 41 or 40 shows
					// nothing.
					if(currentVersion > installedVersion) {
						/* Tell the user an update is available */
						new AlertDialog.Builder(mMain)
							.setTitle(R.string.about_update)
							.setCancelable(false)
							.setMessage(R.string.about_update_app)
							.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.getInstance().println("Update", "Install update");
									/* Take the user to the market */
									try {
										// market: URIs open the store app for the given package
										// id; without one the exception below is caught and only
										// logged.
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    									startActivity(goToMarket);
									} catch(ActivityNotFoundException e) {
                    					/* Probably an emulator, the market is not available */
										Logger.getInstance().println("Update", "  -- No activity for market url, is this an emulator?");
									}
								}
							 })
					    	.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					    		@Override
					    		public void onClick(DialogInterface dialog, int which) {
					    			Logger.getInstance().println("Login", "Don't install update");
					    		}
					    	})
							.show();
					}
				}
			}
		};
		// Runs the download off the UI thread and reports through eventHandler.
		Thread tryUpdate = new Thread() {
			@Override
			public void run() {
				try {
					Logger.getInstance().println("Update", "Checking updates...");
					HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpClientParams.setRedirecting(httpParams, true);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
					// The current time in the query gives each request a distinct URL, so caches
					// along the way cannot return an old copy.
					HttpGet httpget = new HttpGet("http://main.videocall.example/android.txt?when="+ System.currentTimeMillis());
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity resEntity = response.getEntity();
					if(resEntity != null) {
						StringBuffer reply = new StringBuffer();
						InputStream inputStream = resEntity.getContent();
						byte[] buffer = new byte[1024];
						int len = 0;
						// Chunks of up to 1024 bytes are read until read returns 0 or -1; trim
						// below drops the trailing newline so a body of 42 and a newline still
						// parses as 42.
						while((len = inputStream.read(buffer)) > 0) {
							reply.append(new String(buffer, 0, len));
						}
						resEntity.consumeContent();
						Logger.getInstance().println("Update", "android.txt: "+ reply.toString());
						Message msg = new Message();
						msg.what = 0;
						msg.obj = reply.toString().trim();
						eventHandler.sendMessage(msg);
					} else {
						eventHandler.sendEmptyMessage(-1);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (IOException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				}
			}
		};
		tryUpdate.start();
	}
	
	/** Helper method to get some info on the current IETF meeting */
	private void updateIetfMeetingInfo() {
		// The stored values serve as fallbacks, so on failure (what 1) the button is still
		// relabelled, the cached flag tried and the agenda refreshed with the old meeting data.
		Handler eventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.getInstance().println("IETF", "Got a message... "+ msg.what);
				String name = settings.getString("current_ietf_name", getString(R.string.app_choose_ietf_known));
				String backend = settings.getString("current_ietf_backend", null);
				String timezone = settings.getString("current_ietf_timezone", null);
				String country = settings.getString("current_ietf_country", null);
				if(msg.what == 0) {
					/* Get JSON body and attempt to parse it */
					JSONObject json = (JSONObject)msg.obj;
					String tmp = null;
					try {
						tmp = json.getString("name");
						Logger.getInstance().println("IETF", "IETF Meeting: "+ tmp);
						tmp = json.getString("backend");
						Logger.getInstance().println("IETF", "Web portal:   "+ tmp);
						tmp = json.getString("timezone");
						Logger.getInstance().println("IETF", "Timezone:     "+ tmp);
						tmp = json.getString("country");
						Logger.getInstance().println("IETF", "Country code: "+ tmp);
						/* Update settings */
						SharedPreferences.Editor e = settings.edit();
						e.putString("current_ietf_name", json.getString("name"));
						e.putString("current_ietf_backend", json.getString("backend"));
						e.putString("current_ietf_timezone", json.getString("timezone"));
						e.putString("current_ietf_country", json.getString("country"));
						e.commit();
						// Re-read from settings so the rest of the handler uses the values just
						// committed.
						name = settings.getString("current_ietf_name", null);
						backend = settings.getString("current_ietf_backend", null);
						timezone = settings.getString("current_ietf_timezone", null);
						country = settings.getString("current_ietf_country", null);
					} catch (JSONException e) {
						Logger.getInstance().printStackTrace("IETF", e);
					}
				}
				final Button goreq = (Button) findViewById(R.id.PreRequest);
				goreq.setText(Html.fromHtml(String.format(getString(R.string.app_choose_ietf), name)));
				// Stays true unless a cached flag decodes; only then is a download tried.
				boolean getFlag = true;
				if(country != null) {
					/* Check if we have the country flag cached */
					byte[] picture = AvatarsCache.setup(TorvoriaAndroid.this).getCachedAvatar("flag@flags-" + country + "/torvoria");
					if(picture != null) {
						Logger.getInstance().println("IETF", "We have this picture cached! flags-" + country);
						flag = BitmapFactory.decodeByteArray(picture, 0, picture.length);
						if(flag != null) {
							BitmapDrawable bdflag = new BitmapDrawable(flag);
							goreq.setCompoundDrawablesWithIntrinsicBounds(bdflag, null, bdflag, null);
							getFlag = false;
						}
					}
				}
				if(getFlag) {
					if(!isNetworkAvailable() || country == null)
						return;
					// Final copy for the thread; the same country code names the flag file on the
					// server and the cache key.
					final String countryFlag = country;
					/* Try to get the country flag */
					Thread flagRetriever = new Thread() {
						@Override
						public void run() {
							HttpParams httpParams = new BasicHttpParams();
				            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				            HttpConnectionParams.setSoTimeout(httpParams, 15000);
				            HttpClientParams.setRedirecting(httpParams, true);
							HttpClient httpclient = new DefaultHttpClient(httpParams);
							HttpGet get;
							try {
								get = new HttpGet("http://main.videocall.example/flags/"+ countryFlag +".png");
								// gzip is requested, and when the reply says Content-Encoding gzip
								// the entity is wrapped to decompress before reading.
								get.addHeader("Accept-Encoding", "gzip");
								HttpResponse reply = httpclient.execute(get);
								Header contentEncoding = reply.getFirstHeader("Content-Encoding");
								if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
								    reply.setEntity(new GzipDecompressingEntity(reply.getEntity()));
								// Only a 200 body is cached and decoded; any other status leaves
								// the button without a flag and nothing cached.
								if(reply.getStatusLine().getStatusCode() == 200) {
									byte[] img = EntityUtils.toByteArray(reply.getEntity());
									if(img != null) {
										Logger.getInstance().println("IETF", "http://main.videocall.example/flags/"+ countryFlag +".png --> "+ img.length +" bytes");
										/* Cache the picture */
										Logger.getInstance().println("IETF", "Caching picture: flags-" + countryFlag);
										// Cached before decoding, so even a body that does not
										// decode as an image is stored under the flag key.
										AvatarsCache.setup(TorvoriaAndroid.this).cacheAvatar("flag@flags-" + countryFlag + "/torvoria", img);
										flag = BitmapFactory.decodeByteArray(img, 0, img.length);
										if(flag != null) {
											final BitmapDrawable bdflag = new BitmapDrawable(flag);
											// Views are changed only on the UI thread, and not at
											// all once the activity is finishing.
											if(!isFinishing() && bdflag != null) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														goreq.setCompoundDrawablesWithIntrinsicBounds(bdflag, null, bdflag, null);
													}
												});
											}
										}
									}
								}
							} catch (ClientProtocolException e) {
								Logger.getInstance().printStackTrace("IETF", e);
							} catch (IOException e) {
								Logger.getInstance().printStackTrace("IETF", e);
							}
						}
					};
					flagRetriever.start();
				}
				
				// Runs after the meeting info because the agenda download reads
				// current_ietf_backend and current_ietf_timezone from settings.
				updateIetfAgenda();
			}
		};
		Thread tryUpdate = new Thread() {
			@Override
			public void run() {
				String url = "http://main.videocall.example/ietf-meeting.json";
				// Conditional GET: the stored ETag goes out as If-None-Match, and a 304 reuses the
				// body cached under the same URL.
				String tag = Database.setup(TorvoriaAndroid.this).getETag(url);
				String content = Database.setup(TorvoriaAndroid.this).getProxy(url);
				// Without a cached body a 304 would leave nothing to use, so the tag is dropped to
				// force a full reply.
				if(content == null) {
					/* Clear the ETag, we don't have this page cached... */
					Database.setup(TorvoriaAndroid.this).clearETag(url);
					tag = null;
				}
				String reply = null;
				try {
					HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpClientParams.setRedirecting(httpParams, true);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
					HttpGet httpget = new HttpGet(url);
					if(tag != null)
						httpget.addHeader("If-None-Match", tag);
					httpget.addHeader("Accept-Encoding", "gzip");
					HttpResponse response = httpclient.execute(httpget);
					// The ETag is stored before the status is checked, whatever the status turns
					// out to be.
					if(response.containsHeader("ETag")) {
						/* Store the tag */
						String returnedTag = response.getFirstHeader("ETag").getValue();
						Database.setup(TorvoriaAndroid.this).setETag(url, returnedTag);
					}
					// Any status other than 200 or 304 ends the thread without a message, so the
					// handler does not run and the button keeps its label.
					if(response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 304) {
						Logger.getInstance().println("IETF", "Couldn't get IETF info, got a "+ response.getStatusLine());
						return;
					} else if(response.getStatusLine().getStatusCode() == 304) {
						reply = content;
					} else {
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (response.getEntity() != null && contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						    response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						// The body is decoded as UTF-8 and cached as the copy a later 304 will
						// reuse.
						reply = EntityUtils.toString(response.getEntity(), "utf-8");
						Database.setup(TorvoriaAndroid.this).setProxy(url, reply);
					}
				} catch(ClientProtocolException e) {
					Logger.getInstance().printStackTrace("IETF", e);
				} catch (IOException e) {
					Logger.getInstance().printStackTrace("IETF", e);
				}
				// An I/O failure leaves reply null and sends what 1; a body that is not JSON also
				// sends what 1.
				if(reply != null) {
					try {
						JSONObject json = new JSONObject(reply);
						Message msg = new Message();
						msg.what = 0;
						msg.obj = json;
						eventHandler.sendMessage(msg);
					} catch(JSONException e) {
						Logger.getInstance().printStackTrace("IETF", e);
						eventHandler.sendEmptyMessage(1);
					}
				} else {
					eventHandler.sendEmptyMessage(1);
				}
			}
		};
		tryUpdate.start();
	}
	
	/** Helper method to update the IETF agenda table */
	private void updateIetfAgenda() {
		// Cleared at the end of the local rebuild below, or at the top of the handler for a
		// download; each early return in the worker sends a message, so the handler runs and
		// clears it.
		if(updatingAgenda) {
			Logger.getInstance().println("IETF", "Already updating agenda");
			return;
		} else {
			updatingAgenda = true;
		}
		
		// The title shows the stored meeting name even while the list is rebuilt.
		final TextView title = (TextView) findViewById(R.id.agendaTitle);
		title.setText(Html.fromHtml(String.format(getString(R.string.app_choose_ietf),
				settings.getString("current_ietf_name", getString(R.string.app_choose_ietf_known)))));
		
		// With an agenda already loaded, only session rows are kept, the list is emptied and the
		// rows are added again with fresh headers, which recomputes isHappening for each without a
		// download.
		if(sessions != null && !sessions.isEmpty()) {
			ArrayList<IetfMeetingSession> currentSessions = new ArrayList<IetfMeetingSession>();
			for(IetfMeetingSession s : sessions) {
				if(s.getSession() != null) {
					currentSessions.add(s);
				}
			}
			sessions.clear();
			ArrayList<IetfMeetingSession> happening = new ArrayList<IetfMeetingSession>();
			for(IetfMeetingSession s : currentSessions) {
				// The first session running now is offered in a join dialog after the rebuild.
				if(s.isHappening() == 0)
					happening.add(s);
				// On the UI thread runOnUiThread runs its Runnable at once, so these adds land
				// before the notifyDataSetChanged below.
				ietfAddDateRow(s.getDate());
				ietfAddSessionRow(s);
			}
			// notifyDataSetChanged turns notify-on-change back on, so it is switched off again
			// right after.
			adapter.notifyDataSetChanged();
			adapter.setNotifyOnChange(false);
			if(happening != null && !happening.isEmpty())
				shouldJoinIetfSession(happening.get(0));
			updatingAgenda = false;
			return;
		}
		
		// Fresh load: the wait title shows, the list and adapter are emptied and lastDate is reset
		// so the first day of the new page gets its header.
		title.setText(R.string.app_choose_ietf_wait);
		sessions.clear();
		adapter.clear();
		lastDate = null;
		
		/* Request the IETF agenda */
		Handler eventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updatingAgenda = false;
				Logger.getInstance().println("IETF", "Got a message... "+ msg.what);
				if(msg.what == 0) {
					title.setText(Html.fromHtml(String.format(getString(R.string.app_choose_ietf),
						settings.getString("current_ietf_name", getString(R.string.app_choose_ietf_known)))));
					// The handler already runs on the UI thread, so the Runnable runs at once and
					// refreshes the rows posted by the worker before this message.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							adapter.setNotifyOnChange(false);
						}
					});
					// The worker always sends an ArrayList of IetfMeetingSession for what 0, which
					// this unchecked cast relies on.
					ArrayList<IetfMeetingSession> happening = (ArrayList<IetfMeetingSession>)msg.obj;
					if(happening != null && !happening.isEmpty())
						shouldJoinIetfSession(happening.get(0));
				} else {
					title.setText(R.string.error_ietf);
					Toast.makeText(TorvoriaAndroid.this, R.string.error_ietf, Toast.LENGTH_LONG).show();
				}
			}
		};
		Thread tryUpdate = new Thread() {
			@Override
			public void run() {
				try {
					HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpClientParams.setRedirecting(httpParams, true);
					HttpClient http = new DefaultHttpClient(httpParams);
					// Both values come from updateIetfMeetingInfo; without them there is no page
					// to fetch or timezone to read times in.
					String ietfServer = settings.getString("current_ietf_backend", null);
					String ietfTimezone = settings.getString("current_ietf_timezone", null);
					if(ietfServer == null || ietfTimezone == null) {
						Logger.getInstance().println("IETF", "No backend/timezone available, need to update the info first");
						eventHandler.sendEmptyMessage(1);
						return;
					}
					// The backend URL is the key for both the ETag and the cached page, the same
					// scheme as for the meeting info file.
					String tag = Database.setup(TorvoriaAndroid.this).getETag(ietfServer);
					if(tag == null)
						Logger.getInstance().println("IETF", "We don't have an ETag to use in the headers");
					else
						Logger.getInstance().println("IETF", "We have an ETag to use in the headers (" + tag + ")");
					String page = Database.setup(TorvoriaAndroid.this).getProxy(ietfServer);
					// A tag without a cached body could yield a 304 with nothing to show, so the
					// tag is dropped.
					if(page == null) {
						Logger.getInstance().println("IETF", "We don't have this agenda page cached");
						/* Clear the ETag, we don't have this page cached... */
						Database.setup(TorvoriaAndroid.this).clearETag(ietfServer);
						tag = null;
					} else {
						Logger.getInstance().println("IETF", "We have this agenda page cached, just in case");
					}
					
					String body = null;
					// Offline the cached page is used as is, and a missing cache then leads to
					// what 1 below.
					if(!isNetworkAvailable()) {
						Logger.getInstance().println("IETF", "No network, trying cache");
						body = page;
					} else {
						/* Get the IETF meeting agenda */
						HttpGet get = new HttpGet(ietfServer);
						if(tag != null) {
							Logger.getInstance().println("IETF", "Adding ETag header: "+ tag);
							get.addHeader("If-None-Match", tag);
						}
						get.addHeader("Accept-Encoding", "gzip");
						Logger.getInstance().println("IETF", "Getting "+ ietfServer);
						HttpResponse response = http.execute(get);
						Logger.getInstance().println("IETF", "  -- "+ response.getStatusLine());
						// Stored before the status check, as in updateIetfMeetingInfo.
						if(response.containsHeader("ETag")) {
							String returnedTag = response.getFirstHeader("ETag").getValue();
							Logger.getInstance().println("IETF", "Storing ETag: "+ returnedTag);
							/* Store the tag */
							Database.setup(TorvoriaAndroid.this).setETag(ietfServer, returnedTag);
						}
						if(response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 304) {
							eventHandler.sendEmptyMessage(1);
							return;
						} else if(response.getStatusLine().getStatusCode() == 304) {
							Logger.getInstance().println("IETF", "Not modified, using cached page");
							body = page;
						} else {
							Header contentEncoding = response.getFirstHeader("Content-Encoding");
							if (response.getEntity() != null && contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
							    response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							Logger.getInstance().println("IETF", "  -- "+ response.getEntity().getContentLength() +" bytes");
							// No charset is passed here, so EntityUtils uses the one the reply
							// declares or its library default.
							body = EntityUtils.toString(response.getEntity());
							Database.setup(TorvoriaAndroid.this).setProxy(ietfServer, body);
						}
					}
					if(body == null) {
						eventHandler.sendEmptyMessage(1);
						return;
					}
					// The base URI lets jsoup resolve relative links against the backend address.
					Document doc = Parser.parse(body, ietfServer);
					if(doc == null) {
						Logger.getInstance().println("IETF", "  -- Error parsing!");
						eventHandler.sendEmptyMessage(1);
						return;
					}
					// The page must hold a div.filetype-text whose children are h4 day headings
					// each followed by tables of sessions; only the first such div is read.
					Elements content = doc.select("div.filetype-text");
					if(content == null || content.size() == 0) {
						Logger.getInstance().println("IETF", "  -- No content div!");
						eventHandler.sendEmptyMessage(1);
						return;
					}
					Element div = content.get(0);
					if(div == null || div.children() == null || div.children().size() == 0) {
						Logger.getInstance().println("IETF", "  -- div has no children!");
						eventHandler.sendEmptyMessage(1);
						return;
					}
					ArrayList<IetfMeetingSession> happening = new ArrayList<IetfMeetingSession>();
					TimeZone timezone = TimeZone.getTimeZone(ietfTimezone);
					Element entry = null;
					String date = null;
					for(int index=0; index<div.children().size(); index++) {
						entry = div.children().get(index);
						// An h4 sets the date for every table after it until the next h4; tags
						// other than h4 and table are skipped.
						if(entry.tagName().toLowerCase().equals("h4")) {
							/* This is the heading for the date of a day's worth of sessions */
							date = entry.text().trim();
							Logger.getInstance().println("IETF", "Parsing day "+ date);
							continue;
						} else if(!entry.tagName().toLowerCase().equals("table")) {
							Logger.getInstance().println("IETF", "  -- Skipping entry "+ entry.tagName());
							continue;
						}
						Logger.getInstance().println("IETF", "Parsing table:");
						if(entry == null || entry.children() == null || entry.children().size() == 0) {
							Logger.getInstance().println("IETF", "  -- Entry has no children! "+ entry.toString());
							continue;
						}
						Elements trs = entry.select("tr");
						if(trs == null || trs.size() == 0) {
							Logger.getInstance().println("IETF", "  -- No tr element, skipping to next table!");
							continue;
						}
						Element tr = null;
						for(int trindex=0; trindex<trs.size(); trindex++) {
							tr = trs.get(trindex);
							Elements tds = tr.select("td");
							// A row needs at least four cells: 0 is the session name, 1 the time,
							// 2 the room; the link is the href of the first anchor with one in any
							// cell of the row.
							if(tds == null || tds.size() < 4) {
								Logger.getInstance().println("IETF", "  -- No td element or not enough, skipping to next row!");
								continue;
							}
							String name = tds.get(0).text().trim();
							Logger.getInstance().println("Login", "name="+ name);
							String time = tds.get(1).text().trim();
							Logger.getInstance().println("Login", "time="+ time);
							String room = tds.get(2).text().trim();
							Logger.getInstance().println("Login", "room="+ room);
							String link = null;
							Elements links = tds.select("a");
							if(links == null || links.size() == 0 || links.attr("href") == null) {
								Logger.getInstance().println("Login", "no link?");
							} else {
								link = links.attr("href").trim();
								Logger.getInstance().println("Login", "link="+ link);
							}
							// Times shorter than nine characters are skipped; for example
							// 0900-1130 is exactly nine and is kept.
							if(time != null && time.length() >= 9) {
								IetfMeetingSession ims = new IetfMeetingSession();
								ims.setSession(name);
								Logger.getInstance().println("IETF", name +", "+ date +", "+ time +" --> "+ link);
								// date is null for a table that comes before any h4 heading.
								ims.setDateTime(date, time, timezone);
								ims.setRoom(room);
								ims.setLink(link);
								// Running sessions are collected for the join dialog the handler
								// shows.
								if(ims.isHappening() == 0)
									happening.add(ims);
								// Called on the worker thread; both helpers post their adapter.add
								// to the UI thread in call order, so each header lands before its
								// sessions.
								ietfAddDateRow(date);
								ietfAddSessionRow(ims);
							}
						}
					}
					// Sent only after every table is read, so the handler refreshes the list once
					// with all rows posted.
					Message msg = new Message();
					msg.what = 0;
					msg.obj = happening;
					eventHandler.sendMessage(msg);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (IOException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				}
			}
		};
		tryUpdate.start();
	}
	/** Helper method to add rows to the IETF agenda table */
	private void ietfAddDateRow(String date) {
		// For example sessions dated Monday, Monday, Tuesday give one Monday header and one
		// Tuesday header; a null date adds none.
		if(date == null || (lastDate != null && date.equals(lastDate)))
			return;
		lastDate = date;
		boolean exists = false;
		// Only header rows (null session name) are compared, so a session on the same day does not
		// count as a header.
		for(int i=0; i < sessions.size(); i++) {
			IetfMeetingSession row = sessions.get(i);
			if(row.getSession() == null && row.getDate().equals(date)) {
				exists = true;
				break;
			}
		}
		if(!exists) {
			final IetfMeetingSession dateRow = new IetfMeetingSession();
			dateRow.setDate(date);
			// The header reaches sessions through the adapter on the UI thread, not by adding to
			// the list here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.add(dateRow);
				}
			});
		}
	}
	/** Helper method to add rows to the IETF agenda table */
	private void ietfAddSessionRow(IetfMeetingSession session) {
		/* Check if this is a valid row */
		if(session == null)
			return;
		// Header rows carry no session name and are left to ietfAddDateRow.
		if(session.getSession() == null)
			return;
		// exists is never set to true, so each named session passed in is appended.
		boolean exists = false;
		if(!exists) {
			final IetfMeetingSession sessionRow = session;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.add(sessionRow);
				}
			});
		}
	}
	/** Helper method to manage joining active IETF sessions */
	private void shouldJoinIetfSession(final IetfMeetingSession session) {
		// Cancelable; Yes handles the session link like a deep link in onStart and, when it
		// parses, fills the event form and opens it, while No only logs.
		new AlertDialog.Builder(mMain)
			.setTitle(session.getSession())
			.setCancelable(true)
			.setMessage(String.format(getString(R.string.dialog_ietf_happening), session.getSession()))
			.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String link = session.getLink();
					Logger.getInstance().println("IETF", "Join "+ session.getSession());
					if(link == null) {
						Toast.makeText(TorvoriaAndroid.this, R.string.app_choose_ietf_missing, Toast.LENGTH_SHORT).show();
						return;
					}
					// Links on this host are first resolved with askRealLink, which blocks the UI
					// thread inside this click handler until the request ends.
					if(link.startsWith("http://www.videocall.example")) {
						/* Ask for the 'real', complete URL */
						if(!link.endsWith("/"))
							link = link + "/";
						link = askRealLink(link, "  -- Got ");
					}
					// Unlike onStart, this path stops after the toast.
					if(link.contains("ops.jsp")) {
						Toast.makeText(TorvoriaAndroid.this, R.string.error_ietf_toosoon, Toast.LENGTH_SHORT).show();
						return;
					}
					Uri uri = Uri.parse(link);
					String query = uri.getQuery();
					// Same rule as onStart: the query must split into exactly two parts with a
					// known key, such as ietf=abc.
					if(query != null && query.contains("=")) {
						String[] eventInfo = query.split("=");
						if(eventInfo.length == 2) {
							Spinner spinner = (Spinner) findViewById(R.id.Spinner01);
							AutoCompleteTextView eventServerText = (AutoCompleteTextView) findViewById(R.id.EventServer);
							Logger.getInstance().println("Login", "  -- "+ eventInfo[0] +"  --> "+ eventInfo[1]);
							boolean ok = false;
							if(eventInfo[0].equals("code")) {
								spinner.setSelection(0);
								eventType = 0;
								ok = true;
							} else if(eventInfo[0].equals("event")) {
								spinner.setSelection(1);
								eventType = 1;
								ok = true;
							} else if(eventInfo[0].equals("ietf")) {
								spinner.setSelection(2);
								eventType = 2;
								ok = true;
							}
							if(ok) {
								EditText codeET = (EditText) findViewById(R.id.AccessCode);
								codeET.setText(eventInfo[1]);
								// The event server comes from the host of the resolved link.
								eventServerText.setText(uri.getHost());
								/* Go to the event join page */
								EditText nameET = (EditText) findViewById(R.id.FullName);
								currentView = 2;
								flipper.setDisplayedChild(2);
								nameET.requestFocus();
							}
						}
					}
				}
			})
			.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.getInstance().println("IETF", "Don't join "+ session.getSession());
				}
			 })
			.show();
	}

	/** Event joining, get meeting information and stuff */
	protected void joinEvent(boolean acceptRoaming) {
		Logger.getInstance().println("Main", "Event type: "+ eventType);
		/* Fields are not empty? */
		EditText codeET = (EditText) findViewById(R.id.AccessCode);
		// A field holding the literal text null is rejected like an empty one; for IETF the mail
		// field's text is sent as the organisation.
		String code = new String(codeET.getText().toString());
		EditText nameET = (EditText) findViewById(R.id.FullName);
		String name = new String(nameET.getText().toString());
		EditText mailET = (EditText) findViewById(R.id.MailAddress);
		String mail = new String(mailET.getText().toString());
		EditText serverET = (EditText) findViewById(R.id.EventServer);
		// Line breaks are removed because the server text becomes the host part of the POST URL.
		String server = new String(serverET.getText().toString().replace("\r", "").replace("\n", ""));
		boolean ok = true;
		if(code == null || code.equals("") || code.equals("null"))
			ok = false;
		if(name == null || name.equals("") || name.equals("null"))
			ok = false;
		if(mail == null || mail.equals("") || mail.equals("null"))
			ok = false;
		if(server == null || server.equals("") || server.equals("null"))
			ok = false;
		if(!ok) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_missing)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		
		/* Store name and mail for the next time */
		SharedPreferences.Editor e = settings.edit();
		e.putString("name", name);
		e.putString("mail", mail);
		e.commit();

		/* Sounds ok, start the activity to show the conferences */
		Logger.getInstance().println("Main", "Server to connect to is "+ server);
		
		/* Check if we're allowed to join */
		if(!settings.getBoolean("net_allow", true)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_net_permission)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		/* Check if network is available */
		final ConnectivityManager network = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = network.getActiveNetworkInfo();
		// Each check shows its own message and returns; only the roaming case offers a way on.
		if(netInfo == null) {
			/* No network available, notify the user */
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_no_network)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		Logger.getInstance().println("Login", "Network connectivity");
		Logger.getInstance().println("Login", "  --> Available:     "+ netInfo.isAvailable());
		Logger.getInstance().println("Login", "  --> Connected:     "+ netInfo.isConnected());
		Logger.getInstance().println("Login", "  --> Connected/ing: "+ netInfo.isConnectedOrConnecting());
		Logger.getInstance().println("Login", "  --> Failover:      "+ netInfo.isFailover());
		Logger.getInstance().println("Login", "  --> Roaming:       "+ netInfo.isRoaming());
		Logger.getInstance().println("Login", "  --> "+ netInfo.getType() +" ("+ netInfo.getTypeName() +")");
		Logger.getInstance().println("Login", "  ----> "+ netInfo.getSubtype() +" ("+ netInfo.getSubtypeName() +")");
		if(!netInfo.isAvailable()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_no_network2)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		} else if(!netInfo.isConnected()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_no_network3)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		} else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			/* Check if we're in a managed setup */
			if(settings.getString("net_pref", "3").equals("1")) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.about_title)
					.setMessage(R.string.error_mobile_only)
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.drawable.icon_padding)
					.show();
				return;
			} else if(!acceptRoaming && netInfo.isRoaming()) {
				/* Roaming, let the user decide what to do */
				new AlertDialog.Builder(this)
					.setTitle(R.string.about_title)
					.setCancelable(false)
					.setMessage(R.string.error_roaming)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Logger.getInstance().println("Login", "Roaming mode accepted");
							joinEvent(true);
						}
					 })
			    	.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			Logger.getInstance().println("Login", "Roaming mode refused");
			    		}
			    	})
					.show();
				return;
			}
		} else if(netInfo.getType() == ConnectivityManager.TYPE_WIFI &&
				settings.getString("net_pref", "3").equals("2")) {
			/* WiFi not allowed, disable network */
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_wifi_only)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		
		// Indeterminate dialog, dismissed on every message path of eventHandler; dismiss can throw
		// IllegalArgumentException when the window is gone, so each call is wrapped.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.error_event), true);
		
		// Created on the UI thread; what 0 brings a MetadataHandler with login data, 2 a reason
		// text from the server, any other value a generic failure.
		final Handler eventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.getInstance().println("Event", "Got a message... "+ msg.what);
				if(msg.what == 0) {
					/* We have info to join! */
					Logger.getInstance().println("Event", "Got event information:");
					final MetadataHandler mh = (MetadataHandler)msg.obj;
					Logger.getInstance().println("Event", "  -- Name:   "+ mh.name);
					Logger.getInstance().println("Event", "  -- User:   "+ mh.username);
					// The password is masked in the log and only its presence shown.
					Logger.getInstance().println("Event", "  -- Pass:   "+ (mh.password != null ? "********" : null));
					Logger.getInstance().println("Event", "  -- Room:   "+ mh.autojoin);
					Logger.getInstance().println("Event", "  -- Media:  "+ mh.media);
					Logger.getInstance().println("Event", "  -- Server: "+ server);
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
					final ProgressDialog dialog2 = ProgressDialog.show(mMain, "", getString(R.string.error_login), true);
					/* Now try to actually login with the received info */
					final Handler loginHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Logger.getInstance().println("Login", "Got a message... "+ msg.what);
							if(msg.what == 0) {
								/* We have info to join! */
								try { dialog2.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
								startConferencesActivity(true, 0, true);
							} else {
								/* Error, show a dialog */
								try { dialog2.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
								startConferencesActivity(false, msg.what, true);
							}
						}
					};
					// Login must run off the UI thread; failures report a string resource id as
					// what, and since resource ids are never 0, 0 stays free to mean success.
					Thread tryLogin = new Thread() {
						@Override
						public void run() {
							// The service is started with the server typed in the form and the
							// account, display name, room and media returned by the server.
							XmppService.EventType event = handler.startXmppService(mh.username, mh.password, server,
								mh.name, mh.autojoin, mh.media);
							if(event != XmppService.EventType.STARTED) {
								loginHandler.sendEmptyMessage(R.string.error_wrong_login);
								// On any failure the service is stopped again, so the next attempt
								// starts from a stopped service.
								handler.stopXmppService();
							} else {
								/* We need to login */
								event = handler.login();
								if(event != XmppService.EventType.CONNECTED) {
									if(event == XmppService.EventType.LOGIN_NOTLS)
										loginHandler.sendEmptyMessage(R.string.error_notls);
									else if(event == XmppService.EventType.LOGIN_NOBOSH)
										loginHandler.sendEmptyMessage(R.string.error_nobosh);
									else
										loginHandler.sendEmptyMessage(R.string.error_wrong_login);
									handler.stopXmppService();
								} else {
									loginHandler.sendEmptyMessage(0);
								}
							}
						}
					};
					tryLogin.start();
				} else if(msg.what == 2) {
					/* We got a specific error message */
					Toast.makeText(mMain, (String)(msg.obj), Toast.LENGTH_LONG).show();
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
				} else {
					/* Error, show a Toast */
					Toast.makeText(mMain, R.string.toast_eventerror, Toast.LENGTH_LONG).show();
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
				}
			}
		};
		// Posts the join form to the WebLite handler on the typed server and turns the reply into
		// a message for eventHandler.
		Thread goFreestyle = new Thread() {
			@Override
			public void run() {
				try {
					HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpClientParams.setRedirecting(httpParams, true);
					HttpClient httpclient = new DefaultHttpClient(httpParams);
					HttpPost httppost = new HttpPost("http://"+ server +"/WebLite/Handler");
					// Two Accept-Language headers are added, the fixed de and then one built from
					// the device locale, for example en-US,en.
					httppost.addHeader("Accept-Language", "de");
					httppost.addHeader("Accept-Language", Locale.getDefault().getLanguage() +"-"+ Locale.getDefault().getCountry() +","+ Locale.getDefault().getLanguage());
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("action", "login"));
					nameValuePairs.add(new BasicNameValuePair("access", "android"));
					nameValuePairs.add(new BasicNameValuePair("name", name));
					// eventType 2 sends the mail field as org; 0 and 1 send it as mail.
					if(eventType == 2)	/* IETF */
						nameValuePairs.add(new BasicNameValuePair("org", mail));
					else
						nameValuePairs.add(new BasicNameValuePair("mail", mail));
					// These four fields are always sent with fixed values.
					nameValuePairs.add(new BasicNameValuePair("javaVersion", "null"));
					nameValuePairs.add(new BasicNameValuePair("javaInstalled", "false"));
					nameValuePairs.add(new BasicNameValuePair("javaNextgen", "false"));
					nameValuePairs.add(new BasicNameValuePair("crypt", "false"));
					// The code goes under token, event or ietf by spinner position; for IETF it is
					// lowercased, so ABC is sent as abc.
					switch(eventType) {
						case 0:
							nameValuePairs.add(new BasicNameValuePair("token", code));
							break;
						case 1:
							nameValuePairs.add(new BasicNameValuePair("event", code));
							break;
						case 2:
							nameValuePairs.add(new BasicNameValuePair("ietf", code.toLowerCase()));
							break;
						default:
							break;
					}
					// Without a charset argument UrlEncodedFormEntity encodes the values as
					// ISO-8859-1.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();
					// Without a reply entity mh stays empty, result stays null and eventHandler
					// gets what 1.
					MetadataHandler mh = new MetadataHandler();
					if(resEntity != null) {
						String payload = EntityUtils.toString(resEntity);
						Logger.getInstance().println("Login", "Payload (" + resEntity.getContentType() + "): " + payload, true);
						String xml;
						// A Content-Type containing xml is parsed as is; any other reply is taken
						// as Base64 text of AES/CBC ciphertext.
						if (resEntity.getContentType().getValue().contains("xml")) {
							xml = payload;
						} else {
							String base64encoded = payload;
							if (base64encoded == null) {
								eventHandler.sendEmptyMessage(1);
								return;
							}
							byte[] encrypted = Base64.decode(base64encoded);
							if (encrypted == null) {
								eventHandler.sendEmptyMessage(1);
								return;
							}
							// The AES-128 key is the first 16 bytes of the SHA-256 of a fixed
							// prefix followed by the mail text, so decryption only works when the
							// typed mail matches the one the server used.
							String keyString = "KEY_PREFIX_PLACEHOLDER" + mail;
							Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
							// A fresh random IV of one block (16 bytes for AES) is used; in CBC
							// each later block is decrypted against the ciphertext before it,
							// which is why only the first 16 bytes come out wrong.
							byte[] iv = new byte[cipher.getBlockSize()];
							new SecureRandom().nextBytes(iv);
							IvParameterSpec ivSpec = new IvParameterSpec(iv);
							MessageDigest digest = MessageDigest.getInstance("SHA-256");
							digest.update(keyString.getBytes());
							byte[] key = new byte[16];
							System.arraycopy(digest.digest(), 0, key, 0, key.length);
							SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
							cipher.init(Cipher.DECRYPT_MODE,  keySpec, ivSpec);
							// PKCS5 padding is checked on the last block, which the IV does not
							// touch, so a wrong key still ends in BadPaddingException and what 1.
							byte[] decrypted = cipher.doFinal(encrypted);
							xml = new String(decrypted, "UTF-8");
							/* The first block is garbled by the unknown IV, replace it with the XML header */
							String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
							// All text before the first occurrence of the root element is taken as
							// the damaged part and swapped for the XML header.
							int start = 0;
							int end = xml.indexOf("<meetechoweb>");
							String corrupt = xml.substring(start, end);
							xml = xml.replace(corrupt, head);
							Logger.getInstance().println("Main", "Received XML: " + xml, true);
						}
						/* Parse the XML response */
						SAXParserFactory factory = SAXParserFactory.newInstance();
						/* Don't resolve external entities in the server's reply */
						try {
							// Each feature is turned off separately; a parser that does not know a
							// feature throws, and that is ignored so parsing goes on with its
							// defaults.
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception e) {
							/* Not supported by this parser */
						}
						// The XML text is turned back into bytes for SAX, which reads the encoding
						// from the header put in above.
						ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
						SAXParser saxParser;
						try {
							// Any parse failure sends what 1 and returns before the entity is
							// consumed.
							saxParser = factory.newSAXParser();
							saxParser.parse(is, mh);
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
							eventHandler.sendEmptyMessage(1);
							return;
						} catch (SAXException e) {
							e.printStackTrace();
							eventHandler.sendEmptyMessage(1);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							eventHandler.sendEmptyMessage(1);
							return;
						}
						is.close();
						resEntity.consumeContent();
					}
					// A reason element wins over everything else; without one, a result element is
					// required, and the fields in mh are sent on.
					if(mh.error != null) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = mh.error;
						eventHandler.sendMessage(msg);
					} else if(mh.result == null) {
						eventHandler.sendEmptyMessage(1);
					} else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = mh;
						eventHandler.sendMessage(msg);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (IOException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (InvalidKeyException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				} catch (BadPaddingException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(1);
				}
			}
		};
		goFreestyle.start();
	}

	/** Log in with the username, password and server typed by the user */
	public void login(boolean acceptRoaming) {
		/* Fields are not empty? */
		EditText usernameET = (EditText) findViewById(R.id.LoginUsernameEdit);
		// Same field rule as joinEvent: empty or the literal text null is rejected.
		final String username = new String(usernameET.getText().toString());
		EditText passwordET = (EditText) findViewById(R.id.LoginPasswordEdit);
		final String password = new String(passwordET.getText().toString());
		EditText serverET = (EditText) findViewById(R.id.LoginServerEdit);
		final String server = new String(serverET.getText().toString());
		boolean ok = true;
		if(username == null || username.equals("") || username.equals("null"))
			ok = false;
		if(password == null || password.equals("") || password.equals("null"))
			ok = false;
		if(server == null || server.equals("") || server.equals("null"))
			ok = false;
		if(!ok) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_missing)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		
		/* Sounds ok, start the activity to show the conferences */
		Logger.getInstance().println("Main", "Server to connect to is "+ server);
		
		// Network checks follow the same order and messages as in joinEvent.
		if(!settings.getBoolean("net_allow", true)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_net_permission)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		/* Check if network is available */
		final ConnectivityManager network = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = network.getActiveNetworkInfo();
		if(netInfo == null) {
			/* No network available, notify the user */
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_no_network)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		Logger.getInstance().println("Login", "Network connectivity");
		Logger.getInstance().println("Login", "  --> Available:     "+ netInfo.isAvailable());
		Logger.getInstance().println("Login", "  --> Connected:     "+ netInfo.isConnected());
		Logger.getInstance().println("Login", "  --> Connected/ing: "+ netInfo.isConnectedOrConnecting());
		Logger.getInstance().println("Login", "  --> Failover:      "+ netInfo.isFailover());
		Logger.getInstance().println("Login", "  --> Roaming:       "+ netInfo.isRoaming());
		Logger.getInstance().println("Login", "  --> "+ netInfo.getType() +" ("+ netInfo.getTypeName() +")");
		Logger.getInstance().println("Login", "  ----> "+ netInfo.getSubtype() +" ("+ netInfo.getSubtypeName() +")");
		if(!netInfo.isAvailable()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_no_network2)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		} else if(!netInfo.isConnected()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_no_network3)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		} else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			/* Check if we're in a managed setup */
			if(settings.getString("net_pref", "3").equals("1")) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.about_title)
					.setMessage(R.string.error_mobile_only)
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.drawable.icon_padding)
					.show();
				return;
			} else if(!acceptRoaming && netInfo.isRoaming()) {
				/* Roaming, let the user decide what to do */
				new AlertDialog.Builder(this)
					.setTitle(R.string.about_title)
					.setCancelable(false)
					.setMessage(R.string.error_roaming)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Logger.getInstance().println("Login", "Roaming mode accepted");
							login(true);
						}
					 })
			    	.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			Logger.getInstance().println("Login", "Roaming mode refused");
			    		}
			    	})
					.show();
				return;
			}
		} else if(netInfo.getType() == ConnectivityManager.TYPE_WIFI &&
				settings.getString("net_pref", "3").equals("2")) {
			/* WiFi not allowed, disable network */
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.error_wifi_only)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
			return;
		}
		
		/* Show a modal progress dialog */
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.error_login), true);
		
		// Created on the UI thread; what 0 opens the conferences screen, and any other value is a
		// string resource id shown in an error dialog.
		final Handler loginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.getInstance().println("Login", "Got a message... "+ msg.what);
				if(msg.what == 0) {
					/* We have info to join! */
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
					startConferencesActivity(true, 0, false);
				} else {
					/* Error, show a dialog */
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
					startConferencesActivity(false, msg.what, false);
				}
			}
		};
		// Starts the service with the typed account and server only, then logs in; on any failure
		// the service is stopped again.
		Thread tryLogin = new Thread() {
			@Override
			public void run() {
				XmppService.EventType event = handler.startXmppService(username, password, server);
				if(event != XmppService.EventType.STARTED) {
					loginHandler.sendEmptyMessage(R.string.error_wrong_login);
					handler.stopXmppService();
				} else {
					/* We need to login */
					event = handler.login();
					if(event != XmppService.EventType.CONNECTED) {
						if(event == XmppService.EventType.LOGIN_NOTLS)
							loginHandler.sendEmptyMessage(R.string.error_notls);
						else if(event == XmppService.EventType.LOGIN_NOBOSH)
							loginHandler.sendEmptyMessage(R.string.error_nobosh);
						else
							loginHandler.sendEmptyMessage(R.string.error_wrong_login);
						handler.stopXmppService();
					} else {
						loginHandler.sendEmptyMessage(0);
					}
				}
			}
		};
		tryLogin.start();
	}

	/* Helper to fire the activity */
	protected void startConferencesActivity(boolean doIt, int error, boolean event) {
		// On success the conferences screen starts with the event extra telling it whether the
		// session came from an event join; otherwise error is used as a string resource id for the
		// dialog message.
		if(doIt) {
			/* We're cool, fire the activity */
			Logger.getInstance().println("Login", "Starting activity (event="+ event +")");
			Intent intent = new Intent(this, TorvoriaConferences.class);
			intent.putExtra("event", event);
			startActivity(intent);
		} else {
			/* Error, show a dialog */
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(error)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.icon_padding)
				.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back from any child view returns to the menu; on the menu it asks whether to quit, and
		// other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			/* If we're in a child view, go back to the main menu */
			if(currentView == 1) {
				currentView = 0;
				flipper.setDisplayedChild(0);
			} else if(currentView == 2) {
				currentView = 0;
				flipper.setDisplayedChild(0);
			} else if(currentView == 3) {
				currentView = 0;
				flipper.setDisplayedChild(0);
			} else {
				reallyQuit();
			}
		} else {
			/* Let the system handle the event */
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * finish runs only after Yes; onDestroy then stores or removes the credentials and stops the
	 * service.
	 */
	private void reallyQuit() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.reallyquit)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
					TorvoriaAndroid.this.finish();
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}

	/* XmppListener implementation */
	@Override
	public void onEvent(TorvoriaEvent event) {
		// Service events are only logged; this screen acts on nothing the service reports.
		if(event instanceof TorvoriaServiceEvent) {
			/* Service event */
			TorvoriaServiceEvent se = (TorvoriaServiceEvent)event;
			Logger.getInstance().println("Login", "Got a service event: "+ se.getEvent());
		}
	}
	
	/* Helper class for event access codes */
	private class MetadataHandler extends DefaultHandler {
		/**
		 * Which element is open: 1 result, 2 reason, 3 username, 4 name, 5 password, 6 autojoin, 7
		 * media, 0 none; it is reset after each end tag, so text after a child closes is not
		 * stored.
		 */
		private int current = 0;
		private StringBuilder text = new StringBuilder();
		/**
		 * Public so the worker in joinEvent and its handler can read them after parsing; each
		 * stays null when its element is missing.
		 */
		public String result = null;
		public String error = null;
		public String username = null;
		public String password = null;
		public String name = null;
		public String autojoin = null;
		public String media = null;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			/* Identify the main element where there's a difference
			 * between result and error response formats */
			Logger.getInstance().println("XML", uri +", "+ localName +", "+ qName);
			// Both names are checked because a parser that is not namespace aware fills qName and
			// may leave localName empty, and one that is does the opposite.
			if((qName != null && qName.equals("result")) || (localName != null && localName.equals("result")))
				current = 1;
			else if((qName != null && qName.equals("reason")) || (localName != null && localName.equals("reason")))
				current = 2;
			else if((qName != null && qName.equals("username")) || (localName != null && localName.equals("username")))
				current = 3;
			else if((qName != null && qName.equals("name")) || (localName != null && localName.equals("name")))
				current = 4;
			else if((qName != null && qName.equals("password")) || (localName != null && localName.equals("password")))
				current = 5;
			else if((qName != null && qName.equals("autojoin")) || (localName != null && localName.equals("autojoin")))
				current = 6;
			else if((qName != null && qName.equals("media")) || (localName != null && localName.equals("media")))
				current = 7;
			// Emptied at every start tag, so the text kept is what follows the innermost open
			// element.
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			/* We're interested in the value of the child element(s), which may come in pieces */
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// For example <result>ok</result> sets current to 1 at the start, collects ok and
			// stores it in result here.
			String value = text.toString().trim();
			switch(current) {
				case 1:	/* <result> */
					result = value;
					break;
				case 2:	/* <reason> */
					error = value;
					break;
				case 3:	/* <username> */
					username = value;
					break;
				case 4:	/* <name> */
					name = value;
					break;
				case 5:	/* <password> */
					password = value;
					break;
				case 6:	/* <autojoin> */
					autojoin = value;
					break;
				case 7:	/* <media> */
					media = value;
					break;
				default:
					break;
			}
			/* Reset the state, we don't care about this element anymore */
			current = 0;
		}
	}
	
	/**
	 * Renders the agenda list with one of two layouts per row: a header for rows without a session
	 * name, otherwise a session row with name, time, room and a status icon.
	 */
	private class IetfSessionsAdapter extends ArrayAdapter<IetfMeetingSession> {

		/**
		 * The same list object as the activity's sessions, so adds through the adapter appear
		 * here.
		 */
		private ArrayList<IetfMeetingSession> sessions;

		public IetfSessionsAdapter(Context context, int textViewResourceId, ArrayList<IetfMeetingSession> objects) {
			super(context, textViewResourceId, objects);
			this.sessions = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// convertView is not reused; each call inflates the layout that matches the row kind.
			IetfMeetingSession session = sessions.get(position);
			View view;
			LayoutInflater inflater = (LayoutInflater)TorvoriaAndroid.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(session.getSession() == null)
				view = inflater.inflate(R.layout.ietfdate, null);
			else
				view = inflater.inflate(R.layout.ietfsession, null);
			
			if(session.getSession() == null) {
				/* This is a date */
				TextView date = (TextView)view.findViewById(R.id.Date);
				if(date != null && session.getDate() != null)
					date.setText(session.getDate());
			} else {
				/* This is a meeting session row */
				TextView top = (TextView)view.findViewById(R.id.RowTopText);
				if(top != null && session.getSession() != null) {
					// Names without plenary in any case are shown in upper case, for example
					// dispatch becomes DISPATCH; plenary names keep their own case.
					if(!session.getSession().toLowerCase().contains("plenary"))
						top.setText(session.getSession().toUpperCase());
					else
						top.setText(session.getSession());
				}
				TextView bottom = (TextView)view.findViewById(R.id.RowBottomText);
				if(bottom != null && session.getTime() != null && session.getRoom() != null) {
					bottom.setText(session.getTime() +", "+ session.getRoom());
				}
				ImageView ii = (ImageView)view.findViewById(R.id.RowIcon);
				// Same sign rule as the click listener: red before the session, red_red after it,
				// green while it runs.
				int hap = session.isHappening();
				if(hap < 0)
					ii.setImageResource(R.drawable.red);
				else if(hap > 0)
					ii.setImageResource(R.drawable.red_red);
				else
					ii.setImageResource(R.drawable.green);
			}
			
			return view;
		}
		
	}

	/**
	 * Posts a notification that opens TorvoriaReport with the report path when tapped and clears
	 * itself on tap.
	 */
	private void triggerForceClose(String path) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 123456 is cancelled and then reused, so at most one such notification shows
		// at a time.
		mNotificationManager.cancel(123456);
		Notification notification = new Notification(R.drawable.icon_padding, getString(R.string.ohno), System.currentTimeMillis());
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    Intent intent = new Intent(this, TorvoriaReport.class);
	    intent.putExtra("report", path);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
	    notification.setLatestEventInfo(this, getString(R.string.ohno), getString(R.string.ohno2), contentIntent);
	    mNotificationManager.notify(123456, notification);
	}

}
