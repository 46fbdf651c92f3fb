package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.AvatarsCache;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaRosterFriend;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresenceEvent;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

/** Subclass of Activity that handles the Roster window. */
public class TorvoriaRoster extends Activity implements XmppListener {
	/** The activity itself (needed for some anonymous classes to work). */
	private TorvoriaRoster mRoster = this;
	/** The instance of the MainHandler (binds the activities to the XMPP service) */
	private MainHandler handler = null;
	/** The JabberID of the user currently logged in the application */
	private String jID = null;
	/** If this Roster is used to make a Call */
	private boolean inviting = false;
	/** List of the user's friends */
	private ArrayList<TorvoriaRosterFriend> friends;
	/** Adapter to show the users\' friend's list */
	private TorvoriaRosterAdapter adapter = null;
	/** Last received Presence notification (used to update the interface) */
	private Presence lastPresence = null;
	/** Handler used to update the roster asynchronously */
	final Handler mHandler = new Handler();
	/** Thread object used to update the roster asynchronously */
	final Runnable mUpdateList = new Runnable() {
		// Runs on the thread that created mHandler, which is the UI thread. Each presence sets
		// lastPresence on that thread just before this runs, so every one of them is applied.
		public void run() {
			// Process the received Presence notification
			if(lastPresence == null || friends.isEmpty())
				return;
			TorvoriaRosterFriend f = null;
			Iterator<TorvoriaRosterFriend> iter = friends.iterator();
			while(iter.hasNext()) {
				f = iter.next();
				// Check if the Presence notification refers to this user
				if(lastPresence.getFrom().contains(f.getEntry().getUser())) {
					f.setPresence(lastPresence);
					break;
				}
			}
			// ArrayAdapter turns auto-notify back on inside notifyDataSetChanged, so it is
			// switched off again on the next line. This keeps later adapter.add calls from
			// refreshing the list one row at a time.
			adapter.notifyDataSetChanged();
			// Disable list auto-refresh
			adapter.setNotifyOnChange(false);
		}
	};

