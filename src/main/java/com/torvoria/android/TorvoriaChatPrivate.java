package com.torvoria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaChatroomMessage;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaChatStateEvent;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaPrivateMessageEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smackx.ChatState;

/**
 * Private chat screen with a single peer. XMPP callbacks queue messages into newMessages and post
 * mUpdateList, so the adapter is only changed on the thread that created mHandler.
 */
public class TorvoriaChatPrivate extends Activity implements XmppListener {
	private MainHandler handler = null;
	private boolean paused = false;
	private TorvoriaMessagesAdapter adapter;
	private ArrayList<TorvoriaChatroomMessage> messages = null;
	private ArrayList<TorvoriaChatroomMessage> newMessages = null;
	private TorvoriaChatroomMessage typing;
	private String peer = null;
    
    final Handler mHandler = new Handler();
    /* New elements in the list are added in the following loop */
    final Runnable mUpdateList = new Runnable() {
        public void run() {
			/* Add messages to the list */
			if(!newMessages.isEmpty()) {
				// The listener side adds under the same lock, so draining here never interleaves
				// with an add.
				synchronized(newMessages) {
					while(!newMessages.isEmpty()) {
						adapter.add(newMessages.remove(0));
					}
				}
			}
			/* Handle the "chat state" message by removing and adding itself later */
			adapter.remove(typing);
			if(typing.getMessage() != null)
				adapter.add(typing);
			/* Notify the adapter */
			synchronized(adapter) {
				adapter.notifyDataSetChanged();
				// ArrayAdapter turns notify-on-change back on when notifyDataSetChanged runs, so
				// it is switched off again to keep later add calls from refreshing the list one by
				// one.
				adapter.setNotifyOnChange(false);
			}
        }
    };
    
