/*
 * Builds and runs one whiteboard tab. onCreate places a drawing view in the given layout and hooks
 * toolbar controls for clearing, color, stroke width, shape and dash style, and each control does
 * nothing unless the handler reports the whiteboard joined. Incoming whiteboard messages reach
 * onXmppWhiteboard, which filters them by board ID and dispatches clear, image, write, move and
 * undo to the view. It also keeps per-author stacks of written packet IDs, so an undo removes that
 * author's latest object. The save menu item renders the view into a bitmap and writes it as a
 * JPEG on external storage. onCreate must run before the other methods, because they use the view
 * and handler it sets.
 */
package com.torvoria.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.ColorPicker;
import com.torvoria.android.wb.WhiteboardView;
import com.torvoria.android.xmpp.iq.Whiteboard;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/* class that handles a whiteboard canvas */
public class TorvoriaWhiteboardTab {

	/**
	 * Parent activity taken from its singleton when this object is built, and used as the context
	 * for every dialog and toast.
	 */
	private TorvoriaRoom mRoom = TorvoriaRoom.getInstance();

	/**
	 * Created in onCreate and used by every later method, so onCreate has to run first.
	 */
	private WhiteboardView wbv = null;

	/**
	 * The application object cast to MainHandler; it sends outgoing whiteboard messages and
	 * reports whether the whiteboard is joined.
	 */
	private MainHandler handler = null;

	/**
	 * Local board number, one above the ID carried in messages; stays -1 until onCreate sets it.
	 */
	private int wbId = -1;

	/* Packet IDs of the objects written by each author, used for undo */
	private HashMap<String, Vector<String>> wbTransactions = null;

	private ImageButton shapeButton = null;

	private LinearLayout colorImage = null;

	private ImageView dashImage = null;

	private TextView strokeText = null;

	/**
	 * Opaque black in ARGB (alpha 0xFF, RGB all zero); passed to the color picker as its starting
	 * color.
	 */
	private int currentColor = 0xFF000000;

	/**
	 * Stroke width from 1 to 10, chosen in the stroke dialog.
	 */
	private int strike = 1;

	/**
	 * Dash style toggled by the dash image; false shows the solid-line icon.
	 */
	private boolean dash = false;

