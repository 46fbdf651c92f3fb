package au.fenlaNor.Core;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Handles the connections to peers in the summit. Establishes the connection and
 * records it.
 * 
 */
public class PeerHandler extends Thread {

	private ObjectInputStream ois;

	private ObjectOutputStream oos;

	private Socket sClient;

	private JSCore jsc;

	/**
	 * Constructor Method
	 * 
	 * @param newClient
	 *            The socket used to connect to the peer.
	 * @param newjsc
	 *            The JSCore to use.
	 */
	public PeerHandler(Socket newClient, JSCore newjsc) {
		sClient = newClient;
		jsc = newjsc;
	}

	/**
	 * Performs the peer handshake and registers the peer if it is a summit member
	 * connecting from the address the summit has for it.
	 */
	public void run() {
		try {
			ois = new Globals.PacketInputStream(sClient.getInputStream());

			String sReq = (String) ois.readObject();

			if (sReq.equals(Globals.S_PEERREQ)) {
				Hashtable htMembers = jsc.getSummitInfo().getMembers();

				oos = new ObjectOutputStream(sClient.getOutputStream());

				oos.writeObject(Globals.S_PERREQ);

				Person pNew = (Person) ois.readObject();

				pNew.setIp(sClient.getInetAddress());

				if (htMembers.containsKey(pNew.getUsername())
						&& pNew.getIp().equals(((Person) htMembers.get(pNew.getUsername())).getIp())) {
					jsc.getConnectionManager().addUser(pNew, sClient, ois, oos);
					oos.writeObject(Globals.S_CONNACCEPT);
				}

				else {
					System.err.println("Error: " + pNew.getUsername() + " at " + pNew.getIp() + " not in htMembers");
					oos.writeObject(Globals.S_CONNDECLINE);
				}
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}
}
