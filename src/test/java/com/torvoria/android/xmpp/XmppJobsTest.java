/*
 * Tests the app's XMPP features from the login screen on: login settings, the conference list,
 * room and private chat, nickname conflicts, roster requests and presence, the avatar upload and
 * network loss. alice always goes through the real activities and XmppService under Robolectric,
 * while Bob and Carol are plain Smack connections on the same server. The static helpers are
 * shared with CollabJobsTest. login() starts the service by hand and returns the conference list,
 * join() enters a room from that list, and waitFor idles the main looper between polls so the
 * app's posted work runs. Each test's sessions are ended in logout().
 */
package com.torvoria.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvoria.android.MainHandler;
import com.torvoria.android.R;
import com.torvoria.android.TorvoriaAndroid;
import com.torvoria.android.TorvoriaChatPrivate;
import com.torvoria.android.TorvoriaConferences;
import com.torvoria.android.TorvoriaParticipants;
import com.torvoria.android.TorvoriaRoom;
import com.torvoria.android.TorvoriaRoster;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The XMPP jobs from the app's start, against Prosody and the conference components' stand-in (bash stubs/start.sh) */
@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest {

	/** The second user, a plain Smack client */
	private XMPPConnection bob;

	/**
	 * The application object is the app's MainHandler, which holds the session state (JID, room
	 * nicknames) and logs out.
	 */
	static MainHandler app() {
		return (MainHandler) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the value is there (not null, not false) */
	static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// Runs up to 200 rounds of idling plus a 50 ms sleep, so a wait gives up after roughly 10
		// s plus the idling time. Any value other than null and Boolean.FALSE ends it, so a
		// supplier may return a boolean, a view or a packet.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static AlertDialog dialog(String text) throws InterruptedException {
		return waitFor(() -> {
			// Only the latest dialog is checked, so an older dialog that is still showing is not
			// found.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text) ? d : null;
		});
	}

	/**
	 * Each row is built fresh from the adapter with no view to reuse, and each text is followed by
	 * a newline. Three rows give, for example, "Board meeting\nLast year's meeting\nWeekly
	 * meeting\n".
	 */
	static String rows(ListView list, int id) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText()).append('\n');
		return s.toString();
	}

	private static <A extends Activity> A next(Activity from, Class<A> type) throws InterruptedException {
		// Robolectric records a started activity without creating it. The intent's target class is
		// checked, and the activity is then built and set up (created, started and resumed) from
		// that intent.
		Intent i = waitFor(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static XMPPConnection smack(String user) throws Exception {
		// Connects to server torvoria on port 5222 without TLS. It logs in with the password user
		// + "pw" and the resource test, for example bob with bobpw.
		ConnectionConfiguration config = new ConnectionConfiguration("torvoria", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(config);
		x.connect();
		x.login(user, user + "pw", "test");
		return x;
	}

	/** Logs in on the login screen; creating the started service is Android's part, done here */
	private static TorvoriaAndroid startLogin(String user, String password) throws Exception {
		TorvoriaAndroid a = Robolectric.buildActivity(TorvoriaAndroid.class).setup().get();
		a.findViewById(R.id.PreLogin).performClick();
		((EditText) a.findViewById(R.id.LoginUsernameEdit)).setText(user);
		((EditText) a.findViewById(R.id.LoginPasswordEdit)).setText(password);
		((EditText) a.findViewById(R.id.LoginServerEdit)).setText("torvoria");
		a.findViewById(R.id.LoginButton).performClick();
		// The login button asks for XmppService, but Robolectric only records the start. The
		// intent is therefore taken from the application and the service created here, and the
		// service runs the connection.
		Robolectric.buildService(XmppService.class, waitFor(() -> shadowOf(app()).getNextStartedService())).create();
		return a;
	}

	public static TorvoriaConferences login() throws Exception {
		// alice's login. The conference list is the activity the login screen starts next.
		return next(startLogin("alice", "alicepw"), TorvoriaConferences.class);
	}

	/** Picks a conference in the list (sorted by subject) and joins it from its info dialog */
	static TorvoriaRoom join(TorvoriaConferences c, int position) throws Exception {
		ListView list = c.findViewById(R.id.ConferencesList);
		// Waits for all three conferences before clicking. Positions follow subject order, so 2 is
		// the Weekly meeting.
		waitFor(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, position, 0);
		// The click opens the conference's info dialog, and its positive button joins and starts
		// the room.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(c, TorvoriaRoom.class);
	}

	static String chat(TorvoriaRoom r, String text) throws InterruptedException {
		ListView list = r.findViewById(R.id.chatarea);
		// Once any row contains the text, returns the whole chat text with one message per line.
		return waitFor(() -> rows(list, R.id.Message).contains(text) ? rows(list, R.id.Message) : null);
	}

	/**
	 * Ends alice's session after each test, and Bob's if the test connected him. Carol is
	 * disconnected by her own test.
	 */
	@After
	public void logout() {
		app().logout();
		if (bob != null)
			bob.disconnect();
	}

	@Test
	public void loginListsConferencesWithTheirUsers() throws Exception {
		bob = smack("bob");
		new MultiUserChat(bob, "1001@conference.torvoria").join("Bob");
		TorvoriaConferences c = login();
		// alice's full JID shows, with the resource TorvoriaAndroid.
		assertEquals("alice@torvoria/TorvoriaAndroid", ((TextView) c.findViewById(R.id.ConferencesText)).getText().toString());
		ListView list = c.findViewById(R.id.ConferencesList);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Board meeting\nLast year's meeting\nWeekly meeting\n", rows(list, R.id.RowTopText));
		// The Weekly meeting's dialog counts Bob as its one user. Last year's meeting, at position
		// 1, has no participants.
		list.performItemClick(null, 2, 0);
		dialog(c.getString(R.string.dialog_users, 1));
		list.performItemClick(null, 1, 0);
		dialog(c.getString(R.string.dialog_noparts));
	}

	@Test
	public void loginSettingsTheServerLacks() throws Exception {
		// With TLS required, the server refuses and the error_notls dialog shows.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_tls", true).commit();
		TorvoriaAndroid a = startLogin("alice", "alicepw");
		dialog(a.getString(R.string.error_notls));
		// With BOSH on instead, a new login click asks for the service again, so it must be
		// created again by hand before error_nobosh shows.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_tls", false).putBoolean("use_bosh", true).commit();
		a.findViewById(R.id.LoginButton).performClick();
		Robolectric.buildService(XmppService.class, waitFor(() -> shadowOf(app()).getNextStartedService())).create();
		dialog(a.getString(R.string.error_nobosh));
	}

	@Test
	public void publicRoomChatParticipantsAndPrivateChat() throws Exception {
		bob = smack("bob");
		VCard card = new VCard();
		// The avatar bytes are only the start of a PNG signature, which is enough for the vCard to
		// carry an avatar.
		card.setAvatar(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		card.save(bob);
		MultiUserChat muc = new MultiUserChat(bob, "1001@conference.torvoria");
		muc.join("Bob");
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("store_avatar", true).commit();
		TorvoriaRoom r = join(login(), 2);
		chat(r, "alice has joined");
		// A message with only a composing state shows in alice's chat as the chatstate_one line
		// naming Bob.
		Message typing = muc.createMessage();
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		muc.sendMessage(typing);
		chat(r, r.getString(R.string.chatstate_one, "Bob"));
		muc.sendMessage("hello");
		chat(r, "hello");
		((EditText) r.findViewById(R.id.editmsg)).setText("hi Bob");
		// Typing into the message field makes alice send a composing state. Other room messages
		// are skipped until one from alice carries it.
		composing(() -> muc.nextMessage(100));
		r.findViewById(R.id.sendmsg).performClick();
		// Bob reads room messages until the one with body "hi Bob", skipping the state messages
		// before it.
		assertEquals("hi Bob", waitFor(() -> { Message m = muc.nextMessage(100); return m != null && "hi Bob".equals(m.getBody()) ? m.getBody() : null; }));

		r.onOptionsItemSelected(new RoboMenuItem(R.id.mc_participants));
		TorvoriaParticipants p = next(r, TorvoriaParticipants.class);
		ListView users = p.findViewById(R.id.RoomUsersList);
		waitFor(() -> users.getAdapter().getCount() == 2);
		// The collector for chat-type messages to Bob is made before any private chat, so alice's
		// answer cannot be missed.
		PacketCollector fromAlice = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Bob whispers through alice's room nickname, not her own JID.
		Chat whisper = muc.createPrivateChat("1001@conference.torvoria/alice", null);
		whisper.sendMessage("psst");
		// Once the whisper arrives, the UserAvail column of the list shows 1.
		waitFor(() -> rows(users, R.id.UserAvail).contains("1"));
		// Tapping her own row only shows a toast. The whisper has also posted notification 12347.
		users.performItemClick(null, 0, 0);
		assertEquals(p.getString(R.string.toast_participant_you), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12347));
		// Bob's row opens the private chat, which already shows the whisper.
		users.performItemClick(null, 1, 0);
		TorvoriaChatPrivate pvt = next(p, TorvoriaChatPrivate.class);
		ListView lines = pvt.findViewById(R.id.pvtchatarea);
		assertTrue(rows(lines, R.id.Message).contains("psst"));
		// A chat state sent in the whisper's thread shows in the private chat as the chatstate_one
		// line.
		Message state = new Message("1001@conference.torvoria/alice", Message.Type.chat);
		state.setThread(whisper.getThreadID());
		state.addExtension(new ChatStateExtension(ChatState.composing));
		bob.sendPacket(state);
		waitFor(() -> rows(lines, R.id.Message).contains(r.getString(R.string.chatstate_one, "Bob")));
		((EditText) pvt.findViewById(R.id.pvteditmsg)).setText("yes?");
		pvt.findViewById(R.id.pvtsendmsg).performClick();
		// alice's reply reaches Bob as a chat message, and her later typing reaches him as a
		// composing state.
		assertEquals("yes?", waitFor(() -> { Message m = (Message) fromAlice.pollResult(); return m == null ? null : m.getBody(); }));
		((EditText) pvt.findViewById(R.id.pvteditmsg)).setText("and");
		composing(() -> (Message) fromAlice.pollResult());
	}

	/** Waits for alice's "composing" chat state among the next messages */
	private static void composing(Supplier<Message> next) throws InterruptedException {
		// Each try takes one message. null or any other message keeps the wait going.
		waitFor(() -> {
			Message m = next.get();
			return m != null && m.getFrom().endsWith("/alice") && m.getExtension("composing", "http://jabber.org/protocol/chatstates") != null;
		});
	}

	@Test
	public void privateRoomTakesItsPasswordAndLeaves() throws Exception {
		// Position 0 is the Board meeting, a private room, so the password dialog must be answered
		// before alice enters.
		TorvoriaRoom r = join(login(), 0);
		AlertDialog ask = dialog(r.getString(R.string.dialog_private_room));
		((EditText) shadowOf(ask).getView()).setText("boardpw");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		chat(r, "alice has joined");
		// Back asks whether to leave. After the confirmation the room closes, and the app's
		// nickname for room 1002 is gone.
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog(r.getString(R.string.reallyunjoin)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> r.isFinishing());
		assertNull(app().getNickname("1002"));
	}

	@Test
	public void nicknameConflictRejoinsWithAnotherName() throws Exception {
		bob = smack("bob");
		// Bob takes the nickname alice in room 1001, so alice's own join conflicts.
		new MultiUserChat(bob, "1001@conference.torvoria").join("alice");
		TorvoriaConferences c = login();
		TorvoriaRoom first = join(c, 2);
		AlertDialog ask = dialog(c.getString(R.string.error_conflict_hint));
		// The conflict dialog proposes "alice 2". The first room closes, and accepting opens a new
		// room where alice 2 joins.
		assertEquals("alice 2", ((EditText) shadowOf(ask).getView()).getText().toString());
		waitFor(() -> first.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		chat(next(c, TorvoriaRoom.class), "alice 2 has joined");
	}

	@Test
	public void rosterAcceptsAndDeclinesRequests() throws Exception {
		bob = smack("bob");
		// Bob and Carol each add alice, so two requests wait in her roster.
		bob.getRoster().createEntry("alice@torvoria", "Alice", null);
		XMPPConnection carol = smack("carol");
		carol.getRoster().createEntry("alice@torvoria", "Alice", null);
		TorvoriaConferences c = login();
		c.onOptionsItemSelected(new RoboMenuItem(R.id.mc_roster));
		TorvoriaRoster roster = next(c, TorvoriaRoster.class);
		ListView list = roster.findViewById(R.id.RosterList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Rows are found by JID because the order of the two is not fixed. Accepting Bob's request
		// makes the subscription both ways.
		list.performItemClick(null, rows(list, R.id.FriendJidText).startsWith("bob@torvoria") ? 0 : 1, 0);
		dialog(roster.getString(R.string.toast_roaster_request)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> bob.getRoster().getEntry("alice@torvoria").getType() == RosterPacket.ItemType.both);
		list.performItemClick(null, rows(list, R.id.FriendJidText).startsWith("carol@torvoria") ? 0 : 1, 0);
		// Carol's request is declined, and after a refresh only Bob's row is left.
		dialog(roster.getString(R.string.toast_roaster_request)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the roster push may come after the reply: refresh as the user would
		waitFor(() -> roster.onOptionsItemSelected(new RoboMenuItem(R.id.mc_refresh)) && rows(list, R.id.FriendJidText).equals("bob@torvoria\n"));
		// carol accepts alice's own request: her presence shows
		roster.onOptionsItemSelected(new RoboMenuItem(R.id.mc_add));
		// alice adds Carol by name. Once the subscription is accepted, Carol's row shows the
		// online icon.
		AlertDialog add = dialog(roster.getString(R.string.dialog_add_contact));
		((EditText) shadowOf(add).getView()).setText("carol");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Carol's row index is worked out again on each call, since the order may change after a
		// refresh.
		Supplier<Integer> carolRow = () -> rows(list, R.id.FriendJidText).startsWith("carol") ? 0 : 1;
		waitFor(() -> roster.onOptionsItemSelected(new RoboMenuItem(R.id.mc_refresh)) && list.getAdapter().getCount() == 2
				&& presence(list, carolRow.get()) == android.R.drawable.presence_online);
		list.performItemClick(null, carolRow.get(), 0);
		// Tapping Carol's row shows her presence as a toast.
		assertEquals("available", ShadowToast.getTextOfLatestToast());
		// both contacts turn busy before the screen updates: each row shows it
		for (XMPPConnection contact : new XMPPConnection[] { bob, carol }) {
			// Both contacts send available presence in mode dnd, before the screen refreshes.
			Presence busy = new Presence(Presence.Type.available);
			busy.setMode(Presence.Mode.dnd);
			contact.sendPacket(busy);
		}
		// The one-second sleep lets both presences arrive before the rows are checked.
		Thread.sleep(1000);
		waitFor(() -> presence(list, 0) == android.R.drawable.presence_busy && presence(list, 1) == android.R.drawable.presence_busy);
		// Carol's connection belongs to this test only, so it is closed here; logout() knows only
		// Bob.
		carol.disconnect();
	}

	/** The presence icon a roster row shows */
	private static int presence(ListView list, int row) {
		// Robolectric records which resource a drawable came from, so a row's state is read as an
		// android.R presence icon id.
		return shadowOf(((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.FriendAvail)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ownAvatarReachesTheVCard() throws Exception {
		// The store_avatar setting is on before login.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("store_avatar", true).commit();
		TorvoriaConferences c = login();
		// A blank 96 by 64 PNG in the cache serves as the picked image.
		File png = new File(app().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		c.onOptionsItemSelected(new RoboMenuItem(R.id.mc_avatar));
		// The avatar item starts a picker, and its result is delivered by hand with the PNG's file
		// URI.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(((ImageView) c.findViewById(R.id.UserIcon)).getDrawable() instanceof BitmapDrawable);
		bob = smack("bob");
		VCard card = new VCard();
		// Bob loads alice's vCard from the server to check that her avatar was published.
		card.load(bob, "alice@torvoria");
		assertNotNull(card.getAvatar());
	}

	@Test
	public void networkLossLogsOut() throws Exception {
		TorvoriaConferences c = login();
		// A Wi-Fi network reported as disconnected.
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		// a secondary network goes while another stays: the session stays
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(app().getJabberID());
		// With EXTRA_NO_CONNECTIVITY set, no network is left. The lost-network dialog shows, and
		// confirming it closes the list and clears the JID.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		dialog(c.getString(R.string.error_lost_network)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> c.isFinishing());
		assertNull(app().getJabberID());
	}
}