	public void onCreate(LinearLayout layout, int wbid) {
		// Throws ClassCastException if the application object is not a MainHandler.
		handler = (MainHandler) mRoom.getApplication();
		wbId = wbid;
		Logger.getInstance().println("WBtab-" + wbId, "onCreate");

		/* Get the layout we'll use */
		Logger.getInstance().println("WBtab-" + wbId, "Opened whiteboard canvas: " + wbId);
		// The canvas goes into this inner container, not directly into the layout passed in.
		LinearLayout internalLayout = (LinearLayout) layout.findViewById(R.id.wbLinearLayout01);
		Logger.getInstance().println("WBtab-" + wbId, "Layout: " + internalLayout.toString());

		/* Set title parameters */
		TextView t = (TextView) layout.findViewById(R.id.wbTitle);
		t.setText("WB-" + wbId);

		/* Get the canvas */
		wbv = new WhiteboardView(mRoom, wbId);

		internalLayout.addView(wbv);

		/* Hook up the action buttons */
		ImageButton clearButton = (ImageButton) layout.findViewById(R.id.wbClear);
		// Confirming only sends a clear message and does not touch the local view; the canvas is
		// emptied when a clear for this board arrives through onXmppWhiteboard.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler.isWhiteboardJoined()) {
					new AlertDialog.Builder(mRoom).setMessage("Clear canvas?")
							.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Whiteboard wb = new Whiteboard();
									wb.setCommand("clear");
									// Wire IDs count from 0, so the ID is wbId - 1.
									wb.setWboardID("" + (wbId - 1));
									handler.sendWhiteboardMessage(wb);
								}
							}).setNegativeButton(R.string.dialog_no, null).show();
				}
			}
		});
		colorImage = (LinearLayout) layout.findViewById(R.id.wbColor);
		ImageButton colorButton = (ImageButton) layout.findViewById(R.id.wbPickColor);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler.isWhiteboardJoined()) {
					// The callback stores the picked color and tints both the swatch and the
					// stroke label with it, so the next picker opens on that color.
					ColorPicker dialog = new ColorPicker(mRoom, new ColorPicker.OnColorChangedListener() {
						@Override
						public void colorChanged(int color) {
							Toast.makeText(mRoom, mRoom.getString(R.string.wb_colorchanged), Toast.LENGTH_SHORT)
									.show();
							currentColor = color;
							colorImage.setBackgroundColor(color);
							strokeText.setTextColor(color);
						}
					}, currentColor);
					dialog.show();
				}
			}
		});
		strokeText = (TextView) layout.findViewById(R.id.wbColorText);
		ImageButton strokeButton = (ImageButton) layout.findViewById(R.id.wbPickStroke);
		strokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler.isWhiteboardJoined()) {
					final CharSequence[] items = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
					new AlertDialog.Builder(mRoom).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// List positions 0 to 9 map to widths 1 to 10; picking "4" at index 3
							// sets strike to 4.
							strike = item + 1;
							// The swatch height is set to the stroke width in pixels, so the
							// swatch also previews the line thickness.
							colorImage.getLayoutParams().height = strike;
							strokeText.setText("" + strike);
							Toast.makeText(mRoom, mRoom.getString(R.string.wb_strikechanged) + " " + strike,
									Toast.LENGTH_SHORT).show();
						}
					}).setOnCancelListener(null).show();
				}
			}
		});
		shapeButton = (ImageButton) layout.findViewById(R.id.wbPickShape);
		shapeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler.isWhiteboardJoined()) {
					final CharSequence[] items = { mRoom.getString(R.string.wb_line),
							mRoom.getString(R.string.wb_arrow), mRoom.getString(R.string.wb_rectangle),
							mRoom.getString(R.string.wb_rectangle_filled),
							mRoom.getString(R.string.wb_ellipse),
							mRoom.getString(R.string.wb_ellipse_filled),
							mRoom.getString(R.string.wb_pencil), mRoom.getString(R.string.wb_text),
							mRoom.getString(R.string.wb_highlight),
							mRoom.getString(R.string.wb_rubber) };
					new AlertDialog.Builder(mRoom).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The case order matches the items array; each case only swaps the
							// button icon and shows a toast naming the shape.
							switch (item) {
								case 0 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_line), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbline);
									break;
								case 1 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_arrow), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbarrow);
									break;
								case 2 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_rectangle),
											Toast.LENGTH_SHORT).show();
									shapeButton.setImageResource(R.drawable.wbrectempty);
									break;
								case 3 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_rectangle_filled),
											Toast.LENGTH_SHORT).show();
									shapeButton.setImageResource(R.drawable.wbrectfull);
									break;
								case 4 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_ellipse), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbellipseempty);
									break;
								case 5 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_ellipse_filled),
											Toast.LENGTH_SHORT).show();
									shapeButton.setImageResource(R.drawable.wbellipsefull);
									break;
								case 6 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_pencil), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbpencil);
									break;
								case 7 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_text), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbtext);
									break;
								case 8 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_highlight), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbhighlight);
									break;
								case 9 :
									Toast.makeText(mRoom, mRoom.getString(R.string.wb_rubber), Toast.LENGTH_SHORT)
											.show();
									shapeButton.setImageResource(R.drawable.wbrubber);
									break;
							}
						}
					}).setOnCancelListener(null).show();
				}
			}
		});
		dashImage = (ImageView) layout.findViewById(R.id.wbDash);
		dashImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler.isWhiteboardJoined()) {
					// Each tap flips dash and swaps the icon to match, so two taps return to the
					// starting state.
					if (dash) {
						dash = false;
						dashImage.setImageResource(R.drawable.solidline);
						Toast.makeText(mRoom, mRoom.getString(R.string.wb_solid), Toast.LENGTH_SHORT).show();
					} else {
						dash = true;
						dashImage.setImageResource(R.drawable.dottedline);
						Toast.makeText(mRoom, mRoom.getString(R.string.wb_dotted), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	public void onDestroy() {
		Logger.getInstance().println("WBtab-" + wbId, "onDestroy");
		// Empties the drawing view when the tab is torn down.
		wbv.clearWhiteboard();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.mc_savewb :
				/* Save to file */
				Bitmap b = Bitmap.createBitmap(wbv.getWidth(), wbv.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				// Renders the view's current content, background and objects included, into the
				// bitmap.
				wbv.draw(c);
				Logger.getInstance().println("WBtab-" + wbId,
						"Bitmap created " + b.getWidth() + "x" + b.getHeight() + " (canvas is " + c.getWidth()
								+ "x" + c.getHeight() + ")");
				try {
					// mkdir creates only one level, so the Torvoria folder is made before the wb
					// folder inside it.
					File path = new File(Environment.getExternalStorageDirectory(), "Torvoria");
					if (!path.exists())
						path.mkdir();
					File whiteboard = new File(path, "wb");
					if (!whiteboard.exists())
						whiteboard.mkdir();
					Date d = new Date();
					// Day and month names follow the default locale, and the name has minute
					// precision, so two saves in the same minute share a name and the second
					// overwrites the first.
					SimpleDateFormat fmr = new SimpleDateFormat("EEE_MMM_dd_yyyy_HH-mm");
					/* File name: whiteboard id + date and time */
					File file = new File(whiteboard, "wb" + wbId + "-" + fmr.format(d) + ".jpg");
					FileOutputStream ostream = new FileOutputStream(file);
					// Quality 100 is the highest JPEG setting; JPEG stores no alpha channel, so
					// transparency is lost.
					boolean status = b.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
					ostream.flush();
					ostream.close();
					Logger.getInstance().println("WBtab-" + wbId,
							"File written: " + status + " (" + file.length() + " bytes)");
					Toast.makeText(mRoom, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mRoom, "TODO", Toast.LENGTH_SHORT).show();
				}

				// Reports true only for the save item, and false for any other item so the caller
				// can handle it.
				ret = true;
				break;
		}
		return ret;
	}

	public void onXmppWhiteboard(Whiteboard whiteboard) {
		// A null message is treated as the whiteboard closing and empties the canvas.
		if (whiteboard == null) {
			/* Whiteboard not available anymore? */
			Logger.getInstance().println("WBtab-" + wbId, "Whiteboard closed");
			wbv.clearWhiteboard();
			return;
		}

		/* Check the action type */
		if (whiteboard.getCommand().equals("new")) {
			// Checked before the ID test, so a "new" command is logged and dropped whatever board
			// it names.
			Logger.getInstance().println("WBtab-" + wbId, "Ignoring new canvas");
		} else if (Integer.parseInt(whiteboard.getWboardID()) != (wbId - 1)) {
			/* Message is for another whiteboard */
			Logger.getInstance().println("WBtab-" + wbId, "Wrong ID: "
					+ Integer.parseInt(whiteboard.getWboardID()) + "!=" + (wbId - 1));
			// Board IDs must be decimal integers, or parseInt throws; local board 3 accepts only
			// wire ID 2 and returns on any other.
			return;
		} else if (whiteboard.getCommand().equals("clear")) {
			Logger.getInstance().println("WBtab-" + wbId, "Canvas cleared");
			wbv.clearWhiteboard();
		} else if (whiteboard.getCommand().equals("image")) {
			Logger.getInstance().println("WBtab-" + wbId, "New background image");
			wbv.backgroundPicture(whiteboard);
		} else if (whiteboard.getCommand().equals("write")) {
			Logger.getInstance().println("WBtab-" + wbId,
					"Object (" + whiteboard.getFigure().getObject() + ") created");
			// Only "write" messages are recorded for undo; "move", "clear" and "image" leave the
			// stacks unchanged.
			wbv.addObject(whiteboard);
			// The map is created on the first write, so it stays null until an object has been
			// written.
			if (wbTransactions == null)
				wbTransactions = new HashMap<String, Vector<String>>();
			if (!wbTransactions.containsKey(whiteboard.getAuthor()))
				wbTransactions.put(whiteboard.getAuthor(), new Vector<String>());
			// IDs are appended in arrival order, so each author's last element is that author's
			// newest object.
			wbTransactions.get(whiteboard.getAuthor()).add(whiteboard.getWbPacketID());
		} else if (whiteboard.getCommand().equals("move")) {
			Logger.getInstance().println("WBtab-" + wbId,
					"Object (" + whiteboard.getFigure().getObject() + ") moved");
			// The view updates the object named in the message.
			wbv.moveObject(whiteboard);
		} else if (whiteboard.getCommand().equals("undo")) {
			Logger.getInstance().println("WBtab-" + wbId, "  -- Undo by " + whiteboard.getAuthor());
			// Undo pops the author's newest packet ID and removes that object; after writes p1 and
			// p2, the first undo removes p2, the second p1, and a third does nothing.
			if (wbTransactions != null && wbTransactions.containsKey(whiteboard.getAuthor())) {
				if (!wbTransactions.get(whiteboard.getAuthor()).isEmpty()) {
					wbv.undoObject(wbTransactions.get(whiteboard.getAuthor()).remove(
							wbTransactions.get(whiteboard.getAuthor()).size() - 1));
				}
			}
		}
	}
}
