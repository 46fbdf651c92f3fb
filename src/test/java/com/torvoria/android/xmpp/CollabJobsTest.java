/*
 * Drives the room's collaboration features end to end: alice uses the real activities under
 * Robolectric, while Bob is a second Smack connection that sends and collects the component IQs.
 * Each test starts with room(), which connects Bob, puts him in room 1001, logs alice in and opens
 * one section of the room; logout() ends both sessions afterwards. Helpers copy talk.pdf to
 * external storage, work the upload screen and pass its result back to the room, and read the
 * slide gallery, the loaded slide URL and the saved whiteboard images. Every wait goes through
 * XmppJobsTest.waitFor, so each check idles the main looper and polls until the state appears or
 * the wait times out.
 */
package com.torvoria.android.xmpp;

import static com.torvoria.android.xmpp.XmppJobsTest.app;
import static com.torvoria.android.xmpp.XmppJobsTest.chat;
import static com.torvoria.android.xmpp.XmppJobsTest.dialog;
import static com.torvoria.android.xmpp.XmppJobsTest.join;
import static com.torvoria.android.xmpp.XmppJobsTest.login;
import static com.torvoria.android.xmpp.XmppJobsTest.smack;
import static com.torvoria.android.xmpp.XmppJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.MenuBuilder;
import com.sksamuel.diffpatch.DiffMatchPatch;
import com.torvoria.android.R;
import com.torvoria.android.TorvoriaNotification;
import com.torvoria.android.TorvoriaRoom;
import com.torvoria.android.TorvoriaUpload;
import com.torvoria.android.xmpp.iq.Feedback;
import com.torvoria.android.xmpp.iq.HtmlEdit;
import com.torvoria.android.xmpp.iq.PresentationControl;
import com.torvoria.android.xmpp.iq.PresentationTrigger;
import com.torvoria.android.xmpp.iq.ShareFile;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The room's collaboration jobs, alice in the app and Bob a plain Smack client, against the stand-ins (bash stubs/start.sh) */
@RunWith(RobolectricTestRunner.class)
public class CollabJobsTest {

	/**
	 * Bob's session for the current test. room() sets it, and it stays null in a test that fails
	 * before that.
	 */
	private XMPPConnection bob;

	/**
	 * Runs after each test, failed ones included, so no login or room membership carries into the
	 * next test. Bob is disconnected only if room() got far enough to connect him.
	 */
	@After
	public void logout() {
		app().logout();
		if (bob != null)
			bob.disconnect();
	}

	/** Bob in the weekly meeting (room 1001), then alice, in the given part of the room */
	private TorvoriaRoom room(int go) throws Exception {
		// Bob joins first so the room already has a participant when alice enters.
		bob = smack("bob");
		new MultiUserChat(bob, "1001@conference.torvoria").join("Bob");
		// Position 2 is the third conference in the list sorted by subject. That is the Weekly
		// meeting (room 1001), which Bob joined.
		TorvoriaRoom r = join(login(), 2);
		// Waiting for alice's own join line makes sure she is in the room before the section
		// button is clicked.
		chat(r, "alice has joined");
		r.findViewById(go).performClick();
		return r;
	}

	/** Sends an IQ from Bob to a component, with his own JID as the app's code does */
	private void send(IQ iq, String to) {
		// The server's domain is appended to the component name, so "space" becomes space.torvoria
		// and "torvoria" becomes torvoria.torvoria.
		iq.setTo(to + ".torvoria");
		bob.sendPacket(iq);
	}

	/**
	 * Polls the collector through waitFor until a packet arrives, then returns it cast to the type
	 * the caller assigns. The collector's filter decides which type that really is.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Packet> T next(PacketCollector c) throws InterruptedException {
		return (T) waitFor(() -> c.pollResult());
	}

	private static File pdf() throws Exception {
		// Copies the bundled talk.pdf resource to the root of external storage, where the upload
		// screen lists it. REPLACE_EXISTING lets each call overwrite the copy left by an earlier
		// step.
		File pdf = new File(Environment.getExternalStorageDirectory(), "talk.pdf");
		pdf.getParentFile().mkdirs();
		Files.copy(CollabJobsTest.class.getResourceAsStream("/talk.pdf"), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return pdf;
	}

	/** Uploads talk.pdf as another participant's client would */
	private static void post(String servlet, String floor) throws Exception {
		// Posts the PDF as a multipart form to the servlet the caller names, with a floor value
		// that names the room and the file.
		HttpPost post = new HttpPost("http://lite.videocall.example/servletUpload/" + servlet);
		MultipartEntity parts = new MultipartEntity();
		parts.addPart("floor", new StringBody(floor));
		parts.addPart("myFile", new FileBody(pdf()));
		post.setEntity(parts);
		// Consuming the response entity releases the connection. The response content itself is
		// not checked.
		new DefaultHttpClient().execute(post).getEntity().consumeContent();
	}

