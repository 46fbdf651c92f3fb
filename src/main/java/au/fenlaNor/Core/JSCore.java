package au.fenlaNor.Core;

import au.fenlaNor.Modules.Polling.Polling;
import au.fenlaNor.OnlyPolling;
import au.fenlaNor.Server.JSServer;
import au.fenlaNor.Server.ServerPacket;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the core code for the peer-to-peer network.
 * 
 */
public class JSCore {
	private JSServer jss;
	private OnlyPolling onlyPolling;
	private PeerListener pl;
	/* Reads the connection to the summit server */
	private ReadServer rsServer;
	
	private boolean connected = false;

	private int connPort;

	/* True if this core hosts the summit server */
	private boolean boIsServer;
	/* Address of the summit server */
	private String serverAddress;

	private Person pMe;

	private SummitInfo siMyInfo;

	/* All the modules of the program */
	private Hashtable htModules;

	/* The connection manager for all our peers */
	private ConnectionManager cm;

	/* This is here is sPassword is required to join the summit. */
	private String sPassword;

	/* Users on the ignore list */
	private Vector vIgnored;

	private boolean boDisconnected;

	/**
	 * Basic constructor method.
	 * 
	 * @param siNew
	 * @param newMe
	 * @param serverAddress
	 * @param connPort
	 */
	public JSCore(SummitInfo siNew, Person newMe, String serverAddress, int connPort) {
		this.connPort = connPort;

		boIsServer = false;
		this.serverAddress = serverAddress;

		try {
			newMe.setIp(InetAddress.getLocalHost());
			newMe.setHostAddress(null);

		} catch (Exception e) {
			System.err.println("jsc(): " + e);
		}

		pMe = newMe;
		siMyInfo = siNew;
		htModules = new Hashtable();
		cm = new ConnectionManager(this);
		sPassword = null;

		vIgnored = new Vector();
		boDisconnected = false;
	}

	/**
	 * This will be used to send data out over the network.
	 * 
	 * @param jspToSend
	 *            A JSpacket with detailed data about the packet.
	 */
	public boolean sendPacket(JSPacket jspToSend) {
		boolean boSendSucc = true;

		if (jspToSend.destination.getUsername().equals(pMe.getUsername())) {
			jspToSend.author = (Person) siMyInfo.getMembers().get(pMe.getUsername());

			receivePacket(jspToSend);

		} else if (!vIgnored.contains(jspToSend.destination.getUsername())) {
			boSendSucc = cm.sendPacket(jspToSend);

			if (!boSendSucc) {
				// only reported when you are the summit server
				if(this.boIsServer){
					if (jss != null) {
						System.err.println("Cannot reach user " + jspToSend.destination.getUsername() + ", booting");
					}
				}
			}
		}

		return boSendSucc;
	}

	/**
	 * Receives a packet from another member. Core packets are handled here,
	 * others are passed to the server or the named module.
	 * 
	 * @param jspReceived
	 */
	public void receivePacket(JSPacket jspReceived) {
		// commands of the summit server are taken from ourselves when we host it,
		// else only over a connection to the summit's address
		Socket sFrom = cm.getSocket(jspReceived.author.getUsername());
		boolean boFromServer = jspReceived.author.getUsername().equals(pMe.getUsername()) ? boIsServer
				: (sFrom != null && sFrom.getInetAddress().equals(siMyInfo.getSummitAddress()));

		if (!siMyInfo.getMembers().containsKey(jspReceived.author.getUsername())) {
			System.out.println("Received a packet from a user not in the summit");

		} else if (vIgnored.contains(jspReceived.author.getUsername())) {
			System.err.println("Blocked a packet from " + jspReceived.author.getUsername());

			if (jspReceived.moduleName.equals("CORE") && boFromServer) {
				if (((ServerPacket) jspReceived.modulePacket).sCommand.equals("Update User")) {
					Person newPerson = (Person) ((ServerPacket) jspReceived.modulePacket).oData;

					if (newPerson != null) {
						siMyInfo.getMembers().put(newPerson.getUsername(), newPerson);
					}
				}
			}

		} else {
			// if the core packet is a New User packet. Add the person to the
			// Summit Information.
			if (jspReceived.moduleName.equals("CORE")) {
				ServerPacket sp = (ServerPacket) jspReceived.modulePacket;

				System.out.println("JSCore.receivePacket() - CORE sCommand = " + sp.sCommand);

				if (!boFromServer && !sp.sCommand.equals("Update Status")) {
					System.err.println("Core command not from the server: " + sp.sCommand);

				} else if (sp.sCommand.equals("New User")) {
					Person pNew = (Person) sp.oData;
					siMyInfo.getMembers().put(pNew.getUsername(), pNew);

				} else if (sp.sCommand.equals("Update User")) {
					Person newPerson = (Person) sp.oData;

					if (newPerson != null) {
						siMyInfo.getMembers().put(newPerson.getUsername(), newPerson);
					}

				} else if (sp.sCommand.equals("Update Status")) {
					int iStat = ((Integer) sp.oData).intValue();

					((Person) siMyInfo.getMembers().get(jspReceived.author.getUsername())).setStatus(iStat);

				} else if (sp.sCommand.equals("Remove User")) {
					String sRem = (String) sp.oData;

					Person pRem = (Person) siMyInfo.getMembers().get(sRem);

					if (pRem == null) {
						System.err.println("pRem null");

					} else {
						siMyInfo.getMembers().remove(sRem);
						cm.remUser(sRem);
					}

				} else if (sp.sCommand.equals("Update SI")) {
					SummitInfo siNew = (SummitInfo) sp.oData;

					if (siNew != null) {
						// update summit info
						siMyInfo = siNew;
					}

				} else {
					System.err.println("Unrecognised Core Command: " + sp.sCommand);
				}

				// Server module stuff
			} else if (jspReceived.moduleName.equals("Server") && boIsServer) {
				System.out.println("JSCore.receivePacket() - Server");

				jss.receivePacket(jspReceived);

				// This will run any packet through the module, which will do the neccessary checks.
			} else if (htModules.containsKey(jspReceived.moduleName)) {
				((JSModule) htModules.get(jspReceived.moduleName)).receivePacket(jspReceived);
			}
		}
	}

