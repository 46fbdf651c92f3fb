package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.torvoria.android.helper.TorvoriaConference;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaConferencesEvent;
import com.torvoria.android.xmpp.event.TorvoriaConflict;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;
import com.torvoria.android.xmpp.event.TorvoriaUsersEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.jivesoftware.smackx.packet.VCard;

/*
* Conferences is the main app activity. Once the user has logged in and the app
* connects to jabber, the user will be presented with a list of available
* conferences on this jabber service to select from.
*
* From this view, the user can choose to join a conference or, optionally,
* also access his/her buddy list.
*/

public class TorvoriaConferences extends Activity implements XmppListener {

	private TorvoriaConferences mConferences = this;
	// Shared object with the preferences, used to communicate with the XMPP service
	private MainHandler handler = null;
	
	// Array used for the conferences list
	private TorvoriaConferenceAdapter adapter = null;
	private ArrayList<TorvoriaConference> conferences = null;
	private Vector<String> tempAdapter = null;
	// Strings used for the users info (if any)
	private String[] usersInConf = null;
	private String users = null;
	// Personal vcard, in case we need to use avatars
	private String jID = null;
	private VCard vcard = null;
	// We'll need to save these if a room is chosen
	private String room = null;
	private String subject = null;
	// Whether this activity is coming back (true) or was created brand new (false)
	private boolean restarting = false;
	// Whether this activity was started because of an event (event=true) or not
	private boolean event = false;
	// Whether we aim to only join a specific conference
	private boolean doAutojoin = false;
	private String autojoinRoom = null;
	// Used to sort the conferences list by subject
	private ConferenceComparator conferenceComparator = new ConferenceComparator();
	
	protected static final int CONTEXTMENU_SHOWINFO = 0;
	protected static final int CONTEXTMENU_SHOWUSERS = 1;
	protected static final int CONTEXTMENU_JOIN = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.getInstance().println("Confs", "onCreate");
		
		// Prepare the avatars cache, we might need it
		AvatarsCache.setup(this);
		
		// Set the UI
        setContentView(R.layout.conferences);
        ImageView image = (ImageView) findViewById(R.id.ConferencesImage);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
		// Check if this is because of an event (e.g., we were disconnected
		// in the meanwhile)
		event = false;
		// Set when this activity was reopened because of an event. In that case the roster menu
		// item is disabled.
		if(getIntent() != null)
			event = getIntent().getBooleanExtra("event", false);
		     
		// Get the shared object with the preferences
		handler = (MainHandler) getApplication();
		
		// Check if there's an auto-join room in the preferences
		doAutojoin = false;
		// A non-null autojoin room restricts the list to that single conference; see mUpdateList.
		autojoinRoom = handler.getAutojoin();
		if(autojoinRoom != null)
			doAutojoin = true;
		
		if(!getTitle().equals("Torvoria")) {
			setTitle("Torvoria");
		}

