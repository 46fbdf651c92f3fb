package au.fenlaNor.Core;

import au.fenlaNor.Modules.Polling.PollDataPacket;
import au.fenlaNor.Server.ServerPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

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
	public static final String S_VERSION = "fenlaNor Version 1.0b";
	
	/**
	 * Literal representation of a connection request
	 */
	public static final String S_CONNREQ = S_VERSION + " Connection Request";
	
	/**
	 * Literal representation of a person request
	 */
	public static final String S_PERREQ = S_VERSION + " Person Request";

	/**
	 * Literal representation of a request for a peer connection
	 */
	public static final String S_PEERREQ = S_VERSION + " Peer Conn Req";
	
	/**
	 * Literal representation of a marco pulse.
	 */
	public static final String S_MARCO = S_VERSION + " Marco Packet";
	
	/**
	 * Literal representation of a polo pulse.
	 */
	public static final String S_POLO = S_VERSION + "  Polo Packet";
	
	/**
	 * Literal representation of a SI request packet
	 */
	public static final String S_SIREQ = S_VERSION + "  SI Request";

	/**
	 * Literal representation of a successful connection
	 */
	public static final String S_CONNACCEPT = "Connected";

	/**
	 * Literal representation of a unsuccessful connection
	 */
	public static final String S_CONNDECLINE = "Failed";

	/**
	 * Literal representation of a connection failure from bad password
	 */
	public static final String S_BADPASS = "Bad Password";

	/**
	 * Literal representation of a password request
	 */
	public static final String S_PASSREQ = "What's the password?";

	/**
	 * Reads what the summit's connections carry (the strings above, Persons, SummitInfos,
	 * member tables and JSPackets with their module packets) and refuses any other class
	 */
	public static class PacketInputStream extends ObjectInputStream {
		private static final List<Class<?>> CLASSES = Arrays.asList(Person.class, SummitInfo.class, JSPacket.class,
				ServerPacket.class, PollDataPacket.class, Hashtable.class, Vector.class, Object[].class, Date.class,
				int[].class, byte[].class, Integer.class, Number.class, InetAddress.class,
				Inet4Address.class, Inet6Address.class);

		public PacketInputStream(InputStream in) throws IOException {
			super(in);
		}

		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			for (Class<?> c : CLASSES)
				if (c.getName().equals(desc.getName()))
					return super.resolveClass(desc);
			throw new InvalidClassException(desc.getName(), "not sent in a summit");
		}
	}
}