	/**
	 * Adds their user to the Summit information. Does not notify anyone else.
	 * 
	 * @param pNew
	 *            Person object to compare with.
	 */
	public void addUser(Person pNew) {
		if (!siMyInfo.getMembers().containsKey(pNew.getUsername())) {
			siMyInfo.getMembers().put(pNew.getUsername(), pNew);
		}
	}

	/**
	 * Sends the packet to all members of the Summit.
	 * 
	 * @param jspToSend
	 *            To send to all members.
	 */
	public void broadcastPacket(JSPacket jspToSend) {
		Hashtable htMembers = siMyInfo.getMembers();
		Enumeration e = htMembers.elements();

		while (e.hasMoreElements()) {
			Person pTemp = (Person) e.nextElement();

			jspToSend.destination = pTemp;

			sendPacket(jspToSend);
		}
	}

	/**
	 * Connects to the parent.
	 * 
	 * @param sNewPassword
	 * @return True if connection to summit was successful, false otherwise.
	 */
	public boolean Connect(String sNewPassword) {
		sPassword = sNewPassword;
		return Connect();
	}

	/**
	 * Connects to the parent.
	 * 
	 * @return True if connection to summit was successful, false otherwise.
	 */
	public boolean Connect() {
		// If we are the "server", enact a connection to them as a peer.
		if (boIsServer) {
			if (jss == null)
				return false;

			// pass server's summitinfo through
			jss.setCore(this);
			jss.getSummitInfo().getMembers().put(pMe.getUsername(), pMe);
			siMyInfo = jss.getSummitInfo();

			jss.startSummit();

		} else { // connect to the summit server as a client
			try {
				Socket sToServer = new Socket(siMyInfo.getSummitAddress(), Globals.SUMMCONNPORT);

				ObjectOutputStream oos = new ObjectOutputStream(sToServer.getOutputStream());
				oos.writeObject(Globals.S_CONNREQ);

				ObjectInputStream ois = new Globals.PacketInputStream(sToServer.getInputStream());
				String sResponse = (String) ois.readObject();

				if (sResponse.equals(Globals.S_PASSREQ)) {
					if (sPassword == null)
						return false;

					oos.writeObject(sPassword);

					sResponse = (String) ois.readObject();

					if (sResponse.equals(Globals.S_BADPASS))
						return false;
				}

				if (!sResponse.equals(Globals.S_PERREQ))
					return false;

				oos.writeObject(pMe);

				sResponse = (String) ois.readObject();

				if (sResponse.equals(Globals.S_CONNACCEPT)) {
					Person pNew = (Person) ois.readObject();
					if (pNew != null)
						pMe = pNew;

					SummitInfo siNew = (SummitInfo) ois.readObject();
					if (siNew != null)
						siMyInfo = siNew;

					rsServer = new ReadServer(cm, sToServer, ois);
					rsServer.start();

				} else if (sResponse.equals(Globals.S_CONNDECLINE))
					return false;

				else
					return false;
			} catch (Exception e) {
				System.err.println("JSC.Connect(): " + e);
				System.err.println("host: " + siMyInfo.getSummitAddress());
				e.printStackTrace();
				return false;
			}
		}

		Hashtable htMembers = siMyInfo.getMembers();
		Enumeration e = htMembers.elements();

		while (e.hasMoreElements()) {
			Person pTemp = (Person) e.nextElement();

			if (!pTemp.getUsername().equals(pMe.getUsername())) {
				Socket sConnect = null;

				if (pTemp != null) {
					try {
						if (pTemp.getIp() == null) {
							System.err.println("jsc.Connectnull: " + pTemp.getUsername());
						}

						sConnect = new Socket(pTemp.getIp(), Globals.PEERCONNPORT);

					} catch (Exception ioe) {
						System.err.println("jsc.Connect: " + ioe);
					}

					if (sConnect != null) {
						ObjectInputStream ois = null;
						ObjectOutputStream oos = null;

						try {
							oos = new ObjectOutputStream(sConnect.getOutputStream());
							oos.writeObject(Globals.S_PEERREQ);

							ois = new Globals.PacketInputStream(sConnect.getInputStream());
							String sResponse = (String) ois.readObject();

							if (sResponse.equals(Globals.S_PERREQ)) {
								oos.writeObject(pMe);

								sResponse = (String) ois.readObject();

								if (!sResponse.equals(Globals.S_CONNACCEPT)) {
									sConnect.close();
									continue;
								}

							} else {
								sConnect.close();
								continue;
							}
						} catch (Exception e1) {
							System.err.println("jsc.connect.oxs: " + e1);
						}

						if (ois != null && oos != null && sConnect != null) {
							cm.addUser(pTemp, sConnect, ois, oos);
						}
					}
				}
			}
		}

		htModules.put(Polling.getModuleName(), new Polling(this));

		pl = new PeerListener(this);
		pl.start();

		return true;
	}
	
