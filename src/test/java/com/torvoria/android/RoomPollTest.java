/*
 * A poll sent by a second client through a local server reaches the room's chat, which shows it as
 * a dialog titled with the question. Answering the dialog sends a vote back, and the results
 * dialog that follows shows the tally. The room is opened with the fields a login would set, and
 * the chat is given the server's port before the chair posts anything. Each of the two rounds
 * waits for its own question, so a dialog left from the round before is never taken for the new
 * one.
 */
package com.torvoria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.fenlaNor.OnlyPolling;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.FenlanorServer;

/** The room's chat answers a poll that comes over the fenlaNor port and shows its results */
@RunWith(RobolectricTestRunner.class)
public class RoomPollTest {

	/** Runs the main looper until the value is there */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// About 100 rounds of 50 ms, so roughly five seconds before it fails. Only null keeps it
		// waiting, which is why the lambdas below return the dialog or null rather than a boolean.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null)
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@Test
	public void pollDialogAnswersAndResultsShow() throws Exception {
		// Port 0 is passed here, so the port actually used is read back with getPort for both the
		// room and the chair.
		FenlanorServer server = new FenlanorServer("127.0.0.2", 0);
		MainHandler app = (MainHandler) RuntimeEnvironment.getApplication();
		app.enableMedia("poll");
		// what a login leaves
		ReflectionHelpers.setField(app, "server", "torvoria");
		ReflectionHelpers.setField(app, "username", "alice");
		Intent i = new Intent(app, TorvoriaRoom.class).putExtra("room", "r1").putExtra("subject", "Weekly");
		TorvoriaRoom r = Robolectric.buildActivity(TorvoriaRoom.class, i).setup().get();
		r.mChat.onXmppFenlanorPort(server.getPort());

		OnlyPolling chair = new OnlyPolling("torvoria", "chair", "r1", server.getPort());
		// OK as shown votes the option shown checked; a tap on another votes that one alone
		for (int tap = 0; tap < 2; tap++) {
			String question = "Lunch " + tap + "?";
			chair.newPoll("chair", false, question, new String[] { "pizza", "soup" }, null);
			AlertDialog poll = waitFor(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && question.equals(shadowOf(d).getTitle().toString()) ? d : null;
			});
			if (tap == 1)
				shadowOf(poll).clickOnItem(1);
			poll.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			Dialog results = waitFor(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.findViewById(R.id.PollResults) != null
						&& question.equals(((TextView) d.findViewById(R.id.PollQuestion)).getText().toString()) ? d : null;
			});
			assertEquals("1 of 1 voted", ((TextView) results.findViewById(R.id.PollVotes)).getText().toString());
			LinearLayout options = results.findViewById(R.id.PollResults);
			String shown = "";
			for (int n = 0; n < options.getChildCount(); n++)
				shown += ((TextView) options.getChildAt(n).findViewById(R.id.PollText)).getText() + " "
						+ ((TextView) options.getChildAt(n).findViewById(R.id.PollPercent)).getText() + ";";
			// Alice is the only voter, so her choice gets 100%: pizza in round 0 and soup in round
			// 1. The rows may come in either order, so the expected text follows whichever option
			// the dialog put first.
			String pizza = "pizza " + (tap == 0 ? "100%;" : "0%;"), soup = "soup " + (tap == 0 ? "0%;" : "100%;");
			assertEquals(shown.startsWith("soup") ? soup + pizza : pizza + soup, shown);
		}

		r.finish();
		chair.shutdown();
		server.close();
	}
}
