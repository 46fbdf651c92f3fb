package au.fenlaNor.Core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * This class creates a JSCore from a username, summit name
 * and server address, which then allows you to use the Summit
 * 
 */
public class Profile extends JSModule{
	private Vector vAvailableSummits;
	
	/* Data for the JSCore */
	private JSCore jsc;
	
	/**
	 * Constructor method
	 * 
	 * @param username
	 *            The user's chosen username
	 * @param summitName					
	 *            The name of the summit that the user is logging on to
	 * @param serverAddress
	 *            The server address to the summit	or IP
	 * @param peerConnPort	
	 * 			   The port of the network to connect to
	 */
	public Profile(String username, String summitName, String serverAddress, int peerConnPort) {
		// Create a person object that can be sent through to the core
		Person p = new Person();
		p.setUsername(username);
		
		// Get the server's Inet address in an acceptable format
		InetAddress serverAddr;
		try {
			serverAddr = InetAddress.getByName(serverAddress);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			// it is likely that the supplied server address was invalid	
			throw new IllegalArgumentException("Unknown server address: " + serverAddress, e1);
		}
		
		// Create a summitInfo object to be passed into the JSCore
		SummitInfo si = new SummitInfo(summitName, "", serverAddr,
				false, null);
		jsc = new JSCore(si, p, serverAddress, peerConnPort);
		
		
	}
	
	/**
	 * Does nothing.
	 */
	public void run() {}

	/**
	 * Receives a JSPacket from the JSCORE. Does nothing here.
	 * 
	 * @param modulePacket
	 */
	public void receivePacket(JSPacket modulePacket) {}

	/**
	 * Updates summitInfo. Does nothing here.
	 * 
	 * @param newSummitInfo
	 */
	public void updateSummitInfo(SummitInfo newSummitInfo) {
	}	
	
	/**
	 * This method must be hidden by all modules. 
	 * @return returns String containing the Modules name.
	 */
	public static String getModuleName() {
		return "Profile/Summit Loader";
	}
	
	/**
	 * This returns the JSCore object that is used with the JSModules
	 * 
	 * @return The JSCore object created
	 */
	public JSCore getJSCore(){
		return jsc;
	}

}