	/**
	 * Connects to the summit server only, using the configured port.
	 * 
	 * @return True if connection to summit was successful, false otherwise.
	 */
	public boolean connect2server() {
		// If we are the "server", enact a connection to them as a peer.
		if (boIsServer) {
			if (jss == null)
				return false;

			// pass server's summitinfo through
			jss.setCore(this);
			jss.getSummitInfo().getMembers().put(pMe.getUsername(), pMe);
			siMyInfo = jss.getSummitInfo();

			jss.startSummit();

		} else { // connect to the summit server as a client
			try {
				Socket sToServer = new Socket(siMyInfo.getSummitAddress(), connPort);

				ObjectOutputStream oos = new ObjectOutputStream(sToServer.getOutputStream());
				oos.writeObject(Globals.S_CONNREQ);

				ObjectInputStream ois = new Globals.PacketInputStream(sToServer.getInputStream());
				String sResponse = (String) ois.readObject();

				if (sResponse.equals(Globals.S_PASSREQ)) {
					if (sPassword == null)
						return false;

					oos.writeObject(sPassword);

					sResponse = (String) ois.readObject();

					if (sResponse.equals(Globals.S_BADPASS))
						return false;
				}

				if (!sResponse.equals(Globals.S_PERREQ))
					return false;

				oos.writeObject(pMe);

				sResponse = (String) ois.readObject();

				if (sResponse.equals(Globals.S_CONNACCEPT)) {
					Person pNew = (Person) ois.readObject();
					if (pNew != null)
						pMe = pNew;
					
					Hashtable members = (Hashtable)ois.readObject();
					siMyInfo.setMembers(members);
					System.out.println("members: " + members);

					rsServer = new ReadServer(cm, sToServer, ois);
					rsServer.start();

				} else if (sResponse.equals(Globals.S_CONNDECLINE))
					return false;

				else
					return false;
			} catch (Exception e) {
				System.err.println("JSC.Connect(): " + e);
				System.err.println("host: " + siMyInfo.getSummitAddress());
				e.printStackTrace();
				return false;
			}
		}

		Hashtable htMembers = siMyInfo.getMembers();
		Enumeration e = htMembers.elements();

		while (e.hasMoreElements()) {
			Person pTemp = (Person) e.nextElement();

			if (pTemp.getUsername().equalsIgnoreCase("server")) {
				Socket sConnect = null;

				if (pTemp != null) {
					try {
						if (pTemp.getIp() == null) {
							System.err.println("jsc.Connectnull: " + pTemp.getUsername());
						}

						sConnect = new Socket(InetAddress.getByName(this.serverAddress), connPort);

					} catch (Exception ioe) {
						System.err.println("jsc.Connect: " + ioe);
					}

					if (sConnect != null) {
						ObjectInputStream ois = null;
						ObjectOutputStream oos = null;

						try {
							oos = new ObjectOutputStream(sConnect.getOutputStream());
							oos.writeObject(Globals.S_PEERREQ);

							ois = new Globals.PacketInputStream(sConnect.getInputStream());
							String sResponse = (String) ois.readObject();

							if (sResponse.equals(Globals.S_PERREQ)) {
								oos.writeObject(pMe);

								sResponse = (String) ois.readObject();

								if (!sResponse.equals(Globals.S_CONNACCEPT)) {
									sConnect.close();
									continue;
								}

							} else {
								sConnect.close();
								continue;
							}
						} catch (Exception e1) {
							System.err.println("jsc.connect.oxs: " + e1);
						}

						if (ois != null && oos != null && sConnect != null) {
							cm.addUser(pTemp, sConnect, ois, oos);
						}
					}
				}
			}
		}

		connected = true;

		return true;
	}
	
