package au.fenlaNor;

import static org.junit.Assert.assertEquals;

import au.fenlaNor.Core.JSPacket;
import au.fenlaNor.Modules.Polling.PollDataPacket;
import au.fenlaNor.Modules.Polling.Polling;
import au.fenlaNor.Modules.Polling.PollingEventListener;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import standin.FenlanorServer;

public class OnlyPollingTest {

	/** Writes each event it gets as one line. */
	static class Events implements PollingEventListener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();

		public void pollCreatedReceived(boolean multiple, String question, String[] options, String creator) {
			got.add("created " + multiple + " " + question + " " + Arrays.toString(options) + " by " + creator);
		}

		public void pollResultReceived(String question, Map<String, Integer> result, int voters, int votesTaken) {
			got.add("result " + question + " " + new TreeMap<>(result) + " " + votesTaken + "/" + voters);
		}

		public void pollErrorReceived() {
			got.add("error");
		}

		String next() throws InterruptedException {
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void pollIsCreatedAnsweredAndCounted() throws Exception {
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
		String result = "result Lunch? {none=0, pizza=0, soup=1} 1/1";
		assertEquals(result, aliceEvents.next());
		assertEquals(result, bobEvents.next());

		JSPacket error = new JSPacket();
		error.moduleName = Polling.getModuleName();
		error.modulePacket = new PollDataPacket();
		((PollDataPacket) error.modulePacket).setPacketType(PollDataPacket.PACKET_ERROR);
		bob.getProfile().getJSCore().getModule(Polling.getModuleName()).receivePacket(error);
		assertEquals("error", bobEvents.next());

		alice.shutdown();
		bob.shutdown();
		server.close();
	}
}