	/** Method to retrieve the list of all friends the user has */
	private void updateRoster() {
		// Check if there are pending requests
		boolean requests = false;
		// Get the contacts list
		Collection<RosterEntry> entries = handler.getRoster();
		Logger.getInstance().println("Roster", "Roster for user '" + jID + "':");
		/* Drop the friends that are no longer in the roster (e.g., a declined request) */
		Iterator<TorvoriaRosterFriend> gone = friends.iterator();
		while(gone.hasNext()) {
			if(!entries.contains(gone.next().getEntry()))
				gone.remove();
		}
		RosterEntry entry;
		Iterator<RosterEntry> iter = entries.iterator();
		while(iter.hasNext()) {
			entry = iter.next();
			Logger.getInstance().println("Roster", "  -- " + entry);
			Logger.getInstance().println("Roster", "  -- -- Name:   " + entry.getName());
			Logger.getInstance().println("Roster", "  -- -- User:   " + entry.getUser());
			Logger.getInstance().println("Roster", "  -- -- Status: " + entry.getStatus());
			Logger.getInstance().println("Roster", "  -- -- Type:   " + entry.getType());
			// "from" means the contact subscribed to the user and the user has not approved yet.
			// One toast is shown after the loop, however many such entries there are.
			if(entry.getType() == RosterPacket.ItemType.from)	// This is not a real contact
				requests = true;		
			// Get the presence for this contact
			Presence presence = handler.getUserPresence(entry.getUser());
			Logger.getInstance().println("Roster", "  -- -- Presence:   " + presence);
			// Get the VCard for this contact
			VCard vcard = null;
			// With avatars off, vcard stays null and is still written to the friend below, which
			// clears any earlier vCard.
			if(handler.isAvatars()) {	// Only if we care about avatars...
				vcard = handler.getUserVCard(entry.getUser());
				if(vcard == null) {
					Logger.getInstance().println("Roster", "  -- -- No VCard");
				} else {
					Logger.getInstance().println("Roster", "  -- -- VCard");
					Logger.getInstance().println("Roster", "  -- -- -- jID:    " + vcard.getJabberId());
					byte[] avatar = vcard.getAvatar();
					if(avatar == null) {
						Logger.getInstance().println("Roster", "  -- -- -- No avatar");
					} else {
						Logger.getInstance().println("Roster", "  -- -- -- Avatar: " + avatar.length + " bytes");
					}
				}								
			}
			// Check if there is already a TorvoriaFriend with this jID
			TorvoriaRosterFriend temp = null, friend = null;
			// Linear search, so a full refresh costs entries × friends comparisons.
			if(!friends.isEmpty()) {
				Iterator<TorvoriaRosterFriend> friendIter = friends.iterator();
				while(friendIter.hasNext()) {
					temp = friendIter.next();
					if(temp.getEntry().getUser().equals(entry.getUser())) {
						friend = temp;
						break;
					}
				}
			}
			if(friend == null) {	// Create a new friend
				friend = new TorvoriaRosterFriend();
				// The adapter wraps the same friends list, so this also adds to friends.
				// Auto-notify is off, so nothing redraws until notifyDataSetChanged.
				adapter.add(friend);
			}
			friend.setEntry(entry);
			friend.setPresence(presence);
			friend.setVcard(vcard);
			Logger.getInstance().println("Roster", "  -- -- Display name is:   " + friend.getName());
		}
		// Update the Roster
		adapter.notifyDataSetChanged();
		// Disable list auto-refresh
		adapter.setNotifyOnChange(false);
		if(requests)
			Toast.makeText(this, R.string.toast_roster_newfrom, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.getInstance().println("Roster", "onCreate");
		
		// Set the layout
		this.setContentView(R.layout.roster);
		// Get the JabberID of the current user
		jID = getIntent().getExtras().getString("jid");
		// Set the window title
		this.setTitle(getString(R.string.menu_roster) + " (" + jID + ")");
		// Check if the user is inviting someone else
		inviting = getIntent().getExtras().getBoolean("inviting", false);
		Logger.getInstance().println("Roster", "Roster for " + jID + " (inviting=" + inviting + ")");

		// Setup the list
		friends = new ArrayList<TorvoriaRosterFriend>();
		adapter = new TorvoriaRosterAdapter(this, R.layout.rosterfriend, friends);
		// Off from the start so the first updateRoster batches all its adds into a single refresh.
		adapter.setNotifyOnChange(false);
		ListView list = (ListView)findViewById(R.id.RosterList);
		AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.getInstance().println("Roster", "onItemClick: position=" + position);
				// The position maps straight into friends because the adapter is backed by that
				// list.
				final TorvoriaRosterFriend f = friends.get(position);
				Logger.getInstance().println("Roster", "  --> " + f);
				if(f == null)	// This shouldn't happen though
					return;
				String message;
				// "none" means no approved subscription from the contact yet, so there is nothing
				// to act on.
				if(f.getEntry().getType() == RosterPacket.ItemType.none) {
					// There's a pending subscription
					new AlertDialog.Builder(mRoster).setMessage(R.string.toast_roaster_pending)
						.setPositiveButton(android.R.string.ok, null).show();
				} else if(f.getEntry().getType() == RosterPacket.ItemType.from) {
					// The contact has subscribed to the user, but the user didn't approve it yet
					if(f.getEntry().getName() == null || f.getEntry().getName().equals(""))
						message = new String(f.getEntry().getUser() + " " + getString(R.string.toast_roaster_request));
					else
						message = new String(f.getEntry().getUser() + " (" + f.getEntry().getName() + ")" + getString(R.string.toast_roaster_request));
					// Ask the user whether to accept, decline or ignore the request
					new AlertDialog.Builder(mRoster).setMessage(message)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Logger.getInstance().println("Roster", "Accepted request from " + f.getEntry().getUser());
								XmppService.EventType result = handler.addContact(f.getEntry().getUser(),
										(f.getEntry().getName() != null) ?
												f.getEntry().getName() :
												f.getEntry().getUser().split("@")[0]);
								Logger.getInstance().println("Roster", "  -- " + result);
								// Re-read the roster so the changed subscription type shows in the
								// row icon and click behaviour.
								updateRoster();
							}
						})
						.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {	
								Logger.getInstance().println("Roster", "Declined request from " + f.getEntry().getUser());
								XmppService.EventType result = handler.removeContact(f.getEntry());
								Logger.getInstance().println("Roster", "  -- " + result);
								updateRoster();
							}
						})
						.setNeutralButton(R.string.dialog_ignore_shared, new DialogInterface.OnClickListener() {
							// The entry keeps type "from", so this dialog appears again on the
							// next click and the request toast on the next refresh.
							public void onClick(DialogInterface dialog, int whichButton) {
								// Just ignore it, so that we'll ask again next time
								Logger.getInstance().println("Roster", "Ignored request from " + f.getEntry().getUser() + ", will ask again next time");
							}
						}).show();
				} else {	// This is a contact
					// Show a popup with the presence information
					message = f.getPresence().toString();
					Toast.makeText(mRoster, message, Toast.LENGTH_SHORT).show();
				}
			}
		};
		list.setOnItemClickListener(listListener);
		list.setAdapter(adapter);

		// Connect to the XMPP service
		handler = (MainHandler)this.getApplication();
		// From here on onEvent can be called; it is undone in onDestroy.
		handler.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.getInstance().println("Roster", "onDestroy");
		
		// Unbind this activity from the handler
		handler.removeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.getInstance().println("Roster", "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.getInstance().println("Roster", "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.getInstance().println("Roster", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.getInstance().println("Roster", "onStart");
		// Refreshes every time the activity becomes visible, not only when it is first created.
		this.updateRoster();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.getInstance().println("Login", "onNewIntent");
		// Later getIntent calls see this intent. jID and inviting are read only in onCreate, so
		// they keep their first values.
		this.setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.getInstance().println("Roster", "onStop");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menuroster, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mc_refresh: {
				Toast.makeText(this, R.string.toast_updating_roster, Toast.LENGTH_SHORT).show();
				this.updateRoster();
				break;
			}
			case R.id.mc_quit: {
				this.finish();
				break;
			}
			case R.id.mc_add: {
				final EditText input = new EditText(this);
				new AlertDialog.Builder(this).setMessage(R.string.dialog_add_contact)
					.setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable value = input.getText();
							String user = value.toString();
							// toString never returns null here, so only the empty check matters.
							// The typed text is used as both JID and display name.
							if(user == null || user.equals(""))		// Nothing to do...
								return;
							Logger.getInstance().println("Roster", "Adding " + user + " to contacts");
							Logger.getInstance().println("Roster", "  -- " + handler.addContact(user, user));
							updateRoster();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
				break;
			}
		}
		return true;
	}
	
	/** List adapter class, used to show the users\' friend's list */
	private class TorvoriaRosterAdapter extends ArrayAdapter<TorvoriaRosterFriend> {
		/** Colors used to paint the rows */
		private int[] colors = { 0xCCCCCCCC, android.R.color.transparent };
		/** List of the user's friends */
		private ArrayList<TorvoriaRosterFriend> friends = null;
		
		/** Initializes the adapter */
		public TorvoriaRosterAdapter(Context context, int textViewResourceId, ArrayList<TorvoriaRosterFriend> friends) {
			super(context, textViewResourceId, friends);
			this.friends = friends;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view below is set on every call to avoid showing
			// stale data from another friend.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rosterfriend, null);
			}
			// Set the color
			int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);
			// Set the other properties
			final TorvoriaRosterFriend f = friends.get(position);
			if (f != null) {
				// Set the name
				TextView tt = (TextView)v.findViewById(R.id.FriendNameText);
				TextView bt = (TextView)v.findViewById(R.id.FriendJidText);
				tt.setText(f.getName());
				bt.setText(f.getEntry().getUser());
				// Set the avatar
				ImageView avatar = (ImageView) v.findViewById(R.id.FriendIcon);
				byte[] bytes = null;
				boolean cached = false;
				if(handler.isAvatars()) {
					if(handler.isCache()) {
						// The cache is keyed by the presence sender, so a non-null presence is
						// required whenever avatars and caching are both on.
						bytes = AvatarsCache.getInstance().getCachedAvatar(f.getPresence().getFrom());
						if(bytes != null)
							cached = true;
					}
					if(bytes == null) {
						if(f.getVcard() != null)
							bytes = f.getVcard().getAvatar();
						else
							bytes = null;
					}
				}
				if(bytes == null) {
					avatar.setImageResource(R.drawable.ic_contact_picture);
				} else {
					// Cache the avatar, if we need to
					if(handler.isCache() && !cached)
						AvatarsCache.getInstance().cacheAvatar(f.getPresence().getFrom(), bytes);
					// decodeByteArray returns null for data it cannot decode, which falls back to
					// the default picture.
					Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					if(picture == null) {
						Logger.getInstance().println("Roster", "Error creating bitmap avatar (" + bytes.length + " bytes), using default...");
						avatar.setImageResource(R.drawable.ic_contact_picture);
					} else {
						avatar.setImageBitmap(picture);
					}
				}
				// Set the presence icon
				ImageView avail = (ImageView) v.findViewById(R.id.FriendAvail);
				// The subscription state takes precedence; presence is shown only for approved
				// contacts.
				if(f.getEntry().getType() == RosterPacket.ItemType.from) {	// This is not a real contact
					avail.setImageResource(android.R.drawable.star_off);
				} else if(f.getEntry().getType() == RosterPacket.ItemType.none) {
					// There's a pending subscription
					avail.setImageResource(android.R.drawable.presence_invisible);
				} else {
					Presence presence = f.getPresence();
					// Check if the user is available
					if(!presence.isAvailable()) {
						avail.setImageResource(android.R.drawable.presence_offline);
					} else {
						// Check which availability type is set
						if(presence.getMode() == Presence.Mode.away) {
							avail.setImageResource(android.R.drawable.presence_away);
						} else if(presence.getMode() == Presence.Mode.chat) {
							avail.setImageResource(android.R.drawable.presence_online);
						} else if(presence.getMode() == Presence.Mode.dnd) {
							// Both dnd and xa show the busy icon.
							avail.setImageResource(android.R.drawable.presence_busy);
						} else if(presence.getMode() == Presence.Mode.xa) {
							avail.setImageResource(android.R.drawable.presence_busy);
						} else {	// Any other mode is shown as online
							avail.setImageResource(android.R.drawable.presence_online);
						}
					}
				}
			}
			return v;			
		}
	}
	
	@Override
	public void onEvent(TorvoriaEvent event) {
		if(event instanceof TorvoriaDisconnectedEvent) {
			// The user has been disconnected
			this.finish();
		} else if(event instanceof TorvoriaServiceEvent) {
			TorvoriaServiceEvent s = (TorvoriaServiceEvent)event;
			if(s.getEvent() == XmppService.EventType.DISCONNECTED) {
				// The user has been disconnected
				this.finish();
			}
		} else if(event instanceof TorvoriaPresenceEvent) {
			TorvoriaPresenceEvent p = (TorvoriaPresenceEvent)event;
			final Presence presence = p.getPresence();
			Logger.getInstance().println("Roster", "Got a Presence: " + presence.getFrom() + " --> " + presence.getMode());
			// Save the presence stanza and notify the UI
			mHandler.post(new Runnable() {
				public void run() {
					lastPresence = presence;
					mUpdateList.run();
				}
			});
		}
	}
}
