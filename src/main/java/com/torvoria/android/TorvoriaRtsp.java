package com.torvoria.android;

import android.media.AudioManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.elvodor.rtspclient.test.Play;
import br.com.elvodor.rtspclient.test.RtspListener;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.sip.TorvoriaAudioVideo;

/** Helper that handles the RTSP controls in the room. */
public class TorvoriaRtsp implements RtspListener {
	/** The room activity (needed for some anonymous classes to work). */
	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();
	/** The instance of the MainHandler (binds the activities to the XMPP service) */
	private MainHandler handler = null;
	/** The identifier of the room */
	private String room = null;
	/** Whether the speaker is enabled */
	private boolean speaker;
	/** Whether audio reception is paused */
	private boolean pause;
	/** Whether an RTSP stream is available */
	private boolean rtspAvailable = false;
	/** URI of the available RTSP stream */
	private String rtspUri = null;
	/** RTSP player bound to the available RTSP stream */
	private Play rtspPlayer = null;
	/** AudioVideo application that handles the RTP reception */
	private TorvoriaAudioVideo av = null;
	/** Helper boolean to stop users from messing up with the RTSP controls */
	private boolean opening = false;
	/** Whether a stream is being played */
	private boolean playing = false;

	/** Initializes the RTSP helper. */
	public void onCreate(String room, String subject) {
		Logger.getInstance().println("Chat", "Created SIP manager: " + room);
		// Save the room identifier
		this.room = room;
		// Connect to the XMPP service
		this.handler = (MainHandler)mRoom.getApplication();
		// Add a listener for the RTSP button
		final Button goRtsp = (Button)mRoom.findViewById(R.id.startRtsp);
		goRtsp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores clicks while the player is still being set up; the button is disabled as
				// well.
				if(opening)		// Do nothing, let the user wait a bit
					return;
				else if(mRoom.isSipActive())	// Asked to watch RTSP while in a SIP meeting
					Toast.makeText(mRoom, R.string.stopvoipfirst, Toast.LENGTH_SHORT).show();
				else if(!playing) {		// We're still not watching the RTSP stream
					if(rtspAvailable && rtspUri != null && rtspUri.toLowerCase().startsWith("rtsp://")) {
						// Marked active before the stream starts. onError and onTeardown clear it
						// again.
						mRoom.setRtspActive(true);
						Toast.makeText(mRoom, rtspUri, Toast.LENGTH_SHORT).show();
						goRtsp.setText(R.string.rtspstop);
						// Disable the button to stop multiple pressures: opening...stopping...opening...stopping...
						goRtsp.setEnabled(false);
						opening = true;
						// Network setup runs off the UI thread. The media application must be
						// created first, because its local audio address and port are what Play
						// asks the server to stream to.
						Thread thread = new Thread() {
							public void run() {
								try {
									av = new TorvoriaAudioVideo(true, false);
									String ip = av.getLocalAudioIp();
									int port = av.getLocalAudioPort();
									rtspPlayer = new Play(rtspUri, ip, port, TorvoriaRtsp.this);
								} catch (Exception e) {
									e.printStackTrace();
									// Resets the flags and restores the button on the UI thread.
									onError();
								}
							}
						};
						thread.start();
					} else {
						Toast.makeText(mRoom, R.string.rtspgone, Toast.LENGTH_SHORT).show();
					}
				} else {
					// To hang up, stop RTSP playing and tear down the connection
					if (rtspPlayer != null) {
						// State is reset only when the player reports back through onTeardown.
						rtspPlayer.teardown();
					}
				}
			}
		});
	}
	
	/** Destroys the RTSP helper. */
	public void onDestroy() {
		// Tear the stream down, if one is set up, and stop the RTSP/AV application
		if(rtspPlayer != null)
			rtspPlayer.teardown();
		if(av != null)
			av.closeMediaApplication();
		// Cleared so a later onError or onTeardown does not close the same media application
		// again.
		av = null;
	}
	
	/**
	 * Pause and speaker are enabled only while a stream plays. The speaker title offers the
	 * opposite of the current state.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemPause = menu.findItem(R.id.mc_pause_rtsp);
		MenuItem itemSpeaker = menu.findItem(R.id.mc_speaker_rtsp);
		if(!playing) {
			itemPause.setEnabled(false);
			itemSpeaker.setEnabled(false);
		} else {
			itemPause.setEnabled(true);
			itemSpeaker.setEnabled(true);
			if (speaker) {
				itemSpeaker.setTitle(R.string.menu_nospeaker);
				itemSpeaker.setIcon(android.R.drawable.ic_lock_silent_mode);
			} else {
				itemSpeaker.setTitle(R.string.menu_speaker);
				itemSpeaker.setIcon(android.R.drawable.ic_lock_silent_mode_off);
			}
		}
		return true;
	}

	/** Enables/disables the speaker on the fly */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mc_speaker_rtsp: {
				// The flag toggles even when no media application exists; it is then not applied
				// until the next toggle.
				if(speaker) {
					speaker = false;
					if(av != null)
						av.speakerMediaApplication(AudioManager.MODE_IN_CALL);
					Toast.makeText(mRoom, mRoom.getString(R.string.dialog_speaker) + " " + mRoom.getString(R.string.dialog_off), Toast.LENGTH_SHORT).show();
				} else {
					speaker = true;
					if(av != null)
						av.speakerMediaApplication(AudioManager.MODE_NORMAL);
					Toast.makeText(mRoom, mRoom.getString(R.string.dialog_speaker) + " " + mRoom.getString(R.string.dialog_on), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.mc_pause_rtsp: {
				Toast.makeText(mRoom, "TODO", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		return true;
	}

	/** Called when the current XMPP stack reports RTSP information */
	public void onXmppRtspInformation(boolean available, String uri) {
		Logger.getInstance().println("SIP", "Received RTSP information from the XMPP stack");
		// Stored even when no stream is playing; the start button checks these values on its next
		// click.
		rtspAvailable = available;
		rtspUri = uri;
		if(available) {
			Logger.getInstance().println("SIP", "  -- A stream is now available: " + uri);
			// Toasts are posted to the UI thread, so this may be called from any thread.
			mRoom.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mRoom, R.string.rtspcome, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Logger.getInstance().println("SIP", "  -- No stream is available anymore");
			mRoom.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mRoom, R.string.rtspgone, Toast.LENGTH_SHORT).show();
				}
			});
			// Losing the stream stops playback; cleanup happens in onTeardown.
			if(rtspPlayer != null)
				rtspPlayer.teardown();
		}
	}

	/** Notifies RTSP errors to the UI */
	@Override
	public void onError() {
		// Resets all flags so the button can start a new attempt.
		if(av != null)
			av.closeMediaApplication();
		av = null;
		rtspPlayer = null;
		playing = false;
		opening = false;
		mRoom.setRtspActive(false);
		mRoom.runOnUiThread(new Runnable() {
			public void run() {
				final Button goRtsp = (Button)mRoom.findViewById(R.id.startRtsp);
				goRtsp.setEnabled(true);
				goRtsp.setText(R.string.rtspstart);			
				Toast.makeText(mRoom, R.string.rtsperror, Toast.LENGTH_SHORT).show();
			}
		});  
	}

	/** Notifies TEARDOWN to the UI */
	@Override
	public void onTeardown() {
		if(av != null)
			av.closeMediaApplication();
		av = null;
		rtspPlayer = null;
		playing = false;
		opening = false;
		mRoom.setRtspActive(false);
		mRoom.runOnUiThread(new Runnable() {
			public void run() {
				final Button goRtsp = (Button)mRoom.findViewById(R.id.startRtsp);
				goRtsp.setEnabled(true);
				goRtsp.setText(R.string.rtspstart);			
			}
		});  
	}

	/** Notifies that the RTSP stream has started */
	@Override
	public void onSuccess(String ip, int port) {
		// av is non-null here because it is created before Play, whose callbacks lead here. The
		// button disabled at start is re-enabled so the user can stop.
		opening = false;
		playing = true;
		av.launchMediaApplication(false, ip, port, 8, 0, 0);
		mRoom.setRtspActive(true);
		mRoom.runOnUiThread(new Runnable() {
			public void run() {
				final Button goRtsp = (Button)mRoom.findViewById(R.id.startRtsp);
				goRtsp.setEnabled(true);
				goRtsp.setText(R.string.rtspstop);
				Toast.makeText(mRoom, R.string.rtspstarted, Toast.LENGTH_SHORT).show();
			}
		});  
	}
}