    // Messages in the chatroom are printed in different colors, let's create a little hash function for the color
    public int colorHelper(String username) {
		// This is the same as hash * 31 + char, wrapping on overflow, so one name always gets the
		// same color. The low byte is dropped and bytes 1 to 3 become red, green and blue. For
		// example, "ab" gives 97 * 31 + 98 = 3105 = 0xC21, which is rgb(12, 0, 0). Any single
		// ASCII character gives black.
		int hash = 0;
		for (int i = 0; i < username.length(); i++) {
		    hash = username.charAt(i) + ((hash << 5) - hash);
		}
		return Color.rgb(hash >> 8 & 0xff, hash >> 16 & 0xff, hash >> 24 & 0xff);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//~ Get a pointer to the handler that takes care of the XMPP communication
		handler = (MainHandler) getApplication();
		//~ Get the chat details from the intent
		peer = getIntent().getExtras().getString("peer");
		Logger.getInstance().println("ChatPvt", "Created private chat activity: "+peer);
        setContentView(R.layout.chatprivate);	//~ Set the content layout
		//~ Titlebar
        setTitle(getString(R.string.dialog_pvtchat)+" "+peer);
		//~ Messages adapter initialization
		messages = new ArrayList<TorvoriaChatroomMessage>();
		newMessages = new ArrayList<TorvoriaChatroomMessage>();
		// A single placeholder row is reused for the peer's typing notice. Its message stays null
		// until a composing state arrives.
		typing = new TorvoriaChatroomMessage();
		typing.setTyping(true);
		typing.setName("");
		adapter = new TorvoriaMessagesAdapter(this, R.layout.message, messages);
		// Batch mode: the list is refreshed only by explicit notifyDataSetChanged calls.
		adapter.setNotifyOnChange(false);
		//~ Get the chat area used to show new messages
		ListView list = (ListView) findViewById(R.id.pvtchatarea);
		list.setAdapter(adapter);
		//~ Check if we have a whispers history for this user
		ArrayList<TorvoriaChatroomMessage> history = handler.getWhispersHistory(peer);
		// A null history means there are no earlier whispers with this peer. The entries are
		// copied into the adapter's own list, not shared.
		if(history != null) {
			Logger.getInstance().println("ChatPvt", "Adding "+history.size()+" messages from the history of "+peer);
			for(Iterator<TorvoriaChatroomMessage> iter = history.iterator(); iter.hasNext(); ) {
				TorvoriaChatroomMessage message = iter.next();
				adapter.add(message);
			}
			adapter.notifyDataSetChanged();
			adapter.setNotifyOnChange(false);
		}
		//~ Register as a listener
		handler.addListener(this);
		//~ Send the message when an editor action comes with a key event
		EditText editText = (EditText)findViewById(R.id.pvteditmsg);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only actions that carry a key event send, and every action is consumed. A second
				// call after the field has been cleared sends nothing, because the text is then
				// empty.
				if(event != null) {
					sendMessage();
				}
				return true;
			}
		});
		//~ Tell the peer whether the user is typing
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				handler.setTyping(s.length() > 0, peer);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
		Logger.getInstance().println("ChatPvt", "onDestroy");
		//~ Unregister as a listener
		handler.removeListener(this);
    }
    
    @Override
    protected void onPause() {
    	paused = true;
    	// Cleared on pause and set again in onResume, so this peer is reported as the open private
    	// chat only while the screen is resumed.
    	handler.setCurrentPvtChat(null);
        super.onPause();
		Logger.getInstance().println("ChatPvt", "onPause");
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
		Logger.getInstance().println("ChatPvt", "onRestart");
    }
    
    @Override
    protected void onResume() {
    	paused = false;
    	handler.setCurrentPvtChat(peer);
        super.onResume();
		Logger.getInstance().println("ChatPvt", "onResume");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
		Logger.getInstance().println("ChatPvt", "onStart");
		
		//~ Register the click events for the interactive components
		//~ Send chat button
		Button button = (Button)findViewById(R.id.pvtsendmsg);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener reaches the activity through the view's context, which is this
				// activity.
				TorvoriaChatPrivate main = (TorvoriaChatPrivate) v.getContext();
				main.sendMessage();
			}
		});
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.getInstance().println("ChatPvt", "onNewIntent");
        setIntent(intent);
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
		Logger.getInstance().println("ChatPvt", "onStop");
    }
    
    protected void sendMessage() {
    	/* Get the message written in the related field */
		EditText editText = (EditText)findViewById(R.id.pvteditmsg);
		String message = editText.getText().toString();
		// Empty text is not sent, but whitespace-only text is.
		if(message == null || message.equals("")) {
			return;
		}
		/* Send the message to the user */
		XmppService.EventType result = handler.sendPrivateMessage(peer, message);
		// Our own line is shown only when the request went out. The field is cleared in either
		// case.
		if(result == XmppService.EventType.REQUEST_SENT) {
			/* Show our own message in the list */
			TorvoriaChatroomMessage post = new TorvoriaChatroomMessage();
			post.setUsername(handler.getUsername());
			post.setMessage(message);
			synchronized(newMessages) {
				newMessages.add(post);
			}
			mHandler.post(mUpdateList);
		}
		editText.setText("");
    }

    /* TorvoriaEvent listener */
	@Override
	public void onEvent(TorvoriaEvent event) {
		if(event instanceof TorvoriaDisconnectedEvent) {
			finish();	//~ If we're disconnected, finish the activity
			return;
		}
		if(event instanceof TorvoriaPrivateMessageEvent) {
			//~ Notify the event to the specific receiving method
			TorvoriaPrivateMessageEvent p = (TorvoriaPrivateMessageEvent)event;
			onXmppPrivateMessageEvent(p.getUsername(), p.getMessage());
			return;
		}
		if(event instanceof TorvoriaChatStateEvent) {
			//~ Notify the event to the specific receiving method
			TorvoriaChatStateEvent s = (TorvoriaChatStateEvent)event;
			onXmppChatState(s.isGroupchat(), s.getUsername(), s.getState());
			return;
		}
	}

	public void onXmppPrivateMessageEvent(String username, String message) {
		Logger.getInstance().println("ChatPvt", "Got a private message from "+username+": "+message);
		// Only messages from this peer are shown. The whispers counter is reset only while the
		// screen is in front.
		if (peer != null
			&& username.equals(peer)) {	//~ Message from the user we're talking with: update list
			//~ Reset the whispers counter (unless we're not visible)
			if(!paused)
				handler.resetWhispersCounter(peer);
			//~ Create an object with this message
			TorvoriaChatroomMessage post = new TorvoriaChatroomMessage();
			post.setUsername(username);
			post.setMessage(message);
			synchronized(newMessages) {
				newMessages.add(post);
			}
			mHandler.post(mUpdateList);
		}
	}

	public void onXmppChatState(boolean groupchat, String username, ChatState state) {
		if (!groupchat
			&& peer != null
			&& username.equals(peer)) {	//~ User we're talking with has a state: update list
			// Any state other than composing clears the typing notice.
			if (ChatState.composing.equals(state))
				typing.setMessage(String.format(getString(R.string.chatstate_one), username));
			else
				typing.setMessage(null);
			mHandler.post(mUpdateList);
		}
	}

	private class TorvoriaMessagesAdapter extends ArrayAdapter<TorvoriaChatroomMessage> {

		private int[] colors = new int[] { 0xCCCCCCCC, Color.TRANSPARENT };

        private ArrayList<TorvoriaChatroomMessage> messages;
		
        public TorvoriaMessagesAdapter(Context context, int textViewResourceId, ArrayList<TorvoriaChatroomMessage> messages) {
                super(context, textViewResourceId, messages);
                this.messages = messages;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.message, null);
                }
				//~ Alternate the background colors of messages 
				int colorPos = position % colors.length;
				// Rows alternate between the two entries by position parity.
				v.setBackgroundColor(colors[colorPos]);
				//~ Create the view for the message
                TorvoriaChatroomMessage c = messages.get(position);
                if (c != null) {
                        TextView tt = (TextView) v.findViewById(R.id.Username);
                        TextView bt = (TextView) v.findViewById(R.id.Message);
						// Every branch sets both texts, so a recycled view never keeps an earlier
						// row's content.
						if(c.isTyping()) {
							//~ Chat state message (from another user, or remove itself)
							if(c.getMessage() != null) {
								tt.setText(c.getUsername());
								bt.setText(Html.fromHtml("<i>"+c.getMessage()+"</i>"));
								bt.setTextColor(Color.DKGRAY);
								tt.setTextColor(Color.DKGRAY);
							} else {
								tt.setText("");
								bt.setText("");
							}
						} else {
							//~ Print info related to the message
							tt.setText(c.getUsername());
							bt.setText(c.getMessage());
							bt.setTextColor(Color.BLACK);
							tt.setTextColor(colorHelper(c.getUsername()));
						}
                }
                return v;
        }
    }
}
