/*
 * Runs polls end to end through a local FenlanorServer with OnlyPolling clients in the same room.
 * Each client has an Events listener that turns every callback into one line in a blocking queue,
 * and the test compares those lines in the order they arrive. The checks cover a poll reaching
 * both its creator and a member, the counting of answers, an error packet fed in locally, a packet
 * cast to chosen members, a stopped poll ignoring answers, and stopping a poll when no server can
 * be reached.
 */
package au.fenlaNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.fenlaNor.Core.JSPacket;
import au.fenlaNor.Modules.Polling.PollDataPacket;
import au.fenlaNor.Modules.Polling.Polling;
import au.fenlaNor.Modules.Polling.PollingEventListener;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import standin.FenlanorServer;

public class OnlyPollingTest {

	/** Writes each event it gets as one line. */
	static class Events implements PollingEventListener {
		/**
		 * A blocking queue lets the test wait for callbacks that other threads fire.
		 */
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();

		public void pollCreatedReceived(boolean multiple, String question, String[] options, String creator) {
			got.add("created " + multiple + " " + question + " " + Arrays.toString(options) + " by " + creator);
		}

		public void pollResultReceived(String question, Map<String, Integer> result, int voters, int votesTaken) {
			// The TreeMap sorts options by name, so the line does not depend on the map's order,
			// e.g. "{none=0, pizza=0, soup=1}", followed by votesTaken/voters.
			got.add("result " + question + " " + new TreeMap<>(result) + " " + votesTaken + "/" + voters);
		}

		public void pollErrorReceived() {
			got.add("error");
		}

		String next() throws InterruptedException {
			// Gives null after 5 seconds with nothing queued, so assertEquals fails instead of
			// blocking forever.
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void pollIsCreatedAnsweredAndCounted() throws Exception {
		// Port 0 lets the server pick a free port, which the clients then read through getPort.
		FenlanorServer server = new FenlanorServer("127.0.0.2", 0);
		OnlyPolling alice = new OnlyPolling("torvoria", "alice", "room", server.getPort());
		Events aliceEvents = new Events();
		alice.addListener(aliceEvents);
		OnlyPolling bob = new OnlyPolling("torvoria", "bob", "room", server.getPort());
		Events bobEvents = new Events();
		bob.addListener(bobEvents);

		alice.newPoll("alice", false, "Lunch?", new String[] {"pizza", "soup", "none"}, "60s");
		String created = "created false Lunch? [pizza, soup, none] by alice";
		assertEquals(created, aliceEvents.next());
		assertEquals(created, bobEvents.next());

		// an option the poll doesn't have is left out of the count
		bob.answerPoll(new String[] {"soup", "cake"}, "alice");
		// Only "soup" is counted, because "cake" is not one of the poll's options.
		String result = "result Lunch? {none=0, pizza=0, soup=1} 1/1";
		assertEquals(result, aliceEvents.next());
		assertEquals(result, bobEvents.next());

		JSPacket error = new JSPacket();
		error.moduleName = Polling.getModuleName();
		error.modulePacket = new PollDataPacket();
		((PollDataPacket) error.modulePacket).setPacketType(PollDataPacket.PACKET_ERROR);
		// The packet is passed straight into the second client's Polling module, without going
		// through the server.
		bob.getProfile().getJSCore().getModule(Polling.getModuleName()).receivePacket(error);
		assertEquals("error", bobEvents.next());

		// a packet cast to several members reaches each of them
		OnlyPolling carol = new OnlyPolling("torvoria", "carol", "room", server.getPort());
		Events carolEvents = new Events();
		carol.addListener(carolEvents);
		JSPacket cast = new JSPacket();
		cast.moduleName = Polling.getModuleName();
		cast.modulePacket = new PollDataPacket();
		((PollDataPacket) cast.modulePacket).setQuestion("Tea?");
		alice.getProfile().getJSCore().getModule(Polling.getModuleName()).vectorCastPacket(cast,
				new Vector<>(Arrays.asList(bob.getProfile().getJSCore().getMe(), carol.getProfile().getJSCore().getMe())));
		// The packet sets only the question, so the line shows multiple as false, no options and a
		// null creator.
		assertEquals("created false Tea? [] by null", bobEvents.next());
		assertEquals("created false Tea? [] by null", carolEvents.next());

		// a poll its creator stopped counts no more answers
		alice.newPoll("alice", false, "Cake?", new String[] {"yes", "no"}, null);
		assertEquals("created false Cake? [yes, no] by alice", aliceEvents.next());
		alice.stopPoll();
		Polling alicePolling = (Polling) alice.getProfile().getJSCore().getModule(Polling.getModuleName());
		// Waits up to 5 seconds (50 × 100 ms) for the created poll to clear, so the answer below
		// is sent only after the stop has been applied.
		for (int i = 0; i < 50 && alicePolling.getCreatedPoll() != null; i++)
			Thread.sleep(100);
		bob.answerPoll(new String[] {"yes"}, "alice");
		// Any event arriving within one second would mean the stopped poll still counted an
		// answer.
		assertNull(aliceEvents.got.poll(1, TimeUnit.SECONDS));

		alice.shutdown();
		bob.shutdown();
		carol.shutdown();
		server.close();

		// with no server to reach, stopping fails not
		ServerSocket none = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
		// The socket is bound and then closed at once, which leaves a port that nobody listens on.
		none.close();
		OnlyPolling alone = new OnlyPolling("torvoria", "dave", "room", none.getLocalPort());
		// stopPoll and shutdown must return without throwing even though no connection exists.
		alone.stopPoll();
		alone.shutdown();
	}
}
