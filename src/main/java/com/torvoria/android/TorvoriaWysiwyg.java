package com.torvoria.android;

import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.xmpp.iq.HtmlEdit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TorvoriaWysiwyg {

	/* Main application handler */
	private MainHandler handler = null;

	/* Parent activity */
	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();
	
	/* Room name */
	private String room = null;

	/* Conference subject */
	private String subject = null;

	/* True if an editor is active, false otherwise */
	private boolean created = false;

	/* True if local participant is editing, false otherwise */
	private boolean editing = false;
	
	/* Current editor */
	private String editor = null;

	/* Document ID */
	private String id = null;

	/* Current revision */
	private String version = null;

	/* Current document content */
	private String contentHtml = null;
	
	/* Text view that displays current information about
	 * the wysiwyg editor */
	private TextView title = null;
	
	/* Web view that displays the current HTML content */
	private WebView content = null;
	
	public void onCreate(String room, String subject) {
		Logger.getInstance().println("WYSIWYG", "Created WYSIWYG manager: " + room);
		this.room = room;
		this.subject = subject;

		handler = (MainHandler) mRoom.getApplication();
		
		/* Get all the references we need */
		title = (TextView) mRoom.findViewById(R.id.EditorTitle);
		title.setText(R.string.wysiwyg_none);
		content = (WebView) mRoom.findViewById(R.id.EditorContent);
		// Starts with an empty page until a document update arrives.
		content.loadData("<html><body></body></html>", "text/html", "utf-8");
		/* Enable zoom buttons in view */
		content.getSettings().setBuiltInZoomControls(true);
	}

	public void onDestroy() {
	}
	
	/**
	 * Create and delete share one item. With no document it is always disabled; with a document,
	 * delete is enabled only while editing. Edit turns into release while editing, and otherwise
	 * is enabled only when nobody holds the editor token. Changes need an active document being
	 * edited; save needs an active document whose content has arrived.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.mc_createdoc);
		if(created == false) {
			item.setTitle(R.string.menu_createdoc);
			item.setIcon(android.R.drawable.ic_menu_add);
			item.setEnabled(false);
		} else {
			item.setTitle(R.string.menu_deletedoc);
			item.setIcon(android.R.drawable.ic_menu_delete);
			if(editing == true) {
				item.setEnabled(true);
			} else {
				item.setEnabled(false);
			}
		}
		item = menu.findItem(R.id.mc_editdoc);
		if(created == false) {
			item.setTitle(R.string.menu_editdoc);
			item.setIcon(android.R.drawable.ic_menu_edit);
			item.setEnabled(false);
		} else {
			if(editing == true) {
				item.setTitle(R.string.menu_reldoc);
				item.setIcon(android.R.drawable.ic_menu_set_as);
				item.setEnabled(true);
			} else {
				item.setTitle(R.string.menu_editdoc);
				item.setIcon(android.R.drawable.ic_menu_edit);
				if(editor == null) {
					item.setEnabled(true);
				} else {
					item.setEnabled(false);
				}
			}
		}
		item = menu.findItem(R.id.mc_changes);
		if(created == true && editing == true) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
		item = menu.findItem(R.id.mc_savedoc);
		if(created == true && contentHtml != null) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mc_savedoc:
				/* Get the path we'll save the document to */
				File rootdir = new File(Environment.getExternalStorageDirectory(), "Torvoria");
				if(!rootdir.exists())
					Logger.getInstance().println("WYSIWYG", "  -- Creating dir: " + rootdir.getAbsolutePath() + " --> " + rootdir.mkdir());
				File dir = new File(rootdir, "documents");
				if(!dir.exists())
					Logger.getInstance().println("WYSIWYG", "  -- Creating dir: " + dir.getAbsolutePath() + " --> " + dir.mkdir());
				// Room, id and version come from received events. A null part becomes the text
				// "null". Room "conf", id "7", version "3" gives "conf-7_rev3.html".
				String filename = room + "-" + id + "_rev" + version + ".html";
				File file = new File(dir, filename);
				Logger.getInstance().println("WYSIWYG", "File to generate is " + file.getAbsolutePath());
				// The name is built from received values, so the resolved file must stay under the
				// documents folder or nothing is written.
				if(!isInsideDir(dir, file)) {
					Logger.getInstance().println("WYSIWYG", "  -- File name outside of documents folder: " + filename);
					Toast.makeText(mRoom, R.string.error_savedoc, Toast.LENGTH_SHORT).show();
					// Leaves the switch without writing; the error toast has already been shown.
					break;
				}
				// One file per room, document and revision. An existing file is taken as already
				// saved and is not rewritten.
				if(file.exists()) {
					Logger.getInstance().println("WYSIWYG", "  -- File already exists!");
					/* Already created this file before, don't do it again */
					Toast.makeText(mRoom, String.format(mRoom.getString(R.string.toast_docsaved), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
					break;
				}
				/* If we get here, we need to store the current document */
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				// Metadata is inserted only where the content contains the exact text "<head>".
				// Without it, the HTML is saved unchanged.
				String newHtml = contentHtml.replace("<head>",
					"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"author\" content=\"Example Vendor\"><meta name=\"date\" content=\""
					+ fmt.format(new Date()) + "\"><title>Document " + room + "-" + id + ", revision " + version + " (" + subject + ")</title>");
				/* Create and save the file */
				try {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(newHtml.getBytes());
					fos.close();
				} catch(FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(mRoom, R.string.error_savedoc, Toast.LENGTH_SHORT).show();
					break;
				} catch(IOException e) {
					e.printStackTrace();
					Toast.makeText(mRoom, R.string.error_savedoc, Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(mRoom, String.format(mRoom.getString(R.string.toast_docsaved), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
				break;
		}
		// Every item is reported as handled, including ones this class ignores.
		return true;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links before comparing. The separator is
			// appended so a sibling such as "documents2" does not pass as inside "documents". The
			// folder itself also does not count. Any IOException counts as outside.
			return target.startsWith(base + File.separator);
		} catch(IOException e) {
			return false;
		}
	}

	public void onXmppWysiwygEvent(HtmlEdit.Action what, String data1, String data2) {
		Logger.getInstance().println("WYSIWYG", "Event received: " + what + " (" + data1 + ", " + data2 + ")");
		
		if(what.equals(HtmlEdit.Action.create)) {
			created = true;
			id = new String(data2);
			Logger.getInstance().println("WYSIWYG", "  -- Document created: " + id);
			/* As soon as the document is created, we notify it */
			mRoom.runOnUiThread(new Runnable() {
				public void run() {
					title.setText(R.string.wysiwyg_none);
					content.loadData("<html><body></body></html>", "text/html", "utf-8");
					Toast.makeText(mRoom, R.string.toast_newdoc, Toast.LENGTH_SHORT).show();
				}
			});
		} else if(what.equals(HtmlEdit.Action.rammotoken)) {
			final String newEditor = data1;
			Logger.getInstance().println("WYSIWYG", "  -- Editor changed: " + newEditor);
			mRoom.runOnUiThread(new Runnable() {
				public void run() {
					if(newEditor == null) {
						editor = null;
						title.setText(R.string.wysiwyg_noeditor);
						Toast.makeText(mRoom, R.string.toast_noeditor, Toast.LENGTH_SHORT).show();
					} else {
						// Only the part before the first '@' is kept, so "user@host" is shown as
						// "user".
						editor = newEditor.split("@")[0];
						title.setText(String.format(mRoom.getString(R.string.wysiwyg_editing), editor));
						Toast.makeText(mRoom, String.format(mRoom.getString(R.string.toast_neweditor), editor), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if(what.equals(HtmlEdit.Action.update)) {
			contentHtml = new String(data1);
			version = new String(data2);
			Logger.getInstance().println("WYSIWYG", "  -- Update received (rev" + version + "): " + contentHtml);
			// While editing locally, incoming revisions are stored but not displayed, so the shown
			// content is not replaced.
			if(!editing) {
				mRoom.runOnUiThread(new Runnable() {
					public void run() {
						content.loadData(contentHtml, "text/html", "utf-8");
						Toast.makeText(mRoom, R.string.toast_docupdated, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if(what.equals(HtmlEdit.Action.destroy)) {
			// The editor name is not reset here; it changes only on a token event.
			Logger.getInstance().println("WYSIWYG", "Document destroyed");
			created = false;
			editing = false;
			id = null;
			version = null;
			contentHtml = null;
			mRoom.runOnUiThread(new Runnable() {
				public void run() {
					title.setText(R.string.wysiwyg_none);
					content.loadData("<html><body></body></html>", "text/html", "utf-8");
					Toast.makeText(mRoom, R.string.toast_docdestroyed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
