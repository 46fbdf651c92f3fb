package com.torvoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.torvoria.android.sip.BridgeCaller;
import com.torvoria.android.sip.audio.AudioHandlerTest;
import com.torvoria.android.sip.audio.codecs.UlawCodec;
import com.torvoria.android.xmpp.XmppJobsTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.sip.SipFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAudioRecord;

/** The room's audio and video jobs from the app's start, against the stand-ins that stubs/start.sh starts */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioHandlerTest.PlayedTrack.class)
public class MediaJobsTest {
	private ActivityController<TorvoriaRoom> room;
	private BridgeCaller bob;

	private static MainHandler app() {
		return (MainHandler) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the value is there (not null, not false) */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Answers yes to the shown dialog that asks this */
	private static void yes(int message) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(message);
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					return ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			return false;
		});
		// the button's message runs on the main looper
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int icon(TorvoriaRoom r, int button) {
		return shadowOf(((ImageButton) r.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	/** Logs alice in, opens the conference's room (number as id) and its a/v part: SIP or RTSP */
	private TorvoriaRoom open(String number, int part) throws Exception {
		// JAIN SIP keeps its stacks by name for the whole JVM, which the test sandboxes share
		SipFactory.getInstance().resetFactory();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				Arrays.fill(buffer, offset, offset + size, (short) 1000);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		XmppJobsTest.login();
		// the conference list names the bridge
		waitFor(() -> app().getAsteriskServer());
		Intent i = new Intent(app(), TorvoriaRoom.class).putExtra("room", number).putExtra("subject", "Media").putExtra("public", true);
		room = Robolectric.buildActivity(TorvoriaRoom.class, i).setup();
		TorvoriaRoom r = room.get();
		r.findViewById(R.id.sipGo).performClick();
		r.findViewById(part).performClick();
		return r;
	}

	/** Calls with the call button and waits for the answer */
	private static void call(TorvoriaRoom r) throws InterruptedException {
		r.findViewById(R.id.ButtonChiama).performClick();
		yes(R.string.dialog_enablevoip);
		waitFor(() -> icon(r, R.id.ButtonChiama) == R.drawable.dial_decline);
	}

	@After
	public void leave() throws Exception {
		// a call left up would keep its recorder running into the next test
		if (room != null && icon(room.get(), R.id.ButtonChiama) == R.drawable.dial_decline) {
			room.get().findViewById(R.id.ButtonChiama).performClick();
			yes(R.string.dialog_disablevoip);
			waitFor(() -> !room.get().findViewById(R.id.ImageButtonMic).isEnabled());
		}
		if (room != null)
			room.pause().stop().destroy();
		app().logout();
		if (bob != null)
			bob.hangUp();
	}

	/** Alice calls and hears another caller (he hears her once she has the floor: micFloorAndHold), the speaker goes on and off, she hangs up */
	@Test
	public void callSpeakerHangUp() throws Exception {
		TorvoriaRoom r = open("1101", R.id.goSip);
		bob = new BridgeCaller("1101");
		BufferedReader watch = BridgeCaller.watch();
		call(r);
		short[] expected = new short[160];
		Arrays.fill(expected, UlawCodec.decodeFast(UlawCodec.encodeFast((short) -2000)));
		boolean played = false;
		for (int i = 0; i < 100 && !played; i++) {
			bob.say((short) -2000);
			short[] samples = AudioHandlerTest.PlayedTrack.played.poll(40, TimeUnit.MILLISECONDS);
			played = samples != null && Arrays.equals(expected, samples);
		}
		assertTrue(played);

		AudioManager audio = (AudioManager) r.getSystemService(Context.AUDIO_SERVICE);
		r.findViewById(R.id.ImageButtonSpeaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.icon_speaker_on, icon(r, R.id.ImageButtonSpeaker));
		r.findViewById(R.id.ImageButtonSpeaker).performClick();
		assertFalse(audio.isSpeakerphoneOn());

		r.findViewById(R.id.ButtonChiama).performClick();
		yes(R.string.dialog_disablevoip);
		BridgeCaller.next(watch, "Left", "alice");
		waitFor(() -> !r.findViewById(R.id.ImageButtonMic).isEnabled());
		assertEquals(R.drawable.dial_answer, icon(r, R.id.ButtonChiama));
	}

	/** The conference's ReInvite brings the floor server (a room number past 2^31): the mic takes and gives back the audio floor; hold stops the media at the bridge */
	@Test
	public void micFloorAndHold() throws Exception {
		TorvoriaRoom r = open("3000001102", R.id.goSip);
		bob = new BridgeCaller("3000001102");
		call(r);
		// the component's ReInvite push for alice's join at the bridge brings the floor server: muted once it says hello
		waitFor(() -> r.getString(R.string.toast_callstarted).equals(ShadowToast.getTextOfLatestToast()));
		bob.awaitHeard((short) 0);
		r.findViewById(R.id.ImageButtonMic).performClick();
		waitFor(() -> icon(r, R.id.ImageButtonMic) == R.drawable.icon_mic_on);
		bob.awaitHeard((short) 1000);

		r.findViewById(R.id.ImageButtonHold).performClick();
		assertFalse(bob.hearsWithin(500));
		r.findViewById(R.id.ImageButtonHold).performClick();
		bob.awaitHeard((short) 1000);

		// the center key gives it back too
		r.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		waitFor(() -> icon(r, R.id.ImageButtonMic) == R.drawable.icon_mic_off);
		bob.awaitHeard((short) 0);

		// a second call hears from the floor server once
		r.findViewById(R.id.ButtonChiama).performClick();
		yes(R.string.dialog_disablevoip);
		waitFor(() -> !r.findViewById(R.id.ImageButtonMic).isEnabled());
		ShadowToast.reset();
		call(r);
		waitFor(() -> ShadowToast.showedToast(r.getString(R.string.toast_callstarted)));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Tapping the video view shows the bridge's H.263 stream */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void video() throws Exception {
		TorvoriaRoom r = open("1103", R.id.goSip);
		call(r);
		View video = ((LinearLayout) r.findViewById(R.id.Video)).getChildAt(0);
		Bitmap logo = draw(video);
		video.performClick();
		yes(R.string.dialog_enablevideo);
		waitFor(() -> !draw(video).sameAs(logo));
	}

	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(176, 144, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The room's Streaming push gives the RTSP stream: start plays its A-law audio, stop tears it down */
	@Test
	public void rtsp() throws Exception {
		TorvoriaRoom r = open("1104", R.id.goRtsp);
		Button start = r.findViewById(R.id.startRtsp);
		AudioHandlerTest.PlayedTrack.played.clear();
		// available once the room's push has come
		waitFor(() -> {
			start.performClick();
			return !start.getText().toString().equals(r.getString(R.string.rtspstart));
		});
		short[] tone = AudioHandlerTest.PlayedTrack.played.poll(10, TimeUnit.SECONDS);
		assertTrue(tone != null && tone[0] != tone[4]);
		waitFor(() -> start.isEnabled());
		start.performClick();
		waitFor(() -> start.getText().toString().equals(r.getString(R.string.rtspstart)));
		// leaving the room while the stream plays tears it down: no connection to the server stays
		start.performClick();
		waitFor(() -> start.isEnabled() && rtspOpen());
		room.pause().stop().destroy();
		room = null;
		waitFor(() -> !rtspOpen());
	}

	/** Whether a TCP connection to the RTSP server (port 8554, 0x216A) is established, as Linux lists them */
	private static boolean rtspOpen() {
		try {
			return Stream.concat(Files.readAllLines(Paths.get("/proc/net/tcp")).stream(), Files.readAllLines(Paths.get("/proc/net/tcp6")).stream())
					.map(l -> l.trim().split("\\s+")).anyMatch(f -> f[2].endsWith(":216A") && f[3].equals("01"));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
