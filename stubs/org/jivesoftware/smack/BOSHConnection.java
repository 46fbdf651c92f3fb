// Stands in for smack's BOSHConnection (smack-bosh), which no served 3.x version of smack has.
// It offers no transport: the app stops with LOGIN_NOBOSH before it would build one.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * A connection over BOSH; this stand-in never connects.
 */
public class BOSHConnection extends Connection {

	public BOSHConnection(BOSHConfiguration config) {
		super(config);
	}

	public String getUser() { return null; }
	public String getConnectionID() { return null; }
	public boolean isConnected() { return false; }
	public boolean isAuthenticated() { return false; }
	public boolean isAnonymous() { return false; }
	public boolean isSecureConnection() { return false; }
	public boolean isUsingCompression() { return false; }
	public void connect() throws XMPPException { throw new XMPPException("BOSH is not available"); }
	public void login(String username, String password, String resource) throws XMPPException { throw new XMPPException("BOSH is not available"); }
	public void loginAnonymously() throws XMPPException { throw new XMPPException("BOSH is not available"); }
	public void sendPacket(Packet packet) { }
	public Roster getRoster() { return null; }
	public void disconnect(Presence presence) { }

}
