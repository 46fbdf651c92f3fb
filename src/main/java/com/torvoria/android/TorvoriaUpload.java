/*
 * Lets the user pick a file for a conference room and upload it over HTTP once the XMPP service
 * has granted permission. On a fresh start, onStart either scans storage for documents (slide
 * uploads) or shows a type chooser. Camera pictures and gallery images come back through
 * onActivityResult; every other category goes through doScan, whose background thread fills
 * potentialUploads and whose handler builds the folder and file list. Any chosen file reaches
 * doUpload, which asks MainHandler for permission and waits for onEvent to fill presentationId and
 * targetServer and set gotReply. It then posts a multipart request on a worker thread while
 * MyFileBody counts bytes for the progress bar. The outcome goes back to the caller through
 * setResult: RESULT_FIRST_USER with URL extras on success, RESULT_OK or RESULT_CANCELED otherwise.
 */
package com.torvoria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.BitmapHelper;
import com.torvoria.android.helper.ExifHelper;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.helper.TorvoriaUploadFile;
import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppListener;
import com.torvoria.android.xmpp.XmppService;
import com.torvoria.android.xmpp.event.TorvoriaDisconnectedEvent;
import com.torvoria.android.xmpp.event.TorvoriaFileSharingUploadEvent;
import com.torvoria.android.xmpp.event.TorvoriaPresentationUploadEvent;
import com.torvoria.android.xmpp.event.TorvoriaServiceEvent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/* This activity is used to pick a file and upload it to the conference server. */
public class TorvoriaUpload extends Activity implements XmppListener{

    // Tag used for logging
    private static final String _classname = "Upload";
    // Request codes for the camera and the image chooser
    private static final int CAMERA_OPTION = 12345;
    private static final int FILE_OPTION = 12346;

	/**
	 * Set by the first back press; a second press while it is still set lets the default back
	 * handling run (see onKeyDown), and any other key clears it.
	 */
	private boolean backPressed;
	/**
	 * Reference to this activity for the anonymous listeners and runnables below, where a bare
	 * this would mean the inner object; used as the Context for dialogs, toasts and doUpload.
	 */
	private TorvoriaUpload mUpload = this;
    /**
     * The application object cast to MainHandler in onCreate; it holds the listener registry,
     * sends the permission requests and supplies the web server base used to build result URLs.
     */
    private MainHandler handler = null;
    /**
     * The file type chooser shown by onStart, kept so onPause can dismiss it; it is set to null
     * once dismissed.
     */
    private AlertDialog choice = null;
    // Time of the last back button press
    private long whenPressed = 0;
    
    /**
     * DONE is the what value the scan thread sends when it finishes; the scan handler only logs
     * the value and then reads potentialUploads.
     */
    public final int DONE = 0;
    public final int NEW_FOLDER = 1;
    public final int NEW_FILE = 2;
    /**
     * Category flags. onStart clears them all on a fresh start, then the slides path sets
     * documents or the chooser sets exactly one. getFiles reads them from the scan thread to
     * decide which names qualify, and allfiles turns on every category test.
     */
    private boolean camera = false;
    private boolean documents = false;
    private boolean texts = false;
    private boolean images = false;
    private boolean audios = false;
    private boolean videos = false;
    private boolean archives = false;
    private boolean allfiles = false;
    
    
    /**
     * Type codes that getFiles stores in TorvoriaUploadFile and the scan handler maps to icons.
     * NONE is the starting value; with all files selected, it marks a file no extension test
     * matched, and such a file gets the unknown icon.
     */
    public final int NONE = 0;
    
    /**
     * Document codes run from 1 to 10. The other groups start at multiples of 100 (texts 100,
     * images 200, audio 300, video 400, archives 500), so the groups never overlap.
     */
    public final int PDF = 1;
    public final int DOC = 2;
    public final int PPT = 3;
    public final int XLS = 4;
    public final int DOCX = 5;
    public final int PPTX = 6;
    public final int XLSX = 7;
    public final int ODT = 8;
    public final int ODP = 9;
    public final int ODS = 10;
    
    public final int TXT = 100;
    public final int XML = 101;
    public final int HTML = 102;
    public final int JAVA = 103;
    public final int CODE = 104;
    public final int LOG = 105;
    
    public final int BMP = 200;
    public final int JPG = 201;
    public final int GIF = 202;
    public final int PNG = 203;
    public final int SVG = 204;
    
    public final int WAV = 300;
    public final int MP3 = 301;
    public final int M4A = 302;
    public final int OGG = 303;
    public final int FLAC = 304;
    public final int WMA = 305;
    public final int AAC = 306;
    
    public final int AVI = 400;
    public final int _3GP = 401;
    public final int MPG = 402;
    public final int OGV = 403;
    public final int M4V = 404;
    public final int WMV = 405;
    
    public final int ZIP = 500;
    public final int RAR = 501;
    public final int ACE = 502;
    public final int TAR = 503;
    public final int GZ = 504;
    public final int JAR = 505;
    public final int APK = 506;
    
    /**
     * Last index handed out by getNextIndex. Starting at -1 makes the first folder get 0, and the
     * value only ever increases.
     */
    public int folderIndex = -1;
    
    
    
    /**
     * Maps each folder's absolute path to the matching files found directly in it. getFiles on the
     * scan thread creates the map on the first match, and the scan handler reads it after DONE
     * arrives. Null or empty at that point means nothing matched. A HashMap gives the folders no
     * particular order.
     */
    private HashMap<String, Vector<TorvoriaUploadFile>> potentialUploads= null;
    
    /**
     * Name of the picture file inside Torvoria/camera. It is set when the camera is launched and
     * read back in onActivityResult and mDoUpload.
     */
    private String cameraPicture = null;
    
	/**
	 * Set by the permission callbacks after presentationId and targetServer are written. Because
	 * it is volatile, the thread in doUpload that reads true here also sees those two earlier
	 * writes.
	 */
	private volatile boolean gotReply = false;
	/**
	 * Room, subject and slides come from the starting intent in onCreate and stay fixed for the
	 * activity's life.
	 */
	private String room = null;
	private String subject = null;
	private boolean slides = false;
	/**
	 * Id granted together with the upload permission. It names the uploaded file
	 * (room-id.extension) and is part of both result URLs.
	 */
	private String presentationId = null;
	/**
	 * Upload endpoint derived from the server string in the permission reply. It is null until a
	 * reply arrives, and doUpload gives up if it is still null after waiting.
	 */
	private String targetServer = null;
	/**
	 * Set from the uploading dialog's cancel listener on the UI thread and polled by the upload
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Set in onRestart so that the next onStart skips its setup. Coming back from a stop, for
	 * example after the camera or the image chooser, must not reopen the type chooser or clear the
	 * category flags.
	 */
	private boolean isRestart = false;
	
