/*
 * Drives the room, conference list, participant list, private chat, roster and upload activities
 * without a server. Events are fed straight to the activities' handlers, and the main looper is
 * idled so that posted updates show before each assertion. The room test walks a fixed path of
 * clicks and Back presses through the room's flipper. After each step it checks which child shows
 * and which menu items are visible. The later tests check the rows built by the list adapters and
 * the menus each screen creates.
 */
package com.torvoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvoria.android.helper.TorvoriaParticipant;
import com.torvoria.android.xmpp.event.TorvoriaConferencesEvent;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The screens after login: conferences, the room with its seven parts, participants, private chat, roster, upload */
@RunWith(RobolectricTestRunner.class)
public class RoomScreensTest {

	private static MainHandler app() {
		return (MainHandler) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs whatever the handlers posted to the main looper; each event fed below needs this before
	 * its views change.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the row view straight from the adapter for that position, without laying the list
	 * out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Each tab or button shows its flipper child, whose own views and menu group are there */
	@Test
	public void roomShowsEachPart() {
		app().enableMedia("slides,wysiwyg,wb,audio,poll,file");
		app().setAsteriskServer("torvoria");
		// no "public" extra: a private room asks for its password and does not join yet
		Intent i = new Intent(app(), TorvoriaRoom.class).putExtra("room", "r1").putExtra("subject", "Weekly");
		TorvoriaRoom r = Robolectric.buildActivity(TorvoriaRoom.class, i).setup().get();
		ViewFlipper flipper = r.findViewById(R.id.roomContent);
		// a real menu: RoboMenu leaves groups alone
		Menu menu = new com.android.internal.view.menu.MenuBuilder(r);
		r.onCreateOptionsMenu(menu);
		// Four parallel arrays, one step per index: the click (0 means the Back key), the flipper
		// child that must then show, a view inside that child, and a menu item that must be
		// visible (0 means none is checked). Back at step 6 leaves the RTSP part (child 5) for the
		// audio/video chooser (child 4), whose goSip then opens the call part (child 6).
		int[] clicks = { R.id.chatGo, R.id.slidesGo, R.id.wysiwygGo, R.id.wbGo, R.id.sipGo, R.id.goRtsp, 0, R.id.goSip };
		int[] shown = { 0, 1, 2, 3, 4, 5, 4, 6 };
		int[] inside = { R.id.chatarea, R.id.curslide, R.id.EditorContent, R.id.wbContent, R.id.goSip, R.id.startRtsp, R.id.goRtsp, R.id.ButtonChiama };
		int[] item = { R.id.mc_sharefile, R.id.mc_upload, R.id.mc_savedoc, R.id.mc_joinleavewb, 0, R.id.mc_pause_rtsp, 0, R.id.mc_call };
		for (int n = 0; n < clicks.length; n++) {
			if (clicks[n] == 0)
				r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				r.findViewById(clicks[n]).performClick();
			assertEquals(shown[n], flipper.getDisplayedChild());
			assertNotNull(flipper.getCurrentView().findViewById(inside[n]));
			// Prepared again after every step, so item visibility reflects the part now shown.
			r.onPrepareOptionsMenu(menu);
			if (item[n] != 0)
				assertTrue(menu.findItem(item[n]).isVisible());
		}
		// in the call only the call's group shows
		assertFalse(menu.findItem(R.id.mc_pause_rtsp).isVisible());
		// The walk ends on the call part: its tab name becomes the room title, and the number line
		// reads the conference label followed by the room id.
		assertEquals(r.getString(R.string.tab_sip), ((TextView) r.findViewById(R.id.roomTitle)).getText().toString());
		assertEquals(r.getString(R.string.dialog_conference) + " r1", ((TextView) r.findViewById(R.id.ShowNumber)).getText().toString());

		// chat row, typing notice and poll results
		r.mChat.onXmppMessageEvent("ann", "hello");
		r.mChat.onXmppChatState(true, "bob", org.jivesoftware.smackx.ChatState.composing);
		idle();
		ListView chat = r.findViewById(R.id.chatarea);
		assertEquals("hello", ((TextView) row(chat, 0).findViewById(R.id.Message)).getText().toString());
		assertEquals("bob is typing…", ((TextView) row(chat, 1).findViewById(R.id.Message)).getText().toString());
		Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
		votes.put("pizza", 2);
		votes.put("salad", 1);
		// 4 members, of whom 3 voted. Pizza's 2 of 3 shows as 66%, so the share is taken over
		// those who voted and cut down rather than rounded (66.7 would round to 67).
		r.mChat.pollResultReceived("Lunch?", votes, 4, 3);
		idle();
		Dialog results = ShadowDialog.getLatestDialog();
		assertEquals("3 of 4 voted", ((TextView) results.findViewById(R.id.PollVotes)).getText().toString());
		LinearLayout options = results.findViewById(R.id.PollResults);
		assertEquals(2, options.getChildCount());
		assertEquals("66%", ((TextView) options.getChildAt(0).findViewById(R.id.PollPercent)).getText().toString());

		// the whiteboard's first canvas
		r.mWb.mStartWb.run();
		assertEquals(1, ((ViewFlipper) r.findViewById(R.id.wbContent)).getChildCount());
		assertEquals("WB-1", ((TextView) r.findViewById(R.id.wbTitle)).getText().toString());
		assertTrue(r.findViewById(R.id.wbButton1).isEnabled());
	}

	/** Without a server the list logs out, but an incoming list still shows its rows */
	@Test
	public void conferences() {
		TorvoriaConferences c = Robolectric.buildActivity(TorvoriaConferences.class).setup().get();
		// Each entry carries the room id, its state, its access and its subject as slash-separated
		// fields. r1 arrives second but its row shows first. Idle and Public give the red icon;
		// Active and Private give the green one with a lock.
		c.onEvent(new TorvoriaConferencesEvent(new String[] { "r2/Active/x/Private/Board", "r1/Idle/x/Public/Annual" }));
		idle();
		ListView list = c.findViewById(R.id.ConferencesList);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("Annual", ((TextView) first.findViewById(R.id.RowTopText)).getText().toString());
		assertEquals(R.drawable.red, shadowOf(((ImageView) first.findViewById(R.id.RowIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.green_lock, shadowOf(((ImageView) row(list, 1).findViewById(R.id.RowIcon)).getDrawable()).getCreatedFromResId());
		Menu menu = new RoboMenu(c);
		c.onCreateOptionsMenu(menu);
		c.onPrepareOptionsMenu(menu);
		// With no one logged in, the avatar item is disabled while the roster item stays enabled.
		assertFalse(menu.findItem(R.id.mc_avatar).isEnabled());
		assertTrue(menu.findItem(R.id.mc_roster).isEnabled());
	}

	/**
	 * Adding a participant needs the adapter cast to its element type, an unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void participantsChatRosterUpload() throws Exception {
		Intent i = new Intent(app(), TorvoriaParticipants.class).putExtra("room", "r1").putExtra("subject", "Weekly");
		TorvoriaParticipants p = Robolectric.buildActivity(TorvoriaParticipants.class, i).setup().get();
		ListView users = p.findViewById(R.id.RoomUsersList);
		TorvoriaParticipant ann = new TorvoriaParticipant("ann", "r1@conference.torvoria/ann");
		ann.setPresence(new Presence(Presence.Type.available));
		((ArrayAdapter<TorvoriaParticipant>) users.getAdapter()).add(ann);
		assertEquals("ann", ((TextView) row(users, 0).findViewById(R.id.UserNameText)).getText().toString());
		Menu menu = new RoboMenu(p);
		p.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.mc_refresh));

		i = new Intent(app(), TorvoriaChatPrivate.class).putExtra("peer", "ann");
		TorvoriaChatPrivate pvt = Robolectric.buildActivity(TorvoriaChatPrivate.class, i).setup().get();
		assertEquals(pvt.getString(R.string.dialog_pvtchat) + " ann", pvt.getTitle().toString());
		assertNotNull(pvt.findViewById(R.id.pvtsendmsg));

		// the roster reads the contacts from a live server on start: only created here
		i = new Intent(app(), TorvoriaRoster.class).putExtra("jid", "ann@torvoria");
		TorvoriaRoster roster = Robolectric.buildActivity(TorvoriaRoster.class, i).create().get();
		assertNotNull(roster.findViewById(R.id.RosterList));
		menu = new RoboMenu(roster);
		roster.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.mc_add));

		// a slide upload lists the presentations found on the card, folder by folder
		File pdf = new File(Environment.getExternalStorageDirectory(), "talk.pdf");
		pdf.getParentFile().mkdirs();
		pdf.createNewFile();
		i = new Intent(app(), TorvoriaUpload.class).putExtra("room", "r1").putExtra("subject", "Weekly").putExtra("slides", true);
		TorvoriaUpload u = Robolectric.buildActivity(TorvoriaUpload.class, i).setup().get();
		LinearLayout list = u.findViewById(R.id.UploadList);
		// The list fills in after setup, so this waits up to about five seconds, idling between
		// sleeps, until the first folder appears.
		for (int n = 0; n < 50 && list.getChildCount() == 0; n++) {
			Thread.sleep(100);
			idle();
		}
		// The folder's heading holds its path, and its files follow from child 1.
		LinearLayout folder = (LinearLayout) list.getChildAt(0);
		assertEquals(pdf.getParent(), ((TextView) folder.findViewById(R.id.UploadFolderText)).getText().toString());
		assertEquals("talk.pdf", ((TextView) folder.getChildAt(1).findViewById(R.id.UploadRowTopText)).getText().toString());
		assertEquals(R.drawable.icon_adobe_pdf, shadowOf(((ImageView) folder.getChildAt(1).findViewById(R.id.UploadRowIcon)).getDrawable()).getCreatedFromResId());
	}
}
