/*
 * Manages a chat room's whiteboard canvases: onXmppWhiteboard posts mStartWb, mNewCanvas or mEndWb
 * to mHandler, so views are built on the thread that created that Handler, and forwards other
 * events to the tab keyed by the event's ID plus one. onCreate must run before anything else,
 * because it creates the flipper and both maps that every other method uses. onDestroy and mEndWb
 * tear everything down the same way. The menu callbacks read whiteboardJoined and ask the
 * MainHandler to join, leave or add a canvas, or pass save to the displayed tab.
 */
package com.torvoria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.xmpp.iq.Whiteboard;

import java.util.HashMap;

/**
 * Keeps one canvas view and one TorvoriaWhiteboardTab per whiteboard. Both maps use the same
 * 1-based key.
 */
public class TorvoriaWhiteboard {
	
	/**
	 * Owns the join and leave state and sends whiteboard messages; onCreate fills it by casting
	 * the application object.
	 */
	private MainHandler handler = null;
	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();
	private String room = null;
	private String subject = null;
	private boolean whiteboardJoined = false;
	/**
	 * Canvases actually created by the runnables, which is also the key of the newest one; 0 when
	 * none exist.
	 */
	private int wbs = 0;
	/**
	 * Counts "new" events as they arrive, so it can run ahead of wbs until the posted runnables
	 * have run.
	 */
	private int wbsAnnounced = 0;
	
	private ViewFlipper flipper = null;
	/**
	 * The flipper's 0-based child index; the tab key is one higher, so index 0 shows key 1.
	 */
	private int currentView = 0;
	
	private HashMap<Integer,LinearLayout> whiteboards = null;
	private HashMap<Integer,TorvoriaWhiteboardTab> mWhiteboards = null;
	
