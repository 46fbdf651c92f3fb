/*
 * Starts one JSServer summit for all the tests, with a connected host core. It checks that a
 * summit-info request sent to loopback is answered with the summit's name and members. It also
 * checks that a member is booted once its socket closes, whether the server side or the client
 * closes it.
 */
package au.fenlaNor.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.fenlaNor.Core.JSCore;
import au.fenlaNor.Core.Person;
import au.fenlaNor.Core.SummitInfo;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JSServerTest {
	static JSServer jss;

	static JSCore core(String user, SummitInfo si) {
		Person p = new Person();
		p.setUsername(user);
		// Port 0 is passed on to JSCore as given, with the core bound to loopback.
		return new JSCore(si, p, "127.0.0.1", 0);
	}

	@BeforeClass
	public static void startSummit() {
		jss = new JSServer("summit", null, "a test summit", "host");
		JSCore host = core("host", jss.getSummitInfo());
		host.setServer(jss);
		assertTrue(host.Connect());
	}

	@AfterClass
	public static void dispose() {
		jss.dispose();
	}

	@Test
	public void summitInfoRequestIsAnswered() {
		Vector found = new Vector();
		SummitInfo ask = new SummitInfo();
		// run asks the summit at this address for its info and adds each answer to found, so the
		// first element is this server's reply.
		ask.setSummitAddress(InetAddress.getLoopbackAddress());
		ask.setToAdd(found);
		ask.run();
		SummitInfo si = (SummitInfo) found.get(0);
		assertEquals("summit", si.getSummitName());
		assertTrue(si.getMembers().containsKey("host"));
	}

	@Test
	public void peerIsBootedWhenItsSocketCloses() throws Exception {
		JSCore peer = core("peer", new SummitInfo("summit", "", InetAddress.getLoopbackAddress(), false, null));
		assertTrue(peer.Connect());
		assertTrue(jss.getSummitInfo().getMembers().containsKey("peer"));

		((Socket) jss.getSockets().get("peer")).close();
		// Polls for up to 5 seconds, because the disconnect watcher checks its sockets only about
		// once a second.
		for (int i = 0; i < 50 && jss.getSummitInfo().getMembers().containsKey("peer"); i++)
			Thread.sleep(100);
		assertFalse(jss.getSummitInfo().getMembers().containsKey("peer"));

		// a peer that disconnects closes its connections, and is booted too
		JSCore leaver = core("leaver", new SummitInfo("summit", "", InetAddress.getLoopbackAddress(), false, null));
		assertTrue(leaver.Connect());
		assertTrue(jss.getSockets().containsKey("leaver"));
		leaver.disconnect();
		for (int i = 0; i < 50 && jss.getSockets().containsKey("leaver"); i++)
			Thread.sleep(100);
		assertFalse(jss.getSockets().containsKey("leaver"));
		assertFalse(jss.getSummitInfo().getMembers().containsKey("leaver"));
	}
}
