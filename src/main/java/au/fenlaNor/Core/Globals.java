package au.fenlaNor.Core;

/**
 * Globals for the project. 
 */
public class Globals {

	/**
	 * Connection port for SI requests
	 */
	public static final int SIRSPORT = 58831;
	
	/**
	 * Connection port for polo
	 */
	public static final int POLOPORT = 58832;
	
	/**
	 * Connection port for marco
	 */
	public static final int MARCOPORT = 58833;
	
	/**
	 * Connection port for the threaded-connection procedure.
	 */
	public static final int SUMMCONNPORT = 58834;
	
	/**
	 * Connection port for client connections
	 * to other clients
	 */
	public static final int PEERCONNPORT = 58835;
	
	/**
	 * Status for user
	 */
	public static final int ONLINE = 0;
	public static final int OFFLINE = 1;
	public static final int AWAY = 2;
	public static final int BUSY = 3;
	public static final int IGNORED = 4;
	
	/**
	 * User status labels
	 */
	public static final String[] UserStatus = {"Online", "Offline", "Away", "Busy", "Ignored"};

	/**
	 *  Literal representation of the version of this program
	 */
	public static final String S_VERSION = new String("fenlaNor Version 1.0b");
	
	/**
	 * Literal representation of a connection request
	 */
	public static final String S_CONNREQ = new String(S_VERSION + " Connection Request");
	
	/**
	 * Literal representation of a person request
	 */
	public static final String S_PERREQ = new String(S_VERSION + " Person Request");

	/**
	 * Literal representation of a request for a peer connection
	 */
	public static final String S_PEERREQ = new String(S_VERSION + " Peer Conn Req");
	
	/**
	 * Literal representation of a marco pulse.
	 */
	public static final String S_MARCO = new String(S_VERSION + " Marco Packet");
	
	/**
	 * Literal representation of a polo pulse.
	 */
	public static final String S_POLO = new String(S_VERSION + "  Polo Packet");
	
	/**
	 * Literal representation of a SI request packet
	 */
	public static final String S_SIREQ = new String(S_VERSION + "  SI Request");

	/**
	 * Literal representation of a successful connection
	 */
	public static final String S_CONNACCEPT = new String("Connected");

	/**
	 * Literal representation of a unsuccessful connection
	 */
	public static final String S_CONNDECLINE = new String("Failed");

	/**
	 * Literal representation of a connection failure from bad password
	 */
	public static final String S_BADPASS = new String("Bad Password");

	/**
	 * Literal representation of a password request
	 */
	public static final String S_PASSREQ = new String("What's the password?");
}