    /* This remaps the onCreate() method by Activity */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);         
	    Logger.getInstance().println(_classname, "onCreate");
        setContentView(R.layout.upload);
        
        // Get the intent parameters: room, subject and whether this is
        // a slide upload or not
	    this.room = getIntent().getExtras().getString("room");
	    this.subject = getIntent().getExtras().getString("subject");
	    this.slides = getIntent().getExtras().getBoolean("slides");
	    Logger.getInstance().println(_classname, "Opened upload activity: " + this.room + " (slides=" + this.slides + ")");
        
        // Set the title
	    if(this.subject != null)
	        setTitle(this.subject + " (" + this.room + ")");
	    else
	        setTitle(this.room);
	    // Slide uploads keep the layout's own prompt; other uploads switch it to the choose-file
	    // text.
	    if(!this.slides)
	        ((TextView)findViewById(R.id.UploadText)).setText(R.string.dialog_choose_file);
        // Get the handler instance
        this.handler = (MainHandler)this.getApplication();
        // Add ourselves to the list of XmppListeners, to get/send events
        this.handler.addListener(this);
   	    return;
	}

	 /* This remaps the onDestroy() method by Activity */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    Logger.getInstance().println(_classname, "onDestroy");
	    // Remove ourselves from the list of XmppListeners, to stop event exchange
        this.handler.removeListener(this);
   	    return;
	}

	/* This remaps the onPause() method by Activity */
	@Override
	protected void onPause() {
	    super.onPause();
	    // Dismissing a dialog whose window is already gone throws IllegalArgumentException, which
	    // is caught. The field is cleared either way, so a later pause has nothing to dismiss.
	    if(this.choice != null) {
	        try {
	            this.choice.dismiss();
	        } catch(IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	        this.choice = null;
	    }
	    Logger.getInstance().println(_classname, "onPause");
	}

	/* This remaps the onRestart() method by Activity */
	@Override
	protected void onRestart() {
	    // Set before super.onRestart, because onStart runs right after this and must see the flag.
	    this.isRestart = true;
        super.onRestart();
        Logger.getInstance().println(_classname, "onRestart");
	}

	/* This remaps the onResume() method by Activity */
	@Override
	protected void onResume() {
        super.onResume();
	    Logger.getInstance().println(_classname, "onResume");
	    return;
	}

	/* This remaps the onStart() method by Activity */
	@Override
	protected void onStart() {
	    super.onStart();
	    Logger.getInstance().println(_classname, "onStart");
	    
	    // A restart keeps the earlier choice, the list views and any pending camera file. The flag
	    // is consumed here, so the next fresh start runs the full setup.
	    if(this.isRestart) {
	        this.isRestart = false;
	        return;
	    }
        
        // Clear every category so only the one picked below is active for the scan.
        this.camera = false;
        this.documents = false;
        this.texts = false;
        this.images = false;
        this.audios = false;
        this.videos = false;
        this.archives = false;
        this.allfiles = false;
        // Slide uploads skip the chooser and always scan for documents.
        if(this.slides) {
            // Take it from the documents
            this.documents = true;
            doScan();
        } else {
            // Ask the user what file type to upload: camera picture,
            // document, text, image, audio, video, archive, other
            CharSequence[] items = new CharSequence[] {
                    this.getString(R.string.dialog_camera),
                    this.getString(R.string.dialog_documents),
                    this.getString(R.string.dialog_texts),
                    this.getString(R.string.dialog_images),
                    this.getString(R.string.dialog_audios),
                    this.getString(R.string.dialog_videos),
                    this.getString(R.string.dialog_archives),
                    this.getString(R.string.dialog_all_files)
            };
            
            // Chooser items map by position: 0 camera, 1 documents, 2 texts, 3 images, 4 audio, 5
            // video, 6 archives, and any other index all files.
            this.choice = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_choose_filetype)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                            case 0:
                                // Camera picture
                                camera = true;
                                Logger.getInstance().println(_classname, "Selected type: camera picture");
                                break;
                            case 1:
                                // Documents
                                documents = true;
                                Logger.getInstance().println(_classname, "Selected type: documents");
                                break;
                            case 2:
                                // Texts
                                texts = true;
                                Logger.getInstance().println(_classname, "Selected type: texts");
                                break;
                            case 3:
                                // Images
                                images = true;
                                Logger.getInstance().println(_classname, "Selected type: images");
                                break;
                            case 4:
                                // Audios
                                audios = true;
                                Logger.getInstance().println(_classname, "Selected type: audio files");
                                break;
                            case 5:
                                // Videos
                                videos = true;
                                Logger.getInstance().println(_classname, "Selected type: video files");
                                break;
                            case 6:
                                // Archives
                                archives = true;
                                Logger.getInstance().println(_classname, "Selected type: archives");
                                break;
                            default:
                                // All files
                                allfiles = true;
                                Logger.getInstance().println(_classname, "Selected type: all files");
                                break;
                        }
                        // Camera and images hand off to another app and come back in
                        // onActivityResult; every other category is found by scanning storage.
                        if(camera == true) {
                            // Camera
                            File rootdir = new File(Environment.getExternalStorageDirectory(), "Torvoria");
                            // The folders Torvoria/camera under external storage are created if
                            // missing, so the camera app has somewhere to write the picture.
                            if(rootdir.exists() == false)
                                rootdir.mkdir();
                            // Use the Torvoria folder (need it to store the picture)
                            File dir = new File(rootdir, "camera");
                            if(dir.exists() == false)
                                dir.mkdir();
                            
                            Date now = new Date();
                            // The name carries the weekday, date and time down to the minute.
                            // cameraPicture keeps it so onActivityResult and mDoUpload can find
                            // the same file again.
                            SimpleDateFormat format = new SimpleDateFormat("EEE_MMM_dd_yyyy_HH-mm");
                            cameraPicture = "camera-" + format.format(now) + ".jpg";
                            // Launch the camera activity
                            Intent takePictureFromCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                            // EXTRA_OUTPUT asks the camera app to write the full picture to this
                            // file rather than return it in the result intent.
                            takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, cameraPicture)));
                            startActivityForResult(takePictureFromCameraIntent, CAMERA_OPTION);
                        } else if(images == true) {
                            // Images
                            Intent intent = new Intent();
                            // ACTION_GET_CONTENT with an image MIME type, wrapped in a chooser,
                            // lets the user pick a gallery app. The picked Uri comes back under
                            // FILE_OPTION.
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_choose_file)), FILE_OPTION);
                        } else {
                            doScan();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out of the type chooser ends the activity with RESULT_CANCELED.
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled, close the activity
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
        }
   	    return;
	}
	
	public void doScan() {
	    // Row backgrounds alternate between these two entries, indexed by the row position modulo
	    // 2.
	    final int[] colors = { 0xCCCCCCCC, android.R.color.transparent };
	    // Show the scanning dialog
	    final ProgressDialog dialog = ProgressDialog.show(this, "",
            this.getString((this.slides ? R.string.toast_scanning : R.string.toast_scanning_files)), true);
	    // This Handler is created on the thread that calls doScan, which is the UI thread when
	    // called from the chooser or onStart, so handleMessage may touch views. The scan thread
	    // only sends it DONE.
	    final Handler dialogHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // We finished scanning the files
	            try {
	                // The progress dialog is dismissed first in both outcomes. A window that is
	                // already gone throws IllegalArgumentException, which is caught.
	                dialog.dismiss();
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
	            Logger.getInstance().println(_classname, "Got a message... " + msg.what);
                // A match always creates the map, so null means no file of the chosen category was
                // found anywhere under the storage root.
                if(potentialUploads == null || potentialUploads.isEmpty()) {
                    // Error, no files!
                    new AlertDialog.Builder(mUpload)
                        .setMessage(R.string.dialog_no_files)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the activity
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        })
                        .show();
                } else {
                    // Builds one folder view per map key, each holding its file rows, and adds it
                    // to UploadList.
                    Iterator<String> folders = potentialUploads.keySet().iterator();
                    while(folders.hasNext()) {
                        String folder = folders.next();
                        Logger.getInstance().println(_classname, "  -- New Folder: " + folder);
                        LinearLayout list = (LinearLayout)findViewById(R.id.UploadList);
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Create a folder extracted from our uploadfolder.xml view
                        final LinearLayout newFolder = (LinearLayout)inflater.inflate(R.layout.uploadfolder, null);
                        // The index serves both as the folder view's id and as its position in
                        // UploadList. Sequential values from 0 keep each insertion at the end of
                        // the list during a scan.
                        int index = getNextIndex();
                        
                        Logger.getInstance().println(_classname, "Assigned index " + index);
                        newFolder.setId(index);
                        TextView label = (TextView)newFolder.findViewById(R.id.UploadFolderText);
                        label.setText(folder);
                        list.addView(newFolder, index);
                        
                        // Files appear in the order getFiles added them, which is the order
                        // listFiles returned them for that folder.
                        Iterator<TorvoriaUploadFile> files = potentialUploads.get(folder).iterator();
                        int position = 0;
                        while(files.hasNext()) {
                            TorvoriaUploadFile newUpload = files.next();
                            Logger.getInstance().println(_classname, "  -- New File (type " + newUpload.getType() + ") in " + folder + ": " + newUpload.getName());
                            // Create the file extracted from our uploadfile.xml view
                            final LinearLayout newFile = (LinearLayout)inflater.inflate(R.layout.uploadfile, null);
                            
                            TextView tt = (TextView)newFile.findViewById(R.id.UploadRowTopText);
                            TextView bt = (TextView)newFile.findViewById(R.id.UploadRowBottomText);
                            tt.setText(newUpload.getName());
                            // The bottom label holds the size text formatted by getFiles, for
                            // example 1.50 KB; the click handler shows it again in the
                            // confirmation.
                            bt.setText(newUpload.getSize());
                            // Set the right drawable
                            ImageView logo = (ImageView)newFile.findViewById(R.id.UploadRowIcon);
                            // The code set by getFiles picks an icon. Whole groups share one
                            // generic icon, and any other value, including NONE, gets the unknown
                            // icon.
                            switch(newUpload.getType()) {
                                case PDF:
                                    logo.setImageResource(R.drawable.icon_adobe_pdf);
                                    break;
                                case DOC:
                                    logo.setImageResource(R.drawable.icon_ms_doc);
                                    break;
                                case PPT:
                                    logo.setImageResource(R.drawable.icon_ms_ppt);
                                    break;
                                case XLS:
                                    logo.setImageResource(R.drawable.icon_ms_xls);
                                    break;
                                case DOCX:
                                    logo.setImageResource(R.drawable.icon_ms_docx);
                                    break;
                                case PPTX:
                                    logo.setImageResource(R.drawable.icon_ms_pptx);
                                    break;
                                case XLSX:
                                    logo.setImageResource(R.drawable.icon_ms_xlsx);
                                    break;
                                case ODT:
                                    logo.setImageResource(R.drawable.icon_oo_odt);
                                    break;
                                case ODP:
                                    logo.setImageResource(R.drawable.icon_oo_odp);
                                    break;
                                case ODS:
                                    logo.setImageResource(R.drawable.icon_oo_ods);
                                    break;
                                case TXT:
                                case XML:
                                case HTML:
                                case JAVA:
                                case CODE:
                                case LOG:
                                    // Generic text file
                                    logo.setImageResource(R.drawable.icon_text);
                                    break;
                                case BMP:
                                case JPG:
                                case GIF:
                                case PNG:
                                case SVG:
                                    // Generic image
                                    logo.setImageResource(R.drawable.icon_image);
                                    break;
                                case WAV:
                                case MP3:
                                case M4A:
                                case OGG:
                                case FLAC:
                                case WMA:
                                case AAC:
                                    // Generic audio
                                    logo.setImageResource(R.drawable.icon_audio);
                                    break;
                                case AVI:
                                case _3GP:
                                case MPG:
                                case OGV:
                                case M4V:
                                case WMV:
                                    // Generic video
                                    logo.setImageResource(R.drawable.icon_video);
                                    break;
                                case ZIP:
                                case RAR:
                                case ACE:
                                case TAR:
                                case GZ:
                                case JAR:
                                case APK:
                                    // Generic archive
                                    logo.setImageResource(R.drawable.icon_archive);
                                    break;
                                default:
                                    // Generic unhandled file
                                    logo.setImageResource(R.drawable.icon_unknown);
                                    break;
                            }
                            
                            // Setup the onClick actions
                            newFile.setOnClickListener(new View.OnClickListener() {
                                // The path is rebuilt from the labels rather than from the
                                // TorvoriaUploadFile object. The parent folder view's label holds
                                // the absolute folder path and the row's top label holds the name,
                                // so folder /x/docs and name a.pdf give /x/docs/a.pdf.
                                public void onClick(View v) {
                                    TextView tt = (TextView)v.findViewById(R.id.UploadRowTopText);
                                    TextView bt = (TextView)v.findViewById(R.id.UploadRowBottomText);
                                    Logger.getInstance().println(_classname, "File to upload: " + tt.getText());
                                    // The row's parent is the folder view, because rows are added
                                    // straight into newFolder below.
                                    LinearLayout folder = (LinearLayout)v.getParent();
                                    TextView pt = (TextView)folder.findViewById(R.id.UploadFolderText);
                                    Logger.getInstance().println(_classname, "  -- The file is in folder " + pt.getText());
                                    final File file = new File(pt.getText() + "/" + tt.getText());
                                    final View vv = v;
                                    // The confirmation cannot be cancelled, so it must be answered
                                    // with yes or no.
                                    new AlertDialog.Builder(v.getContext())
                                        .setTitle(R.string.about_title)
                                        .setCancelable(false)
                                        .setMessage("Upload " + tt.getText() + " (" + bt.getText() + ") ?")
                                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do the upload
                                                Logger.getInstance().println(_classname, "Do the upload");
                                                // Runs doUpload on the UI thread from the dialog
                                                // button, with the row's context as the activity.
                                                doUpload(vv.getContext(), file);
                                            }
                                        })
                                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                            // Declining only logs; the list stays open so another
                                            // file can be chosen.
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel the uploading
                                                Logger.getInstance().println(_classname, "Cancelling the upload");
                                            }
                                        })
                                        .show();
                                }
                            });
                            
                            // Now alternate colors for subsequent files
                            int colorPos = position % colors.length;
                            // position counts rows within this folder only, so every folder starts
                            // again with the first color.
                            position++;
                            newFile.setBackgroundColor(colors[colorPos]);
                            // Add the new uploadfile view to the folder
                            newFolder.addView(newFile);
                        }
                    }
                }
                return;
            }
	    };
	    
	    // Scanning walks the whole storage tree, so it runs off the UI thread. potentialUploads is
	    // built here and handed over by the DONE message.
	    Thread dialogThread = new Thread() {
	        @Override
            public void run() {
	            // This is the file scanner: looks for files in the SDCard
	            TorvoriaUpload.this.potentialUploads = null;
                Logger.getInstance().println(_classname, "SD card: " + Environment.getExternalStorageState() + " (canRead=" + Environment.getExternalStorageDirectory().canRead() + ")");
                // Starts at the external storage root; getFiles recurses, so matches in any
                // subfolder are included.
                getFiles(Environment.getExternalStorageDirectory());
                // Done, notify the Handler
                dialogHandler.sendEmptyMessage(DONE);
                return;
	        }
	        
	        // Depth-first walk. For each entry it tests the name against the enabled categories,
	        // records a match in this folder's list, and then recurses if the entry is a
	        // directory. newFolder makes sure each folder gets exactly one map entry, created on
	        // its first match.
	        private void getFiles(File folder) {
                boolean newFolder = true;
                // listFiles returns null for paths that cannot be read or are not directories;
                // both cases only log and end this branch.
                if(folder == null) {
                    Logger.getInstance().println(_classname, "Invalid folder!");
                } else if(folder.listFiles() == null) {
                    Logger.getInstance().println(_classname, "Invalid folder (listFiles null)!");
                } else {
                    File[] files = folder.listFiles();
                    if(files.length > 0) {
                        for(int i=0; i<files.length; i++) {
                            // Check if it's an acceptable file we can upload
                            int type = NONE;
                            boolean addIt = false;
                            if(documents == true || allfiles == true) {
                                // Within one category, the first branch whose text the name
                                // contains wins, so the order of these checks decides which code a
                                // name gets.
                                if(files[i].getName().toLowerCase().contains(".pdf")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a PDF file!");
                                    type = PDF;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".doc")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a DOC file!");
                                    type = DOC;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".ppt")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a PPT file!");
                                    type = PPT;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".xls")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a XLS file!");
                                    type = XLS;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".docx")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a DOCX file!");
                                    type = DOCX;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".pptx")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a PPTX file!");
                                    type = PPTX;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".xlsx")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a XLSX file!");
                                    type = XLSX;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".odt")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a ODT file!");
                                    type = ODT;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".odp")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a ODP file!");
                                    type = ODP;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".ods")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a ODS file!");
                                    type = ODS;
                                    addIt = true;
                                }
                            }
                            if(texts == true || allfiles == true) {
                                if(files[i].getName().toLowerCase().contains(".txt")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a TXT file!");
                                    type = TXT;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".xml") || files[i].getName().toLowerCase().contains(".xsl") || files[i].getName().toLowerCase().contains(".xsd") || files[i].getName().toLowerCase().contains(".css") || files[i].getName().toLowerCase().contains(".dtd")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a XML file!");
                                    type = XML;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".html") || files[i].getName().toLowerCase().contains(".htm")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a HTML file!");
                                    type = HTML;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".java")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a JAVA file!");
                                    type = JAVA;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".log")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a LOG file!");
                                    type = LOG;
                                    addIt = true;
                                }
                            }
                            if(images == true || allfiles == true) {
                                if(files[i].getName().toLowerCase().contains(".bmp")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a BMP file!");
                                    type = BMP;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".jpg") || files[i].getName().toLowerCase().contains(".jpeg")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a JPG file!");
                                    type = JPG;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".gif")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a GIF file!");
                                    type = GIF;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".png")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a PNG file!");
                                    type = PNG;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".svg")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a PNG file!");
                                    type = SVG;
                                    addIt = true;
                                }
                            }
                            if(audios == true || allfiles == true) {
                                if(files[i].getName().toLowerCase().contains(".wav")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a WAV file!");
                                    type = WAV;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".mp3")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a MP3 file!");
                                    type = MP3;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".m4a")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a M4A file!");
                                    type = M4A;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".ogg")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a OGG file!");
                                    type = OGG;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".flac")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a FLAC file!");
                                    type = FLAC;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".wma")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a WMA file!");
                                    type = WMA;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".aac")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a AAC file!");
                                    type = AAC;
                                    addIt = true;
                                }
                            }
                            if(videos == true || allfiles == true) {
                                // .divx names count as AVI, and .mpeg names count as MPG below.
                                if(files[i].getName().toLowerCase().contains(".avi") || files[i].getName().toLowerCase().contains(".divx")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a AVI file!");
                                    type = AVI;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".3gp")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a 3GP file!");
                                    type = _3GP;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".mpg") || files[i].getName().toLowerCase().contains(".mpeg")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a MPG file!");
                                    type = MPG;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".ogv")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a OGV file!");
                                    type = OGV;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".wmv")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a WMV file!");
                                    type = WMV;
                                    addIt = true;
                                }
                            }
                            if(archives == true || allfiles == true) {
                                if(files[i].getName().toLowerCase().contains(".zip")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a ZIP file!");
                                    type = ZIP;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".rar")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a RAR file!");
                                    type = RAR;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".ace")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a ACE file!");
                                    type = ACE;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".tar")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a TAR file!");
                                    type = TAR;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".gz")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a GZ file!");
                                    type = GZ;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".jar") || files[i].getName().toLowerCase().contains(".war") || files[i].getName().toLowerCase().contains(".sar")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a JAR file!");
                                    type = JAR;
                                    addIt = true;
                                } else if(files[i].getName().toLowerCase().contains(".apk")) {
                                    Logger.getInstance().println(_classname, "  ## ## Hey, a APK file!");
                                    type = APK;
                                    addIt = true;
                                }
                            }
                            
                            // Finally, if we should also allow
                            // other generic files, do it here
                            if(addIt == false && allfiles == true) {
                                if(files[i].isDirectory() == false) {
                                    addIt = true;
                                }
                            }
                            
                            // Actually add the file (in a folder, if needed)
                            if(addIt == true) {
                                // The first match in this folder creates its empty list; later
                                // matches append to it.
                                if(newFolder == true) {
                                    newFolder = false;
                                    // Creating the map only on a match leaves it null when nothing
                                    // is found, which the handler treats as no files.
                                    if(potentialUploads == null)
                                        potentialUploads =  new HashMap<String, Vector<TorvoriaUploadFile> >();
                                    potentialUploads.put(folder.getAbsolutePath(), new Vector<TorvoriaUploadFile>());
                                }
                                TorvoriaUploadFile newUpload = new TorvoriaUploadFile();
                                newUpload.setFolder(folder.getAbsolutePath());
                                newUpload.setName(files[i].getName());
                                newUpload.setType(type);
                                // Size: Bytes, KBytes, MBytes
                                long sizeBytes = files[i].length();
                                StringBuffer size = new StringBuffer();
                                if(sizeBytes > 1024 * 1024) {
                                    double b = sizeBytes / (1024.0 * 1024.0);
                                    DecimalFormat df2 = new DecimalFormat("#########0.00");
                                    String s = df2.format(b);
                                    size.append(s + " MB");
                                } else if(sizeBytes > 1024) {
                                    double b = sizeBytes / 1024.0;
                                    DecimalFormat df2 = new DecimalFormat("#########0.00");
                                    String s = df2.format(b);
                                    size.append(s + " KB");
                                } else {
                                    String s = String.valueOf(sizeBytes);
                                    size.append(s + " B");
                                }
                                newUpload.setSize(size.toString());
                                // The list is looked up by the same absolute path used as the key
                                // above, so every file lands in its own folder's list.
                                potentialUploads.get(folder.getAbsolutePath()).add(newUpload);
                            }
                            
                            // Directories are tested by name above as well. A folder whose name
                            // contains a listed extension is therefore added as an entry before
                            // its contents are scanned.
                            if(files[i].isDirectory()) {
                                // Recursive step: add files from sub-folders
                                getFiles(files[i]);
                            }
                        }
                    }
                }
	        }
	    };
	    dialogThread.start();
	    return;
	}
	
	/**
	 * Pre-increments folderIndex and returns it: -1 becomes 0 on the first call, then 1, 2 and so
	 * on.
	 */
	public int getNextIndex() {
        this.folderIndex++;
        return this.folderIndex;
    }
	
	/**
	 * Runs on the UI thread. It sends a permission request and polls gotReply until the reply
	 * arrives, then checks the reply. On success it shows a progress dialog and starts a worker
	 * thread for the HTTP post. The worker reports through uploadingHandler, which sets the result
	 * and finishes the activity.
	 */
	private void doUpload(Context context, final File file) {
        // Display the Upload dialog
        final ProgressDialog permissionDialog = ProgressDialog.show(context, "", this.getString(R.string.toast_permission), true);
        // Send the permission request
        boolean error = false;
        // Slide uploads ask for presenter permission and other files for file-sharing permission.
        // Any return other than REQUEST_SENT counts as an error.
        if(this.slides) {
            if(this.handler.getPresenterPermission(null) != XmppService.EventType.REQUEST_SENT)
                error = true;
        } else {
            if(this.handler.getShareFilePermission() != XmppService.EventType.REQUEST_SENT)
                error = true;
        }
        // If the request could not be sent, an error toast is shown and the activity ends with
        // RESULT_OK.
        if(error == true) {
            // Error registering to the service
            try {
                permissionDialog.dismiss();
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            Toast.makeText(context, R.string.error_upload, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Polls every 100 ms on the calling thread. After 50 polls, about 5 seconds, it stops
        // waiting, and the checks below then catch a reply that never came. If gotReply is already
        // true, there is no wait at all.
        if(this.gotReply == false) {
            int counter = 0;
            while(this.gotReply == false) {
                // Waiting for permission to come back?
                try {
                    Thread.sleep(100);
                    counter++;
                    if(counter == 50) {
                        // No response for 5 seconds
                        // It's bad, so give up
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait ends the activity with RESULT_CANCELED.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error_upload2, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }
        }
        // Close the permission dialog
        try {
            permissionDialog.dismiss();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Process the permission request result
        if(this.presentationId == null || this.presentationId.equals("null") || this.targetServer == null) {
            // Got an error from the service
            Toast.makeText(context, R.string.error_upload7, Toast.LENGTH_SHORT).show();
            // Reached when the id is missing or is the literal text null, or when no server came
            // back, including after a timed-out wait. It shows an error toast and ends with
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();
            return;
        }
        Logger.getInstance().println(_classname, "Got permission, presentationId=" + this.presentationId);
        // Go ahead with uploading the file to the assigned target server
        final ProgressDialog uploadingDialog = new ProgressDialog(context);
        // The message names the file and the granted id. The horizontal, non-indeterminate style
        // shows the 0 to 100 values sent through setProgress.
        uploadingDialog.setMessage(getString(slides ? R.string.toast_uploading : R.string.toast_uploading_file) + " " + file.getName() + " (" + presentationId + "), " + getString(R.string.toast_wait));
        uploadingDialog.setIndeterminate(false);
        uploadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A cancellable dialog can be cancelled with the back key, which fires the cancel listener
        // set further down.
        uploadingDialog.setCancelable(true);
        // Cleared before each upload so that a cancel from an earlier attempt does not stop this
        // one.
        this.cancelled = false;		
        // The context passed in must be this activity; the handler uses it as the toast context.
        final TorvoriaUpload main = (TorvoriaUpload)context;
        // Message codes from the upload thread: -1 is progress with a progress int, 0 is failure,
        // 1 is slides finished with baseUrl and a slide count, and 2 is a file finished with url,
        // name, size and path. The handler is created on the UI thread, so the dialog and result
        // calls run there.
        final Handler uploadingHandler = new Handler() {
            public void handleMessage(Message msg) {
                Logger.getInstance().println(_classname, "Got a message: " + msg.what);
                if(msg.what == -1) {
                    int total = msg.getData().getInt("progress");
                    Logger.getInstance().println(_classname, "Progress: " + total);
                    uploadingDialog.setProgress(total);
                } else if(msg.what == 0) {
                    // An error occurred, stop here
                    try {
                        uploadingDialog.dismiss();
                    } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // On failure the activity ends with RESULT_OK, the same code used for the
                    // other error exits.
                    Toast.makeText(main, R.string.error_upload3, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else if(msg.what == 1) {
                    // Completed
                    try {
                        uploadingDialog.dismiss();
                    } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(main, R.string.error_upload4, Toast.LENGTH_SHORT).show();
                    // Get the interesting values
                    Intent i = new Intent();
                    i.putExtra("baseUrl", msg.getData().getString("baseUrl"));
                    i.putExtra("slides", msg.getData().getInt("slides"));
                    // RESULT_FIRST_USER tells the caller the slides were uploaded; baseUrl and the
                    // slide count travel in the intent.
                    setResult(RESULT_FIRST_USER, i);
                    finish();
                } else if(msg.what == 2) {
                    // Completed
                    try {
                        uploadingDialog.dismiss();
                    } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(main, R.string.error_upload4, Toast.LENGTH_SHORT).show();
                    // Get the interesting values
                    Intent i = new Intent();
                    i.putExtra("url", msg.getData().getString("url"));
                    i.putExtra("name", msg.getData().getString("name"));
                    i.putExtra("size", msg.getData().getString("size"));
                    i.putExtra("path", msg.getData().getString("path"));
                    // A shared file also returns RESULT_FIRST_USER, but with url, name, size and
                    // path extras instead of baseUrl and slides.
                    setResult(RESULT_FIRST_USER, i);
                    finish();
                }
                return;
            }
        };
        // Worker that builds the multipart request, starts MyThread to send it, and polls every
        // 100 ms for progress and cancellation until MyThread is done. It then parses the reply
        // and posts one result message.
        Thread uploadFile = new Thread() {
            public void run() {
                // In order to upload a file, we need
                //	- the target presentationId (from the XMPP service request)
                //	- the target server (from the XMPP service response)
                //	- the room name
                // Rename the file accordingly: room-presentationId.extension
                String filename = new String(file.getName());
                String filepath = new String(file.getPath());
                // The length is read once before sending and serves both as the progress
                // denominator and as the size reported on success.
                long filesize = file.length();
                double size = filesize;	// Initial file size
                int progress = 0;
                // The extension is taken from the last dot and includes it, so "a.tar.gz" gives
                // ".gz"; a name with no dot has none.
                String extension = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
                // For example, room r1, id 42 and file deck.pdf give r1-42.pdf. The server
                // receives this name in the floor field, while the file part keeps the original
                // name.
                String patchedName = room + "-" + presentationId + extension;
                Logger.getInstance().println(_classname, "Starting upload: " + file.getName() + "/" + patchedName + " --> " + targetServer);
                
                // doUpload already returns before this point when targetServer is null, so this
                // branch only guards the worker itself.
                if(targetServer == null) {
                    uploadingHandler.sendEmptyMessage(0);
                } else {
                    try {
                        HttpClient client    = new DefaultHttpClient();
                        HttpPost post        = new HttpPost(targetServer);
                        // MyFileBody counts bytes as it streams them; the loop below reads that
                        // count for progress.
                        MyFileBody fileBody  = new MyFileBody(file, file.getName(), "application/octet-stream", "UTF-8");
                        MultipartEntity reqEntity = new MultipartEntity();
                        // Add the floor name
                        StringBody floor = new StringBody(patchedName);
                        // The form has two parts: floor with the patched name and myFile with the
                        // file contents.
                        reqEntity.addPart("floor", floor);
                        reqEntity.addPart("myFile", fileBody);
                        post.setEntity(reqEntity);
                        // Post the body
                        MyThread doUpload = new MyThread(client, post);
                        doUpload.start();
                        while(doUpload.isDone() != true) {
                            double total = fileBody.getUploaded();
                            // A cancel aborts the request in flight, reports failure and leaves
                            // the worker without waiting for MyThread to finish.
                            if(cancelled == true) {
                                Logger.getInstance().println(_classname, "ProgressDialog was cancelled??");
                                post.abort();
                                uploadingHandler.sendEmptyMessage(0);
                                return;
                            }
                            // For example, 4096 of 10240 bytes gives 40. Only increases are sent,
                            // and values of 100 or more are held back; the completion message
                            // closes the dialog instead.
                            int newProgress = (int)(total / size * 100);
                            if(newProgress > progress) {
                                progress = newProgress;
                                if(progress < 100) {
                                    Message msg = new Message();
                                    msg.what = -1;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("progress", progress);
                                    msg.setData(bundle);
                                    uploadingHandler.sendMessage(msg);
                                }
                            }
                            Thread.sleep(100);
                        }
                        // Null when execute threw, because MyThread leaves response unset on an
                        // exception.
                        HttpResponse response = doUpload.getResponse();
                        if(response == null) {
                            // The request failed, no response to process
                            uploadingHandler.sendEmptyMessage(0);
                            return;
                        }
                        String responseString = null;
                        HttpEntity resEntity = response.getEntity();
                        // Reply lines are joined without separators, so a multi-line reply becomes
                        // one string.
                        if(resEntity != null) {
                            // Here the Response message from server
                            DataInputStream inStream = new DataInputStream(resEntity.getContent());
                            StringBuffer resp = new StringBuffer();
                            for(;;) {
                                String str = inStream.readLine();
                                if(str == null)
                                    break;
                                resp.append(str);
                            }
                            responseString = resp.toString();
                            inStream.close();
                            resEntity.consumeContent();
                        }
                        // Process the response
                        Logger.getInstance().println(_classname, "Server Response: " + responseString);
                        // A slide upload counts as failed unless the reply contains a Slide Id
                        // element. For plain files the reply content is not checked.
                        if(slides && (responseString == null || !responseString.contains("<Slide Id="))) {
                            // No slide count in the reply: the upload failed
                            uploadingHandler.sendEmptyMessage(0);
                        } else if(slides) {
                            // The response should be <Slide Id="214"/>
                            int last = responseString.lastIndexOf("<Slide Id=") + 11;
                            int end = responseString.indexOf("\"", last);
                            int num = Integer.parseInt(responseString.substring(last, end));
                            // The base URL is the web server followed by room/id/room-id, which
                            // matches the patched upload name without its extension, e.g.
                            // r1/42/r1-42.
                            String baseUrl = handler.getWebServer() + room + "/" + presentationId + "/" + room + "-" + presentationId;
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("baseUrl", baseUrl);
                            bundle.putInt("slides", num);
                            msg.setData(bundle);
                            uploadingHandler.sendMessage(msg);
                        } else {
                            // The file URL ends with the original file name, not the patched
                            // room-id name sent as floor.
                            String baseUrl = handler.getWebServer() + room + "/" + presentationId + "/" + filename;
                            Message msg = new Message();
                            msg.what = 2;
                            Bundle bundle = new Bundle();
                            bundle.putString("url", baseUrl);
                            bundle.putString("name", filename);
                            // The size goes back as the raw byte count in text form, e.g. 10240,
                            // not the formatted MB or KB text.
                            bundle.putString("size", ("" + filesize));
                            bundle.putString("path", filepath);
                            msg.setData(bundle);
                            uploadingHandler.sendMessage(msg);
                        }
                    } catch(MalformedURLException ex) {
                        // Both caught failures report code 0. An interrupt during polling only
                        // prints its trace and sends no message.
                        Logger.getInstance().println(_classname, "error: " + ex.getMessage());
                        uploadingHandler.sendEmptyMessage(0);
                    } catch(IOException ioe) {
                        Logger.getInstance().println(_classname, "error: " + ioe.getMessage());
                        uploadingHandler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        };
        // Cancelling sets the flag the upload thread polls and reports failure at once, so the
        // activity finishes without waiting for the abort to take effect.
        uploadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Logger.getInstance().println(_classname, "ProgressDialog.onCancel()");
                cancelled = true;
                uploadingHandler.sendEmptyMessage(0);
            }
        });
        // Show the uploading dialog
        uploadingDialog.show();
        // Start the uploading
        uploadFile.start();
        return;
	}
	
	/* This remaps the onNewIntent() method by Activity */
    @Override
    protected void onNewIntent(Intent intent) {
        // Keep the new Intent as the current one
        Logger.getInstance().println("Login", "onNewIntent");
        // Replacing the intent makes later getIntent calls see the new extras. onCreate has
        // already read the old ones, so room, subject and slides are not refreshed here.
        setIntent(intent);
        super.onNewIntent(intent);
    }
	
    /* This remaps the onStop() method by Activity */
    @Override
	protected void onStop() {
	    super.onStop();
	    Logger.getInstance().println(_classname, "onStop");
   	    return;
	}

    /**
     * Formats the size the same way the scan does and asks for confirmation on the UI thread. Yes
     * calls doUpload; no ends the activity with RESULT_CANCELED. A null file does nothing.
     */
    private void confirmUpload(final File file) {
        if(file == null)
            return;
        // Get the file size
        final long sizeBytes = file.length();
        // Human readable size: Bytes, KBytes, MBytes
        StringBuffer size = new StringBuffer();
        if(sizeBytes > 1024 * 1024) {
            double b = sizeBytes / (1024.0 * 1024.0);
            DecimalFormat df2 = new DecimalFormat("#########0.00");
            String s = df2.format(b);
            size.append(s + " MB");
        } else if(sizeBytes > 1024) {
            double b = sizeBytes / 1024.0;
            DecimalFormat df2 = new DecimalFormat("#########0.00");
            String s = df2.format(b);
            size.append(s + " KB");
        } else {
            String s = String.valueOf(sizeBytes);
            size.append(s + " B");
        }
        final String sizeDisplay = size.toString();
        // runOnUiThread runs the dialog code at once when already on the UI thread, as it is when
        // mDoUpload calls this through mHandler.
        runOnUiThread(new Runnable() {
            public void run() {
                // Ask for confirmation in order to upload the selected file
                new AlertDialog.Builder(TorvoriaUpload.this)
                    .setTitle(R.string.about_title)
                    .setCancelable(false)
                    .setMessage("Upload " + file.getName() + " (" + sizeDisplay + ") ?")
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do the upload
                            Logger.getInstance().println(_classname, "Do the upload");
                            doUpload(TorvoriaUpload.this, file);
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel the uploading
                            Logger.getInstance().println(_classname, "Cancelling the upload");
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
                return;
            }
        });
        return;
    }
	
	/* This remaps the onKeyDown() method by Activity */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press only shows a toast and records the time, without calling super. A
        // second press inside the window passes the key to the default handling with
        // RESULT_CANCELED already set.
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Detect a double back press (within 2 seconds) to close the activity
            if(this.whenPressed > 0 && System.currentTimeMillis() - this.whenPressed > 2000)
                this.backPressed = false;
            if(this.backPressed == true) {
                // This is the second time: cancel the upload
                Logger.getInstance().println(_classname, "Cancelling the upload");
                this.backPressed = false;
                setResult(RESULT_CANCELED);
                // The default back handling then closes the activity.
                ret = super.onKeyDown(keyCode, event);
            } else {
                Toast.makeText(this, R.string.toast_back4, Toast.LENGTH_SHORT).show();
                this.backPressed = true;
                this.whenPressed = System.currentTimeMillis();
            }
        } else {
            // Any other button resets the flag
            if(this.backPressed)
                this.backPressed = false;
            // Other keys go straight to the default handling and cancel any pending first back
            // press.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results trigger mDoUpload through mHandler, and chooser results go straight to
        // doUpload. Other request codes and non-OK chooser results are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CAMERA_OPTION) {
            if(resultCode == Activity.RESULT_OK) {
                // The same Torvoria/camera folder used when launching the camera is rebuilt here
                // to locate cameraPicture.
                File rootdir = new File(Environment.getExternalStorageDirectory(), "Torvoria");
                if(rootdir.exists() == false)
                    rootdir.mkdir();
                // Use the Torvoria folder (need it to store the picture)
                File dir = new File(rootdir, "camera");
                if(dir.exists() == false)
                    dir.mkdir();
                File f = new File(dir, cameraPicture);
                // Resize (if needed) and upload the picture
                if(f.exists() == true) {
                    // Posting defers resizing and confirmation to a later turn of the UI thread's
                    // message queue, after this callback has returned.
                    mHandler.post(mDoUpload);		
                } else {
                    // If the camera reported success but the file is missing, an error toast is
                    // shown and the activity ends with RESULT_CANCELED.
                    Toast.makeText(this, R.string.error_upload6, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                // A cancelled or failed capture only logs, and the activity stays open.
                Logger.getInstance().println(_classname, "Result code from camera was " + resultCode);
            }
        } else if(requestCode == FILE_OPTION) {
            if(resultCode == Activity.RESULT_OK) {
                // Prefers the media store file path from getPath and falls back to the Uri's own
                // path when the query gives none.
                Uri selectedImageUri = data.getData();
                String filemanagerstring = selectedImageUri.getPath();
                String selectedImagePath = getPath(selectedImageUri);
                if(selectedImagePath != null)
                    Logger.getInstance().println(_classname, "selectedImagePath=" + selectedImagePath); 
                else
                    Logger.getInstance().println(_classname, "selectedImagePath is null");
                if(filemanagerstring != null)
                    Logger.getInstance().println(_classname, "filemanagerstring=" + filemanagerstring);
                else
                    Logger.getInstance().println(_classname, "filemanagerstring is null");
                if(selectedImagePath != null) {
                    Logger.getInstance().println(_classname, "  -- selectedImagePath is the right one for you!");
                    doUpload(mUpload, new File(selectedImagePath));
                } else {
                    Logger.getInstance().println(_classname, "  -- filemanagerstring is the right one for you!");
                    doUpload(mUpload, new File(filemanagerstring));
                }
            }
        }
        return;
    }
    
    /**
     * Queries the DATA column for the Uri and returns the first row's value, or null when the
     * query gives no cursor, no row or no such column. managedQuery ties the cursor to this
     * activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA}; 
        Cursor cursor = managedQuery(uri, projection, null, null, null); 
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if(column_index >= 0 && cursor.moveToFirst()) {
            return cursor.getString(column_index);
        } else {
            return null;
        }
    }

    /**
     * Runs one HttpClient execute and records the response. done is set whether execute returns or
     * throws ClientProtocolException or IOException, so the polling loop always ends. On those
     * exceptions response stays null.
     */
    public class MyThread extends Thread {
        private HttpClient client = null;
        private HttpPost post = null;
        private HttpResponse response = null;
        private boolean done = false;
        public MyThread(HttpClient client, HttpPost post) {
            super();
            this.client = client;
            this.post = post;
        }    
        public void run() {
            try {
                response = client.execute(post);
                done = true;
            } catch(ClientProtocolException e) {
                e.printStackTrace();
                done = true;
            } catch(IOException e) {
                e.printStackTrace();
                done = true;
            }
            return;
        }
        public HttpResponse getResponse() {
            return this.response;
        }
        public boolean isDone() {
            return this.done;
        }
    }
    
    // Needed for callbacks to the UI thread
    final Handler mHandler = new Handler();
    
    // Resizes the camera picture if it's too big, then asks to upload it
    final Runnable mDoUpload = new Runnable() {
        // Runs on the UI thread through mHandler. It registers the picture with the media store,
        // writes a shrunken copy when the file exceeds 512000 bytes, and then passes the resulting
        // file to confirmUpload.
        public void run() {
            File rootdir = new File(Environment.getExternalStorageDirectory(), "Torvoria");
            if(rootdir.exists() == false)
                rootdir.mkdir();
            // Use the Torvoria folder (need it to store the picture)
            File dir = new File(rootdir, "camera");
            if(dir.exists() == false)
                dir.mkdir();
            File f = new File(dir, cameraPicture);
            // Add the picture to the media store
            try {
                // insertImage returns the new content Uri as a string or null on failure, and
                // throws FileNotFoundException when the file cannot be opened.
                String image = MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), null, null);
                // If the media store insert fails, an error toast is shown and the activity ends
                // with RESULT_OK; no upload follows.
                if(image == null) {
                    // Error accessing the image property
                    Toast.makeText(mUpload, R.string.error_camera, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Uri capturedImage = Uri.parse(image);
                    Logger.getInstance().println(_classname, "Selected image from camera: " + capturedImage.toString());
                    // If this image is too big, resize it before uploading
                    if(f.length() > 512000) {
                        // Should resize
                        Bitmap tmp = BitmapHelper.loadResizedBitmap(f.getAbsolutePath(), 600, 600, false);
                        // A null bitmap means loading failed, and the original picture is then
                        // uploaded unchanged.
                        if(tmp != null) {
                            // We have the new Bitmap, store it as a new file in the camera folder
                            Logger.getInstance().println(_classname, "Image resized, saving in helper folder");
                            try {
                                // The copy is named after the current time in milliseconds, in the
                                // same camera folder, and written as JPEG at quality 85.
                                File resized = new File(dir, System.currentTimeMillis() + ".jpg");
                                FileOutputStream fos = new FileOutputStream(resized);
                                tmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                fos.flush();
                                fos.close();
                                // Copy the EXIF if needed
                                int build = Build.VERSION.SDK_INT;
                                // Only SDK levels above 5 copy EXIF from the original to the
                                // resized file.
                                if(build > 5)
                                    ExifHelper.copyExif(f, resized);
                                else
                                    Logger.getInstance().println(_classname, "Not copying EXIF, class not supported before 2.0");
                                // Now retrieve the resized file
                                long newsize = resized.length();
                                // The formatted size is only used in the log line below.
                                StringBuffer size = new StringBuffer();
                                if(newsize > (1024 * 1024)) {
                                    double b = newsize / (1024.0 * 1024.0);
                                    DecimalFormat df2 = new DecimalFormat("#########0.00");
                                    String s = df2.format(b);
                                    size.append(s + " MB");
                                } else if(newsize > 1024) {
                                    double b = newsize / 1024.0;
                                    DecimalFormat df2 = new DecimalFormat("#########0.00");
                                    String s = df2.format(b);
                                    size.append(s + " KB");
                                } else {
                                    String s = String.valueOf(newsize);
                                    size.append(s + " B");
                                }
                                Logger.getInstance().println(_classname, "Image resized (" + resized.getAbsolutePath() + ", " + size + ")");
                                // Delete the old camera image, we don't need it anymore
                                f.delete();
                                // Next step: upload with the new file
                                f = resized;
                            } catch(FileNotFoundException e) {
                                // Error creating the local file
                                Logger.getInstance().println(_classname, "Error resizing...");
                                // On a write error, f still points to the original picture, which
                                // is then uploaded as it is.
                                Logger.getInstance().printStackTrace(_classname, e);
                            } catch (IOException e) {
                                // Error creating the local file
                                Logger.getInstance().println(_classname, "Error resizing...");
                                Logger.getInstance().printStackTrace(_classname, e);
                            }
                        } else {
                            // Resizing failed...
                            Logger.getInstance().println(_classname, "Error resizing...");
                        }
                    }
                    // Do the upload via the same Activity
                    confirmUpload(f);
                }
            } catch (FileNotFoundException e) {
                // If the picture cannot be read for the media store, only the trace is printed and
                // no confirmation appears.
                e.printStackTrace();
            }
            return;
        }
    };
    
    // FileBody that keeps track of the number of bytes that have already been uploaded
	public class MyFileBody extends FileBody {
		/**
		 * Bytes written so far. writeTo increments it on the HTTP thread, and the upload thread's
		 * polling loop reads it.
		 */
		private int uploaded = 0;
		public MyFileBody(File file, String filename, String mimeType, String charset) {
			super(file, filename, mimeType, charset);
		}
		/**
		 * Replaces FileBody's copy with a loop over 4096-byte chunks that adds each chunk's length
		 * to uploaded. The input stream is closed in finally even if a write fails.
		 */
		@Override
		public void writeTo(final OutputStream out) throws IOException {
			// A null output is rejected with IllegalArgumentException before the file is opened.
			if(out == null) throw new IllegalArgumentException("Output stream may not be null");
			InputStream in = new FileInputStream(this.getFile());
			try {
				byte[] tmp = new byte[4096];
				int l;
				while((l = in.read(tmp)) != -1) {
					out.write(tmp, 0, l);
					uploaded += l;
				}
				out.flush();
			} finally {
				in.close();
			}
		}
		public int getUploaded() {
			return uploaded;
		}
	}
    
    /* This manages incoming XMPP events */
    @Override
    public void onEvent(TorvoriaEvent event) {
        // Both kinds of disconnect finish the activity. The two upload events carry the granted id
        // and server string to the permission callbacks, and other events are ignored.
        if(event instanceof TorvoriaDisconnectedEvent) {
            // XMPP service was stopped, close the Activity
            finish();
        } else if(event instanceof TorvoriaServiceEvent) {
            // onEvent XMPP service
            TorvoriaServiceEvent s = (TorvoriaServiceEvent)event;
            if(s.getEvent() == XmppService.EventType.DISCONNECTED)
                finish();
        } else if(event instanceof TorvoriaPresentationUploadEvent) {
            // Presentation
            TorvoriaPresentationUploadEvent u = (TorvoriaPresentationUploadEvent)event;
            onXmppPresentationUpload(u.getId(), u.getServer());
        } else if(event instanceof TorvoriaFileSharingUploadEvent) {
            // Attachment
            TorvoriaFileSharingUploadEvent u = (TorvoriaFileSharingUploadEvent)event;
            onXmppFileSharingUpload(u.getId(), u.getServer());
        }
    }

    // New presentation upload permission was granted by the server
    public void onXmppPresentationUpload(String id, String server) {
        // Each callback hands over to the other when the slides flag doesn't match. Whichever
        // event arrives, slide uploads get the controllerFiles endpoint and other uploads get
        // transferFile.
        if(this.slides == false) {
            onXmppFileSharingUpload(id, server);
        } else {
            // This is what we need
            Logger.getInstance().println(_classname, "Got the XMPP permission to upload the presentation");
            this.presentationId = new String(id);	// Store it so that we can rename the file
            // The returned URL must be parsed:
            // We only need the part before "files/"
            if(server.contains("files/") == false) {
                // Not an expected URL, we just use it...
                this.targetServer = server + "servletUpload/controllerFiles";
            } else {
                // Splitting on files/ keeps the part before the first occurrence, so base/files/x
                // becomes base/servletUpload/controllerFiles. Without files/, the suffix is
                // appended to the whole string.
                String splitted[] = server.split("files/");
                this.targetServer = splitted[0] + "servletUpload/controllerFiles";
            }
            Logger.getInstance().println(_classname, "  -- id=" + this.presentationId + ", server=" + this.targetServer);
            // Written last, after the id and server, so the polling loop in doUpload sees both
            // once it reads true.
            this.gotReply = true;	// For the main thread
        }
    }

    // New file attachment upload permission was granted by the server
    public void onXmppFileSharingUpload(String id, String server) {
        if(this.slides == true) {
            onXmppPresentationUpload(id, server);
        } else {
            // This is what we need
            Logger.getInstance().println(_classname, "Got the XMPP permission to upload the file");
            this.presentationId = new String(id);	// Store it so that we can rename the file
            // The returned URL must be parsed:
            // We only need the part before "files/"
            if(server.contains("files/") == false) {
                // Not an expected URL, we just use it...
                this.targetServer = server + "servletUpload/transferFile";
            } else {
                // Same split as for slides, with the transferFile suffix: base/files/x becomes
                // base/servletUpload/transferFile.
                String splitted[] = server.split("files/");
                this.targetServer = splitted[0] + "servletUpload/transferFile";
            }
            Logger.getInstance().println(_classname, "  -- id=" + this.presentationId + ", server=" + this.targetServer);
            // Written after presentationId and targetServer, so the volatile write publishes both
            // to the thread waiting in doUpload.
            gotReply = true;	// For the main thread
        }
    }
    
}
