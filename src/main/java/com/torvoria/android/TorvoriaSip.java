package com.torvoria.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.sip.ManagerUI;
import com.torvoria.android.sip.TorvoriaAudioVideo;
import com.torvoria.android.sip.TorvoriaBfcp;
import com.torvoria.android.sip.TorvoriaJain;
import com.torvoria.android.sip.Receiver;
import com.torvoria.android.sip.video.VideoView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.TransportNotSupportedException;

/**
 * Bridges the room activity with the SIP user agent, the BFCP floor client and the audio/video
 * session. It also receives their outcome callbacks through ManagerUI.
 */
public class TorvoriaSip implements ManagerUI, TorvoriaJain.TorvoriaJainUserListener {

	private MainHandler handler = null;

	//
	// SIP VARIABLES
	//
	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();
	private String room = null;

	private TextView showNumber = null;

	// synchronized variable
	private Object mutex = null;

	// Jain user agent
	private TorvoriaJain jainUa = null;

	// BFCP client
	private TorvoriaBfcp bfcpClient = null;

	// audio and video
	private TorvoriaAudioVideo av = null;
	private VideoView video = null;
	private boolean speaker;
	private boolean pause;

	// buttons
	private ImageButton callButton = null;

	// calling dialog
	private ProgressDialog callingDialog = null;

	// microphone, hold and speaker buttons
	private ImageButton micButton = null;
	private ImageButton holdButton = null;
	private ImageButton speakerButton = null;

	// status of the microphone (true = muted, false = on)
	private boolean muted = true;

	// status of the call (true = calling, false = stop)
	private boolean calling = false;
	// status of the sip call (true = on, false = off)
	private boolean inCall = false;

	//
	// codes for runnables
	public static final int DISPLAY = 0;
	public static final int UNMUTE = 1;
	public static final int CHAIR_REQ = 2;
	public static final int REFRESH_LIST = 3;
	public static final int EDIT_USERNAME = 4;