		// Show the user's id
		jID = handler.getJabberID();
		TextView label = (TextView) findViewById(R.id.ConferencesText);
		if(jID != null) {
			label.setText(jID);
		}
		// With avatars enabled, vcard is never null after this block, because a fresh VCard is
		// built when the server has none. onStart relies on this.
		if(handler.isAvatars()) {
			// If we need to enable avatars, get the VCard for this user
			vcard = handler.getOwnVCard();
			if(vcard == null) {
				// We've got no VCard, create one for ourselves
				Logger.getInstance().println("Confs", "No VCard for user, creating one");
				vcard = new VCard();
				vcard.setJabberId(jID);
				if(handler.getName() == null)
					vcard.setNickName(handler.getUsername());
				else {
					vcard.setNickName(handler.getName());
					vcard.setFirstName(handler.getName());
				}
				// The outcome of saving is only logged; the new VCard is used either way.
				boolean saved = handler.updateOwnAvatar(vcard);
				Logger.getInstance().println("Confs", "  -- Saving VCard: " + saved);
			}
			// We've got a personal VCard: prepare it for rendering
			// TODO Just set the image view and get it from the vcard?
			ImageView avatar = (ImageView)findViewById(R.id.UserIcon);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the user wants, start the procedure to update the VCard
					Logger.getInstance().println("Confs", "Change avatar for user, prompt");
					new AlertDialog.Builder(mConferences)
					.setTitle(R.string.dialog_noavatar).setCancelable(true).setMessage(R.string.dialog_changeavatar)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.getInstance().println("Confs", "Pick image for avatar");
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							// Same request code as the Change avatar menu item, so both paths end
							// in onActivityResult.
							startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_choose_file)), 12348);
						}
					}).setNegativeButton(R.string.dialog_no, null).show();
				}
			});
			// Render the avatar, if any
			byte [] bytes = vcard.getAvatar();
			if(bytes != null) {
				Logger.getInstance().println("Confs", "User already has avatar: " + bytes.length + " bytes");
				Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if(picture == null) {
					Logger.getInstance().println("Confs", "Error creating bitmap avatar (" + bytes.length + " bytes), using default...");
				} else {
					avatar.setImageBitmap(picture);
				}
				// Cache this avatar for later use
				AvatarsCache.getInstance().cacheAvatar(jID, bytes);
			}
		}
		
		// Create the array for the conferences list depending on whether we're supposed to see them all or just one
		conferences = new ArrayList<TorvoriaConference>();
		adapter = new TorvoriaConferenceAdapter(this, R.layout.conference, conferences);
		// Keeps clear() and add() from redrawing the list halfway through a rebuild in
		// mUpdateList.
		adapter.setNotifyOnChange(false);
		
		ListView list = (ListView) findViewById(R.id.ConferencesList);
		list.setAdapter(adapter);
		AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Logger.getInstance().println("Confs", "onItemClick: position=" + position);
				final TorvoriaConference c = conferences.get(position);
				Logger.getInstance().println("Confs", "  --> " + c);
				if(c != null) {
					// Prepare the menu
					usersInConf = null;
					users = null;
					if(!c.isActive()) {
						users = "   * " + getString(R.string.dialog_noparts);
					} else {
						// Get the users and, optionally, their avatars
						if(handler.getUsers(c.getConferenceId()) != XmppService.EventType.REQUEST_SENT)
							Toast.makeText(mConferences, getString(R.string.error_users) + " " + c.getConferenceId(), Toast.LENGTH_SHORT).show();
						// Wait for onXmppUsersEvent to fill usersInConf, checking every 100 ms.
						// nTries counts milliseconds, so after 20 checks (2000 ms) the loop gives
						// up and shows the no-participants line. The exact equality works only
						// because 100 divides 2000; change the step and the limit together.
						int nTries = 0;
						while(usersInConf == null) {
							if(usersInConf != null)
								break;
							try {
								// Sleep some time
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							nTries += 100;
							if(nTries == 2000) {		// Try at most 2 seconds
								users = "   * " + getString(R.string.dialog_noparts);
								break;
							}
						}
						if(usersInConf != null)
							users = "   * " + String.format(getString(R.string.dialog_users), usersInConf.length);
					}
					// Show the actual menu
					final Handler infoHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Only manage an action if an item was clicked on
							if(msg.what != 0) {
								// We got an outcome for the dialog: go on and go to a specific room
								room = new String(c.getConferenceId());
								subject = new String(c.getSubject());
								// TorvoriaRoom reads these three extras. The same keys are used
								// when reopening a room after a nickname conflict.
								Intent i = new Intent(mConferences, TorvoriaRoom.class);
								i.putExtra("room", room);
								i.putExtra("subject", subject);
								i.putExtra("public", c.isOpen());
								startActivity(i);
							}
						}
					};
					// Cancel posts what=0 and Join posts what=1 to infoHandler. Only a non-zero
					// message opens the room.
					new AlertDialog.Builder(mConferences)
					.setTitle(c.getConferenceId())
					.setMessage(getString(R.string.dialog_subject) + ": " + c.getSubject() + "\n\n" +
							getString(R.string.dialog_access) + " " + (c.isOpen() ? getString(R.string.dialog_public) : getString(R.string.dialog_private)) + "\n\n" +
							getString(R.string.dialog_currently) + " " + (c.isActive() ? getString(R.string.dialog_active) : getString(R.string.dialog_inactive)) + "\n" +
							users)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Just send an empty message
							infoHandler.sendEmptyMessage(0);
						}
					})
					.setPositiveButton(R.string.menu_context_join, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// We got an outcome for the dialog: go on and go to a specific room
							infoHandler.sendEmptyMessage(1);
						}
					})
					.show();
				}
			}
		};
		list.setOnItemClickListener(listListener);
		
		// Finally, prepare the temporary list and listen for updates of the conferences
		tempAdapter = new Vector<String>();
		// Registered before the conferences request goes out, so the reply reaches onEvent.
		// onDestroy removes it again.
		handler.addListener(this);
		
		// Ask for conferences 
		if(handler.getConferences() != XmppService.EventType.REQUEST_SENT) {
			// Log out and close this activity
			doLogout();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.getInstance().println("Confs", "onDestroy");
		handler.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Android activity overridden method
		Logger.getInstance().println("Confs", "onPause: isFinishing=" + isFinishing());
		super.onPause();
	}

	@Override
	protected void onRestart() {
		// Android activity overridden method
		Logger.getInstance().println("Confs", "onRestart");
		// Consumed in onStart, so the missing-avatar check there runs only on a fresh start and
		// not when coming back.
		restarting = true;
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android activity overridden method
		super.onRestoreInstanceState(savedInstanceState);
		Logger.getInstance().println("Confs", "onRestoreInstanceState");
		if(savedInstanceState != null) {
			Iterator<String> iter = savedInstanceState.keySet().iterator();
			while(iter.hasNext())
				Logger.getInstance().println("Confs", "  -- " + iter.next());
		}
	}

	@Override
	protected void onResume() {
		// Android activity overridden method
		Logger.getInstance().println("Confs", "onResume");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Android activity overridden method
		super.onSaveInstanceState(outState);
		Logger.getInstance().println("Confs", "onSaveInstanceState");
		if(outState != null) {
			Logger.getInstance().println("Confs", "Bundle:");
			Iterator<String> iter = outState.keySet().iterator();
			while(iter.hasNext())
				Logger.getInstance().println("Confs", "  -- " + iter.next());
		}
	}

	@Override
	protected void onStart() {
		// Android activity overridden method
		Logger.getInstance().println("Confs", "onStart");
		super.onStart();
		if(restarting) {
			// We're back on this activity
			restarting = false;
		} else {
			// If the user's got no avatar, we can prompt him/her to add one
			if(handler.isAvatars() && vcard.getAvatar() == null) {
				Logger.getInstance().println("Confs", "No avatar for user, prompt?");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Update the intent
		Logger.getInstance().println("Login", "onNewIntent");
		setIntent(intent);
	    super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		// Android activity overridden method
		super.onStop();
		Logger.getInstance().println("Confs", "onStop: isFinishing=" + isFinishing());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuconf, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.mc_avatar);
		if(handler.isAvatars())
			item.setEnabled(true);
		else
			item.setEnabled(false);
		item = menu.findItem(R.id.mc_roster);
		// The roster is unavailable when this activity was opened because of an event.
		if(event == false)
			item.setEnabled(true);
		else
			item.setEnabled(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.mc_about:
	    	try {
				handler.showAboutDialog(this);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        break;
	    case R.id.mc_avatar:
			Logger.getInstance().println("Confs", "Pick image for avatar");
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_choose_file)), 12348);
	    	break;
	    case R.id.mc_roster:
	    	Intent i = new Intent(mConferences, TorvoriaRoster.class);
	    	i.putExtra("jid", jID);
			startActivity(i);
			break;
	    case R.id.mc_refresh:
	    	Toast.makeText(this, R.string.toast_updating, Toast.LENGTH_SHORT).show();
    		// Ask for conferences 
    		if(handler.getConferences() != XmppService.EventType.REQUEST_SENT) {
    			// Log out and close this activity
    			doLogout();
    		}
	    	break;
	    case R.id.mc_quit:
	    	reallyQuit();
	        break;
	    }
		return true;
	}
	
	/**
	 * The logout runs on a background thread so the progress dialog can show. The 1 s sleep keeps
	 * the dialog visible before logging out. dismiss can throw IllegalArgumentException once the
	 * dialog's window is gone.
	 */
	public void doLogout() {
		final ProgressDialog dialog = 
				ProgressDialog.show(this, "", getString(R.string.error_logout), true);
		Thread logout = new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.logout();
				try {
					dialog.dismiss();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				finish();
			}
		};
		logout.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Make sure we show a warning dialog if the user presses the back button
		boolean block = false;
		// Back never reaches super. It always opens the leave confirmation, and only its Yes
		// button finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			reallyQuit();
		    block = false;
		} else {
			block = super.onKeyDown(keyCode, event);
		}
		return block;
	}

	private void reallyQuit() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name).setMessage(R.string.reallyleave)
	    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					try {
						d.dismiss();
					} catch(IllegalArgumentException e) {
						e.printStackTrace();
					}
					finish();
				}
			}).setNegativeButton(android.R.string.no, null).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android activity overridden method
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK is handled as an avatar pick; requestCode is not checked. Both launchers
		// use 12348.
		if(resultCode == RESULT_OK) {
			// We got a file with an avatar to update
			// TODO Other types than JPG/PNG?
			Uri selectedImageUri = data.getData();

		    String filemanagerstring = selectedImageUri.getPath();

		    String selectedImagePath = getPath(selectedImageUri);
		    if(selectedImagePath != null) {
				Logger.getInstance().println("Confs", "selectedImagePath=" + selectedImagePath);
		    } else {
		    	Logger.getInstance().println("Confs", "selectedImagePath is null");
		    }
		    if(filemanagerstring != null) {
				Logger.getInstance().println("Confs", "filemanagerstring=" + filemanagerstring);
		    } else {
		    	Logger.getInstance().println("Confs", "filemanagerstring is null");
		    }
		    
			try {
				// vcard is set only in onCreate, and only when avatars are enabled.
				if(vcard == null) {
					// We've got no VCard: this means we can't update it, show a toast
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mConferences, R.string.error_avatar, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// Get the bytes of the image to put in the VCard
					byte[] avatar;
					if(selectedImagePath != null) {
						Logger.getInstance().println("Confs", "  -- selectedImagePath is the right one for you!");
						avatar = getBytesFromFile(new File(selectedImagePath));
					} else {
						Logger.getInstance().println("Confs", "  -- filemanagerstring is the right one for you!");
						avatar = getBytesFromFile(new File(filemanagerstring));
					}
					if(avatar ==  null) {
						// Couldn't resize the picture, show a toast
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mConferences, R.string.error_avatar, Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						// Update the avatar in the vcard
						vcard.setAvatar(avatar);
						// Update the cache to contain the new avatar as well
						AvatarsCache.getInstance().cacheAvatar(jID, avatar);
						// Send the updated VCard to the server
						if(!handler.updateOwnAvatar(vcard)) {
							// Couldn't update the VCard, show a toast
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mConferences, R.string.error_avatar, Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							// Avatar updated: show it
							Bitmap picture = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
							if(picture == null) {
								Logger.getInstance().println("Confs", "Error creating bitmap avatar (" + avatar.length + " bytes), using default...");
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(mConferences, R.string.error_avatar, Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								ImageView icon = (ImageView) findViewById(R.id.UserIcon);
								icon.setImageBitmap(picture);
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(mConferences, R.string.dialog_newavatar, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Asks MediaStore for the file path behind a content URI. It returns null when the query
	 * yields no cursor, and the caller then falls back to the URI's own path. managedQuery ties
	 * the cursor to this activity's lifecycle.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor != null) {
	    	int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
	    	return cursor.getString(column_index);
	    } else
	        return null;
	}  

	/*
	* Get the bytes of a picture from disk: the image is converted using JPG
	* and automatically resized to 48x48 pixels.
	*/
	public static byte[] getBytesFromFile(File file) throws IOException {
        // Reads the whole file into memory. It returns null when the file is larger than an int
        // can index or cannot be decoded as a bitmap. It throws IOException when fewer bytes than
        // file.length() could be read.
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
            // File is too large
        	return null;
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // Stops when the array is full or read returns -1 at end of file. An offset still short of
        // the length afterwards means the file held fewer bytes than reported.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream
        is.close();
        
        // Resize the image
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if(picture == null)
        	return null;
		int width = picture.getWidth();
		int height = picture.getHeight();
		int newWidth = 48;
		int newHeight = 48;
		
		// Width and height are scaled independently, so the aspect ratio is not kept. For example,
		// 96x64 gives scales 0.5 and 0.75, and both map to 48x48.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(picture, 0, 0,
	                      width, height, matrix, true);
	    // Get the resulting bytes
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // JPEG at quality 90 is what ends up in the VCard and the avatars cache, whatever format
	    // the picked file had.
	    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos); 
	    byte[] data = baos.toByteArray();
	    Logger.getInstance().println("Conferences", "Compressed avatar from " + bytes.length + " bytes (" + picture.getWidth() + "x" + picture.getHeight() + ") to " + data.length + " bytes (" + resizedBitmap.getWidth() + "x" + resizedBitmap.getHeight() + ") ");
        return data;
	}

	// Handle jabber events
	final Handler mHandler = new Handler();
	@Override
	public void onEvent(TorvoriaEvent event) {
		if(event instanceof TorvoriaDisconnectedEvent) {
			TorvoriaDisconnectedEvent d = (TorvoriaDisconnectedEvent)event;
			onXmppDisconnected(d.getReason());
		} else if(event instanceof TorvoriaServiceEvent) {
			TorvoriaServiceEvent s = (TorvoriaServiceEvent)event;
			onXmppServiceEvent(s.getEvent());
		} else if(event instanceof TorvoriaConferencesEvent) {
			TorvoriaConferencesEvent c = (TorvoriaConferencesEvent)event;
			onXmppConferencesEvent(c.getConferences());
		} else if(event instanceof TorvoriaUsersEvent) {
			TorvoriaUsersEvent u = (TorvoriaUsersEvent)event;
			onXmppUsersEvent(u.getRoom(), u.getUsers());
		} else if(event instanceof TorvoriaConflict) {
			TorvoriaConflict c = (TorvoriaConflict)event;
			final String name = c.getName();
			final String room = c.getRoom();
			final String subject = c.getSubject();
			final boolean publicRoom = c.isPublicRoom();
			runOnUiThread(new Runnable() {
				public void run() {
					// Show a dialog to pick the name
					final EditText input = new EditText(TorvoriaConferences.this);
					input.setTransformationMethod(new SingleLineTransformationMethod());
					input.setOnKeyListener(new View.OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// If the event is a key-down event on the "enter" button
							return (event.getAction() == KeyEvent.ACTION_DOWN &&
									keyCode == KeyEvent.KEYCODE_ENTER);
						}
					});
					// Suggests the rejected name with " 2" appended, e.g. "Guest" becomes "Guest
					// 2".
					input.setText(name + " " + 2);
					new AlertDialog.Builder(TorvoriaConferences.this)
					.setTitle(R.string.error_conflict)
					.setMessage(R.string.error_conflict_hint)
					.setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							// An empty or all-blank name closes the dialog without retrying the
							// room.
							if(value != null && !value.equals("")) {
								Logger.getInstance().println("Conferences", "Chosen nickname: " + value);
								// Try again with that name
								handler.setName(value);
								// Open the room
								Intent i = new Intent(TorvoriaConferences.this.mConferences, TorvoriaRoom.class);
								i.putExtra("room", room);
								i.putExtra("subject", subject);
								i.putExtra("public", publicRoom);
								startActivity(i);
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
		}
	}

	/*
	* XMPP event handlers
	*/
	public void onXmppDisconnected(String reason) {
		// We lost the connection to the jabber server: just
		// pop up a dialog, and then log out and close this activity
		final String message = (reason == null ? getString(R.string.error_lost_network) : reason);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mConferences)
				.setTitle(R.string.error_disconnected)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Log out and close this activity
						handler.logout();
						finish();
					}
				}).setIcon(R.drawable.icon_padding).show();
			}
		});
	}
	
	public void onXmppServiceEvent(XmppService.EventType event) {
		Logger.getInstance().println("Confs", "Got XMPP event: " + event.name());
		if(event == XmppService.EventType.DISCONNECTED) {
			Logger.getInstance().println("Confs", "  -- Lost connection to the XMPP server...");
			// TODO For now, logout and go back to the login activity
			onXmppDisconnected(null);
		}
	}
	
	public void onXmppConferencesEvent(String[] conferencesList) {
		Logger.getInstance().println("Confs", "Updating the list of conferences");
		tempAdapter.clear();
		// Runs on the listener's thread. It only refills tempAdapter; mUpdateList copies it into
		// the adapter on the UI thread through mHandler.
		if(conferencesList.length > 0) {
			// Update the conferences list in a temporary array first
			for(String line : conferencesList)
				tempAdapter.add(line);
		}
		// Now redraw the screen
		mHandler.post(mUpdateList);
	}
	
	public void onXmppUsersEvent(String room, String[] users) {
		Logger.getInstance().println("Confs", "Received the list of users of room " + room + " (" + users.length + " users)");
		// No room check is done, so a users reply for any room fills usersInConf. This is the
		// value the wait loop in onItemClick is polling for.
		usersInConf = users;
	}
	
	final Runnable mUpdateList = new Runnable() {
		@Override
		public void run() {
			// An empty reply leaves the previously shown list untouched rather than clearing the
			// screen.
			if(!tempAdapter.isEmpty()) {
				// Add the conferences to the adapter
				synchronized(tempAdapter) {
					// The adapter and this activity share the same conferences list, so clearing
					// the adapter also clears conferences. The add calls below go straight to the
					// list and do not notify the view.
					adapter.clear();
					Iterator<String> iter = tempAdapter.iterator();
					while(iter.hasNext()) {
						TorvoriaConference conference = new TorvoriaConference();
						String conf = iter.next();
						if(conf == null || conf.equals(""))
							continue;
						conference.parse(conf);
						// We only care about the room we autojoined, in case there's one
						if(doAutojoin && !conference.getConferenceId().equals(autojoinRoom))
							continue;
						conferences.add(conference);
					}
					// Sorting by subject keeps rows in a stable position across refreshes,
					// whatever order the server sends.
					Collections.sort(conferences, conferenceComparator);
					// This is needed because the entries were added to the backing list directly.
					// ArrayAdapter turns notifyOnChange back on after notifyDataSetChanged, so the
					// next line switches it off again.
					adapter.notifyDataSetChanged();
					adapter.setNotifyOnChange(false);
				}
			}
		}
	};
	
	/*
	* This class is used to compare two conferences in order to maintain their positions in the list
	*/
	private class ConferenceComparator implements Comparator<TorvoriaConference> {
		@Override
		public int compare(TorvoriaConference conf1, TorvoriaConference conf2) {
			// Upper-casing makes the order case-insensitive: "beta" and "Alpha" compare as "BETA"
			// and "ALPHA", so Alpha comes first.
			String name1 = conf1.getSubject().toUpperCase();
			String name2 = conf2.getSubject().toUpperCase();
			return name1.compareTo(name2);
		}
	}
	
	/*
	* This array adapter is used to customize the conferences list
	*/
	private class TorvoriaConferenceAdapter extends ArrayAdapter<TorvoriaConference> {
		private ArrayList<TorvoriaConference> conferences;
		
		// Colors for the background of the rows, used
		// to create a nice row effect in the rooms list 
		private int colors[] = { 0xCCCCCCCC, android.R.color.transparent };
		
		public TorvoriaConferenceAdapter(Context context, int textViewResourceId, ArrayList<TorvoriaConference> items) {
			super(context, textViewResourceId, items);
			this.conferences = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Get the item in that position
			if (v == null) {
				// Nothing to reuse, create the layout from scratch
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows are reused through convertView when available. A new row is inflated only
				// when there is nothing to reuse.
				v = vi.inflate(R.layout.conference, null);
			}
			// Set correct colors and values
			int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);
			TorvoriaConference c = conferences.get(position);
			if(c != null) {
				TextView tt = (TextView) v.findViewById(R.id.RowTopText);
				TextView bt = (TextView) v.findViewById(R.id.RowBottomText);
				tt.setText(c.getSubject());
				bt.setText(c.getConferenceId());
				
				ImageView logo = (ImageView) v.findViewById(R.id.RowIcon);
				// The lock icons mark rooms that are not open. Green or red shows whether the room
				// is currently active.
				if(!c.isOpen()) {
					// Closed room
					if(c.isActive())	// Active, green lock
						logo.setImageResource(R.drawable.green_lock);
					else				// Inactive, red lock
						logo.setImageResource(R.drawable.red_lock);
				} else {
					// Open room
					if(c.isActive())	// Active, green
						logo.setImageResource(R.drawable.green);
					else				// Inactive, red
						logo.setImageResource(R.drawable.red);
				}
			}
			return v;
		}
	}
}
