package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.fenlaNor.Modules.Polling.PollingEventListener;
import au.fenlaNor.OnlyPolling;

import com.torvoria.android.helper.DownloadListener;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaChatroomMessage;
import com.torvoria.android.xmpp.XmppService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.ChatState;

/**
 * Chat screen logic driven by the room activity, fed by XMPP events, download callbacks and
 * fenlaNor polling callbacks. onCreate must run before any event arrives, because it creates the
 * message lists, the typing indicator and the adapter that every handler uses.
 */
public class TorvoriaChat implements DownloadListener, PollingEventListener {
	private MainHandler handler = null;

	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();
	/**
	 * Kept so anonymous listeners can call back into this object without a qualified this.
	 */
	private TorvoriaChat mChat = this;
	private TorvoriaMessagesAdapter adapter = null;
	private ArrayList<TorvoriaChatroomMessage> messages = null;
	/**
	 * Inbox filled by event handlers under its own lock. Only mUpdateList moves its contents into
	 * messages, so the adapter's list is changed from a single place.
	 */
	private ArrayList<TorvoriaChatroomMessage> newMessages = null;

	private ArrayList<String> typingUsers = null;
	/**
	 * One shared row that holds the "is typing" text. A null message means the row is left out of
	 * the list.
	 */
	private TorvoriaChatroomMessage typing = null;
	
	private String room = null;
	private String subject = null;
	
	// Helper resources to visualize Toasts
	final Handler mHandler = new Handler();
	/**
	 * Set just before mToast is posted. A second set before the post runs means only the later
	 * text is shown.
	 */
	private String toast = null;
	final Runnable mToast = new Runnable() {
		public void run() {
			Toast.makeText(mRoom, toast, Toast.LENGTH_SHORT).show();
		}
	};

	// Helper resources to handle polling (for fenlaNor)
	private AlertDialog pollingAlert = null;
	/**
	 * Zero means no polling client has been built for a port yet.
	 */
	private int pollingPort = 0;
	private OnlyPolling pollingClient = null;
	private boolean pollingCreator = false;
	private String pollingAuthor = null;
	private String pollingQuestion = null;
	private String pollingOptions[] = null;
	private boolean pollingIsMultiple = false;