	/** Picks talk.pdf on the upload screen the room opened and hands its result back to the room */
	private static void upload(TorvoriaRoom r) throws Exception {
		// The slide and share tests find talk.pdf under type position 1 of the type dialog.
		upload(r, 1, "talk.pdf");
	}

	/** Uploads the file of that name, found among the files of the type at that place in the type dialog */
	private static void upload(TorvoriaRoom r, int type, String name) throws Exception {
		// The file is staged first so the upload screen's listing includes it.
		pdf();
		Intent i = shadowOf(r).getNextStartedActivity();
		TorvoriaUpload u = Robolectric.buildActivity(TorvoriaUpload.class, i).setup().get();
		// A slide upload carries the "slides" extra and shows no type dialog. Any other upload
		// picks the file type in that dialog by its position.
		if (!i.getBooleanExtra("slides", false))
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		LinearLayout list = u.findViewById(R.id.UploadList);
		// The listing fills in asynchronously, so the search is retried. Each child of UploadList
		// is a group whose first child is skipped, and the first row whose top text equals the
		// name is clicked. performClick returns true only when a click listener ran, and that ends
		// the wait.
		waitFor(() -> {
			for (int f = 0; f < list.getChildCount(); f++)
				for (int row = 1; row < ((LinearLayout) list.getChildAt(f)).getChildCount(); row++) {
					View v = ((LinearLayout) list.getChildAt(f)).getChildAt(row);
					if (((TextView) v.findViewById(R.id.UploadRowTopText)).getText().toString().equals(name))
						return v.performClick();
				}
			return false;
		});
		// Confirms the upload in the dialog the row click opened, then waits for the upload screen
		// to finish.
		dialog("Upload " + name).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> u.isFinishing());
		// Robolectric does not deliver activity results by itself. The upload screen's result code
		// and intent are therefore handed to the room as if the screen had returned.
		shadowOf(r).receiveResult(i, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
	}

	private static Gallery gallery(TorvoriaRoom r) {
		RelativeLayout layout = r.findViewById(R.id.slideLayout);
		// The gallery is the second child of slideLayout only while slides are shown, and null
		// otherwise. This lets waitFor wait both for it to appear and for it to go.
		return layout.getChildAt(1) instanceof Gallery ? (Gallery) layout.getChildAt(1) : null;
	}

	private static String slide(TorvoriaRoom r) {
		// The URL last loaded into the current-slide WebView, or null before any load.
		return shadowOf((WebView) r.findViewById(R.id.curslide)).getLastLoadedUrl();
	}