	public void onCreate(String room, String subject) {
		Logger.getInstance().println("Chat", "Created WhiteBoard manager: " + room);
		this.room = room;
		handler = (MainHandler) mRoom.getApplication();
		
		flipper = (ViewFlipper)mRoom.findViewById(R.id.wbContent);
		flipper.setInAnimation(AnimationUtils.loadAnimation(mRoom,
				R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(mRoom,
				R.anim.push_left_out));
		currentView = 0;
		whiteboards = new HashMap<Integer,LinearLayout>();
		mWhiteboards = new HashMap<Integer,TorvoriaWhiteboardTab>();
		
		final Button button = (Button)mRoom.findViewById(R.id.wbButton1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flipper.showNext();
				// Recording the displayed child here is what lets save reach the canvas the user
				// is looking at.
				currentView = flipper.getDisplayedChild();
			}
		});
		// Stays disabled until mStartWb has built the first canvas.
		button.setEnabled(false);
		button.setText(R.string.wb_none);
	}
	
	public void onDestroy() {
		final Button button = (Button)mRoom.findViewById(R.id.wbButton1);
		button.setEnabled(false);
		button.setText(R.string.wb_none);
		synchronized(mWhiteboards) {
			Logger.getInstance().println("WB", "onDestroy");
			wbs = 0;
			whiteboardJoined = false;
			flipper.removeAllViews();
			whiteboards.clear();
			if(!mWhiteboards.isEmpty()) {
				// Each pass takes a key from a fresh iterator and removes that entry before
				// destroying its tab, so the map never changes while an iterator is in use.
				while(!mWhiteboards.isEmpty()) {
					Integer index = mWhiteboards.keySet().iterator().next();
					TorvoriaWhiteboardTab mwb = mWhiteboards.get(index);
					mWhiteboards.remove(index);
					mwb.onDestroy();
				}
			}
			mWhiteboards.clear();
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemJL = menu.findItem(R.id.mc_joinleavewb);
		MenuItem itemAdd = menu.findItem(R.id.mc_addwb);
		MenuItem itemDraw = menu.findItem(R.id.mc_drawwb);
		MenuItem itemSave = menu.findItem(R.id.mc_savewb);
		// With no whiteboard joined, only the join item is usable; joining enables add, draw and
		// save.
		if(!whiteboardJoined) {
			itemJL.setTitle(R.string.menu_joinwb);
			itemJL.setIcon(android.R.drawable.ic_menu_view);
			itemJL.setEnabled(true);
			itemAdd.setEnabled(false);
			itemDraw.setEnabled(false);
			itemSave.setEnabled(false);
		} else {
			itemJL.setTitle(R.string.menu_leavewb);
			itemJL.setIcon(android.R.drawable.ic_menu_revert);
			itemJL.setEnabled(true);
			itemAdd.setEnabled(true);
			itemDraw.setEnabled(true);
			itemSave.setEnabled(true);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mc_joinleavewb:
			// Asks the MainHandler rather than the local flag, which changes only when mStartWb or
			// mEndWb runs.
			if(!handler.isWhiteboardJoined()) {
				handler.joinWhiteboard();
			} else {
				handler.leaveWhiteboard();
			}
			break;
		case R.id.mc_addwb:
			new AlertDialog.Builder(mRoom)
					.setMessage("Add canvas?")
					.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// No canvas is made here; one appears only when a "new" event
									// reaches onXmppWhiteboard.
									Whiteboard wb = new Whiteboard();
									wb.setCommand("new");
									handler.sendWhiteboardMessage(wb);
								}
							})
					.setNegativeButton(R.string.dialog_no, null).show();
			break;
		case R.id.mc_drawwb:
			Toast.makeText(mRoom, "TODO",
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.mc_savewb:
			// The 1-based key of the displayed canvas; with the second child shown (index 1) this
			// looks up key 2.
			TorvoriaWhiteboardTab mwb = mWhiteboards.get(currentView+1);
			if(mwb != null) {
				// With no tab under that key, control falls through and the event still counts as
				// handled.
				return mwb.onOptionsItemSelected(item);
			}
			break;
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////// ---- Whiteboard handlers ---- //////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	final Handler mHandler = new Handler();
	
	public void onXmppWhiteboard(Whiteboard wb) {
		Logger.getInstance().println("WB", "Whiteboard event");
		if(wb == null) {
			Logger.getInstance().println("WB", "  -- Whiteboard has been closed");
			// The canvases go, so a later session counts its "new" events from 0 again.
			wbsAnnounced = 0;
			mHandler.post(mEndWb);
		} else if(wb.getCommand().equals("new")) {
			// Create new tab
			wbsAnnounced++;
			Logger.getInstance().println("WB", "  -- New canvas");
			// The first "new" event also starts the whiteboard. It is told by the count, because
			// whiteboardJoined is set only when mStartWb runs, so a second "new" arriving before
			// then must add a canvas rather than start the whiteboard again.
			if(wbsAnnounced == 1) {
				mHandler.post(mStartWb);
			} else {
				mHandler.post(mNewCanvas);
			}
		} else {
			String wbId = wb.getWboardID();
			if(wbId == null || wbId.equals("")) {
				// Unspecified
				return;
			}
			int wbIdNum;
			try {
				// Wire IDs are 0-based and map keys are 1-based, so "0" becomes key 1; "-1" gives
				// 0 and is rejected below.
				wbIdNum = Integer.parseInt(wbId)+1;
			} catch (NumberFormatException e) {
				Logger.getInstance().println("WB", "  -- Invalid whiteboard ID, ignoring event");
				return;
			}
			if(wbIdNum < 1) {
				Logger.getInstance().println("WB", "  -- Invalid whiteboard ID, ignoring event");
				return;
			}
			Logger.getInstance().println("WB", "  -- Whiteboard event: " + wbIdNum);
			// wbsAnnounced counts "new" events as they arrive, before the posted runnable has added
			// the tab. An ID beyond that count belongs to no announced canvas, so the event is
			// dropped.
			if(wbIdNum > wbsAnnounced) {
				Logger.getInstance().println("WB", "  -- -- " + wbIdNum + ">" + wbsAnnounced + ", ignoring event");
				return;
			}
			// When the tab may not exist yet, this polls every 250 ms until the posted runnable
			// has put the key into the map, blocking the calling thread meanwhile. An interrupt is
			// only logged and the wait goes on.
			if(mWhiteboards == null || mWhiteboards.isEmpty() || wbIdNum > wbs) {
				boolean ok = false;
				while(!ok) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Logger.getInstance().println("WB", "  -- -- Waiting for canvas " + wbIdNum + " to be created...");
					if(mWhiteboards != null && !mWhiteboards.isEmpty() && mWhiteboards.containsKey(wbIdNum))
						ok = true;
				}
			}
			// Can still be null if teardown cleared the map after the wait ended.
			TorvoriaWhiteboardTab mwb = mWhiteboards.get(wbIdNum);
			if(mwb != null) {
				Logger.getInstance().println("WB", "Sending Whiteboard event to WB-" + wbIdNum);
				// Send this message to the appropriate tab
				mwb.onXmppWhiteboard(wb);
			}
		}
	}
	
	/* Create the first canvas and enable the next button */
	final Runnable mStartWb = new Runnable() {
		public void run() {
			// Holding the same lock as mNewCanvas, onDestroy and mEndWb keeps wbs and both maps
			// changing together.
			synchronized (mWhiteboards) {
				Logger.getInstance().println("WB", "Whiteboard started: creating first canvas");
				// Resets the counter so the first canvas always takes key 1, matching wire ID "0".
				wbs = 1;
				whiteboardJoined = true;
				LayoutInflater mInflater = (LayoutInflater) mRoom.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, because addView on the next line is what attaches it.
				LinearLayout v = (LinearLayout)mInflater.inflate(R.layout.wb, null);
				flipper.addView(v);
				whiteboards.put(wbs, v);
				TorvoriaWhiteboardTab mwb = new TorvoriaWhiteboardTab();
				mwb.onCreate(v, 1);
				mWhiteboards.put(1, mwb);
			}
			final Button button = (Button)mRoom.findViewById(R.id.wbButton1);
			button.setEnabled(true);
			button.setText(R.string.wb_next);
		}
	};
	
	/* Add a new canvas */
	final Runnable mNewCanvas = new Runnable() {
		public void run() {
			synchronized (mWhiteboards) {
				// Incrementing first makes the key equal the new count, so the second canvas gets
				// key 2, matching wire ID "1".
				wbs++;
				Logger.getInstance().println("WB", "Adding new canvas (" + wbs + ")");
				LayoutInflater mInflater = (LayoutInflater) mRoom.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout v = (LinearLayout)mInflater.inflate(R.layout.wb, null);
				flipper.addView(v);
				whiteboards.put(wbs, v);
				TorvoriaWhiteboardTab mwb = new TorvoriaWhiteboardTab();
				mwb.onCreate(v, wbs);
				mWhiteboards.put(wbs, mwb);
			}
		}
	};

	/* Remove all canvases and disable the next button */
	final Runnable mEndWb = new Runnable() {
		public void run() {
			// Disables the button before taking the lock, which leaves it pressable only while
			// canvases exist.
			final Button button = (Button)mRoom.findViewById(R.id.wbButton1);
			button.setEnabled(false);
			button.setText(R.string.wb_none);
			synchronized(mWhiteboards) {
				Logger.getInstance().println("WB", "Stopping whiteboard");
				wbs = 0;
				whiteboardJoined = false;
				// Dropping the views first keeps the flipper from holding layouts whose tabs are
				// about to be destroyed.
				flipper.removeAllViews();
				// The flipper shows its first child again once canvases come back
				currentView = 0;
				whiteboards.clear();
				if(!mWhiteboards.isEmpty()) {
					while(!mWhiteboards.isEmpty()) {
						Integer index = mWhiteboards.keySet().iterator().next();
						TorvoriaWhiteboardTab mwb = mWhiteboards.get(index);
						mWhiteboards.remove(index);
						mwb.onDestroy();
					}
				}
				mWhiteboards.clear();
			}
		}
    };
	
}
