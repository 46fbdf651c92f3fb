package com.torvoria.android.sip;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.SipFactory;

import org.junit.Test;

/** Hang-ups of either side against the SIP bridge stand-in that stubs/start.sh starts (127.0.0.2, SIP 5060, scheduler 2346) */
public class TorvoriaJainTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final TorvoriaJain.TorvoriaJainUserListener listener = new TorvoriaJain.TorvoriaJainUserListener() {
		public void success(String ip, int audioPort, int videoPort, boolean cif, String tunnel) { events.add("success"); }
		public void error(int error) { events.add("error " + error); }
		public void terminated() { events.add("terminated"); }
	};

	private TorvoriaJain call(String user, String room) throws Exception {
		// JAIN SIP keeps its stacks by name for the whole JVM, where Robolectric tests may have made one
		SipFactory.getInstance().resetFactory();
		TorvoriaJain jain = TorvoriaJain.getInstance("torvoria", 5060);
		jain.sendInvite(user, room, 40000, false, 40002, true, false, false, listener);
		return jain;
	}

	/** Hanging up while the bridge still rings: the late answer is acknowledged, then the call ended */
	@Test(timeout = 30000)
	public void hangUpWhileRinging() throws Exception {
		BufferedReader watch = BridgeCaller.watch();
		call("carol", "2525").sendBye("carol", "2525");
		BridgeCaller.next(watch, "Joined", "carol");
		BridgeCaller.next(watch, "Left", "carol");
		assertEquals("terminated", events.poll(10, TimeUnit.SECONDS));
	}

	/** The bridge hangs up: the app answers the BYE and the call ends */
	@Test(timeout = 30000)
	public void bridgeHangsUp() throws Exception {
		BufferedReader watch = BridgeCaller.watch();
		call("dave", "2626");
		assertEquals("success", events.poll(10, TimeUnit.SECONDS));
		String userId = BridgeCaller.next(watch, "Joined", "dave");
		Socket kick = new Socket("torvoria", 2346);
		kick.getOutputStream().write(("XconScheduler: Kick\r\nConferenceID: 2626\r\nUserID: " + userId + "\r\n\r\n").getBytes());
		BufferedReader reply = new BufferedReader(new InputStreamReader(kick.getInputStream()));
		reply.readLine();
		assertEquals("Status: 200", reply.readLine());
		assertEquals("terminated", events.poll(10, TimeUnit.SECONDS));
		kick.close();
	}
}