	// Helper thread to show a new polling question
	final Runnable mNewPoll = new Runnable() {
		// Reads pollingQuestion, pollingOptions and pollingIsMultiple at run time, so those fields
		// must already hold the poll to show when this is posted.
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
			builder.setTitle(pollingQuestion);
			
			// Set up the options to be voted on
			final boolean selectedBooleans[] = new boolean[pollingOptions.length];
			for(int i=0; i<pollingOptions.length; i++)
				selectedBooleans[i] = false;
			// Is it a single or multiple choice poll?
			if(!pollingIsMultiple) {
				// Single choice poll: the first option is shown checked, so it is the one selected
				selectedBooleans[0] = true;
				builder.setSingleChoiceItems(pollingOptions, 0, new DialogInterface.OnClickListener() {
					// Single choice: clearing every flag before setting the tapped one keeps at
					// most one option marked.
					public void onClick(DialogInterface dialog, int item) {
  		    			Toast.makeText(mRoom.getApplicationContext(), pollingOptions[item], Toast.LENGTH_SHORT).show();
						// Keep track of the option selected
						for(int i=0; i<pollingOptions.length; i++)
							selectedBooleans[i] = false;
						selectedBooleans[item] = true;
					}
				});
			} else {
				// Multiple choice poll
				builder.setMultiChoiceItems(pollingOptions, null, new DialogInterface.OnMultiChoiceClickListener() {
				    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
  		    			Toast.makeText(mRoom.getApplicationContext(), pollingOptions[which] + ": " + isChecked , Toast.LENGTH_SHORT).show();
						// Keep track of this option
						selectedBooleans[which] = isChecked;
				    }
				});
			}
			// Two passes: the first counts the marked options to size the array, the second fills
			// it in option order. With options A, B, C and A and C marked, the vote is {A, C}.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// User chose OK, send the selected option
		        	int size = 0, i = 0;
					for(i=0; i<pollingOptions.length; i++)
						if(selectedBooleans[i])
							size++;
					String[] selectedOptions = new String[size];
					size = 0;
					for(i=0; i<pollingOptions.length; i++) {
						if(selectedBooleans[i]) {
							selectedOptions[size] = pollingOptions[i];
							size++;
						}
					}
		        	// With no polling client the dialog closes without sending anything.
		        	if(pollingClient != null) {
		        		Logger.getInstance().println("Chat", "Sending vote (" + size + " options selected)");
		        		Toast.makeText(mRoom.getApplicationContext(), "Sending vote (" + size + " options selected)", Toast.LENGTH_SHORT).show();
		        		pollingClient.answerPoll(selectedOptions, pollingAuthor);	
		        	}
		        }
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Not interested in voting, we'll dismiss the dialog then
  		    		Toast.makeText(mRoom.getApplicationContext(), "No vote sent", Toast.LENGTH_SHORT).show();
  		    		// dismiss can throw IllegalArgumentException. It is printed and ignored so the
  		    		// cancel tap cannot crash the screen.
  		    		try {
  		    			pollingAlert.dismiss();
  		    		} catch(IllegalArgumentException e) {
						e.printStackTrace();
  		    		}
				}
			});
			pollingAlert = builder.create();
			pollingAlert.show();
		}
	};
	
	// Helper thread to stop showing the polling question
	final Runnable mStopPoll = new Runnable() {
		public void run()
		{
			// Nothing to hide if no poll dialog was ever created.
			if(pollingAlert != null) {
	    		try {
	    			pollingAlert.dismiss();
	    		} catch(IllegalArgumentException e) {
					e.printStackTrace();
	    		}
			}
		}
	};

	// Helper thread to update the messages list
	final Runnable mUpdateList = new Runnable() {
		// Posted to the UI thread after each change, because the adapter's list must only be
		// touched there.
		public void run() {
			if(!newMessages.isEmpty())
			{
				// Add the messages received to the adapter (scroll down)
				synchronized(newMessages)
				{
					while(!newMessages.isEmpty()) {
						// Removing from the head keeps arrival order.
						messages.add(newMessages.remove(0));
					}
				}
			}
			// Move the typing indicator to the bottom, if needed
			messages.remove(typing);
			if(typing.getMessage() != null)
				messages.add(typing);
			// Notify the adapter
			synchronized(adapter) {
				// ArrayAdapter.notifyDataSetChanged turns automatic notification back on.
				// Switching it off again keeps later list changes from refreshing the view before
				// this runnable runs.
				adapter.notifyDataSetChanged();
				adapter.setNotifyOnChange(false);
			}	                	
		}
	};


	// Helper methods to check and open shared files
	private boolean canDisplay(Context context, String filename) {
		// Returns true only when at least one activity can view the file's MIME type. An unknown
		// extension or MIME type gives false.
		String extension = MimeTypeMap.getFileExtensionFromUrl(filename.toLowerCase());
		String mimeType;
		if(extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if(mimeType != null) {
				PackageManager packageManager = context.getPackageManager();
				Intent testIntent = new Intent(Intent.ACTION_VIEW);
				testIntent.setType(mimeType);
				List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if(list.size() > 0) {
					Logger.getInstance().println("Chat", "There are " + list.size() + " handlers for mime type " + mimeType);
					Iterator<ResolveInfo> iter = list.iterator();
					while(iter.hasNext()) {
						ResolveInfo resInfo = iter.next();
						Logger.getInstance().println("Chat", "  -- " + resInfo.toString());
					}
					return true;
				} else {
					Logger.getInstance().println("Chat", "There is no handler for mime type " + mimeType);
				}
			}
		}
		return false;
	}
	private void openFile(String filename) {
		// The extension is lower-cased before the MIME lookup. The file is handed to the viewer as
		// a file URI.
		String extension = MimeTypeMap.getFileExtensionFromUrl(filename.toLowerCase());
		Intent intent = new Intent();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(filename);
		intent.setDataAndType(Uri.fromFile(file),type);
		mRoom.startActivity(intent);
	}
	
	
	// On create
	public void onCreate(String room, String subject) {
		Logger.getInstance().println("Chat", "Created Chat manager: " + room);
		this.room = room;
		this.subject = subject;
		// List adapter
		newMessages = new ArrayList<TorvoriaChatroomMessage>();
		messages = new ArrayList<TorvoriaChatroomMessage>();
		typing = new TorvoriaChatroomMessage();
		typing.setTyping(true);
		typing.setName("");
		typingUsers = new ArrayList<String>();
		adapter = new TorvoriaMessagesAdapter(mRoom, R.layout.message, messages);
		// Notifications are sent by hand from mUpdateList.
		adapter.setNotifyOnChange(false);
		// Populate the list
		ListView list = (ListView)mRoom.findViewById(R.id.chatarea);
		list.setAdapter(adapter);
		// Manage the editor
		EditText editText = (EditText)mRoom.findViewById(R.id.editmsg);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The editor action reports a null event for soft-keyboard actions, so only a key
				// event sends the text. Returning true consumes the action either way.
				if(event != null)
					sendMessage();
				return true;
			}
		});
		// Tell the room whether the user is typing
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				handler.setTyping(s.length() > 0, null);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Save the handler reference
		handler = (MainHandler)mRoom.getApplication();
		
		// Register as downloads listener
		handler.addDownloadListener(this);
	}
	
	// On destroy
	public void onDestroy() {
		Logger.getInstance().println("Chat", "onDestroy");
		
		// Deregister from downloads
		handler.removeDownloadListener(this);

		// Destroy the polling client
		if(pollingClient != null) {
			Logger.getInstance().println("XMPP", "Destroying polling client");
			pollingClient.removeListener(this);
			pollingClient.stopPoll();
			pollingClient.shutdown();
		}
		pollingClient = null;
	}

	// On start
	public void onStart() {
		Logger.getInstance().println("Chat", "onStart");
		
		// Send button
		Button button = (Button)mRoom.findViewById(R.id.sendmsg);
        button.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View v) {
				mChat.sendMessage();
			}
		});
	}
		

	// Send the outgoing buffer and clear it
	private void sendMessage() {
		EditText editText = (EditText)mRoom.findViewById(R.id.editmsg);
		String message = editText.getText().toString();
		// Empty input is ignored and the field is left as it is.
		if(message != null && !message.equals("")) {
			// Send it to the room
			handler.sendRoomMessage(room, message);
			// Clear text
			editText.setText("");
		}
	}


	// Menu
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show menu items conditionally
		MenuItem item = menu.findItem(R.id.mc_sharefile);
		if(!handler.isFileEnabled()) {
			item.setEnabled(false);
		} else {
			item.setEnabled(true);
		}
		return true;
	}
	
	// (Pseudo-)random color for textviews
	public int colorHelper(String str) {
		// Hash step: (hash << 5) - hash equals 31 * hash, and int overflow wraps. Red, green and
		// blue come from bits 8-15, 16-23 and 24-31, and the low byte is never used. "ab" gives
		// 97*31+98 = 3105, which is rgb(12, 0, 0). An empty name or any single char below 256
		// gives black.
		int hash = 0;
		for (int i = 0; i < str.length(); i++) {
			hash = str.charAt(i) + ((hash << 5) - hash);
		}
		return Color.rgb((hash >> 8) & 0xFF, (hash >> 16) & 0xFF, (hash >> 24) & 0xFF);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		
		switch(item.getItemId()) {
		case R.id.mc_invite:
			Toast.makeText(mRoom, R.string.toast_invite, Toast.LENGTH_SHORT).show();
			break;
		case R.id.mc_participants:
			Logger.getInstance().println("Chat", "Getting list of participants");
			i = new Intent(mRoom, TorvoriaParticipants.class);
			i.putExtra("room", room);
			i.putExtra("subject", subject);
			mRoom.startActivity(i);
			break;
		case R.id.mc_sharefile:
			i = new Intent(mRoom, TorvoriaUpload.class);
			i.putExtra("room", room);
			i.putExtra("subject", subject);
			i.putExtra("slides", false);
			mRoom.startActivityForResult(i, 0);
			break;
		case R.id.mc_polling:			
			Toast.makeText(mRoom, R.string.toast_invite, Toast.LENGTH_SHORT).show();
			break;
		case R.id.mc_feedback:
			// items and itemsDesc are parallel arrays. The tapped index picks the code to send, so
			// both must keep the same order and length.
			final CharSequence[] items = { 
					"none", "likeit", "dontlikeit", "lightyes", "yes", "strongyes", "applaud",
					"lightno", "no", "strongno", "boo", "agree", "frown", "disagree", "dontcare",
					"toofast", "tooslow", "yawn", "zzz" };
			CharSequence[] itemsDesc = { 
					mRoom.getString(R.string.feedback_none),
					mRoom.getString(R.string.feedback_likeit),
					mRoom.getString(R.string.feedback_dontlikeit),
					mRoom.getString(R.string.feedback_lightyes),
					mRoom.getString(R.string.feedback_yes),
					mRoom.getString(R.string.feedback_strongyes),
					mRoom.getString(R.string.feedback_applaud),
					mRoom.getString(R.string.feedback_lightno),
					mRoom.getString(R.string.feedback_no),
					mRoom.getString(R.string.feedback_strongno),
					mRoom.getString(R.string.feedback_boo),
					mRoom.getString(R.string.feedback_agree),
					mRoom.getString(R.string.feedback_frown),
					mRoom.getString(R.string.feedback_disagree),
					mRoom.getString(R.string.feedback_dontcare),
					mRoom.getString(R.string.feedback_toofast),
					mRoom.getString(R.string.feedback_tooslow),
					mRoom.getString(R.string.feedback_yawn),
					mRoom.getString(R.string.feedback_zzz) };
			AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
		    builder.setTitle(R.string.menu_feedback)
		    	   .setItems(itemsDesc, new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int item) {
                		   handler.sendFeedback(items[item].toString());
                	   }
                   })
                   .setOnCancelListener(null)
                   .show();
			break;
		default:
			break;
		}
		return true;
	}
	
	// Intents
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one used by the share-file entry of the menu.
		if (requestCode == 0) {
			// Intent from share file
			if(resultCode == Activity.RESULT_OK) {
				Toast.makeText(mRoom, R.string.error_upload5, Toast.LENGTH_SHORT).show();
			} else if(resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(mRoom, R.string.error_upload6, Toast.LENGTH_SHORT).show();
			} else {
				// Any result code other than OK or CANCELED is treated as a finished upload, so
				// data must carry url, name, size and path extras.
				String url = data.getExtras().getString("url");
		    	String name = data.getExtras().getString("name");
		    	String size = data.getExtras().getString("size");
		    	// Kept so that when our own share comes back from the room,
		    	// onXmppFileSharingTrigger can attach this local path to the post.
		    	currentPath = data.getExtras().getString("path");
				// If we got here, the file has been uploaded, so share its URL
				XmppService.EventType event = handler.shareFile(room, name, size, url);
				Logger.getInstance().println("Chat", "ShareFile result: " + event.name());
			}
		} else {
			Logger.getInstance().println("Chat", "Unknown requestCode " + requestCode);
		}
	}
	
	// Handle events
	public void onXmppJoinEvent(String username) {
		Logger.getInstance().println("Chat", "Got a Join from " + username);
		TorvoriaChatroomMessage post = new TorvoriaChatroomMessage();
		post.setUsername("***");
		post.setMessage(username + " has joined");
		synchronized(newMessages) {
			newMessages.add(post);
		}
		mRoom.runOnUiThread(mUpdateList);
	}
	
	public void onXmppLeaveEvent(String username) {
		Logger.getInstance().println("Chat", "Got a Leave from " + username);
		TorvoriaChatroomMessage post = new TorvoriaChatroomMessage();
		post.setUsername("***");
		post.setMessage(username + " has left");
		synchronized(newMessages) {
			newMessages.add(post);
		}
		mRoom.runOnUiThread(mUpdateList);
	}

	public void onXmppMessageEvent(String username, String message) {
		Logger.getInstance().println("Chat", "Got a message from " + username + ": " + message);
		TorvoriaChatroomMessage post = new TorvoriaChatroomMessage();
		post.setUsername(username);
		post.setMessage(message);
		synchronized(newMessages) {
			newMessages.add(post);
		}
		mRoom.runOnUiThread(mUpdateList);
	}
	
 	public void onXmppPrivateMessageEvent(String username, String message) {
 		Logger.getInstance().println("Chat", "Got a private message from " + username + ": " + message);
 		// Check if the user is currently chatting privately with this user
 		if((handler.getCurrentPvtChat() == null) || !handler.getCurrentPvtChat().equals(username)) {
 			Logger.getInstance().println("Chat", "  -- " + username + " != " + handler.getCurrentPvtChat() + ", notifying");
 			// Notify the user
 			NotificationManager mNotificationManager = (NotificationManager) mRoom.getSystemService(Context.NOTIFICATION_SERVICE);
 			// Make sure we don't have other notifications about a private chat message pending
 			mNotificationManager.cancel(12347);
 			// Customize the notification
 			int icon = R.drawable.icon_padding;
 			CharSequence tickerText = mRoom.getString(R.string.dialog_pvtchat) + " " + username + "\r\n" + message;
 			long when = System.currentTimeMillis();
 			Notification notification = new Notification(icon, tickerText, when);
 			notification.flags |= Notification.FLAG_AUTO_CANCEL;
 			Context context = mRoom.getApplicationContext();
 			CharSequence contentTitle = mRoom.getString(R.string.dialog_pvtchat) + " " + username;
 			CharSequence contentText = message;
 			// Get participants activity back when the notification is clicked
 			Intent i = new Intent(mRoom, TorvoriaParticipants.class);
 			// The notification brings back the participants screen, clearing whatever sits above
 			// it in the task.
 			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			i.putExtra("room", room);
 			i.putExtra("subject", subject);
 		    PendingIntent contentIntent = PendingIntent.getActivity(mRoom, 0, i, 0);
 			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
 	    	// Send the notification
 			mNotificationManager.notify(12347, notification);
 		}
 	}
 	
	public void onXmppChatState(boolean groupchat, String username, ChatState state) {
		// Only needed for group chats
		if(!groupchat)
			return;
		// Same lock used for every chat-state update, so the list and the indicator text change
		// together.
		synchronized(typingUsers) {
			// Update list
			typingUsers.remove(username);
			if(ChatState.composing.equals(state))
				typingUsers.add(username);
			// Create and add the typing indicator
			if(typingUsers.isEmpty()) {
				// No one typing, stop showing the 'typing...' message
				typing.setMessage(null);
			} else if(typingUsers.size() == 1) {
				// Someone is typing
				typing.setMessage(String.format(mRoom.getString(R.string.chatstate_one), typingUsers.get(0)));
			} else {
				// More than one person is typing
				String users = null;
				// Names are joined with ", ". For example, ann and bob give "ann, bob".
				for(String u : typingUsers) {
					if(users == null)
						users = "" + u;
					else
						users = users + ", " + u;
				}
				typing.setMessage(String.format(mRoom.getString(R.string.chatstate_many), users));
			}
		}
		// Notify the adapter
		mRoom.runOnUiThread(mUpdateList);
	}
 	
	// Helper resources to handle shared files
	private String currentMessage = null;
	/**
	 * Shared with fsDownload: these fields must be set before it is posted, and a later post
	 * overwrites them.
	 */
	private String currentUrl = null;
	private String currentName = null;
	private String currentPath = null;
	private TorvoriaChatroomMessage currentPost = null;
	/**
	 * Offers to open the file when the post has a local path, or to download it when it does not.
	 */
	final Runnable fsDownload = new Runnable() {
		public void run() {
			if(currentPost.getFile() != null) {
				// The file is in cache, propose to open it
				boolean exists = canDisplay(mRoom.getApplicationContext(), currentPost.getFile());
 				Logger.getInstance().println("Chat", "  -- " + currentPost.getFile() + " --> " + exists);
				// The file is known locally but no installed app can view its type.
				if(!exists) {
 	        		AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
 	        		builder.setMessage(mRoom.getString(R.string.error_noviewer) + " " + currentName)
 	        			   .setPositiveButton(android.R.string.ok, null)
 	        			   .setIcon(R.drawable.icon_padding)
 	        			   .show();
				} else {
 	        		AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
 	        		builder.setMessage(mRoom.getString(R.string.dialog_view) + " " + currentName + "? " + mRoom.getString(R.string.dialog_viewdefault))
 	        		       .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
 	        		           public void onClick(DialogInterface dialog, int whichButton) {
 	        						openFile(currentPost.getFile());
 	        		           }
 	        		       })
 	        		       .setNegativeButton(R.string.dialog_no, null)
 	        		       .show();
				}
			} else {
				// The file is not in cache, download it
	        	AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
	        	builder.setMessage(currentMessage)
	        		   .setPositiveButton(R.string.dialog_download_shared, new DialogInterface.OnClickListener() {
	        			   	public void onClick(DialogInterface dialog, int whichButton) {
							   Logger.getInstance().println("Chat", "Downloading " + currentUrl);
							   // Download w/o blocking the GUI
							   Intent intent = new Intent(mRoom.getApplicationContext(), TorvoriaNotification.class);
							   intent.putExtra("operation", "download_file");
							   intent.putExtra("url", currentUrl);
							   intent.putExtra("name", currentName);
							   intent.putExtra("id", currentPost.getId());
							   mRoom.startActivity(intent);
	        		   		}
	        		    })
	        		    .setNegativeButton(R.string.dialog_ignore_shared, null)
	        		    .show();
			}
		}
	};
	
 	// Helper method to retrieve the URL of the file shared
	public void onXmppFileSharingTrigger(String sharedBy, String name, String size, String url) {
	    // Shares are ignored entirely when file sharing is disabled.
	    if(handler.isFileEnabled()) {
			Logger.getInstance().println("Chat", "Got a ShareFile from " + sharedBy);
			TorvoriaChatroomMessage post = new TorvoriaChatroomMessage();
			post.setUsername(">>>");
			// Nice formatting of file size
			StringBuffer filesize = new StringBuffer();
			// size must be a decimal string. A null or non-numeric value throws
			// NumberFormatException.
			long sizeBytes = Long.parseLong(size);
			// The limits are strict, so exactly 1024 bytes shows "1024 B" and 1048576 bytes shows
			// "1024.00 KB". For example, 1536 bytes gives "1.50 KB".
			if(sizeBytes > 1024*1024) {
				// More than a megabyte (print it in MB)
				double b = (double)sizeBytes / (1024*1024);
				DecimalFormat df = new DecimalFormat("#########0.00");
				filesize.append(df.format(b) + " MB");
			} else if(sizeBytes > 1024) {
				// Less than a megabyte but more than a kilobyte (print it in KB)
				double b = (double)sizeBytes / 1024;
				DecimalFormat df = new DecimalFormat("#########0.00");
				filesize.append(df.format(b) + " KB");
			} else {
				// Less than a kilobyte (print it in B)
				filesize.append(sizeBytes + " B");
			}
			// The bold tags are rendered with Html.fromHtml in the adapter and stripped for plain
			// dialogs.
			post.setMessage("<b>" + sharedBy + "</b> " + mRoom.getString(R.string.dialog_shared) + " <b>" + name + "</b> (" + filesize.toString() + ")");
			post.setUrl(url);
			post.setName(name);
			post.setRequestor(sharedBy);
			synchronized(newMessages) {
				newMessages.add(post);
			}
			mRoom.runOnUiThread(mUpdateList);
			// Show a confirmation dialog if this wasn't broadcasted by us
			if(handler.getNickname(room).equals(sharedBy)) {
				// That's us: associate the current path to the post, so that we can open it
				post.setFile(currentPath);
				// Save the post, so that we can recognize it when the post is downloaded
				currentPost = post;
			} else {
				// Show a dialog
				currentMessage = post.getMessage().replace("<b>", "").replace("</b>", "");
				currentUrl = post.getUrl();
				currentName = post.getName();
				currentPost = post;
				mHandler.post(fsDownload);
			}
	    }
	}

	// Helper method to create a client to receive polling events
	// sent by the fenlaNor module (only if polling is enabled)
	public void onXmppFenlanorPort(int port) {
		if(!handler.isPollEnabled())
			return;
		Logger.getInstance().println("Chat", "We got fenlaNor port: polling can be used");
		// Did the port change while we were alive?
		if((pollingPort > 0) && (pollingPort != port)) {
			// Yes, destroy the previous polling client
			Logger.getInstance().println("Chat", "  -- fenlaNor port has changed (was " + 
					pollingPort + ", is " + port + "), regenerating polling client");
			if(pollingClient != null) {
				pollingClient.shutdown();
			}
			pollingClient = null;
			pollingPort = 0;
		}
		if(pollingClient == null) {
			// The polling client has not been set up yet, add it
			pollingPort = port;
			// The polling client is named after the user with a "(poll)" suffix.
			pollingClient = new OnlyPolling(handler.getServer(), handler.getUsername() + "(poll)", room, port);
			pollingClient.addListener(this);
			Logger.getInstance().println("XMPP", "  -- Creating polling client: " + pollingClient + " (port " + pollingPort + ")");
		}
	}
	
	// Downloads listener
	public void onDownloadCompleted(long id, String path) {
		// Notify the user about the completed download
		toast = mRoom.getString(R.string.dialog_notify_downloaded_file);
		mHandler.post(mToast);
		// Save the path of the file just downloaded in the message
		Iterator<TorvoriaChatroomMessage> iter = messages.iterator();
		while(iter.hasNext()) {
			TorvoriaChatroomMessage post = iter.next();
			if(post.getId() == id) {
				post.setFile(path);
				break;
			}
		}
		// Notify the adapter
		mRoom.runOnUiThread(mUpdateList);		
	}
	public void onDownloadError(long id) {
		toast = mRoom.getString(R.string.error_download);
		mHandler.post(mToast);
	}


	// Polling client handler
	public void pollCreatedReceived(boolean multiple, String question, String[] options, String creator) {
		if(!handler.isPollEnabled())
			return;

		Logger.getInstance().println("Chat", "Got a new poll, created by " +
				creator + " (pollingCreator=" + pollingCreator + ")");
		// The poll data is copied into the fields read by mNewPoll before that runnable is posted.
		pollingAuthor = new String(creator);
    	pollingQuestion = new String(question);
    	pollingIsMultiple = multiple;
    	pollingOptions = new String[options.length];
    	for(int i=0; i<options.length; i++)
    		pollingOptions[i] = new String(options[i]);
    	mHandler.post(mNewPoll);
	}
	public void pollErrorReceived() {
		if(!handler.isPollEnabled())
			return;

		Logger.getInstance().println("Chat", "Error creating poll (conflict? pollingCreator=" + pollingCreator + ")");
		// Resets the poll state after a failed creation. pollingOptions keeps its old value.
		pollingCreator = false;
		pollingAuthor = null;
		pollingQuestion = null;
    	pollingIsMultiple = false;
	}
	public void pollResultReceived(String question, Map<String, Integer> options, int voters, int votesTaken)
	{
		if(!handler.isPollEnabled())
			return;
		
		Logger.getInstance().println("Chat", "Polling results received (" + votesTaken + "/" + voters + " votes)");
		// Clearing the question and options means a poll dialog opened later needs a new
		// pollCreatedReceived first.
		pollingCreator = false;
    	pollingQuestion = null;
    	pollingOptions = null;
    	final String resultQuestion = question;
    	final Map<String, Integer> resultOptions = options;
    	final int resultVoters = voters;
    	final int resultVotesTaken = votesTaken;
    	// Show the results in a custom dialog
    	mRoom.runOnUiThread(new Runnable() {
			public void run() {
				final Dialog results = new Dialog(mRoom);
				results.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				results.setContentView(R.layout.polling);
				results.setTitle(R.string.dialog_poll_results);
				results.setCancelable(true);
				// Poll question
				TextView question = (TextView)results.findViewById(R.id.PollQuestion);
				question.setText(resultQuestion);
				// Number of votes
				TextView votesView = (TextView)results.findViewById(R.id.PollVotes);
				votesView.setText(String.format(mRoom.getString(R.string.dialog_poll_votes), resultVotesTaken, resultVoters));
				if(resultOptions != null && !resultOptions.isEmpty()) {
					Iterator<String> iter = resultOptions.keySet().iterator();
					LinearLayout container = (LinearLayout)results.findViewById(R.id.PollResults);
					LayoutInflater vi = (LayoutInflater)mRoom.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					while(iter.hasNext()) {
						String option = iter.next();
						int votes = resultOptions.get(option).intValue();
						// Percent is relative to votes taken, not to voters, and stays 0 when no
						// votes were taken. It is truncated for display, so 1 of 3 shows "33%".
						double percent = 0;
						if(resultVotesTaken > 0)
							percent = (((double)votes/resultVotesTaken)*100);
						LinearLayout v = (LinearLayout)vi.inflate(R.layout.pollvote, null);
						// Percentage
						TextView t = (TextView)v.findViewById(R.id.PollPercent);
						t.setText((int)percent+"%");
						t.setTextColor(question.getTextColors());
						// Split
						t = (TextView)v.findViewById(R.id.PollVotes);
						t.setText(votes+"/"+resultVotesTaken);
						t.setTextColor(question.getTextColors());
						// Poll option
						t = (TextView)v.findViewById(R.id.PollText);
						t.setText(option);
						t.setTextColor(question.getTextColors());
						// Progress bar
						ProgressBar bar = (ProgressBar)v.findViewById(R.id.PollBar);
						bar.setIndeterminate(false);
						bar.setProgress((int)percent);
						// Add this option
						container.addView(v);
					}
				}
				results.show();
				// The left icon is set after show, once the window feature requested above is in
				// place.
				results.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_padding);
			}
		});
    	// Hide the poll question dialog if still open
    	mHandler.post(mStopPoll);
	}


	// Adapter and view holder to show fancy shared files
	private class TorvoriaMessagesAdapter extends ArrayAdapter<TorvoriaChatroomMessage> {
		private ArrayList<TorvoriaChatroomMessage> messages;
		
		// Alternating background colors for the list rows
		private int[] colors = new int[] { 0xCCCCCCCC, Color.TRANSPARENT };
		     
		public TorvoriaMessagesAdapter(Context context, int textViewResourceId, ArrayList<TorvoriaChatroomMessage> messages) {
			super(context, textViewResourceId, messages);
			this.messages = messages;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets the text and colours it relies on, and
			// only a shared-file row keeps a click listener.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mRoom.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.message, null);
			}
			// Odd/even colors
			int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);
			// Chat message
			final TorvoriaChatroomMessage c = messages.get(position);
			if (c != null) {
				TextView tt = (TextView) v.findViewById(R.id.Username);
				TextView bt = (TextView) v.findViewById(R.id.Message);
				tt.setText(c.getUsername());
				bt.setOnClickListener(null);
				if(c.isRoom()) {
					// Special message about the room, colorize it differently
					if(c.getUrl() == null && c.getFile() == null) {
						bt.setText(c.getMessage());
						bt.setTextColor(Color.rgb(0x33, 0x66, 0xCC));
						tt.setTextColor(Color.rgb(0x33, 0x66, 0xCC));
					} else if(c.getFile() != null) {
						// The file has been downloaded
						tt.setTextColor(Color.rgb(0x00, 0xFF, 0x00));
						bt.setText(Html.fromHtml(c.getMessage()));
						final String messageText = c.getMessage().replace("<b>", "").replace("</b>", "");
						bt.setTextColor(Color.rgb(0x00, 0xFF, 0x00));
						// Add a click listener to open it
						bt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Logger.getInstance().println("Chat", "Clicked on shared file (downloaded)");
								// Already downloaded, ask whether to open it
								currentMessage = messageText;
								currentUrl = c.getUrl();
								currentName = c.getName();
								currentPost = c;
								mHandler.post(fsDownload);
							}
						});
					} else {
						// File not yet downloaded
						tt.setTextColor(Color.rgb(0xFF, 0x00, 0x00));
						bt.setText(Html.fromHtml(c.getMessage()));
						final String messageText = c.getMessage().replace("<b>", "").replace("</b>", "");
						bt.setTextColor(Color.rgb(0xFF, 0x00, 0x00));
						// Add a click listener to download it, unless we're the ones sharing it
						if(!handler.getJabberID().equals(c.getRequestor())) {
							bt.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Logger.getInstance().println("Chat", "Clicked on shared file (download it)");
									// Not downloaded, ask whether to do that
									currentMessage = messageText;
									currentUrl = c.getUrl();
									currentName = c.getName();
									currentPost = c;
									mHandler.post(fsDownload);
								}
							});
						}
					}
				} else if(c.isTyping()) {
					// Chat state message, just show it in italics
					if(c.getMessage() != null) {
						tt.setText(c.getUsername());
						bt.setText(Html.fromHtml("<i>"+c.getMessage()+"</i>"));
						bt.setTextColor(Color.DKGRAY);
						tt.setTextColor(Color.DKGRAY);
					} else {
						tt.setText("");
						bt.setText("");
					}
				} else if(c.isAction()) {
					// '/me said'
					bt.setText(c.getMessage());
					bt.setTextColor(Color.rgb(0x99, 0x00, 0x99));
					tt.setTextColor(Color.rgb(0x99, 0x00, 0x99));
				} else {
					// If it's not a special message, randomly colorize sender's nickname
					bt.setText(c.getMessage());
					bt.setTextColor(Color.BLACK);
					tt.setTextColor(colorHelper(c.getUsername()));
				}
			}
			return v;
		}
	}
}