	@Test
	public void uploadPresentAndStopSlides() throws Exception {
		TorvoriaRoom r = room(R.id.slidesGo);
		// The collector exists before the upload, so the trigger sent on presenting cannot be
		// missed.
		PacketCollector triggers = bob.createPacketCollector(new PacketTypeFilter(PresentationTrigger.class));
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_upload));
		upload(r);
		Gallery g = waitFor(() -> gallery(r));
		// The uploaded talk.pdf gives two slides in the gallery.
		assertEquals(2, g.getAdapter().getCount());
		ImageView thumb = (ImageView) g.getAdapter().getView(1, null, g);
		// The thumbnail loads in the background. The wait returns its bitmap width once it is a
		// BitmapDrawable, and thumbnails are 200 pixels wide.
		assertEquals(200, (int) waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() : null));
		// Clicking position 1 presents the second slide: its file name carries index 0001 and
		// width 400, and the title reads 2/2.
		g.performItemClick(null, 1, 1);
		waitFor(() -> slide(r) != null && slide(r).endsWith("-0001-400.jpg"));
		assertEquals(r.getString(R.string.error_current) + ": 2/2", ((TextView) r.findViewById(R.id.slidetitle)).getText().toString());
		TextView presenter = r.findViewById(R.id.slidepresenter);
		assertEquals("alice", presenter.getVisibility() == View.VISIBLE ? presenter.getText().toString() : null);
		// Fetches the shown slide's URL to check that the picture is really 400 pixels wide, not
		// only named so.
		Bitmap shown = BitmapFactory.decodeStream(new java.net.URL(slide(r)).openStream());
		assertEquals(400, shown.getWidth());
		PresentationTrigger t = next(triggers);
		// Bob's trigger names the slide without the width suffix, so the file ends in -0001.jpg.
		assertTrue(t.getSlideURL(), t.getSlideURL().endsWith("-0001.jpg"));
		assertEquals("alice", t.getPresenter());
		// Choosing the upload item again while presenting ends the presentation: the gallery goes
		// and the slide view loads stop.png.
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_upload));
		waitFor(() -> gallery(r) == null && slide(r).endsWith("stop.png"));
	}

	@Test
	public void preloadedPresentationPassedToBob() throws Exception {
		// The file is posted before alice joins so it is among the preloaded presentations she is
		// offered. The time stamp makes the floor unique for each run.
		post("controllerFiles", "1001-" + System.currentTimeMillis() + ".pdf");
		TorvoriaRoom r = room(R.id.slidesGo);
		PacketCollector controls = bob.createPacketCollector(new PacketTypeFilter(PresentationControl.class));
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_preloaded));
		// The preloaded list is fetched before its dialog shows, so the test waits until the
		// dialog is showing before it clicks the first entry.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Gallery g = waitFor(() -> gallery(r));
		assertEquals(2, g.getAdapter().getCount());
		waitFor(() -> slide(r) != null && slide(r).endsWith("-0000-400.jpg"));

		// The first item of the control dialog passes control to Bob. He receives it as a grant
		// that carries both slides.
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_control));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PresentationControl grant = next(controls);
		assertEquals("grant", grant.getCommand());
		assertEquals(2, grant.getSlides().size());
		// Bob answers as a client would: the accept goes to the sender of the grant and repeats
		// its presentation id.
		PresentationControl accept = new PresentationControl();
		accept.setTo(grant.getFrom());
		accept.setConferenceId("1001");
		accept.setPresentationId(grant.getPresentationId());
		accept.setCommand("accept");
		bob.sendPacket(accept);
		// Once Bob accepts, alice no longer presents. Her gallery is removed and the accept toast
		// shows.
		waitFor(() -> gallery(r) == null);
		assertTrue(ShadowToast.showedToast(r.getString(R.string.toast_passaccepted)));
		// Bob presents now: an upload of alice's is refused at once
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_upload));
		upload(r);
		// The refusal is checked through its toast: the general upload error must show and
		// error_upload7 must not.
		assertTrue(ShadowToast.showedToast(r.getString(R.string.error_upload)) && !ShadowToast.showedToast(r.getString(R.string.error_upload7)));
	}

	@Test
	public void shareFileWithTheRoom() throws Exception {
		TorvoriaRoom r = room(R.id.chatGo);
		PacketCollector shares = bob.createPacketCollector(new PacketTypeFilter(ShareFile.class));
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_sharefile));
		upload(r);
		// The shared file's name appears as a chat line. The username column of its row holds
		// ">>>", which marks a shared-file row.
		chat(r, "talk.pdf");
		ListView list = r.findViewById(R.id.chatarea);
		assertTrue(XmppJobsTest.rows(list, R.id.Username).contains(">>>"));
		ShareFile share = next(shares);
		assertEquals("talk.pdf", share.getOriginalFileName());
		// The link in Bob's ShareFile serves all 648 bytes of talk.pdf.
		assertEquals(648, new java.net.URL(share.getUrl()).openStream().readAllBytes().length);
		// a file with no extension, offered among all files
		Files.write(new File(Environment.getExternalStorageDirectory(), "notes").toPath(), "agenda".getBytes());
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_sharefile));
		// Position 7 of the type dialog lists all files, which is where a file without an
		// extension, such as "notes", shows.
		upload(r, 7, "notes");
		ShareFile notes = next(shares);
		assertEquals("notes", notes.getOriginalFileName());
	}

	@Test
	public void downloadFileBobShared() throws Exception {
		TorvoriaRoom r = room(R.id.chatGo);
		// Puts talk.pdf on the server first. The floor 1001-77 matches the /1001/77/ part of the
		// URL that Bob announces below.
		post("transferFile", "1001-77.pdf");
		ShareFile share = new ShareFile();
		share.setConferenceId("1001@conference.torvoria");
		share.setRequestor(bob.getUser());
		share.setUrl("http://lite.videocall.example/files/1001/77/talk.pdf");
		share.setOriginalFileName("talk.pdf");
		share.setFileSize("648");
		share.setTarget("all");
		send(share, "space");
		// The offer reaches alice as a dialog that mentions Bob. Accepting it starts a
		// TorvoriaNotification activity.
		dialog("Bob").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent i = waitFor(() -> shadowOf(r).getNextStartedActivity());
		// Robolectric only records the started activity, so it is built here. It downloads the
		// file into Torvoria/downloads, and the test waits until that file is 648 bytes long.
		Robolectric.buildActivity(TorvoriaNotification.class, i).setup();
		File got = new File(Environment.getExternalStorageDirectory(), "Torvoria/downloads/talk.pdf");
		waitFor(() -> got.length() == 648);
		// the share's row reused for a plain line: a tap there offers no file
		ListView list = r.findViewById(R.id.chatarea);
		// Inflates the share row, the one whose username is ">>>", so that its view can be reused
		// below.
		View row = list.getAdapter().getView(java.util.Arrays.asList(XmppJobsTest.rows(list, R.id.Username).split("\n")).indexOf(">>>"), null, list);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// The share row's view is passed as the convertView for row 0, a plain line. Tapping that
		// message must open no dialog, so the latest dialog stays the same object.
		list.getAdapter().getView(0, row, list).findViewById(R.id.Message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Native graphics mode makes Canvas drawing and JPEG encoding real, so the pixels of a saved
	 * whiteboard can be checked.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void whiteboardDrawsBobsFigures() throws Exception {
		TorvoriaRoom r = room(R.id.wbGo);
		PacketCollector relayed = bob.createPacketCollector(new PacketTypeFilter(Whiteboard.class));
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_joinleavewb));
		ViewFlipper canvases = r.findViewById(R.id.wbContent);
		// Bob's new canvas reaches the app before its first canvas is up
		send(wb("join", null, null, null), "space");
		send(wb("new", null, null, null), "space");
		// Waits up to 10 s for the component to relay a whiteboard packet back to Bob, a sign that
		// join and new were handled. The short sleep then gives them time to reach the app.
		relayed.nextResult(10000);
		Thread.sleep(500);
		// Two canvases: alice's first one and the one Bob created.
		waitFor(() -> canvases.getChildCount() == 2);
		// a red background, a red clip art, every other kind of figure, and a green square on the first canvas
		send(wb("image", "0", "BG_IMAGE", "255"), "space");
		// Every other kind is drawn on canvas 0 in green (65280 is 0x00ff00). Their coordinates
		// start at 300, away from point 150, where the square is checked.
		for (String kind : new String[] { "CLIP_ART", "LINE", "ARROW", "ELLIPSE", "PENCIL", "TEXT", "HIGHLIGHT", "RUBBER", "LASER", "RECT" })
			send(wb("write", "0", kind, "65280"), "space");
		// A RECT in 255 (0x0000ff, blue) goes to canvas 1, the second canvas.
		send(wb("write", "1", "RECT", "255"), "space");
		// On the first canvas, point 150 lies inside the green RECT (100 to 200). Point 5 shows
		// the red background image, and 305 falls in the 20-pixel red clip art placed at 300.
		waitFor(() -> near(saved(r, 1), 150, 0xff00ff00) && near(saved(r, 1), 5, 0xffff0000) && near(saved(r, 1), 305, 0xffff0000));
		// The first button moves to the next canvas, so the save writes wb2 and the blue square is
		// checked there. The second click goes back.
		r.findViewById(R.id.wbButton1).performClick();
		waitFor(() -> near(saved(r, 2), 150, 0xff0000ff));
		r.findViewById(R.id.wbButton1).performClick();
		// After the confirmation, clearing canvas 0 leaves point 150 white.
		canvases.getChildAt(0).findViewById(R.id.wbClear).performClick();
		dialog("Clear canvas?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> near(saved(r, 1), 150, Color.WHITE));
		// left on the second canvas, then joined again with one canvas: the first canvas shows and
		// saves, and a figure for the old second canvas is dropped, not waited for
		r.findViewById(R.id.wbButton1).performClick();
		// Leaving the whiteboard removes all canvases, and joining again builds a single one.
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_joinleavewb));
		waitFor(() -> canvases.getChildCount() == 0);
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_joinleavewb));
		waitFor(() -> canvases.getChildCount() == 1);
		// The first writes after rejoining can arrive before the new canvas can take them, so the
		// green square is sent again on each try until it shows.
		waitFor(() -> {
			send(wb("write", "0", "RECT", "65280"), "space");
			return near(saved(r, 1), 150, 0xff00ff00);
		});
		// Canvas 1 no longer exists. The red square (16711680 is 0xff0000) sent after it must
		// still be drawn, so a figure for canvas 1 does not hold up later figures.
		send(wb("write", "1", "RECT", "255"), "space");
		send(wb("write", "0", "RECT", "16711680"), "space");
		waitFor(() -> near(saved(r, 1), 150, 0xffff0000));
	}

	@Test
	public void whiteboardMainPrintsItsIq() {
		// System.out is swapped for an in-memory stream while Whiteboard.main runs. It is restored
		// in finally, so later tests print as usual even if main throws.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stdout = System.out;
		System.setOut(new java.io.PrintStream(out, true));
		try {
			Whiteboard.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// The printed XML must contain an x1 element of 138. The whole output becomes the failure
		// message.
		assertTrue(out.toString(), out.toString().contains("<x1>138</x1>"));
	}

	/** The canvas as the save menu item writes it: wbN-date.jpg */
	private static Bitmap saved(TorvoriaRoom r, int canvas) {
		// Every file in the folder is deleted first, so the single file present after saving is
		// the one just written. The first call may find no folder, hence the empty array.
		File dir = new File(Environment.getExternalStorageDirectory(), "Torvoria/wb");
		for (File f : dir.isDirectory() ? dir.listFiles() : new File[0])
			f.delete();
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_savewb));
		File[] files = dir.listFiles();
		// Anything other than exactly one file for the expected canvas returns null, and the
		// caller's wait goes on. For example, a wb1- file while canvas 2 is wanted returns null.
		if (files == null || files.length != 1 || !files[0].getName().startsWith("wb" + canvas + "-"))
			return null;
		try {
			byte[] jpeg = Files.readAllBytes(files[0].toPath());
			return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		} catch (java.io.IOException e) {
			// A read error becomes a test failure instead of a checked exception in the lambdas
			// that call this.
			throw new AssertionError(e);
		}
	}

	/** Whether the pixel at (xy, xy) has about this colour (JPEG) */
	private static boolean near(Bitmap b, int xy, int color) {
		// A null bitmap reads as pixel 0. Each channel may differ from the wanted colour by up to
		// 39 to allow for JPEG loss, so a red channel of 230 still matches 255.
		int p = b == null ? 0 : b.getPixel(xy, xy);
		return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40;
	}

	/** A whiteboard command of Bob's; a figure has every field its kind may read */
	private static Whiteboard wb(String command, String id, String kind, String color) {
		// Each command is for conference 1001, by author bob, with dot width 3. The packet id
		// joins kind and canvas id, for example RECT0.
		Whiteboard wb = new Whiteboard();
		wb.setConferenceID("1001");
		wb.setCommand(command);
		wb.setWboardID(id);
		wb.setColor(color);
		wb.setDotWidth("3");
		wb.setAuthor("bob");
		wb.setWbPacketID(kind + id);
		if (kind != null) {
			WhiteboardFigure f = new WhiteboardFigure();
			f.setObject(kind);
			// Only RECT gets the square from 100 to 200, which contains point 150. Every other
			// kind gets corners at 400 to 600 and 400 to 450, and X and Y of 300.
			boolean square = kind.equals("RECT");
			f.setX1(square ? "100" : "400");
			f.setY1(square ? "100" : "400");
			f.setX2(square ? "200" : "600");
			f.setY2(square ? "200" : "450");
			f.setX("300");
			f.setY("300");
			f.setRadius("5");
			f.setBeFill("true");
			f.setText("hi");
			f.setVector_X(new java.util.ArrayList<String>(java.util.Arrays.asList("400", "500", "600")));
			f.setVector_Y(new java.util.ArrayList<String>(java.util.Arrays.asList("400", "450", "400")));
			// The figure image is a solid red 20 by 20 PNG, sent as Base64.
			Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			red.compress(Bitmap.CompressFormat.PNG, 100, png);
			f.setImage(java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
			wb.setFigure(f);
		}
		return wb;
	}

	@Test
	public void sharedTextFollowsBobsDocument() throws Exception {
		TorvoriaRoom r = room(R.id.wysiwygGo);
		PacketCollector edits = bob.createPacketCollector(new PacketTypeFilter(HtmlEdit.class));
		// Bob creates the document through the editor component. Its reply carries the new
		// document's id, and every later edit names that id.
		HtmlEdit create = edit(HtmlEdit.Action.create, null);
		create.setConferenceId("1001");
		send(create, "torvoria");
		String id = ((HtmlEdit) next(edits)).getId();
		HtmlEdit token = edit(HtmlEdit.Action.rammotoken, id);
		// Requesting the editing token makes Bob the editor. alice's title names him, and her
		// freshly built menu has the save item disabled.
		token.setPermission(HtmlEdit.Permission.request);
		send(token, "torvoria");
		TextView title = r.findViewById(R.id.EditorTitle);
		waitFor(() -> title.getText().toString().equals(r.getString(R.string.wysiwyg_editing, "Bob")));
		// A MenuBuilder lets the activity create and prepare a real menu, so the enabled state of
		// each item can be read.
		Menu menu = new MenuBuilder(r);
		r.onCreateOptionsMenu(menu);
		r.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.mc_savedoc).isEnabled());
		HtmlEdit update = edit(HtmlEdit.Action.update, id);
		// Version 1 carries a patch from the empty text to the whole HTML page, in the
		// diff-match-patch text format.
		update.setVersion(1);
		DiffMatchPatch dmp = new DiffMatchPatch();
		update.setPatch(dmp.patch_toText(dmp.patch_make("", "<html><head></head><body>Agenda</body></html>")));
		send(update, "torvoria");
		WebView content = r.findViewById(R.id.EditorContent);
		waitFor(() -> shadowOf(content).getLastLoadData().data.contains("Agenda"));
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_savedoc));
		// The saved file name joins room 1001, the document id and revision 1. The page title adds
		// the room's subject.
		File saved = new File(Environment.getExternalStorageDirectory(), "Torvoria/documents/1001-" + id + "_rev1.html");
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("<title>Document 1001-" + id + ", revision 1 (Weekly meeting)</title>"));
		// Destroying the document clears the editor, so the loaded content no longer contains the
		// agenda.
		send(edit(HtmlEdit.Action.destroy, id), "torvoria");
		waitFor(() -> !shadowOf(content).getLastLoadData().data.contains("Agenda"));
	}

	/**
	 * Every edit names Bob's full JID as its user. The id is null for create.
	 */
	private HtmlEdit edit(HtmlEdit.Action action, String id) {
		HtmlEdit edit = new HtmlEdit();
		edit.setUser(bob.getUser());
		edit.setAction(action);
		edit.setId(id);
		return edit;
	}

	@Test
	public void feedbackReachesEveryone() throws Exception {
		TorvoriaRoom r = room(R.id.chatGo);
		PacketCollector moods = bob.createPacketCollector(new PacketTypeFilter(Feedback.class));
		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_feedback));
		// Item 4 of the feedback dialog is the "yes" mood. alice sees a toast with her name and
		// that text, and Bob receives a Feedback IQ with state yes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		String text = "alice: " + r.getString(R.string.feedback_yes);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Feedback.State.yes, ((Feedback) next(moods)).getState());
	}

	@Test
	public void versionAnswerBringsTheStream() throws Exception {
		room(R.id.chatGo);
		// Entering the room is enough: the wait succeeds once the app has shown the rtspcome
		// toast.
		waitFor(() -> ShadowToast.showedToast(app().getString(R.string.rtspcome)));
	}
}
