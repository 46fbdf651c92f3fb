// Stand-in for the conference's fenlaNor polling server (the port the conference names in its
// whiteboard "port" reply or a ReInvite's fenlaNorPktPort): accepts au.fenlaNor.OnlyPolling's
// connections (JSCore.connect2server), answers the handshake with its member table and relays
// packets: to "server" means to every member.
package standin;

import au.fenlaNor.Core.Globals;
import au.fenlaNor.Core.JSPacket;
import au.fenlaNor.Core.Person;
import au.fenlaNor.Server.ServerPacket;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

public class FenlanorServer {
	private final Hashtable<String, Person> members = new Hashtable<>();
	/** Streams of the members' peer connections, by username. */
	private final Map<String, ObjectOutputStream> peers = new Hashtable<>();
	private final ServerSocket ss;

	/** Listens on host:port; port 0 takes a free one. */
	public FenlanorServer(String host, int port) throws Exception {
		Person server = new Person();
		server.setUsername("server");
		members.put("server", server);
		ss = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	public void close() throws Exception {
		ss.close();
	}

	private void serve(Socket s) {
		String user = null;
		ObjectOutputStream oos = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
			String req = (String) ois.readObject();
			oos = new ObjectOutputStream(s.getOutputStream());
			oos.writeObject(Globals.S_PERREQ);
			Person p = (Person) ois.readObject();
			if (req.equals(Globals.S_CONNREQ)) {
				p.setIp(s.getInetAddress());
				members.put(p.getUsername(), p);
				oos.writeObject(Globals.S_CONNACCEPT);
				oos.writeObject(p);
				oos.writeObject(new Hashtable<>(members));
				oos.flush();
				JSPacket jsp = new JSPacket();
				jsp.moduleName = "CORE";
				jsp.modulePacket = new ServerPacket("New User", p);
				relay(jsp, null);
				// the client sends nothing more on this connection: it ends when the client goes
				while (s.getInputStream().read() != -1) {
				}
			} else if (req.equals(Globals.S_PEERREQ) && members.containsKey(p.getUsername())) {
				oos.writeObject(Globals.S_CONNACCEPT);
				oos.flush();
				user = p.getUsername();
				peers.put(user, oos);
				while (true) {
					JSPacket jsp = (JSPacket) ois.readObject();
					relay(jsp, jsp.destination == null || "server".equals(jsp.destination.getUsername()) ? null : jsp.destination.getUsername());
				}
			} else {
				oos.writeObject(Globals.S_CONNDECLINE);
			}
		} catch (Exception e) {
			// the client went
		}
		if (user != null && peers.remove(user, oos))
			members.remove(user);
		try {
			s.close();
		} catch (Exception e) {
		}
	}

	/** Sends the packet to one member's peer connection, or to all when to is null. */
	private void relay(JSPacket jsp, String to) {
		for (Map.Entry<String, ObjectOutputStream> e : peers.entrySet()) {
			if (to != null && !to.equals(e.getKey()))
				continue;
			synchronized (e.getValue()) {
				try {
					e.getValue().writeObject(jsp);
					e.getValue().flush();
				} catch (Exception ex) {
					// that member went
				}
			}
		}
	}

	/** Arguments: port [address, default 127.0.0.2]. */
	public static void main(String[] args) throws Exception {
		FenlanorServer server = new FenlanorServer(args.length > 1 ? args[1] : "127.0.0.2", Integer.parseInt(args[0]));
		System.out.println("fenlaNor polling stand-in on port " + server.getPort());
		Thread.currentThread().join();
	}
}
