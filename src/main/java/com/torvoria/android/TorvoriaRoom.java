/*
 * Runs the screen for one chat room as an Android activity. A ViewFlipper holds seven children,
 * indexed 0 chat, 1 slides, 2 WYSIWYG, 3 whiteboard, 4 audio/video options, 5 RTSP and 6 SIP, and
 * currentView tracks the child shown so menus, activity results and keys can be routed to the
 * matching controller. On the first start it joins the room on a background thread, asking for a
 * password when the room is private, and registers with the application-level MainHandler as an
 * XmppListener. Incoming events are then dispatched to the per-feature controllers. A confirm
 * dialog leads to leaving the room and finishing the activity.
 */
package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaBfcpEvent;
import com.torvoria.android.xmpp.event.TorvoriaChatStateEvent;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaFeedbackEvent;
import com.torvoria.android.xmpp.event.TorvoriaFileSharingTriggerEvent;
import com.torvoria.android.xmpp.event.TorvoriaJoinEvent;
import com.torvoria.android.xmpp.event.TorvoriaFenlanorEvent;
import com.torvoria.android.xmpp.event.TorvoriaLeaveEvent;
import com.torvoria.android.xmpp.event.TorvoriaMessageEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationControlEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationListEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationPreloadedEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationTriggerEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationUploadEvent;
import com.torvoria.android.xmpp.event.TorvoriaPrivateMessageEvent;
import com.torvoria.android.xmpp.event.TorvoriaRtspEvent;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;
import com.torvoria.android.xmpp.event.TorvoriaWhiteboardEvent;
import com.torvoria.android.xmpp.event.TorvoriaWysiwygEvent;
import com.torvoria.android.xmpp.iq.Feedback;

/**
 * The activity for a room. Shows the chat, plus the slides, WYSIWYG editor,
 * whiteboard and audio/video tabs if enabled. The back button returns to the
 * audio/video options when in the RTSP/SIP view, and asks to leave otherwise.
 */
public class TorvoriaRoom extends Activity implements XmppListener {
	/**
	 * Static handle to the live activity. It is set in onCreate and cleared in onDestroy, so
	 * anything reading it through getInstance, or the join thread, can see null after destruction.
	 */
	static TorvoriaRoom mRoom = null;
	/**
	 * The application object, cast to MainHandler. It supplies the feature flags,
	 * joinRoom/leaveRoom, the about dialog and listener registration.
	 */
	private MainHandler handler = null;
	/**
	 * Created when the activity is constructed on the main thread. The join thread posts its error
	 * toast through it, because a toast cannot be shown from a plain worker thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Set by onRestart so that the following onStart skips the chat start and the join. Android
	 * always calls onRestart before onStart when returning from the stopped state.
	 */
	private boolean isRestart = false;
	private ViewFlipper flipper = null;
	/**
	 * Index of the flipper child on display: 0 chat, 1 slides, 2 WYSIWYG, 3 whiteboard, 4 A/V
	 * options, 5 RTSP, 6 SIP. It must change together with every setDisplayedChild call, since
	 * menu, result and key routing all switch on it.
	 */
	private int currentView = 0;
	private TextView title = null;
	private String baseTitle = null;
	private ImageView chatGo = null, slidesGo = null, wysiwygGo = null, wbGo = null, sipGo = null;
	private String room = null, subject = null;
	private boolean privateRoom = false;
	/**
	 * Becomes true only when the join thread gets REQUEST_SENT. It makes later doJoin calls
	 * no-ops.
	 */
	private boolean joined = false;
	
	/** Chat controller */
	TorvoriaChat mChat = null;
	
	/** Slides (files) controller */
	TorvoriaSlides mSlides = null;
	
	/** WYSIWYG editor controller */
	TorvoriaWysiwyg mWysiwyg = null;
	
	/** White Board controller */
	TorvoriaWhiteboard mWb = null;
	
	/** SIP controller */
	TorvoriaSip mSip = null;
	
	/** RTSP controller */
	TorvoriaRtsp mRtsp = null;
	
	/** Whether SIP has been chosen as audio/video option (this starts the SIP view) */
	private boolean sipChosen = false;
	
	/** Whether SIP is active (one cannot switch back to RTSP from here) */
	private boolean sipActive = false;
	
	/** Whether RTSP has been chosen as audio/video option (this starts the RTSP view) */
	private boolean rtspChosen = false;
	
	/** Whether RTSP is active (one cannot switch back to SIP from here) */
	private boolean rtspActive = false;
	
