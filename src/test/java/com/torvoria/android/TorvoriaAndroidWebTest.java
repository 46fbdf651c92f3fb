/*
 * Robolectric tests of the login activity TorvoriaAndroid that let it reach real network services
 * started outside the JVM, so waits run on the wall clock. start seeds two preferences and
 * launches the activity. until polls a condition while idling the main looper, so results that
 * background threads post back are delivered. dialog and string look up shown dialogs and
 * formatted resources for the checks. The tests cover meeting info and its cache, the agenda and
 * its session states, an event link, joining an event by code, input mistakes, the update notice
 * and autologin after a restart.
 */
package com.torvoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.torvoria.android.helper.AvatarsCache;
import com.torvoria.android.helper.Database;
import com.torvoria.android.xmpp.XmppService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The login screen's jobs over the web, against the stand-ins that stubs/start.sh starts */
@RunWith(RobolectricTestRunner.class)
public class TorvoriaAndroidWebTest {

	/**
	 * The preferences are committed synchronously before setup(), which runs create, start and
	 * resume, so the activity reads them on its first pass. A null intent is a plain launch.
	 */
	private static ActivityController<TorvoriaAndroid> start(Intent intent, boolean autologin) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("store_login", false).putBoolean("autologin", autologin).commit();
		return Robolectric.buildActivity(TorvoriaAndroid.class, intent).setup();
	}

	/**
	 * Up to 300 rounds of 50 ms give about 15 seconds. Each round idles the main looper so posted
	 * callbacks run. The closing assert fails the test when time runs out.
	 */
	private static void until(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Matches a dialog by its message text against the resource string and returns the first match
	 * in the shown list, or null. String.valueOf turns a missing message into "null", so dialogs
	 * without a message are skipped instead of throwing.
	 */
	private static AlertDialog dialog(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		for(Dialog d : ShadowDialog.getShownDialogs()) {
			if(d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog)d).getMessage())))
				return (AlertDialog)d;
		}
		return null;
	}

	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void meetingInfoAndFlag() throws Exception {
		TorvoriaAndroid a = start(null, false).get();
		Button req = a.findViewById(R.id.PreRequest);
		// The left compound drawable appearing is the sign that the meeting data arrived; the text
		// is checked only after that.
		until(() -> req.getCompoundDrawables()[0] != null);
		assertTrue(req.getText().toString().contains("IETF 126"));
		assertNotNull(AvatarsCache.getInstance().getCachedAvatar("flag@flags-AT/torvoria"));
		/* The next start sends the stored ETag and takes the meeting from the cache */
		PreferenceManager.getDefaultSharedPreferences(a).edit().remove("current_ietf_name").commit();
		// The first start stored an ETag for the meeting URL. The second activity below must show
		// the meeting although the stored name was removed.
		assertNotNull(Database.getInstance().getETag("http://main.videocall.example/ietf-meeting.json"));
		Button req2 = start(null, false).get().findViewById(R.id.PreRequest);
		until(() -> req2.getText().toString().contains("IETF 126"));
	}

	@Test
	public void agendaAndJoinSession() throws Exception {
		TorvoriaAndroid a = start(null, false).get();
		ListView list = a.findViewById(R.id.Agenda);
		// Waits until all seven agenda rows, dates and sessions together, are loaded.
		until(() -> list.getAdapter().getCount() == 7);
		/* Each visit to the agenda offers again the session that is on */
		ShadowDialog.reset();
		a.findViewById(R.id.PreRequest).performClick();
		a.findViewById(R.id.PreRequest).performClick();
		// After two clicks, idling shows both offers, so two dialogs are counted and the flipper
		// stays on child 3.
		ShadowLooper.idleMainLooper();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(3, ((ViewFlipper)a.findViewById(R.id.mainContent)).getDisplayedChild());
		/* Dates and sessions: yesterday's is over, today's are on, tomorrow's not yet */
		int[] icons = { 0, R.drawable.red_red, 0, R.drawable.green, R.drawable.green, 0, R.drawable.red };
		for(int i = 0; i < icons.length; i++) {
			// A row without a RowIcon view counts as 0, matching the date rows in the expected
			// array.
			ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.RowIcon);
			assertEquals(icons[i], icon == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// Position and id are passed equal. Each click is checked through the latest toast it
		// leaves: too late, too soon, something missing, then the joinable session.
		list.performItemClick(null, 1, 1);
		assertEquals(string(R.string.error_ietf_toolate), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 6, 6);
		assertEquals(string(R.string.error_ietf_toosoon), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 4, 4);
		assertEquals(string(R.string.app_choose_ietf_missing), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 3, 3);
		AlertDialog join = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.dialog_ietf_happening, "Plenary"), shadowOf(join).getMessage().toString());
		// Accepting the offer fills the event form with type 2 and the meeting's code.
		join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEventScreen(a, 2, "ietf126");
	}

	/**
	 * Checks that the flipper shows the event form (child 2) with this type, code and server.
	 */
	private static void assertEventScreen(TorvoriaAndroid a, int type, String code) {
		assertEquals(2, ((ViewFlipper)a.findViewById(R.id.mainContent)).getDisplayedChild());
		assertEquals(type, ((Spinner)a.findViewById(R.id.Spinner01)).getSelectedItemPosition());
		assertEquals(code, ((EditText)a.findViewById(R.id.AccessCode)).getText().toString());
		assertEquals("torvoria", ((EditText)a.findViewById(R.id.EventServer)).getText().toString());
	}

	@Test
	public void eventLink() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videocall.example/join4711"));
		// The code is the part of the link's path after "join", and the type is 0.
		assertEventScreen(start(view, false).get(), 0, "4711");
	}

	private static void join(TorvoriaAndroid a, String code, String name) {
		((EditText)a.findViewById(R.id.AccessCode)).setText(code);
		((EditText)a.findViewById(R.id.FullName)).setText(name);
		((EditText)a.findViewById(R.id.MailAddress)).setText("guest@example.org");
		((EditText)a.findViewById(R.id.EventServer)).setText("torvoria");
		((Spinner)a.findViewById(R.id.Spinner01)).setSelection(0);
		// Idling lets anything the spinner selection posts run before the join button is pressed.
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.EventButton).performClick();
	}

	@Test
	public void eventJoinByCode() throws Exception {
		TorvoriaAndroid a = start(null, false).get();
		join(a, "4711", "Tom & Jerry");
		List<ServiceController<XmppService>> xmpp = new ArrayList<>();
		until(() -> {
			/* Robolectric leaves a started service to the test: create it as the system would */
			Intent service = shadowOf(a.getApplication()).getNextStartedService();
			if(service != null)
				xmpp.add(Robolectric.buildService(XmppService.class, service).create().startCommand(0, 1));
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		// Assumes at least one service start was seen. Destroying it stops the XMPP work before
		// the next activity is checked.
		xmpp.get(0).destroy();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TorvoriaConferences.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("event", false));
		// The application object keeps what the join set up: the name, the room to join and the
		// media choice, which here is audio without video.
		MainHandler handler = (MainHandler)a.getApplication();
		assertEquals("Tom & Jerry", handler.getName());
		assertEquals("1001", handler.getAutojoin());
		assertTrue(handler.isAudioEnabled() && !handler.isVideoEnabled());
	}

	@Test
	public void eventJoinMistakes() throws Exception {
		TorvoriaAndroid a = start(null, false).get();
		join(a, "1999", "Tom");
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The event is over"));
		join(a, "1", "Tom");
		until(() -> string(R.string.toast_eventerror).equals(ShadowToast.getTextOfLatestToast()));
		join(a, "4711", "");
		// The empty name is refused at once with a dialog, so no wait is needed.
		assertNotNull(dialog(R.string.error_missing));
	}

	@Test
	public void updateCheck() throws Exception {
		start(null, false);
		until(() -> dialog(R.string.about_update_app) != null);
	}

	@Test
	public void noAutologinAfterRestart() throws Exception {
		ActivityController<TorvoriaAndroid> c = start(null, true);
		// With autologin on and nothing stored, setup already reports the missing input. A restart
		// and resume must not do it again.
		assertNotNull(dialog(R.string.error_missing));
		ShadowDialog.reset();
		c.pause().stop().restart().resume();
		assertEquals(null, dialog(R.string.error_missing));
	}
}
