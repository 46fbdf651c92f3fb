package com.torvoria.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvoria.android.MainHandler;
import com.torvoria.android.R;
import com.torvoria.android.TorvoriaAndroid;
import com.torvoria.android.TorvoriaConferences;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The XMPP jobs from the app's start, against Prosody and the conference components' stand-in (bash stubs/start.sh) */
@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest {

	private static MainHandler app() {
		return (MainHandler) RuntimeEnvironment.getApplication();
	}

	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Logs in on the login screen; Android's service manager part (creating the started service) is done here */
	private static TorvoriaConferences login(String user, String password) throws Exception {
		System.out.println("T0 " + System.currentTimeMillis());
		TorvoriaAndroid a = Robolectric.buildActivity(TorvoriaAndroid.class).setup().get();
		a.findViewById(R.id.PreLogin).performClick();
		((EditText) a.findViewById(R.id.LoginUsernameEdit)).setText(user);
		((EditText) a.findViewById(R.id.LoginPasswordEdit)).setText(password);
		((EditText) a.findViewById(R.id.LoginServerEdit)).setText("torvoria");
		System.out.println("T1 " + System.currentTimeMillis());
		a.findViewById(R.id.LoginButton).performClick();
		System.out.println("T2 " + System.currentTimeMillis());
		Robolectric.buildService(XmppService.class, waitFor(() -> shadowOf(app()).getNextStartedService())).create();
		System.out.println("T3 " + System.currentTimeMillis());
		Intent next = waitFor(() -> shadowOf(a).getNextStartedActivity());
		assertEquals(TorvoriaConferences.class.getName(), next.getComponent().getClassName());
		System.out.println("T4 " + System.currentTimeMillis());
		return Robolectric.buildActivity(TorvoriaConferences.class, next).setup().get();
	}

	@After
	public void logout() {
		app().logout();
	}

	@Test
	public void loginListsConferences() throws Exception {
		TorvoriaConferences c = login("alice", "alicepw");
		assertEquals("alice@torvoria/TorvoriaAndroid", ((TextView) c.findViewById(R.id.ConferencesText)).getText().toString());
		System.out.println("T5 " + System.currentTimeMillis());
		ListView list = c.findViewById(R.id.ConferencesList);
		waitFor(() -> list.getAdapter().getCount() == 3);
		TextView subject = list.getAdapter().getView(0, null, list).findViewById(R.id.RowTopText);
		assertEquals("Board meeting", subject.getText().toString());
	}
}
