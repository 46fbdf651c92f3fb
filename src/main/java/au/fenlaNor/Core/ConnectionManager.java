package au.fenlaNor.Core;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Access point for sending and receiving packets from the Connection 
 * Manager.
 * For reading all Connections are served by an individual ReadServer, one per user
 */
public class ConnectionManager{
	
	/**
	 * Core of the program
	 */
	private JSCore jscCore;
	
	/**
	 * Holds the output streams necessary to send to each member
	 */
	private Hashtable htOutputStreams;
	
	/**
	 * Holds read servers
	 */
	private Hashtable htReadServers;
	
	/**
	 * Holds sockets associated with the clients
	 */
	private Hashtable htSockets;
	
	/**
	 * Constructor for the connection manager.
	 */
	public ConnectionManager(JSCore newCore){
		jscCore = newCore;
		htOutputStreams = new Hashtable();
		htReadServers = new Hashtable();
		htSockets = new Hashtable();
	}

	/**
	 * Creates a TCP reader for the client
	 * @param pTemp Person. Just the username bit is used
	 * @param sNew Socket. Used to create the reader
	 */
	public void addUser(Person pTemp, Socket sNew){
		htSockets.put(pTemp.getUsername(), sNew);
		ReadServer rs = new ReadServer(this, pTemp);
		rs.start();
		htReadServers.put(pTemp.getUsername(),rs);
	}// end addUser.

	/**
	 * Creates a TCP reader for the client
	 * @param pTemp Person. Just the username bit is used
	 * @param sNew Socket. Used to create the reader
	 * @param newOis ObjectInputStream. The reader at the end of the socket
	 * @param newOos ObjectOutputStream. The writer at the end of the socket
	 */
	public void addUser(Person pTemp, Socket sNew, ObjectInputStream newOis, ObjectOutputStream newOos){
		htSockets.put(pTemp.getUsername(), sNew);
		ReadServer rs = new ReadServer(this, pTemp, newOis);
		rs.start();
		htReadServers.put(pTemp.getUsername(),rs);
		htOutputStreams.put(pTemp.getUsername(), newOos);
	}// end addUser.

	/**
	 * Removes user of the passed username
	 * @param sUser username of the user to remove
	 */
	public void remUser(String sUser){
		if(htReadServers.containsKey(sUser)){
			ReadServer rs = (ReadServer)htReadServers.get(sUser);
			htOutputStreams.remove(sUser);
			Socket sRem = (Socket)htSockets.remove(sUser);
			rs.interrupt();
			htReadServers.remove(sUser);
			try{
				sRem.close(); // also ends the reader's wait on it
			} catch(Exception ex) {}
			new Throwable().printStackTrace();
			jscCore.getSummitInfo().getMembers().remove(sUser); // drop the user from the summit members
		}
	}// end remUser

	/**
	 * Sends the passed JSPacket to its destination
	 * @param jspToSend JSPacket to send
	 * @return boolean. True if it was sent, false otherwise (can't connect to the client)
	 */
	public boolean sendPacket(JSPacket jspToSend){
		boolean boSent = false;

		String sUser = jspToSend.destination.getUsername();
		if(!htSockets.containsKey(sUser)) sUser = "server"; // a member we have no socket to is reached through the server
		int i = 1;
		
		if(htSockets.containsKey(sUser)){
			if(!htOutputStreams.containsKey(sUser)){
				while(i < 3){
					try{
						Socket sClient = (Socket)htSockets.get(sUser);
						ObjectOutputStream oos = new ObjectOutputStream(sClient.getOutputStream());
						htOutputStreams.put(sUser, oos);
						break;
					} catch(Exception ex) {
						if(i < 2){
							i++;
							continue;
						} else {
							System.err.println("sendPacket can't connect to destination: " + jspToSend.destination.getUsername());
							return boSent;
						}
					}
				}
			}

			ObjectOutputStream oos = (ObjectOutputStream)htOutputStreams.get(sUser);

			// send packet
			try{
				oos.writeObject(jspToSend);
				oos.reset(); // an object sent again goes with its present state, not as a reference to the first
				boSent = true;
			} catch (Exception ex){
				System.err.println(ex);
			}// end try/catch.

		}// end if
		return boSent;
	}// end sendPacket
	
	/**
	 * Call back for the ReadServer object. Once sockets are
	 * being read to this is sent.
	 * @param jspReceived JSPacket received from the network
	 */
	public void receivePacket(JSPacket jspReceived){
		jscCore.receivePacket(jspReceived);
	}// end receivePackets.
	
	/**
	 * Returns the socket for the given username
	 * @param sUser String. The name of the person the socket belongs too
	 * @return Socket for the given username
	 */
	public Socket getSocket(String sUser){
		return (Socket)htSockets.get(sUser);
	}
	
	/**
	 * Returns the JSCore
	 */
	public JSCore getCore(){
		return jscCore;
	}

	/**
	 * Called when the SI is updated.
	 * Removes the users we are connected to that are no longer members of the new SI
	 * @param siNew New SI
	 */  
	public void updateSI(SummitInfo siNew){
		Hashtable htMembers = siNew.getMembers();
		String sKey;
		Enumeration e;

		// We check if the users that we have connected to in fact exist (ie not kicked)
		e = htSockets.keys();
		while(e.hasMoreElements()){
			sKey = (String)e.nextElement();
			if(!htMembers.containsKey(sKey)) remUser(sKey); // Have to disconnect the user of our system
		}
		e = htMembers.keys();
		while(e.hasMoreElements()){
			sKey = (String)e.nextElement();
			if(!htSockets.containsKey(sKey)){
			}
		}

	}
	
	/**
	 * Disconnects all users
	 */
	public void disconnect(){
		ReadServer rsTemp;
		Enumeration e = htReadServers.elements();
		while(e.hasMoreElements()){
			rsTemp = (ReadServer)e.nextElement();
			rsTemp.interrupt();
		}
		htReadServers.clear();
		htOutputStreams.clear();
		e = htSockets.elements();
		while(e.hasMoreElements()){
			try{
				((Socket)e.nextElement()).close();
			} catch(Exception ex) {}
		}
		htSockets.clear();
	}
}// end class