	//
	// ON CREATE / ON DESTROY (called by the activity)
	//
	/**
	 * Called on onCreate of the activity
	 */
	public void onCreate(String room, String subject) {

		//
		// Initialization & defaults
		//
		Logger.getInstance().println("Chat", "Created SIP manager: " + room);
		this.room = room;

		// The application object is expected to be a MainHandler, which supplies the credentials
		// and server address.
		handler = (MainHandler) mRoom.getApplication();

		// These static Receiver fields are read later by initSip, the INVITE, BYE and updateMedia,
		// so they must be set before initSip runs.
		Receiver.confid = room;
		Receiver.username = handler.getUsername();
		Receiver.passwd = handler.getPassword();
		Receiver.serverIpAddr = handler.getAsteriskServer();
		Logger.getInstance().println("SIP", "  -- room: " + Receiver.confid);
		Logger.getInstance().println("SIP", "  -- user: " + Receiver.username);
		Logger.getInstance().println("SIP", "  -- pass: ********");
		Logger.getInstance().println("SIP", "  -- pbx:  " + Receiver.serverIpAddr);

		//
		// LAYOUT MANAGING / INFO BUTTONS
		//
		LinearLayout layout = (LinearLayout) mRoom.findViewById(R.id.Video);
		video = new VideoView(mRoom);

		// The following is used to enable or disable the use of video
		if(handler.isVideoEnabled()) {
			video.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.getInstance().println("SIP", "Clicked on video");
					if(inCall && !pause) {
						if(calling) {
							// While an outgoing call is pending, video stays unavailable until
							// BFCP has supplied an audio floor ID. Once it has, the call counts as
							// joined and calling is cleared.
							if(Receiver.bfcpInfo == null ||
									Receiver.bfcpInfo.get("audioFloorid") == null) {
								// No such feature during an outgoing call:
								// the user might not be in the conference yet
								return;
							}
							calling = false;
						}
						// Is video enabled?
						if(av != null && !av.isVideoActive()) {
							new AlertDialog.Builder(v.getContext())
							.setMessage(R.string.dialog_enablevideo)
							.setPositiveButton(R.string.dialog_yes,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// State is checked again because the call may have ended or
									// been paused while the dialog was open.
									if(inCall && !pause) {
										if(calling) {
											if(Receiver.bfcpInfo == null ||
													Receiver.bfcpInfo.get("audioFloorid") == null) {
												// No such feature during an outgoing call:
												// the user might not be in the conference yet
												return;
											}
											calling = false;
										}
										// Initialize the decoder
										if(!video.isConnected())
											video.connectEncoder(av.getVideoInputStream());
										// Enable the stream
										if(!av.isVideoActive()) {
											av.setVideoActive(true);
											video.opPlayPause();
										} else {
											av.setVideoActive(false);
											video.opPlayPause();
										}
									}
								}
							})
							.setNegativeButton(R.string.dialog_no, null)
							.show();
						}
					}
				}
			});
		} else {
			// Video disabled
			video.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(mRoom,
							String.format(mRoom.getString(R.string.toast_unavailablefeat),
							mRoom.getString(R.string.dialog_video)), Toast.LENGTH_SHORT).show();
				}
			});
		}
		layout.addView(video);

		//
		// BASIC BUTTONS / VARIABLES INITIALIZATION
		//
		callButton = (ImageButton) mRoom.findViewById(R.id.ButtonChiama);

		showNumber = (TextView) mRoom.findViewById(R.id.ShowNumber);
		showNumber.setText(mRoom.getString(R.string.dialog_conference) + " " + room);

		// The mutex must exist before any button listener below can run, since every handler locks
		// on it.
		mutex = new Object();

		speaker = false;
		pause = false;

		//
		// INIT_SIP
		//
		initSip();

		//
		// MAKE CALL
		//
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(calling) {
					Toast.makeText(mRoom, "Still calling...", Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(v.getContext())
					.setMessage(inCall ? R.string.dialog_disablevoip : R.string.dialog_enablevoip)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							synchronized(mutex) {
								// A pending outgoing call is also treated as active, so confirming
								// here hangs it up.
								if(inCall || calling) {
									// The call is active: hangup
									mRoom.setSipActive(false);
									callButton.setImageResource(R.drawable.dial_answer_and_hold);
									halt();
									displayMessage(mRoom.getString(R.string.toast_callended));
									inCall = false;
									calling = true;
									if(video != null) {
										video.closeDecoder();
										if(!mRoom.isFinishing())
											video.drawLogo();
									}
								} else if(jainUa == null) {
									// initSip could not create the user agent: no call can be placed
									Toast.makeText(mRoom, R.string.error_join, Toast.LENGTH_SHORT).show();
								} else {
									// No call: place a call
									mRoom.setSipActive(true);
									boolean gsm = false;
									SharedPreferences settings =
										PreferenceManager.getDefaultSharedPreferences(mRoom);
									// Only the value "2" selects GSM. Any other value, or no
									// stored preference, leaves G711.
									if(settings.contains("codec_pref")) {
										String codecPref = settings.getString("codec_pref", "1");
										if(codecPref.equals("2")) {
											Logger.getInstance().println("SIP", "GSM codec used by default");
											gsm = true;
										} else {
											Logger.getInstance().println("SIP", "G711 codec used by default");
											gsm = false;
										}
									}
									Logger.getInstance().println("SIP", "Trying call to " + Receiver.confid + "@" + Receiver.serverIpAddr);
									// Place the call
	        						try {
	        							// A fresh media object per call provides the local audio
	        							// and video ports advertised in the INVITE.
	        							av = new TorvoriaAudioVideo();
	        							jainUa.sendInvite(Receiver.username, Receiver.confid,
	        									av.getLocalAudioPort(), gsm,
	        									av.getLocalVideoPort(), true, false, false, TorvoriaSip.this);
									} catch (SipException e) {
										e.printStackTrace();
									} catch (ParseException e) {
										e.printStackTrace();
									} catch (InvalidArgumentException e) {
										e.printStackTrace();
									}
									callButton.setImageResource(R.drawable.dial_answer_and_hold);
									// Start a timeout thread
									Thread timeoutThread = new Thread() {
										public void run() {
											Logger.getInstance().println("SIP", "Timeout thread started");
											long now = System.currentTimeMillis();
											// Polls every 250 ms while the progress dialog exists.
											// Handler cases 44 and 46 set callingDialog to null,
											// which ends the loop. If neither arrives within 10 s
											// (10*1000 ms), error(-1) reports a failed call.
											while(callingDialog != null) {
												if((System.currentTimeMillis() - now) > (10*1000)) {
													Logger.getInstance().println("SIP", "Timeout thread expired! 10 seconds passed");
													error(-1);
													break;
												}
												try {
													sleep(250);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
											Logger.getInstance().println("SIP", "Timeout thread ended");
										}
									};
									// Display a progress dialog
									callingDialog = ProgressDialog.show(
											mRoom, "", mRoom.getString(R.string.toast_progress), true);
									// The thread starts only after callingDialog has been
									// assigned. Started earlier, its loop would see null and exit
									// at once without ever timing out.
									timeoutThread.start();
									// Update the status variables
									inCall = true;
									// Both flags set marks an outgoing call that is not yet
									// accepted. Handler case 44 or error() clears calling.
									calling = true;
								}
							}
						}
					})
					.setNegativeButton(R.string.dialog_no, null)
					.show();
				}
			}
		});

		//
		// MICROPHONE BUTTON MANAGING
		//
		micButton = (ImageButton) mRoom.findViewById(R.id.ImageButtonMic);
		// Mic, hold and speaker stay disabled until handler case 44 enables them on an accepted
		// call.
		micButton.setEnabled(false);
		micButton.setImageResource(R.drawable.icon_mic_off);
		micButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				synchronized (mutex) {
					// Toggle the microphone using the BFCP stuff
					if(bfcpClient != null && bfcpClient.getBFCPstatus())
						bfcpClient.bfcpStartStopAudio();
				}
			}

		});

		//
		// PAUSE / RESUME BUTTON MANAGING
		//
		holdButton = (ImageButton) mRoom.findViewById(R.id.ImageButtonHold);
		holdButton.setEnabled(false);
		holdButton.setImageResource(R.drawable.icon_call_pause);
		holdButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				synchronized (mutex) {
					// In case there is no call, or no BFCP information yet (UpdateMedia names the
					// user by its BFCP user ID), do nothing
					if(inCall && Receiver.bfcpInfo != null) {
						if(pause) {
							pause = false;
							// Resume the call
							togglehold();
							// Change images
							displayMessage(mRoom.getString(R.string.toast_callon));
							holdButton.setImageResource(R.drawable.icon_call_pause);
						}
						else {
							pause = true;
							// Put the call on hold
							togglehold();
							// Change images
							displayMessage(mRoom.getString(R.string.toast_callonhold));
							holdButton.setImageResource(R.drawable.icon_call_play);
						}
					}
				}
			}	    
		});

		//
		// SPEAKER BUTTON MANAGING
		//
		speakerButton = (ImageButton) mRoom.findViewById(R.id.ImageButtonSpeaker);
		speakerButton.setEnabled(false);
		speakerButton.setImageResource(R.drawable.icon_speaker_off);
		speakerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// No speaker during an outgoing call
				if(!inCall || calling)
					return;

				synchronized (mutex) {
					if(inCall) {
						if(speaker) {
							speaker = false;
							// Toggle the speaker
							speaker(AudioManager.MODE_IN_CALL);
							// Change images
							displayMessage(mRoom.getString(
									R.string.dialog_speaker) + " " + mRoom.getString(R.string.dialog_off));
							speakerButton.setImageResource(R.drawable.icon_speaker_off);
						}
						else {
							speaker = true;
							// Toggle the speaker
							speaker(AudioManager.MODE_NORMAL);
							// Change images
							displayMessage(mRoom.getString(
									R.string.dialog_speaker) + " " + mRoom.getString(R.string.dialog_on));
							speakerButton.setImageResource(R.drawable.icon_speaker_on);
						}
					}
				}	
			}
		});
	}

	/**
	 * Called on onDestroy of the activity
	 */
	public void onDestroy() {
		// halt sends a BYE whenever a user agent exists, even when no call was placed.
		halt();
		// Free the decoder
		if(video != null)
			video.closeDecoder();
		Logger.getInstance().println("SIP", "onDestroy");
	}

	//
	// HANDLERS CALL FOR THE USER'S ACTIONS
	//

	/**
	 * To check if a key was pressed
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except DPAD_CENTER returns true. The center key toggles the microphone through
		// BFCP during a call and returns false.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			result = false;
			if(inCall) {
				synchronized (mutex) {
					// Toggle the microphone using the BFCP stuff
					if(bfcpClient != null && bfcpClient.getBFCPstatus())
						bfcpClient.bfcpStartStopAudio();
				}
			}
			break;
		}
		return result;
	}

	/**
	 * To prepare the options menu
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps Android from showing the menu until the audio floor ID is known
		// for a pending outgoing call.
		if(calling) {
			if(Receiver.bfcpInfo == null ||
					Receiver.bfcpInfo.get("audioFloorid") == null) {
				// No such feature during an outgoing call:
				// the user might not be in the conference yet
				return false;
			}
			calling = false;
		}

		MenuItem mi_call=menu.findItem(R.id.mc_call);
		MenuItem mi_pause=menu.findItem(R.id.mc_pause);
		MenuItem mi_bfcp=menu.findItem(R.id.mc_bfcp);
		MenuItem mi_speaker=menu.findItem(R.id.mc_speaker);
		MenuItem mi_chair=menu.findItem(R.id.mc_chair);

		if(!inCall) {
			mi_call.setTitle(R.string.menu_call);
			mi_pause.setEnabled(false);
			mi_bfcp.setEnabled(false);
			mi_speaker.setEnabled(false);
			// Chair request not supported
			mi_chair.setEnabled(false);
		}
		else {
			mi_call.setTitle(R.string.menu_hangup);

			mi_pause.setEnabled(true);
			if(pause) {
				mi_pause.setTitle(R.string.menu_resume);
				mi_pause.setIcon(android.R.drawable.ic_media_play);
			}
			else {
				mi_pause.setTitle(R.string.menu_pause);
				mi_pause.setIcon(android.R.drawable.ic_media_pause);
			}

			mi_speaker.setEnabled(true);
			if(speaker) {
				mi_speaker.setTitle(R.string.menu_nospeaker);
				mi_speaker.setIcon(android.R.drawable.ic_lock_silent_mode);
			}
			else {
				mi_speaker.setTitle(R.string.menu_speaker);
				mi_speaker.setIcon(android.R.drawable.ic_lock_silent_mode_off);
			}

			mi_bfcp.setEnabled(true);
			if(muted) {
				mi_bfcp.setTitle(R.string.menu_unmute);
				mi_bfcp.setIcon(android.R.drawable.ic_menu_share);
			}
			else {
				mi_bfcp.setTitle(R.string.menu_mute);
				mi_bfcp.setIcon(android.R.drawable.ic_lock_lock);
			}

			// Chair request not supported
			mi_chair.setEnabled(false);
		}

		return true;
	}

	/**
	 * To manage actions on the options menu
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This reuses the call button's listener, so the menu goes through the same confirmation
		// dialog and state checks.
		case R.id.mc_call:
			// Call menu item selected
			callButton.performClick();
			break;
		case R.id.mc_pause:
			// Pause menu item selected
			synchronized (mutex) {
				if(inCall && Receiver.bfcpInfo != null) {
					if(pause) {
						pause = false;
						// Resume the call
						togglehold();
						// Change images
						displayMessage(mRoom.getString(R.string.toast_callon));
						holdButton.setImageResource(R.drawable.icon_call_pause);
					}
					else {
						pause = true;
						// Put the call on hold
						togglehold();
						// Change images
						displayMessage(mRoom.getString(R.string.toast_callonhold));
						holdButton.setImageResource(R.drawable.icon_call_play);
					}
				}
			}
			break;
		case R.id.mc_bfcp:
			// Microphone menu item selected
			synchronized (mutex) {
				if(inCall) {
					// Toggle the microphone using the BFCP stuff
					if(bfcpClient != null && bfcpClient.getBFCPstatus())
						bfcpClient.bfcpStartStopAudio();
				}
			}
			break;
		case R.id.mc_speaker:
			// Speaker menu item selected
			synchronized (mutex) {
				if(inCall) {
					if(speaker) {
						speaker = false;
						// Toggle the speaker
						speaker(AudioManager.MODE_IN_CALL);
						// Change images
						displayMessage(mRoom.getString(
								R.string.dialog_speaker) + " " + mRoom.getString(R.string.dialog_off));
						speakerButton.setImageResource(R.drawable.icon_speaker_off);
					}
					else {
						speaker = true;
						// Toggle the speaker
						speaker(AudioManager.MODE_NORMAL);
						// Change images
						displayMessage(mRoom.getString(
								R.string.dialog_speaker) + " " + mRoom.getString(R.string.dialog_on));
						speakerButton.setImageResource(R.drawable.icon_speaker_on);
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Initialize a SIP client
	 */
	private void initSip() {
		Receiver.manager = this;
		Receiver.mContext = mRoom;
		// Initialize the Jain user agent
		try {
			jainUa = TorvoriaJain.getInstance();
			if(jainUa == null) {
				// A new user agent, on the standard SIP port 5060, is created only when no shared
				// instance exists yet.
				jainUa = TorvoriaJain.getInstance(Receiver.serverIpAddr,
						ListeningPoint.PORT_5060);
			}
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
	}

	//
	// SIP METHODS
	//
	private void updateMedia(String command) {
		// Null or empty commands send nothing and are not logged.
		if(command == null || command.equals(""))
			return;
		try {
			// Each command opens its own TCP connection to the scheduler and sends header lines
			// ending in CRLF, with a blank line closing the request. The loop below reads until
			// the server closes the socket, so this call blocks for the whole exchange. togglehold
			// makes three such exchanges in sequence, on a thread of its own.
			Socket s = new Socket(Receiver.serverIpAddr, Receiver.portBFCPScheduler);
			InputStreamReader sir = new InputStreamReader(s.getInputStream());
			OutputStreamWriter sow = new OutputStreamWriter(s.getOutputStream());
			sow.write("XconScheduler: UpdateMedia\r\n"
					+ "ConferenceID: " + room + "\r\n"
					+ "UserID: " + Receiver.bfcpInfo.get("userid") + "\r\n"
					+ "Command: " + command + "\r\n\r\n");
			sow.flush();
			while(sir.read() != -1);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This line is logged even when the socket or write threw.
		Logger.getInstance().println("SIP", "Command '" + command + "' sent");
	}

	/**
	 * Method to put the call on hold
	 */
	public void togglehold() {
		// Callers flip pause before calling, so this sends the commands for the new state, not the
		// old one. The exchanges block, so they run on their own thread, one toggle after another.
		new Thread() {
			public void run() {
				synchronized(TorvoriaSip.this) {
					if(pause) {
						updateMedia("DisableAudio");
						updateMedia("PauseAudio");
						updateMedia("DisableVideo");
					} else {
						updateMedia("EnableAudio");
						updateMedia("ResumeAudio");
						updateMedia("EnableVideo");
					}
				}
			}
		}.start();
	}

	/**
	 * Method to enable or disable the microphone
	 */
	public void togglemute() {
		av.muteMediaApplication();
	}

	/**
	 * Method to enable or disable the speaker
	 */
	public int speaker(int mode){
		return av.speakerMediaApplication(mode);
	}

	/**
	 * Method to terminate the call
	 */
	public void halt() {
		if(jainUa != null) {
			try {
				jainUa.sendBye(Receiver.username, Receiver.confid);
			} catch (SipException e) {
				e.printStackTrace();
			}
		}

		if (bfcpClient != null) {
			bfcpClient.destroy();
			bfcpClient = null;
		}

		pause = false;
		inCall = false;
		calling = false;
		speaker = false;
	}

	/**
	 * Method to display a Toast message
	 */
	public void displayMessage(String text) {
		Message msg = new Message();
		msg.what = DISPLAY;
		Bundle bundle = new Bundle();
		// The Bundle key is the message code as text, "0" for DISPLAY. The handler reads it back
		// with the same key, so both sides must use String.valueOf(msg.what).
		bundle.putString(String.valueOf(msg.what), text);
		msg.setData(bundle);
		uiUpdateHandler.sendMessage(msg);
	}

	/**
	 * Method to display a Toast message
	 */
	public void displayMessage(String text, boolean b) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		// send the code that updates the microphone state
		msg.what = UNMUTE;
		// The key here is "1", from UNMUTE. The boolean becomes the muted flag and mic icon in the
		// handler.
		bundle.putBoolean(String.valueOf(msg.what), b);
		msg.setData(bundle);
		uiUpdateHandler.sendMessage(msg);

		// show text on screen
		this.displayMessage(text);
	}
	
	public void onXmppBfcpInformation(String port, String userID,
			String audio, String video, String fenlanor) {
		// Save the information that XMPP provided
		Logger.getInstance().println("SIP", "Received BFCP information from the XMPP stack");
		// Only the first set of BFCP information builds a client while Receiver.bfcpCtrl is null.
		// Port, user ID and room must be numeric. A non-numeric value throws NumberFormatException
		// from the parse calls.
		if(Receiver.bfcpCtrl == null) {
			Receiver.bfcpInfo = new HashMap<String, String> ();
			Receiver.bfcpInfo.put("port", port);
			Receiver.bfcpInfo.put("userid", userID);
			Receiver.bfcpInfo.put("confid", room);
			Receiver.bfcpInfo.put("audioFloorid", audio);
			Receiver.bfcpInfo.put("videoFloorid", video);
			// Initialize the BFCP client
			bfcpClient = new TorvoriaBfcp(Integer.parseInt(port),
					Integer.parseInt(userID), Long.parseLong(room));
			bfcpClient.connect(av);
		}
	}

	//
	// CALLBACKS FROM TorvoriaJain (TorvoriaJainUserListener)
	//
	public void error(int code) {
		mRoom.setSipActive(false);
		Logger.getInstance().println("SIP", "Call failed");
		inCall = false;
		calling = false;
		// Release the media session
		av.closeMediaApplication();
		av = null;
		uiUpdateHandler.sendEmptyMessage(46);
	}

	public void success(String ip, int port, int vport,
			boolean doCif, String tunnel) {
		mRoom.setSipActive(true);
		Logger.getInstance().println("SIP", "Call accepted");
		calling = false;
		inCall = true;
		// The payload values 3 and 0 are the RTP static payload types for GSM and PCMU, following
		// the codec chosen when the INVITE was sent. A video port of 0 is passed when the user has
		// no video.
		av.launchMediaApplication(true, handler.getAsteriskServer(),
				port, (jainUa.getUser().gsm ? 3 : 0),
				(jainUa.getUser().video ? vport : 0), 0x22);
		// Callbacks from the SIP stack and from the timeout thread touch widgets only through
		// uiUpdateHandler. Codes 44, 45 and 46 mean accepted, terminated and failed, and they lie
		// outside the 0 to 4 range used by DISPLAY and the other public codes.
		uiUpdateHandler.sendEmptyMessage(44);
	}

	public void terminated() {
		mRoom.setSipActive(false);
		inCall = false;
		calling = false;
		Logger.getInstance().println("SIP", "Call ended");

		// Free the decoder
		Logger.getInstance().println("SIP", "Stopping video...");
		if(video != null) {
			video.closeDecoder();
			if(!mRoom.isFinishing())
				video.drawLogo();
		}

		// Close the application
		Logger.getInstance().println("SIP", "Stopping audio...");
		if(av != null)
			av.closeMediaApplication();
		av = null;

		uiUpdateHandler.sendEmptyMessage(45);
	}

	//
	// HANDLERS
	//
	Handler uiUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 44:
				// Call accepted
				mRoom.setSipActive(true);
				calling = false;
				inCall = true;
				try {
					// Dismiss the dialog
					callingDialog.dismiss();
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Clearing the field is also what stops the timeout thread's polling loop.
				callingDialog = null;
				// Change the images
				callButton.setImageResource(R.drawable.dial_decline);
				micButton.setEnabled(true);
				holdButton.setEnabled(true);
				speakerButton.setEnabled(true);
				break;
			case 45:
				// Call terminated
				Logger.getInstance().println("SIP", "Resetting call");
				jainUa.resetUser();
				if(!mRoom.isFinishing()) {
					// Change images
					callButton.setImageResource(R.drawable.dial_answer);
					micButton.setImageResource(R.drawable.icon_mic_off);
					micButton.setEnabled(false);
					speakerButton.setImageResource(R.drawable.icon_speaker_off);
					speakerButton.setEnabled(false);
					holdButton.setImageResource(R.drawable.icon_call_pause);
					holdButton.setEnabled(false);

					// Reset the video stream
					video.drawLogo();
				}
				break;
			case 46:
				// Call failed
				Logger.getInstance().println("SIP", "Got BYE");
				jainUa.resetUser();
				try {
					// Dismiss the dialog (there is none when the BYE of a hung-up call times out)
					if(callingDialog != null)
						callingDialog.dismiss();
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				callingDialog = null;
				// Change the images
				callButton.setImageResource(R.drawable.dial_answer);
				Toast.makeText(mRoom.getApplicationContext(),
						R.string.error_join, Toast.LENGTH_SHORT).show();
				break;
			case DISPLAY:
				// The key is "0", matching displayMessage.
				String record = msg.getData().getString(String.valueOf(msg.what));
				Toast.makeText(mRoom.getApplicationContext(), record, Toast.LENGTH_SHORT).show();
				break;
			case UNMUTE:
				boolean unmute = msg.getData().getBoolean(String.valueOf(msg.what));
				if(unmute) {
					Logger.getInstance().println("SIP", "Microphone ON!!");
					muted = false;
					micButton.setImageResource(R.drawable.icon_mic_on);
				} else {
					Logger.getInstance().println("SIP", "Microphone OFF!!");
					muted = true;
					micButton.setImageResource(R.drawable.icon_mic_off);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
