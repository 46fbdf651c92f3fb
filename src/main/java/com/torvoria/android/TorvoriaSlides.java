package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.xmpp.XmppService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TorvoriaSlides {
	private MainHandler handler = null;
	/**
	 * Taken once at construction, so the room instance must already exist when this object is
	 * created.
	 */
	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();
	/**
	 * Lets ImageAdapter reach getPreviewUrls() through a named reference.
	 */
	private TorvoriaSlides mSlides = this;
	
	// Data related to the current room
	private String room = null, subject = null;
	
	// Data related to the current slide being shown
	private String presentationId = null;
	private int curSlide = -1;
	private String curUrl = null;
	private boolean presenter = false;
	private String[] previewUrls = null;
	private String curPres = null, curScribe = null;
	private int scale = 75;
	
	// The top part of the screen is meant to host the current slide
	final Handler mHandler = new Handler();
	final Runnable mUpdateImage = new Runnable() {
		public void run() {
			// -1 means there is no active presentation. It is set only on the null-id path.
			if(curSlide == -1) {
				TextView slideName = (TextView)mRoom.findViewById(R.id.slidetitle);
				slideName.setText(R.string.error_noslides);
				TextView slidePresenter = (TextView)mRoom.findViewById(R.id.slidepresenter);
				slidePresenter.setVisibility(View.GONE);
				final WebView slideImg = (WebView)mRoom.findViewById(R.id.curslide);
				slideImg.setInitialScale(scale);
				slideImg.loadUrl("file:///android_asset/stop.png");
			} else {
				// If there is a presenter and/or a scribe for this slide, show who's on, otherwise hide it
				TextView slidePresenter = (TextView)mRoom.findViewById(R.id.slidepresenter);
				if(curPres == null && curScribe == null) {
					slidePresenter.setVisibility(View.GONE);
				} else {
					slidePresenter.setText(curPres);	// !!! Use curScribe as well ???
					slidePresenter.setVisibility(View.VISIBLE);
				}
				Logger.getInstance().println("Slides", "Retrieving url: " + curUrl);
				if(curUrl != null) {
					TextView slideName = (TextView)mRoom.findViewById(R.id.slidetitle);
					// Without previews the title shows only the slide number, otherwise
					// "number/total".
					if(previewUrls == null)
						slideName.setText(mRoom.getString(R.string.error_current) + ": " + curSlide);
					else
						slideName.setText(mRoom.getString(R.string.error_current) + ": " + curSlide + "/" + previewUrls.length);
					final WebView slideImg = (WebView)mRoom.findViewById(R.id.curslide);
					// The zoom is read before loading and reapplied afterwards, so the zoom the
					// user chose carries over to the next slide. getScale() is a factor, so 1.5
					// becomes 150.
					float cur = slideImg.getScale()*100;
					slideImg.loadUrl(curUrl);
					slideImg.setInitialScale((int)cur);
					Logger.getInstance().println("Slides", "  -- Setting zoom to " + cur);
					Toast.makeText(mRoom, mRoom.getString(R.string.toast_current) + " " + curSlide, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	// The actual slides list is a Gallery object
	private Gallery gallery = null;
	final Runnable mCreateGallery = new Runnable() {
		public void run() {
			Logger.getInstance().println("Slides", "Started an active presentation, creating the gallery");
			gallery = new Gallery(mRoom);
			gallery.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			gallery.setVisibility(View.VISIBLE);
			gallery.setAdapter(new ImageAdapter(gallery.getContext()));
			
			// Listener to capture taps on slides
	        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Send a triggerPresentation event
	            	XmppService.EventType event = handler.triggerPresentation("" + (position+1));
	            	Logger.getInstance().println("Slides", "Trigger result: " + event.name());
					// We don't do anything else, the update of the current slide will come from the slider yet
	            }
	        });
	        // Listener to capture selection/scrolling changes
	        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Do nothing
				}
				public void onNothingSelected(AdapterView<?> parent) {
					// We're never going to have an adapter with no elements, so we won't use this either
				}
	        });
	        // Attach the gallery to the current layout
			RelativeLayout layout = (RelativeLayout)mRoom.findViewById(R.id.slideLayout);
	        // Index 1 places the gallery as the second child of the slide layout.
	        layout.addView(gallery, 1);
	        // Notify the user
			Toast.makeText(mRoom, R.string.toast_presenter, Toast.LENGTH_SHORT).show();
		}
	};
	final Runnable mDestroyGallery = new Runnable() {
		public void run() {
			Logger.getInstance().println("Slides", "Stopped an active presentation, removing the gallery adapter");
			// Remove the gallery from the current layout
			RelativeLayout layout = (RelativeLayout)mRoom.findViewById(R.id.slideLayout);
	        // Removing the view and clearing previewUrls means the next setupPresenter starts from
	        // a fresh array and a fresh gallery.
	        layout.removeView(gallery);
	        gallery = null;
	        previewUrls = null;
	        // Notify the user
			Toast.makeText(mRoom, R.string.toast_presstopped, Toast.LENGTH_SHORT).show();
		}
	};
	
	// The list of available preloaded presentations is a map <id,subject>
	private HashMap<String,String> preloadedSlides = null;
	final Runnable mPreloadSlides = new Runnable() {
		public void run() {
			if(preloadedSlides == null || preloadedSlides.isEmpty()) {
				Toast.makeText(mRoom, R.string.toast_nopreloaded, Toast.LENGTH_SHORT).show();	
				return;
			}
			Logger.getInstance().println("Slides", "Users wants to open a preloaded presentation (" + preloadedSlides.size() + " available)");
			// ids and items are filled in the same iteration, so the dialog index picked by the
			// user maps to the matching id.
			final String[] ids = new String[preloadedSlides.size()];
			final CharSequence[] items = new CharSequence[preloadedSlides.size()];
			Iterator<String> iter = preloadedSlides.keySet().iterator();
			int pos = 0;
			while(iter.hasNext()) {
				String id = iter.next();
				ids[pos] = id;
				items[pos] = preloadedSlides.get(id);
				pos++;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
			builder.setTitle(R.string.dialog_preloaded);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	Logger.getInstance().println("Slides", "User chose preloaded slide " + items[item] + " (" + ids[item] + ")");
			    	// Send the getPresenterPermission event
					handler.getPresenterPermission(ids[item]);
					// We don't do anything else, the create of the gallery will come from the slider instead
			    }
			});
			builder.show();
		}
	};
	final Runnable mPassControls = new Runnable() {
		public void run() {
			Logger.getInstance().println("Slides", "Users wants to pass the presentation controls to someone else");
			// An empty or null list ends with a message and no dialog.
			Vector<String> presenters = handler.getEnabledPresenters(room);
			if(presenters == null || presenters.isEmpty()) {
				Logger.getInstance().println("Slides", "  -- No user to pass the control to");
				Toast.makeText(mRoom, R.string.toast_nopass, Toast.LENGTH_SHORT).show();
				return;
			}
			final CharSequence[] items = new CharSequence[presenters.size()];
			Iterator<String> iter = presenters.iterator();
			int pos = 0;
			while(iter.hasNext()) {
				String p = iter.next();
				items[pos] = p;
				pos++;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
			builder.setTitle(R.string.menu_control);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	Logger.getInstance().println("Slides", "New presenter is to be " + items[item]);
			    	// Send the changePresenter event
					handler.changePresenter(items[item].toString());
					// We don't do anything else, we'll wait for a confirmation
					Toast.makeText(mRoom, R.string.toast_passsent, Toast.LENGTH_SHORT).show();
			    }
			});
			builder.show();
		}
	};
	private String passControlUser = null, passControlState = null;
	final Runnable mHandlePassControls = new Runnable() {
		public void run() {
			Logger.getInstance().println("Slides", "PresentationControl event: " + passControlUser + "/" + passControlState);
			// passControlState must be set before this is posted, or equals() throws. A state
			// other than accept, deny or grant is ignored.
			if(passControlState.equals("accept")) {
				Toast.makeText(mRoom, R.string.toast_passaccepted, Toast.LENGTH_SHORT).show();
				// Explicitly reset the presentation state
				onXmppPresentationTrigger(null, -1, null, null, null);
			} else if(passControlState.equals("deny")) {
				Toast.makeText(mRoom, R.string.toast_passrefused, Toast.LENGTH_SHORT).show();
			} else if(passControlState.equals("grant")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mRoom);
	        	// Not cancelable, so the user must answer yes or no and acceptHandOn is always
	        	// sent.
	        	builder.setTitle(R.string.dialog_presctrl).setCancelable(false)
	        		.setMessage(passControlUser + " " + mRoom.getString(R.string.dialog_presctrl_who))
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Logger.getInstance().println("Login", "Presentation control accepted");
							handler.acceptHandOn(true);
						}
					})
					.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Logger.getInstance().println("Login", "Presentation control refused");
							handler.acceptHandOn(false);
						}
					}).show();
			}
		}
	};
	
	/** The following methods are here to make integration with other code easier **/
	public void onCreate(String roomJid, String name) {
    	Logger.getInstance().println("Slides", "Created Slides manager: " + roomJid);
    	room = roomJid;
    	subject = name;
		// Retrieve a local reference to our handler
		handler = (MainHandler) mRoom.getApplication();
		// We have to initialize the WebView to display the slides 
		final WebView slideImg = (WebView)mRoom.findViewById(R.id.curslide);
		slideImg.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Logger.getInstance().println("Slides", "Page loaded: " + url);
				Logger.getInstance().println("Slides", "  -- " + view.getContentHeight() + "/" + view.getHeight());
			}
		});
		slideImg.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				Logger.getInstance().println("Slides", "Page loading: " + progress);
				Logger.getInstance().println("Slides", "  -- " + view.getContentHeight() + "/" + view.getHeight());
				super.onProgressChanged(view, progress);
			}
		});
		// Set the initial scale factor according to the screen width
		Display display = mRoom.getWindowManager().getDefaultDisplay();
		// Initial zoom in percent, proportional to the screen width with 400 pixels as 100%, minus
		// 5. Example: width 800 gives 800/400.0*100 - 5 = 195, width 480 gives 115.
		scale = (int)(display.getWidth()/400.0*100) -5;
		Logger.getInstance().println("Slides", "Width is " + display.getWidth() + ", setting scale=" + scale);
		slideImg.setInitialScale(scale);
		slideImg.loadUrl("file:///android_asset/stop.png");
		// Enable the built-in zoom controls
		slideImg.getSettings().setBuiltInZoomControls(true);
		// Log the class of the slide layout
		View layout = mRoom.findViewById(R.id.slideLayout);
		Logger.getInstance().println("Slides", "slideLayout: " + (layout == null ? "???" : layout.getClass()));
    }
	
	/** The method below returns the current list of preview urls (the gallery) **/
	/*  Code needed to handle the gallery */
	public String[] getPreviewUrls() { return previewUrls; }
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private String[] mImageUrls = null;
		int mGalleryItemBackground;
		public ImageAdapter(Context c) {
			mContext = c;
			// The adapter keeps its own reference to the array. Clearing previewUrls later does
			// not empty an existing adapter, and a null array here makes getCount throw.
			mImageUrls = mSlides.getPreviewUrls();
			TypedArray a = mRoom.obtainStyledAttributes(R.styleable.GalleryTheme);
			// Falls back to 0, meaning no background, if the theme attribute is not set.
			mGalleryItemBackground = a.getResourceId(0, 0);
		}
		public int getCount() {
			return mImageUrls.length;
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * convertView is never reused: each call builds a new ImageView, and a new thread opens a
		 * new connection and decodes a new bitmap, since getView runs on the UI thread, where no
		 * network access is allowed. The image is set through mHandler once it is there. On
		 * IOException the placeholder drawable is shown instead.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageView imageView = new ImageView(mContext);
			new Thread() {
				public void run() {
					try {
						URL imageUrl = new URL(mImageUrls[position]);
						URLConnection conn = imageUrl.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						final Bitmap bm = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();
						mHandler.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(bm);
							}
						});
					} catch(IOException e) {
						mHandler.post(new Runnable() {
							public void run() {
								imageView.setImageResource(R.drawable.icon_padding);
							}
						});
						Log.e("Slides", "Remote Image Exception", e);
					}
				}
			}.start();
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Thumbnails are fixed at 80x70 pixels and scaled to fit inside.
			imageView.setLayoutParams(new Gallery.LayoutParams(80, 70));
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}
	}
	
	/** The following methods are here to make integration with the menu easier **/
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While presenting, the upload item turns into stop. When not presenting, it is disabled
		// while someone else's presentation is active.
		MenuItem item = menu.findItem(R.id.mc_upload);
		if(presenter) {
			item.setTitle(R.string.menu_stop);
			item.setIcon(android.R.drawable.ic_menu_delete);
			item.setEnabled(true);
		} else {
			item.setTitle(R.string.menu_upload);
			item.setIcon(android.R.drawable.ic_menu_upload);
			// The slides option is enabled only when we're not already sharing slides
			if(presentationId != null)
				item.setEnabled(false);
			else
				item.setEnabled(true);
		}
		// The preloaded presentations option is enabled only when we're not already sharing slides
		item = menu.findItem(R.id.mc_preloaded);
		// The preloaded option follows presentationId, not the presenter flag, so it is also
		// disabled while we present.
		if(presentationId != null)
			item.setEnabled(false);
		else
			item.setEnabled(true);
		// The hand on slides option is enabled only when we're presenting slides
		item = menu.findItem(R.id.mc_control);
		if(presenter)
			item.setEnabled(true);
		else
			item.setEnabled(false);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case R.id.mc_invite:
			Toast.makeText(mRoom, R.string.toast_invite, Toast.LENGTH_SHORT).show();
			return true;
    	
    	case R.id.mc_preloaded:
    		// Send the getPresentationsList event
			handler.getPreloadedSlides();
			// We don't do anything else, we'll wait for a response and react accordingly
			return true;
    		
    	case R.id.mc_upload:
    		if(!presenter) {
				// Start the upload activity
	    		Intent i = new Intent(mRoom, TorvoriaUpload.class);
	            i.putExtra("room", room);
	            i.putExtra("subject", subject);
	            i.putExtra("slides", true);
	            // Request code 1 is the one onActivityResult handles. Any other code is only
	            // logged.
	            mRoom.startActivityForResult(i, 1);
	        } else {
	        	// Send the stopPresentation event and wait for a response
	        	Toast.makeText(mRoom, R.string.toast_stopping, Toast.LENGTH_SHORT).show();
				handler.stopPresentation();
		        // We don't destroy the gallery yet, we'll do that later on
	        }
    		return true;
    	
    	case R.id.mc_control:
    		// Request a list of connected users and let the presenter choose who to pass the control to
			mHandler.post(mPassControls);
    		return true;
    	}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
    	case 1:
        	// RESULT_OK and RESULT_CANCELED each show an error message. Only other codes are read as
        	// a finished upload, and their extras must carry "baseUrl" and "slides".
        	if(resultCode == Activity.RESULT_OK) {
        		Toast.makeText(mRoom, R.string.error_upload5, Toast.LENGTH_SHORT).show();
        	} else if(resultCode == Activity.RESULT_CANCELED) {
        		Toast.makeText(mRoom, R.string.error_upload6, Toast.LENGTH_SHORT).show();
        	} else {
				String baseUrl = data.getExtras().getString("baseUrl");
				int num = data.getExtras().getInt("slides");
				handler.setTotSlides(num);
				setupPresenter(baseUrl, num);
        	}
            break;
    	default:
    		Logger.getInstance().println("Slides", "Unknown requestCode " + requestCode);
    	}
	}
	public void setupPresenter(String baseUrl, int num) {
		Logger.getInstance().println("Slides", "  -- " + num + " slides (" + baseUrl + ")");
		previewUrls = new String[num];
		// Slide indices are zero-padded to four digits and numbered from 0: i=7 gives "-0007",
		// i=42 gives "-0042", i=1234 gives "-1234". With num 0 the array is empty.
		for(int i=0; i<num; i++) {
			String slide = null;
			if(i>999)
				slide = "-" + i;
			else if(i>99)
				slide = "-0" + i;
			else if(i>9)
				slide = "-00" + i;
			else
				slide = "-000" + i;
			previewUrls[i] = baseUrl + slide + "-200.jpg";
			Logger.getInstance().println("Slides", "  -- -- " + i + " --> " + previewUrls[i]);
		}
		// The flag is set before the gallery is posted, so the menu switches to the stop option
		// right away. previewUrls must be filled first because the adapter reads it on creation.
		presenter = true;
		// Notify we've become presenters for this room
		mHandler.post(mCreateGallery);
	}
	
	/** The following methods are meant to be extensions of the MainHandler interface **/	
	public void onXmppPresentationTrigger(String id, int slide, String url, String pres, String scribe) {
		// We got a trigger concerning a current presentation
		Logger.getInstance().println("Slides", "Got a PresentationTrigger:");
		if(id == null) {
			Logger.getInstance().println("Slides", "Presentation stopped");
			// A null id means no slides anymore
			if(presenter) {
				// We were presenting, not anymore
				presenter = false;
				// Destroy the gallery
				mHandler.post(mDestroyGallery);
			}
			// Clearing presentationId re-enables the upload and preloaded menu items.
			presentationId = null;
			// Reset the current slide
			curSlide = -1;
			curUrl = null;
			curPres = null;
			curScribe = null;
			mHandler.post(mUpdateImage);
		} else {
			Logger.getInstance().println("Slides", "  -- " + id);
			presentationId = id;
			Logger.getInstance().println("Slides", "  -- " + slide);
			curSlide = slide;
			Logger.getInstance().println("Slides", "  -- " + url);
			// Every ".jpg" in the url gets "-400" inserted, e.g. "s-0003.jpg" becomes
			// "s-0003-400.jpg". A null url with a non-null id throws here.
			curUrl = url.replace(".jpg", "-400.jpg");
			curPres = pres;
			curScribe = scribe;
			// Update the current slide
			mHandler.post(mUpdateImage);
		}
	}
	public void onXmppPresentationUpload(String id, String server) {
		// We got a trigger concerning the upload of a presentation file
		Logger.getInstance().println("Slides", "Got a PresentationUpload: id is " + id + ", targetServer " + server);
		// We don't actually do anything specific: we depend on the "PresentationTrigger" event instead 
	}
	public void onXmppPresentationsList(HashMap<String,String> slides) {
		// We got a presentations list, ask the user whether he wants to do something with one
		Logger.getInstance().println("Slides", "Got a PresentationsList: " + slides.size() + " presentations available");
		// Show the AlertDialog and let the presenter choose which slide-deck to use (if any)
		preloadedSlides = slides;
		// Since we cannot show a Dialog from a separate thread, we have to go through the handler
		mHandler.post(mPreloadSlides);
	}
	public void onXmppPresentationPreloaded(String baseUrl, int num) {
		// We got a PresentationPreloaded event, meaning we've become the presenter for this presentation
		Logger.getInstance().println("Slides", "Got a PresentationPreloaded: baseUrl=" + baseUrl + ", num=" + num);
		setupPresenter(baseUrl, num);
	}
	
	/** Handling of presentation control hand-on events **/
	public void onXmppPresentationControl(String id, String state) {
		// We got a PresentationControl event, about someone who requested the control or someone whom we invited to be the presenter
		Logger.getInstance().println("Slides", "Got a PresentationControl: " + id + " --> " + state);
		// The id must contain a "/", otherwise indexing [1] throws. Only the text between the
		// first and second slash is kept as the user shown in the dialog.
		passControlUser = id.split("/")[1];
		passControlState = new String(state);
		// Since we cannot show a Dialog from a separate thread, we have to go through the handler
		mHandler.post(mHandlePassControls);
	}
}
