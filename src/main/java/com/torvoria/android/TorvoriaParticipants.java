package com.torvoria.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.AvatarsCache;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaParticipant;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaJoinEvent;
import com.torvoria.android.xmpp.event.TorvoriaLeaveEvent;
import com.torvoria.android.xmpp.event.TorvoriaPrivateMessageEvent;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the participants of the room named by the "room" extra. It registers as an XMPP listener
 * in onCreate and unregisters in onDestroy.
 */
public class TorvoriaParticipants extends Activity implements XmppListener {
	/**
	 * Reference to the activity for use inside the anonymous listeners below.
	 */
	private TorvoriaParticipants mUsers = this;
	private MainHandler handler = null;
	private String room = null;
	private TorvoriaParticipantsAdapter adapter = null;
	private ArrayList<TorvoriaParticipant> participants = null;
	
	/**
	 * Shows a non-cancelable progress dialog, fetches on a background thread and rebuilds the list
	 * on the UI thread. Called from onStart, the refresh menu item and join/leave events.
	 */
	private void updateParticipants() {
		final ProgressDialog downloadingDialog = new ProgressDialog(this);
		downloadingDialog.setMessage(getString(R.string.toast_updating_participants));
		downloadingDialog.setIndeterminate(true);
		downloadingDialog.setCancelable(false);
		downloadingDialog.show();
		
		Thread fetch = new Thread() {
			public void run() {
				// Overlapping refreshes fetch one at a time. The UI rebuild is posted and runs
				// later, outside this lock.
				synchronized(adapter) {
					// This local hides the field; the adapter is backed by the field list, not by
					// this one.
					final ArrayList<TorvoriaParticipant> participants = handler.getParticipants(room, handler.isAvatars());
					Logger.getInstance().println("Participants", "Participants in room '" + room + "':");
					// With a null or empty result the list on screen is left as it was; only the
					// dialog goes away.
					if(participants == null || participants.size() < 1) {
						Logger.getInstance().println("Participants", "  -- No participants??");
						// Nothing to show, but the dialog must not stay up forever
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// dismiss() throws IllegalArgumentException if the dialog's window
								// is already detached, e.g. when the activity went away during the
								// fetch.
								try {
									downloadingDialog.dismiss();
								} catch(IllegalArgumentException e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clearing the adapter empties the shared field list before it is
								// refilled.
								adapter.clear();
								for(TorvoriaParticipant participant : participants) {
									if(participant != null) {
										Logger.getInstance().println("Participants", "  -- " + participant);
										Logger.getInstance().println("Participants", "  -- -- Name:     " + participant.getName());
										Logger.getInstance().println("Participants", "  -- -- jID:      " + (participant.getRoomJid() != null ? participant.getRoomJid() : participant.getJid()));
										Logger.getInstance().println("Participants", "  -- -- Resource: " + participant.getResource());
										Logger.getInstance().println("Participants", "  -- -- Presence: " + participant.getPresence());
										Logger.getInstance().println("Participants", "  -- -- Unread:   " + participant.getCounter());
										// add participant to the adapter
										adapter.add(participant);
									}
								}
								// order participants, then update view
								orderParticipants();
								// notifyDataSetChanged() turns notify-on-change back on, so it is
								// switched off again. This keeps later add/clear calls from
								// redrawing on each change.
								adapter.notifyDataSetChanged();
								adapter.setNotifyOnChange(false);
								// now dismiss the dialog
								try {
									downloadingDialog.dismiss();
								} catch(IllegalArgumentException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		};
		fetch.start();
	}
	
	/**
	 * Sorts the adapter's backing list in place, ignoring case, so "alice" comes before "Bob".
	 * Every entry must have a non-null name.
	 */
	private void orderParticipants() {
		Collections.sort(participants, new Comparator<TorvoriaParticipant>() {
			public int compare(TorvoriaParticipant p1, TorvoriaParticipant p2) {
				return p1.getName().toUpperCase().compareTo(p2.getName().toUpperCase());
			}
		});
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the pending notification with this id when the list is opened.
		nm.cancel(12347);
		Logger.getInstance().println("Participants", "onCreate");
		setContentView(R.layout.roomusers);
		
		// room we coming from
		room = getIntent().getExtras().getString("room");
		String subject = getIntent().getExtras().getString("subject");
		Logger.getInstance().println("Participants", "Opened participants list: " + room);
		if(subject != null)
			setTitle(subject + " (" + room + ")");
		else
			setTitle(room);
		// memory for participants table
		participants = new ArrayList<TorvoriaParticipant>();
		// The adapter and this activity share one list object, so a click position indexes the
		// field directly.
		adapter = new TorvoriaParticipantsAdapter(this, R.layout.roomuser, participants);
		adapter.setNotifyOnChange(false);
		// list
		ListView list = (ListView)findViewById(R.id.RoomUsersList);
		AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Logger.getInstance().println("Participants", "onItemClick: position=" + position);
				TorvoriaParticipant f = participants.get(position);
				Logger.getInstance().println("Participants", "  --> " + f);
				if(f != null) {
					// only open if it's NOT the current user!
					if(f.getName().equals(handler.getNickname(room)))
						Toast.makeText(mUsers, R.string.toast_participant_you, Toast.LENGTH_LONG).show();
					else {
						Intent p = new Intent(mUsers, TorvoriaChatPrivate.class);
						// Pass the peer's name
						p.putExtra("peer", f.getName());
						// The stored whisper count is reset, and the local copy is zeroed so the
						// badge hides at once.
						handler.resetWhispersCounter(f.getName());
						// Update view to reflect that
						f.setCounter(0);
						adapter.notifyDataSetChanged();
						adapter.setNotifyOnChange(false);
						// Start the activity
						mUsers.startActivity(p);
					}
				}
			}
		};
		list.setOnItemClickListener(listListener);
		list.setAdapter(adapter);
		
		// Must be set before onStart, which uses it through updateParticipants.
		handler = (MainHandler)getApplication();
		handler.addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.getInstance().println("Participants", "onDestroy");
		
		handler.removeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.getInstance().println("Participants", "onPause");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.getInstance().println("Participants", "onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.getInstance().println("Participants", "onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.getInstance().println("Participants", "onStart");
		// Refreshes every time the activity becomes visible, including on return from a private
		// chat.
		updateParticipants();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.getInstance().println("Login", "onNewIntent");
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.getInstance().println("Participants", "onStop");
	}
	
	
	////////////////////////////////////////////////////////////////////
	////                     Options menu                           ////
	////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuusers, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.mc_refresh:
				Toast.makeText(this, R.string.toast_updating_participants, Toast.LENGTH_SHORT).show();
				updateParticipants();
				break;
			case R.id.mc_quit:
				finish();
				break;
			default:
				break;
		}
		return true;
	}
	
	
	////////////////////////////////////////////////////////////////////
	////                 Class adapter for the ListView             ////
	////////////////////////////////////////////////////////////////////
	
	private class TorvoriaParticipantsAdapter extends ArrayAdapter<TorvoriaParticipant> {
		/**
		 * Even rows get the first entry and odd rows the second: position 3 gives 3 % 2 = 1.
		 */
		private int[] colors = { 0xCCCCCCCC, Color.TRANSPARENT };
		private ArrayList<TorvoriaParticipant> participants;
		
		public TorvoriaParticipantsAdapter(Context context, int textViewResourceId, ArrayList<TorvoriaParticipant> items) {
			super(context, textViewResourceId, items);
			this.participants = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows are inflated only when there is no recycled view to reuse.
				v = vi.inflate(R.layout.roomuser, null);
			}
			
			int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);
			
			TorvoriaParticipant f = participants.get(position);
			if(f != null) {
				TextView tt = (TextView)v.findViewById(R.id.UserNameText);
				TextView bt = (TextView)v.findViewById(R.id.UserJidText);
				tt.setText(f.getName());
				bt.setText(f.getRoomJid() != null ? f.getRoomJid() : f.getJid());
				
				// Check if we got the avatar of the participant and display it if so
				ImageView avatar = (ImageView)v.findViewById(R.id.UserIcon);
				boolean ok = false;
				byte[] bytes = null;
				boolean cached = false;
				// Check if our settings allow avatars
				if(handler.isAvatars()) {
					// Let's see if we have this avatar in the cache
					if(handler.isCache()) {
						// The cache key is the room JID when present, else the JID. The same key
						// is used when storing below.
						bytes = AvatarsCache.getInstance().getCachedAvatar(f.getRoomJid() != null ? f.getRoomJid() : f.getJid());
						if(bytes != null) cached = true;
					}
					// Check if we got an avatar from the server (we received a vcard)
					if(bytes == null) {
						// The vCard avatar is consulted only on a cache miss.
						bytes = (f.getVcard() != null) ? f.getVcard().getAvatar() : null;
					}
				}
				// Check if we need to cache the avatar
				if(bytes != null) {
					// Only avatars that came from the vCard are stored; cache hits are not written
					// back.
					if(handler.isCache() && !cached) {
						// We got an avatar and its cache is allowed, save it
						AvatarsCache.getInstance().cacheAvatar(f.getRoomJid() != null ? f.getRoomJid() : f.getJid(), bytes);
					}
					// Since we got an avatar, let's display it
					Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					// decodeByteArray returns null for undecodable data, and the row then falls
					// back to a resource icon.
					if(picture == null) {
						Logger.getInstance().println("Participants", "Error creating bitmap avatar (" + bytes.length + " bytes), using resource...");
						ok = false;
					} else {
						avatar.setImageBitmap(picture);
						ok = true;
					}
				}
				// Use a resource avatar, based on the client resource, if we don't have an avatar
				if(ok == false) {
					String resource = f.getResource();
					if(resource == null) {
						avatar.setImageResource(R.drawable.ic_contact_picture);
					} else if(resource.equals("TorvoriaAndroid")) {
						avatar.setImageResource(R.drawable.client_android);
					} else if(resource.equals("spark")) {
						avatar.setImageResource(R.drawable.client_spark);
					} else if(resource.equals("TorvoriaWebLite")) {
						avatar.setImageResource(R.drawable.icon_padding);
					} else if(resource.equals("iPhoneClient")) {
						avatar.setImageResource(R.drawable.client_iphone);
					} else if(resource.equals("iPadClient")) {
						avatar.setImageResource(R.drawable.client_ipad);
					} else {
						avatar.setImageResource(R.drawable.ic_contact_picture);
					}
				}
				// Check if any private messages have been sent to this user
				TextView avail = (TextView)v.findViewById(R.id.UserAvail);
				// Text is cleared as well as hidden so a recycled row shows no stale count.
				if(f.getCounter() < 1) {
					avail.setVisibility(View.INVISIBLE);
					avail.setText("");
				} else {
					avail.setVisibility(View.VISIBLE);
					avail.setText("" + f.getCounter());
				}
			}
			
			return v;
		}
	}
	
	
	////////////////////////////////////////////////////////////////////
	////             TorvoriaParticipants XMPP listener             ////
	////////////////////////////////////////////////////////////////////
	
