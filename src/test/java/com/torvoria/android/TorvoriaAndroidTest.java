/*
 * Builds the launcher and settings activities and steps through them with clicks, Back presses,
 * menu selections and dialog buttons. Each answer is read from the latest alert dialog or from the
 * activity started next. Each test starts on a fresh install, so the first-run welcome is among
 * the dialogs shown. message reads only the latest dialog, so each check sees whichever dialog
 * came last.
 */
package com.torvoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's screens, its menu, the first-run welcome and the settings screen */
@RunWith(RobolectricTestRunner.class)
public class TorvoriaAndroidTest {

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void back(TorvoriaAndroid a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void screens() {
		TorvoriaAndroid a = Robolectric.buildActivity(TorvoriaAndroid.class).setup().get();
		ViewFlipper flipper = a.findViewById(R.id.mainContent);
		assertEquals(0, flipper.getDisplayedChild());
		// Children of the main flipper: 0 is the start screen, 1 login, 2 event and 3 request.
		// Each Pre button opens its child, and Back returns to 0.
		a.findViewById(R.id.PreLogin).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		// Login with empty fields stops at the missing-data alert instead of connecting.
		a.findViewById(R.id.LoginButton).performClick();
		assertEquals(a.getString(R.string.error_missing), message());
		back(a);
		a.findViewById(R.id.PreEvent).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		Spinner type = a.findViewById(R.id.Spinner01);
		assertEquals("Event number", type.getSelectedItem());
		assertEquals(3, type.getCount());
		back(a);
		a.findViewById(R.id.PreRequest).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals(a.getString(R.string.app_choose_ietf_wait), ((TextView) a.findViewById(R.id.agendaTitle)).getText().toString());
		back(a);
		assertEquals(0, flipper.getDisplayedChild());
		// Back on the start screen asks before quitting. Only the positive button finishes the
		// activity, once its message has run on the looper.
		back(a);
		assertEquals(a.getString(R.string.reallyquit), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstRunOpensSettings() {
		TorvoriaAndroid a = Robolectric.buildActivity(TorvoriaAndroid.class).setup().get();
		// A fresh install shows the first-run alert, and its yes starts the settings screen.
		assertEquals(a.getString(R.string.error_first), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TorvoriaSettings.class.getName(), next.getComponent().getClassName());

		TorvoriaSettings s = Robolectric.buildActivity(TorvoriaSettings.class, next).setup().get();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(s);
		// Settings fills in its defaults when it opens: store_login on and net_pref "3". The
		// values changed just below are put back by the defaults item.
		assertTrue(p.getBoolean("store_login", false));
		assertEquals("3", p.getString("net_pref", null));
		p.edit().putString("net_pref", "1").putBoolean("use_tls", true).commit();
		Menu menu = new RoboMenu(s);
		s.onCreateOptionsMenu(menu);
		s.onOptionsItemSelected(menu.findItem(R.id.ms_defaults));
		assertEquals("3", p.getString("net_pref", null));
		assertEquals(false, p.getBoolean("use_tls", true));
		s.onOptionsItemSelected(menu.findItem(R.id.ms_about));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Quit finishes the settings screen at once, while the launcher's quit only asks first.
		s.onOptionsItemSelected(menu.findItem(R.id.ms_quit));
		assertTrue(s.isFinishing());
	}

	@Test
	public void menu() {
		TorvoriaAndroid a = Robolectric.buildActivity(TorvoriaAndroid.class).setup().get();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.ml_about));
		TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.AboutText);
		// The about text holds the version formatted into about_version, here 1.5.
		assertTrue(about.getText().toString().contains(a.getString(R.string.about_version, "1.5")));
		a.onOptionsItemSelected(menu.findItem(R.id.ml_settings));
		assertEquals(TorvoriaSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onOptionsItemSelected(menu.findItem(R.id.ml_quit));
		assertEquals(a.getString(R.string.reallyquit), message());
	}
}