	/** The room controller */
	static TorvoriaRoom getInstance() {
		// Returns null before onCreate or after onDestroy.
		return mRoom;		
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the application class is not a MainHandler.
		handler = (MainHandler)getApplication();
		// Must be set before the animations below are loaded, because they use mRoom as their
		// Context.
		TorvoriaRoom.mRoom = this;
		setContentView(R.layout.room);
		// Assumes the launching intent carries extras; a missing bundle throws
		// NullPointerException here.
		room = getIntent().getExtras().getString("room");
		subject = getIntent().getExtras().getString("subject");
		// getBoolean defaults to false, so a missing "public" extra makes the room private and
		// triggers the password prompt.
		privateRoom = !getIntent().getExtras().getBoolean("public");
		Logger.getInstance().println("Tab", "Opened room tab: " + room +
				" (" + (privateRoom ? "private" : "public") + ")");
		title = (TextView)findViewById(R.id.roomTitle);
		// With subject "Weekly" and room "r1", baseTitle becomes "Weekly (r1)". Without a subject
		// it is just the room name.
		if(subject != null)
			baseTitle = subject + " (" + room + ")";
		else
			baseTitle = new String(room);
		setTitle(baseTitle);
		title.setText(baseTitle);
		flipper = (ViewFlipper)findViewById(R.id.roomContent);
		flipper.setInAnimation(AnimationUtils.loadAnimation(mRoom, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mRoom, R.anim.push_left_out));
		currentView = 0;
		chatGo = (ImageView)findViewById(R.id.chatGo);
		// Each tab listener repaints all five icons. The selected tab gets its _w image, other
		// enabled features get _b, and disabled features get _g, matching the state set at
		// creation.
		chatGo.setOnClickListener(new View.OnClickListener() {
			@Override           
			public void onClick(View v) {
				TorvoriaRoom.this.flipper.setDisplayedChild(0);
				TorvoriaRoom.this.currentView = 0;
				TorvoriaRoom.this.chatGo.setImageResource(R.drawable.chat_w);
				TorvoriaRoom.this.slidesGo.setImageResource(
						TorvoriaRoom.this.handler.isSlidesEnabled() ? R.drawable.slides_b :
							R.drawable.slides_g);
				TorvoriaRoom.this.wysiwygGo.setImageResource(
						TorvoriaRoom.this.handler.isWysiwygEnabled() ? R.drawable.texteditor_b :
							R.drawable.texteditor_g);
				TorvoriaRoom.this.wbGo.setImageResource(
						TorvoriaRoom.this.handler.isWbEnabled() ? R.drawable.wb_b :
							R.drawable.wb_g);
				TorvoriaRoom.this.sipGo.setImageResource(
						TorvoriaRoom.this.handler.isAudioEnabled() ? R.drawable.sip_b :
							R.drawable.sip_g);
				TorvoriaRoom.this.title.setText(R.string.tab_chat);
			}
		});
		// Replaces baseTitle in the title view with the chat tab name. The window title set by
		// setTitle keeps baseTitle.
		title.setText(R.string.tab_chat);
		chatGo.setImageResource(R.drawable.chat_w);
		slidesGo = (ImageView)findViewById(R.id.slidesGo);
		// Feature availability is decided once here. A disabled feature's tab only shows a toast,
		// so children 1–6 can be reached only when their feature is enabled. This is also the only
		// case in which the matching controller exists.
		if(handler.isSlidesEnabled()) {
			slidesGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					TorvoriaRoom.this.flipper.setDisplayedChild(1);
					TorvoriaRoom.this.currentView = 1;
					TorvoriaRoom.this.chatGo.setImageResource(R.drawable.chat_b);
					TorvoriaRoom.this.slidesGo.setImageResource(R.drawable.slides_w);
					TorvoriaRoom.this.wysiwygGo.setImageResource(
							TorvoriaRoom.this.handler.isWysiwygEnabled() ? R.drawable.texteditor_b :
								R.drawable.texteditor_g);
					TorvoriaRoom.this.wbGo.setImageResource(
							TorvoriaRoom.this.handler.isWbEnabled() ? R.drawable.wb_b :
								R.drawable.wb_g);
					TorvoriaRoom.this.sipGo.setImageResource(
							TorvoriaRoom.this.handler.isAudioEnabled() ? R.drawable.sip_b :
								R.drawable.sip_g);
					TorvoriaRoom.this.title.setText(R.string.tab_slides);
				}
			});
		} else {
			slidesGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					// Builds the message from toast_unavailablefeat, formatted with the tab's own
					// name as its argument.
					Toast.makeText(TorvoriaRoom.mRoom,
							String.format(TorvoriaRoom.this.getString(R.string.toast_unavailablefeat),
									TorvoriaRoom.this.getString(R.string.tab_slides)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		slidesGo.setImageResource(handler.isSlidesEnabled() ? R.drawable.slides_b : R.drawable.slides_g);
		wysiwygGo = (ImageView)findViewById(R.id.wysiwygGo);
		if(handler.isWysiwygEnabled()) {
			wysiwygGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					TorvoriaRoom.this.flipper.setDisplayedChild(2);
					TorvoriaRoom.this.currentView = 2;
					TorvoriaRoom.this.chatGo.setImageResource(R.drawable.chat_b);
					TorvoriaRoom.this.slidesGo.setImageResource(
							TorvoriaRoom.this.handler.isSlidesEnabled() ? R.drawable.slides_b :
								R.drawable.slides_g);
					TorvoriaRoom.this.wysiwygGo.setImageResource(R.drawable.texteditor_w);
					TorvoriaRoom.this.wbGo.setImageResource(
							TorvoriaRoom.this.handler.isWbEnabled() ? R.drawable.wb_b :
								R.drawable.wb_g);
					TorvoriaRoom.this.sipGo.setImageResource(
							TorvoriaRoom.this.handler.isAudioEnabled() ? R.drawable.sip_b :
								R.drawable.sip_g);
					TorvoriaRoom.this.title.setText(R.string.tab_wysiwyg);
				}
			});
		} else {
			wysiwygGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					Toast.makeText(TorvoriaRoom.mRoom,
							String.format(TorvoriaRoom.this.getString(R.string.toast_unavailablefeat),
									TorvoriaRoom.this.getString(R.string.tab_wysiwyg)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		wysiwygGo.setImageResource(handler.isWysiwygEnabled() ? R.drawable.texteditor_b : R.drawable.texteditor_g);
		wbGo = (ImageView)findViewById(R.id.wbGo);
		if(handler.isWbEnabled()) {
			wbGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					TorvoriaRoom.this.flipper.setDisplayedChild(3);
					TorvoriaRoom.this.currentView = 3;
					TorvoriaRoom.this.chatGo.setImageResource(R.drawable.chat_b);
					TorvoriaRoom.this.slidesGo.setImageResource(
							TorvoriaRoom.this.handler.isSlidesEnabled() ? R.drawable.slides_b :
								R.drawable.slides_g);
					TorvoriaRoom.this.wysiwygGo.setImageResource(
							TorvoriaRoom.this.handler.isWysiwygEnabled() ? R.drawable.texteditor_b :
								R.drawable.texteditor_g);
					TorvoriaRoom.this.wbGo.setImageResource(R.drawable.wb_w);
					TorvoriaRoom.this.sipGo.setImageResource(
							TorvoriaRoom.this.handler.isAudioEnabled() ? R.drawable.sip_b :
								R.drawable.sip_g);
					TorvoriaRoom.this.title.setText(R.string.tab_wb);
				}
			});
		} else {
			wbGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					Toast.makeText(TorvoriaRoom.mRoom,
							String.format(TorvoriaRoom.this.getString(R.string.toast_unavailablefeat),
									TorvoriaRoom.this.getString(R.string.tab_wb)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		wbGo.setImageResource(handler.isWbEnabled() ? R.drawable.wb_b : R.drawable.wb_g);
		sipGo = (ImageView)findViewById(R.id.sipGo);
		if(handler.isAudioEnabled()) {
			sipGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					// Chooses the child for the A/V tab. It defaults to the options view 4, or
					// goes straight to RTSP (5) or SIP (6) if one was chosen earlier. For example,
					// after picking RTSP and switching to chat, tapping this tab returns directly
					// to view 5. goRtsp and goSip never leave both flags true.
					int view = 4, tabtitle = R.string.avopts;
					if(TorvoriaRoom.this.rtspChosen) {
						view = 5;
						tabtitle = R.string.tab_rtsp;
					} else if(TorvoriaRoom.this.sipChosen) {
						view = 6;
						tabtitle = R.string.tab_sip;
					}
					TorvoriaRoom.this.flipper.setDisplayedChild(view);
					TorvoriaRoom.this.currentView = view;
					TorvoriaRoom.this.chatGo.setImageResource(R.drawable.chat_b);
					TorvoriaRoom.this.slidesGo.setImageResource(
							TorvoriaRoom.this.handler.isSlidesEnabled() ? R.drawable.slides_b :
								R.drawable.slides_g);
					TorvoriaRoom.this.wysiwygGo.setImageResource(
							TorvoriaRoom.this.handler.isWysiwygEnabled() ? R.drawable.texteditor_b :
								R.drawable.texteditor_g);
					TorvoriaRoom.this.wbGo.setImageResource(
							TorvoriaRoom.this.handler.isWbEnabled() ? R.drawable.wb_b :
								R.drawable.wb_g);
					TorvoriaRoom.this.sipGo.setImageResource(R.drawable.sip_w);
					TorvoriaRoom.this.title.setText(tabtitle);
				}
			});
		} else {
			sipGo.setOnClickListener(new View.OnClickListener() {
				@Override           
				public void onClick(View v) {
					Toast.makeText(TorvoriaRoom.mRoom,
							String.format(TorvoriaRoom.this.getString(R.string.toast_unavailablefeat),
									TorvoriaRoom.this.getString(R.string.tab_sip)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		sipGo.setImageResource(handler.isAudioEnabled() ? R.drawable.sip_b : R.drawable.sip_g);
		Button goRtsp = (Button)findViewById(R.id.goRtsp);
		goRtsp.setOnClickListener(new View.OnClickListener() {
			@Override           
			public void onClick(View v) {
				// Refuses RTSP while a SIP session is active. Otherwise it makes RTSP the
				// exclusive choice. The tab icons are not repainted, so the A/V icon keeps
				// whatever state it already had.
				if(TorvoriaRoom.this.sipActive) {
					Toast.makeText(TorvoriaRoom.this,
							R.string.stopvoipfirst, Toast.LENGTH_SHORT).show();
				} else {
					TorvoriaRoom.this.rtspChosen = true;
					TorvoriaRoom.this.sipChosen = false;
					int view = 5, tabtitle = R.string.tab_rtsp;
					TorvoriaRoom.this.flipper.setDisplayedChild(view);
					TorvoriaRoom.this.currentView = view;
					TorvoriaRoom.this.title.setText(tabtitle);
				}
			}
		});
		Button goSip = (Button)findViewById(R.id.goSip);
		goSip.setOnClickListener(new View.OnClickListener() {
			@Override           
			public void onClick(View v) {
				// Mirror of goRtsp: it refuses SIP while RTSP is active, and otherwise makes SIP
				// the exclusive choice and shows view 6.
				if(TorvoriaRoom.this.rtspActive) {
					Toast.makeText(TorvoriaRoom.this,
							R.string.stoprtspfirst, Toast.LENGTH_SHORT).show();
				} else {
					TorvoriaRoom.this.rtspChosen = false;
					TorvoriaRoom.this.sipChosen = true;
					int view = 6, tabtitle = R.string.tab_sip;
					TorvoriaRoom.this.flipper.setDisplayedChild(view);
					TorvoriaRoom.this.currentView = view;
					TorvoriaRoom.this.title.setText(tabtitle);
				}
			}
		});
		// The chat controller is always created. The others exist only for enabled features, which
		// is why onEvent and onDestroy null-check them. One flag, isAudioEnabled, creates both SIP
		// and RTSP.
		mChat = new TorvoriaChat();
		mChat.onCreate(room, subject);
		if(handler.isSlidesEnabled()) {
			mSlides = new TorvoriaSlides();
			mSlides.onCreate(room, subject);
		}
		if(handler.isWysiwygEnabled()) {
			mWysiwyg = new TorvoriaWysiwyg();
			mWysiwyg.onCreate(room, subject);
		}
		if(handler.isWbEnabled()) {
			mWb = new TorvoriaWhiteboard();
			mWb.onCreate(room, subject);
		}
		if(handler.isAudioEnabled()) {
			mSip = new TorvoriaSip();
			mSip.onCreate(room, subject);
			mRtsp = new TorvoriaRtsp();
			mRtsp.onCreate(room, subject);
		}
		// Registered only after every controller exists, so onEvent never meets a null mChat.
		handler.addListener(this);
		joined = false;
	}
	
	@Override
	protected void onDestroy() {
		// mChat is always present. The other controllers are null-checked because disabled
		// features never got one.
		mChat.onDestroy();
		if(mWysiwyg != null)
			mWysiwyg.onDestroy();
		if(mWb != null)
			mWb.onDestroy();
		if(mSip != null)
			mSip.onDestroy();
		if(mRtsp != null)
			mRtsp.onDestroy();
		// Cleared before the framework teardown. A join thread still running afterwards then sees
		// null and skips its finish call.
		TorvoriaRoom.mRoom = null;
		super.onDestroy();
		Logger.getInstance().println("Tab", "onDestroy");
		// The listener is removed last, after the controllers have been destroyed.
		handler.removeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.getInstance().println("Tab", "onPause");
	}

	@Override
	protected void onRestart() {
		// Must be set before onStart runs, so that the chat start and join happen only on the
		// first start.
		isRestart = true;
		super.onRestart();
		Logger.getInstance().println("Tab", "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.getInstance().println("Tab", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.getInstance().println("Tab", "onStart");
		// This branch is taken after onRestart: it only resets the flag, because the room was
		// already joined when the activity first started.
		if(isRestart) {
			isRestart = false;
		} else {
			mChat.onStart();
			if(!privateRoom) {
				/* Public room, no need for a password */
				doJoin(null);
			} else {
				/* Private room, ask for the password */
				final EditText input = new EditText(this);
				// Masks the typed password.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(this).setMessage(R.string.dialog_private_room).
					setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable value = input.getText();
							String password = value.toString();
							// An empty password closes the room instead of trying to join.
							if(password == null || password.equals("")) {
								TorvoriaRoom.this.finish();
							} else {
								TorvoriaRoom.this.doJoin(password);
							}
						}
					}).
					setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							TorvoriaRoom.this.finish();
						}
					}).show();
			}
		}
	}
	
	private void doJoin(final String password) {
		// Joins at most once per activity. joined is set only when the worker gets REQUEST_SENT,
		// so a failed attempt leaves it false.
		if(!joined) {
			final ProgressDialog dialog = ProgressDialog.show(
					TorvoriaRoom.this, "", TorvoriaRoom.this.getString(R.string.error_tryjoin), true);
			Thread join = new Thread() {
				@Override
				public void run() {
					try {
						// Waits one second before joining while the progress dialog is shown. An
						// interrupted sleep is only logged and the join still proceeds.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Skips the join if the activity began finishing during the wait.
					if(isAlive() && !TorvoriaRoom.this.isFinishing() && !isInterrupted()) {
		                // The join runs on this worker thread, not the UI thread. The returned
		                // EventType decides the outcome: REQUEST_SENT means joined; CONFLICT
		                // closes the room silently; any other value shows a toast naming the event
		                // and then closes the room.
		                final XmppService.EventType event = handler.joinRoom(room, subject, !privateRoom, password);
		               	try {
		               		// Dismissed from the worker thread. An IllegalArgumentException, which
		               		// is thrown when the dialog's window is no longer attached, is logged
		               		// instead of crashing the thread.
		               		dialog.dismiss();
		               	} catch(IllegalArgumentException ex) {
		               		ex.printStackTrace();
		               	}
		            	if(event != XmppService.EventType.REQUEST_SENT) {
							if(event != XmppService.EventType.CONFLICT) {
			    				mHandler.post(new Runnable() {
			    					public void run() {
			    						Toast.makeText(TorvoriaRoom.mRoom,
			    								TorvoriaRoom.this.getString(R.string.error_join) + " " + room + ": " + event.name(),
			    								Toast.LENGTH_SHORT).show();
			    					}
			    				});
							}
							// Uses the static handle rather than this, so nothing is finished once
							// onDestroy has cleared it.
							if(TorvoriaRoom.mRoom != null)
								TorvoriaRoom.mRoom.finish();
		            	} else {
		            		joined = true;
		            	}
					}
				}
			};
			join.start();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.getInstance().println("Login", "onNewIntent");
		// Makes getIntent return the new intent. The room extras are read only in onCreate, so the
		// room shown does not change.
		setIntent(intent);
		super.onNewIntent(intent);		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.getInstance().println("Tab", "onStop");
	}

	/**
	 * Leaves the room after a one-second wait on a worker thread, then dismisses the progress
	 * dialog and finishes the activity. The activity finishes whatever leaveRoom does, since its
	 * result is not checked.
	 */
	public void doLeave() {
		final ProgressDialog dialog = ProgressDialog.show(
				TorvoriaRoom.this, "", TorvoriaRoom.this.
				getString(R.string.error_tryleave), true);
		Thread leave = new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				TorvoriaRoom.this.handler.leaveRoom(room);
				try {
					dialog.dismiss();
				} catch(IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				TorvoriaRoom.this.finish();
			}
		};
		leave.start();
	}

	// Menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuroom, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
        // All feature groups are hidden first, and then only the current view's group is shown.
        // The A/V options view (4) falls to default, shows no feature group and keeps result true.
        menu.setGroupVisible(R.id.mc_chat_group, false);
		menu.setGroupVisible(R.id.mc_slides_group, false);
		menu.setGroupVisible(R.id.mc_wysiwyg_group, false);
		menu.setGroupVisible(R.id.mc_wb_group, false);
		menu.setGroupVisible(R.id.mc_rtsp_group, false);
		menu.setGroupVisible(R.id.mc_sip_group, false);
		boolean result = true;
		switch(currentView) {
		case 0:
			menu.setGroupVisible(R.id.mc_chat_group, true);
			result = mChat.onPrepareOptionsMenu(menu);
			break;
		case 1:
			menu.setGroupVisible(R.id.mc_slides_group, true);
			// These controllers are non-null here, because views 1–3, 5 and 6 can only be reached
			// when their feature was enabled at creation.
			result = mSlides.onPrepareOptionsMenu(menu);
			break;
		case 2:
			menu.setGroupVisible(R.id.mc_wysiwyg_group, true);
			result = mWysiwyg.onPrepareOptionsMenu(menu);
			break;
		case 3:
			menu.setGroupVisible(R.id.mc_wb_group, true);
			result = mWb.onPrepareOptionsMenu(menu);
			break;
		case 5:
			menu.setGroupVisible(R.id.mc_rtsp_group, true);
			result = mRtsp.onPrepareOptionsMenu(menu);
			break;
		case 6:
			menu.setGroupVisible(R.id.mc_sip_group, true);
			result = mSip.onPrepareOptionsMenu(menu);
			break;
		default:
			break;
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// About and leave are handled here whatever tab is shown. Every other item goes to the
		// current view's controller.
		if (item.getItemId() == R.id.mc_about) {
			try {
				handler.showAboutDialog(this);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (item.getItemId() == R.id.mc_leave) {
			reallyQuit();
		} else {
			switch(currentView) {
			case 0:
				result = mChat.onOptionsItemSelected(item);
				break;
			case 1:
				result = mSlides.onOptionsItemSelected(item);
				break;
			case 2:
				result = mWysiwyg.onOptionsItemSelected(item);
				break;
			case 3:
				result = mWb.onOptionsItemSelected(item);
				break;
			case 5:
				result = mRtsp.onOptionsItemSelected(item);
				break;
			case 6:
				result = mSip.onOptionsItemSelected(item);
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	// Action
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only chat and slides receive activity results. The result goes to whichever of them is
		// shown when it arrives, and in any other view it is dropped.
		switch(currentView) {
			case 0:
				mChat.onActivityResult(requestCode, resultCode, data);
				break;
			case 1:
				mSlides.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
	}
	
	// Keyboard
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In the RTSP or SIP view (5 or 6), back returns to the options view. It clears both
			// chosen flags but not the active flags, so a running session still blocks picking the
			// other option. The icons are repainted the same way as an A/V tab tap.
			if(currentView > 4) {
				// This is to go back to option selection when in RTSP/SIP view
				int view = 4, tabtitle = R.string.avopts;
				rtspChosen = false;
				sipChosen = false;
				flipper.setDisplayedChild(view);
				currentView = view;
				chatGo.setImageResource(R.drawable.chat_b);
				slidesGo.setImageResource(
						handler.isSlidesEnabled() ? R.drawable.slides_b :
							R.drawable.slides_g);
				wysiwygGo.setImageResource(
						handler.isWysiwygEnabled() ? R.drawable.texteditor_b :
							R.drawable.texteditor_g);
				wbGo.setImageResource(
						handler.isWbEnabled() ? R.drawable.wb_b :
							R.drawable.wb_g);
				sipGo.setImageResource(R.drawable.sip_w);
				title.setText(tabtitle);
				// Returns false without calling super, so the default back action, which would
				// finish the activity, never runs. In views 0–4 the confirm dialog is shown
				// instead.
				result = false;
			} else {
				reallyQuit();
				result = false;
			}
		} else {
			// The D-pad centre key goes to the SIP controller only while the SIP view is shown.
			// Every other key takes the default handling.
			if(currentView == 6 && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					result = mSip.onKeyDown(keyCode, event);
			} else {
					result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}
	
	private void reallyQuit() {
		// Asks for confirmation before leaving. "Yes" dismisses the dialog and starts doLeave;
		// "No" only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.reallyunjoin)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(IllegalArgumentException ex) {
						ex.printStackTrace();
					}
					TorvoriaRoom.this.doLeave();
                }
 			})
  		    .setNegativeButton(android.R.string.no, null).show();
	}

	// Manage orientation changes
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only the framework handling runs here. Nothing in this activity rebuilds its views or
	    // state on a configuration change.
	    super.onConfigurationChanged(newConfig);
	}
	
	// Handle room related events
	
	public void onEvent(TorvoriaEvent event) {
		// Dispatches each event by its runtime type, and the first matching branch wins.
		// Disconnection, whether direct or reported as a service DISCONNECTED event, closes the
		// activity. Events for a feature without a controller are dropped by the null checks.
		// Events of a type not listed here are ignored.
		if(event instanceof TorvoriaDisconnectedEvent) {
			finish();
		} else if(event instanceof TorvoriaServiceEvent) {
			TorvoriaServiceEvent s = (TorvoriaServiceEvent)event;
			if(s.getEvent() == XmppService.EventType.DISCONNECTED) {
				finish();
			}
		} else if(event instanceof TorvoriaJoinEvent) {
			TorvoriaJoinEvent j = (TorvoriaJoinEvent)event;
			mChat.onXmppJoinEvent(j.getUsername());
		} else if(event instanceof TorvoriaLeaveEvent) {
			TorvoriaLeaveEvent l = (TorvoriaLeaveEvent)event;
			mChat.onXmppLeaveEvent(l.getUsername());
		} else if(event instanceof TorvoriaMessageEvent) {
			TorvoriaMessageEvent m = (TorvoriaMessageEvent)event;
			mChat.onXmppMessageEvent(m.getUsername(), m.getMessage());
		} else if(event instanceof TorvoriaPrivateMessageEvent) {
			TorvoriaPrivateMessageEvent m = (TorvoriaPrivateMessageEvent)event;
			mChat.onXmppPrivateMessageEvent(m.getUsername(), m.getMessage());
		} else if(event instanceof TorvoriaChatStateEvent) {
			TorvoriaChatStateEvent s = (TorvoriaChatStateEvent)event;
			// Only group-chat state changes reach the chat. Private chat states are ignored here.
			if(s.isGroupchat())
				mChat.onXmppChatState(true, s.getUsername(), s.getState());
		} else if(event instanceof TorvoriaPresentationTriggerEvent) {
			TorvoriaPresentationTriggerEvent p = (TorvoriaPresentationTriggerEvent)event;
			if(mSlides != null)
				mSlides.onXmppPresentationTrigger(p.getId(),
						p.getSlide(), p.getUrl(), p.getPresenter(), p.getScribe());
		} else if(event instanceof TorvoriaPresentationUploadEvent) {
			TorvoriaPresentationUploadEvent p = (TorvoriaPresentationUploadEvent)event;
			if(mSlides != null)
				mSlides.onXmppPresentationUpload(p.getId(), p.getServer());
		} else if(event instanceof TorvoriaPresentationListEvent) {
			TorvoriaPresentationListEvent p = (TorvoriaPresentationListEvent)event;
			if(mSlides != null)
				mSlides.onXmppPresentationsList(p.getList());
		} else if(event instanceof TorvoriaPresentationPreloadedEvent) {
			TorvoriaPresentationPreloadedEvent p = (TorvoriaPresentationPreloadedEvent)event;
			if(mSlides != null)
				mSlides.onXmppPresentationPreloaded(p.getBaseUrl(), p.getNum());
		} else if(event instanceof TorvoriaPresentationControlEvent) {
			TorvoriaPresentationControlEvent p = (TorvoriaPresentationControlEvent)event;
			if(mSlides != null)
				mSlides.onXmppPresentationControl(p.getUser(), p.getState());
		} else if(event instanceof TorvoriaFileSharingTriggerEvent) {
			TorvoriaFileSharingTriggerEvent f = (TorvoriaFileSharingTriggerEvent)event;
			mChat.onXmppFileSharingTrigger(f.getSharedBy(), f.getName(), f.getSize(), f.getUrl());
		} else if(event instanceof TorvoriaWhiteboardEvent) {
			TorvoriaWhiteboardEvent w = (TorvoriaWhiteboardEvent)event;
			if(mWb != null) 
				mWb.onXmppWhiteboard(w.getWhiteboard());
		} else if(event instanceof TorvoriaBfcpEvent) {
			TorvoriaBfcpEvent b = (TorvoriaBfcpEvent)event;
			if(mSip != null)
				mSip.onXmppBfcpInformation(b.getPort(), b.getUserID(), b.getAudio(), b.getVideo(), b.getFenlanor());
		} else if(event instanceof TorvoriaRtspEvent) {
			TorvoriaRtspEvent r = (TorvoriaRtspEvent)event;
			if(mRtsp != null)
				mRtsp.onXmppRtspInformation(r.isAvailable(), r.getUri());
		} else if(event instanceof TorvoriaFenlanorEvent) {
			TorvoriaFenlanorEvent j = (TorvoriaFenlanorEvent)event;
			mChat.onXmppFenlanorPort(j.getPort());
		} else if(event instanceof TorvoriaWysiwygEvent) {
			TorvoriaWysiwygEvent w = (TorvoriaWysiwygEvent)event;
			if(mWysiwyg != null)
				mWysiwyg.onXmppWysiwygEvent(w.getWhat(), w.getData1(), w.getData2());
		} else if(event instanceof TorvoriaFeedbackEvent) {
			TorvoriaFeedbackEvent f = (TorvoriaFeedbackEvent)event;
			// Feedback is handled by this activity itself rather than by a controller.
			onXmppFeedback(f.getWho(), f.getState());
		}
	}
	
    /**
     * Maps the feedback state to an icon and a localised label, then shows them in a long toast.
     * Any state without a case gets the red icon and the feedback_none label. For example, who
     * "user1" with state yes gives the text "user1: " followed by the feedback_yes string.
     */
    public void onXmppFeedback(String who, Feedback.State state) {
		final int stateIcon;
		final String stateText;
		switch(state) {
			case likeit:
				stateIcon = R.drawable.feedback_likeit;
				stateText = mRoom.getString(R.string.feedback_likeit);
				break;
			case dontlikeit:
				stateIcon = R.drawable.feedback_dontlikeit;
				stateText = mRoom.getString(R.string.feedback_dontlikeit);
				break;
			case lightyes:
				stateIcon = R.drawable.feedback_lightyes;
				stateText = mRoom.getString(R.string.feedback_lightyes);
				break;
			case yes:
				stateIcon = R.drawable.feedback_yes;
				stateText = mRoom.getString(R.string.feedback_yes);
				break;
			case strongyes:
				stateIcon = R.drawable.feedback_strongyes;
				stateText = mRoom.getString(R.string.feedback_strongyes);
				break;
			case applaud:
				stateIcon = R.drawable.feedback_applaud;
				stateText = mRoom.getString(R.string.feedback_applaud);
				break;
			case lightno:
				stateIcon = R.drawable.feedback_lightno;
				stateText = mRoom.getString(R.string.feedback_lightno);
				break;
			case no:
				stateIcon = R.drawable.feedback_no;
				stateText = mRoom.getString(R.string.feedback_no);
				break;
			case strongno:
				stateIcon = R.drawable.feedback_strongno;
				stateText = mRoom.getString(R.string.feedback_strongno);
				break;
			case boo:
				stateIcon = R.drawable.feedback_boo;
				stateText = mRoom.getString(R.string.feedback_boo);
				break;
			case agree:
				stateIcon = R.drawable.feedback_agree;
				stateText = mRoom.getString(R.string.feedback_agree);
				break;
			case frown:
				stateIcon = R.drawable.feedback_frown;
				stateText = mRoom.getString(R.string.feedback_frown);
				break;
			case disagree:
				stateIcon = R.drawable.feedback_disagree;
				stateText = mRoom.getString(R.string.feedback_disagree);
				break;
			case dontcare:
				stateIcon = R.drawable.feedback_dontcare;
				stateText = mRoom.getString(R.string.feedback_dontcare);
				break;
			case toofast:
				stateIcon = R.drawable.feedback_toofast;
				stateText = mRoom.getString(R.string.feedback_toofast);
				break;
			case tooslow:
				stateIcon = R.drawable.feedback_tooslow;
				stateText = mRoom.getString(R.string.feedback_tooslow);
				break;
			case yawn:
				stateIcon = R.drawable.feedback_yawn;
				stateText = mRoom.getString(R.string.feedback_yawn);
				break;
			case zzz:
				stateIcon = R.drawable.feedback_zzz;
				stateText = mRoom.getString(R.string.feedback_zzz);
				break;
			default:
				stateIcon = R.drawable.red;
				stateText = mRoom.getString(R.string.feedback_none);
				break;
		}
		final String text = who + ": " + stateText;		
		// The toast is built and shown on the UI thread, so this method can be called from any
		// thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(mRoom, text, Toast.LENGTH_LONG);        	
				// Only a toast whose view is a LinearLayout (not a text toast on Android 11 and
				// later) gets the icon. Index 0 puts the icon before the message text.
				if(toast.getView() instanceof LinearLayout) {
					LinearLayout toastView = (LinearLayout) toast.getView();
					ImageView icon = new ImageView(TorvoriaRoom.this.getApplicationContext());
					icon.setImageResource(stateIcon);
					toastView.addView(icon, 0);
				}
				toast.show();
			}
		});
    }
    
	/**
	 * Read by the goRtsp listener to refuse RTSP while SIP runs. The setter below is the only way
	 * it changes.
	 */
	public boolean isSipActive() {
    	return sipActive;
    }

    public void setSipActive(boolean sipActive) {
    	this.sipActive = sipActive;
    }

    /**
     * Read by the goSip listener to refuse SIP while RTSP runs. The setter below is the only way
     * it changes.
     */
    public boolean isRtspActive() {
    	return rtspActive;
    }

    public void setRtspActive(boolean rtspActive) {
    	this.rtspActive = rtspActive;
    }
    
}