	public void onEvent(TorvoriaEvent e) {
		// Events of any other type are ignored.
		if(e instanceof TorvoriaDisconnectedEvent) {
			// We're instructed to close all the activities
			finish();
		} else if(e instanceof TorvoriaServiceEvent) {
			// Disconnected is when the connection is totally down
			TorvoriaServiceEvent s = (TorvoriaServiceEvent)e;
			if(s.getEvent() == XmppService.EventType.DISCONNECTED) {
				// Communication is down, we can hide this activity
				finish();
			}
		} else if(e instanceof TorvoriaJoinEvent) {
			// Someone joined the room
			TorvoriaJoinEvent j = (TorvoriaJoinEvent)e;
			onXmppJoinEvent(j.getUsername());
		} else if(e instanceof TorvoriaLeaveEvent) {
			// Someone else left the room
			TorvoriaLeaveEvent l = (TorvoriaLeaveEvent)e;
			onXmppLeaveEvent(l.getUsername());
		}  else if(e instanceof TorvoriaPrivateMessageEvent) {
			// Someone sent a private message
			TorvoriaPrivateMessageEvent p = (TorvoriaPrivateMessageEvent)e;
			onXmppPrivateMessageEvent(p.getUsername(), p.getMessage());
		}
	}
	
	public void onXmppJoinEvent(String username) {
		// Someone else joined the room
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateParticipants();
			}
		});
	}
	
	public void onXmppLeaveEvent(String username) {
		// Someone else left the room
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateParticipants();
			}
		});
	}
	
	public void onXmppPrivateMessageEvent(String username, String message) {
		// We received a private message from someone else, show that in the view
		if(handler.getCurrentPvtChat() != null && handler.getCurrentPvtChat().equals(username)) {
			// We're currently chatting with that user privately, so just ignore
			return;
		}
		final String peer = username;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list is only changed on the UI thread, so no lock is taken here: a refresh
				// holds the adapter's lock for its whole fetch.
				// With no participants loaded, only the redraw below happens.
				if(!adapter.isEmpty() && adapter.participants != null && !adapter.participants.isEmpty()) {
					// Update the relative counter
					for(TorvoriaParticipant p : participants) {
						// Traverse the list of participants to find the right one
						if(p != null && p.getName() != null && p.getName().equals(peer)) {
							// The count is copied from the handler rather than incremented
							// here.
							p.setCounter(handler.getWhispersCounter(peer));
							break;
						}
					}
				}
				// Update the view to reflect the new data
				adapter.notifyDataSetChanged();
				adapter.setNotifyOnChange(false);
			}
		});
	}
}