	/**
	 * Creates a poll without a GUI, connecting to the server first if needed.
	 * @return the new polling module, or null if the connection failed.
	 */
	public Polling createGuilessPoll(OnlyPolling polling){
		this.onlyPolling = polling;
		
		if(!connected){
			if(connect2server()){
				System.out.println("Connected to server");
			}else{
				System.err.println("Unable to connect to server.");
				return null;
			}
		}
		
		// create the module
		Polling poll = new Polling(this);
		htModules.put(Polling.getModuleName(), poll);
		
		System.out.println("GUI-less polling created!");
		
		return poll;
	}

	/**
	 * Lets other people know of your new status.
	 * 
	 * @param newStatus
	 *            The new status, as indicated in the Globals class.
	 */
	public void changeStatus(int newStatus) {
		JSPacket jsp = new JSPacket();
		jsp.moduleName = "CORE";
		jsp.modulePacket = new ServerPacket("Update Status", Integer.valueOf(newStatus));

		pMe.setStatus(newStatus);

		this.broadcastPacket(jsp);
	}

	/**
	 * Disconnects!
	 */
	public void disconnect() {
		siMyInfo.getMembers().clear();

		cm.disconnect();
		if (rsServer != null)
			rsServer.interrupt();

		connected = false;
		
		if (jss != null) {
			jss.dispose();
		}

		if (!boDisconnected)
			boDisconnected = true;
	}

	/**
	 * Sets the server for the object.
	 * 
	 * @param newServer
	 *            JSServer to use.
	 */
	public void setServer(JSServer newServer) {
		jss = newServer;
		boIsServer = (jss != null);
	}

	public boolean isDisconnected() {
		return boDisconnected;
	}

	public Person getMe() {
		return pMe;
	}

	/**
	 * Adds a user to the ignore list.
	 * 
	 * @param sUsername
	 *            Username of the person to ignore.
	 * 
	 */
	public void ignore(String sUsername) {
		if (!vIgnored.contains(sUsername))
			vIgnored.add(sUsername);
	}

	/**
	 * Removes a user from the ignore list.
	 * 
	 * @param sUsername
	 *            Username of the person to un-ignore.
	 * 
	 */
	public void unIgnore(String sUsername) {
		if (siMyInfo.getMembers().containsKey(sUsername))
			vIgnored.remove(sUsername);
	}

	/**
	 * Obtains the module dynamically
	 * 
	 * @param sModuleName
	 *            The name of the module, found using moduleName.getModuleName().
	 * @return
	 */
	public JSModule getModule(String sModuleName) {
		return (JSModule) htModules.get(sModuleName);
	}

	/**
	 * @return Returns the connection manager.
	 */
	public ConnectionManager getConnectionManager() {
		return cm;
	}

	/**
	 * @return Returns the summit information.
	 */
	public SummitInfo getSummitInfo() {
		return siMyInfo;
	}

	/**
	 * Boots the passed user through the server, if this core has one.
	 * 
	 * @param bootUser
	 */
	public void boot(String bootUser) {
		if (jss != null)
			jss.boot(bootUser);
	}

	/**
	 * Excludes a user from the summit instance.
	 * 
	 * @param sExclude
	 */
	public void exclude(String sExclude) {
		if (jss != null)
			jss.addExclude(sExclude);

		boot(sExclude);
	}

	public boolean isServer() {
		return boIsServer;
	}

	public String getServerAddress() {
		return serverAddress;
	}
	
	public OnlyPolling getOnlyPolling(){
		return onlyPolling;
	}

}
