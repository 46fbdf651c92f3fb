package au.fenlaNor.Server;

import au.fenlaNor.Core.JSCore;
import au.fenlaNor.Core.JSPacket;
import au.fenlaNor.Core.Person;
import au.fenlaNor.Core.SummitInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This module will be the core for the server side of things.
 * 
 * It will initialise the server sockets, deal with connection requests
 * as well as giving module and client programmers an interface to work with.
 *
 */
public class JSServer
{
	private JSCore jsc;
	
	private SummitInfo si;
	private String sPassword;
	
	private String sMe; //my username, for access quickness
	
	private MarcoListener ml;
	private SIReqServer sirs;
	private ConnListener cl;
	private DisconnListener dsl;
	
	private Hashtable htSockets; //Our tcp sockets (indexed by username)
	
	private Vector vExcluded; //IP's of people we don't want to add
	
	/**
	 * Creates a new JSServer object
	 * @param sName the Summit name
	 * @param sNewPassword the Summit password (if any)
	 * @param sDesc the Summit description
	 * @param newMe my username
	 */
	
	public JSServer(String sName, String sNewPassword, String sDesc, String newMe)
	{
		InetAddress ina;
		
		try
		{
			ina = InetAddress.getLocalHost();
		}
		catch (UnknownHostException uhe)
		{
			System.err.println(uhe);
			return;
		}
		
		sMe = newMe;
		
		sPassword = sNewPassword;
		
		boolean hasPassword = (sPassword != null && sPassword.length() > 0);
		
		si = new SummitInfo(sName, sDesc, ina, hasPassword, null);
		
		ml = new MarcoListener(this);
		
		sirs = new SIReqServer(this);
		
		cl = new ConnListener(this);
		
		htSockets = new Hashtable();
		
		dsl = new DisconnListener(this);
		
		vExcluded = new Vector();
	}
	
	public void startSummit()
	{
		if (jsc == null || si == null)
			return;
		
		ml.start();
		sirs.start();
		cl.start();
		dsl.start();
	}
	
	public void dispose()
	{
		ml.interrupt();
		sirs.interrupt();
		cl.interrupt();
		dsl.interrupt();
		
		try
		{
			ml.join();
			sirs.join();
			cl.join();
			dsl.join();
		}
		catch (Exception e)
		{}
	}
	
	public void setCore(JSCore newcore)
	{
		jsc = newcore;
	}
	
	public SummitInfo getSummitInfo()
	{
		return si;
	}
	
	public void setSummitInfo(SummitInfo newSi)
	{
		si = newSi;
	}
	
	public String getPassword()
	{
		return sPassword;
	}
	
	public Hashtable getSockets()
	{
		return htSockets;
	}
	
	public boolean addPerson(Person pNew)
	{
		Hashtable htMembers = si.getMembers();
		
		while (htMembers.containsKey(pNew.getUsername()))
		{
			pNew.setUsername(pNew.getUsername() + "_1");
		}
		
		JSPacket jspNotifier = new JSPacket();
		jspNotifier.modulePacket = new ServerPacket("New User",pNew);
		jspNotifier.moduleName = "CORE";
		
		Enumeration e = htMembers.elements();
		
		while (e.hasMoreElements())
		{
			Person pTemp = (Person)e.nextElement();
			
			if (pTemp.getUsername().equals(pNew.getUsername()))
				continue;
			
			if (pTemp.getUsername().equals(jsc.getMe().getUsername()))
				jsc.addUser(pNew);
			
			jspNotifier.destination = pTemp;
			
			if (jsc.sendPacket(jspNotifier))
				System.err.println("sent notification to " + pNew.getUsername());
			else
				System.err.println("failed to send notification");
		}
		
		return true;
	}
	
	public void boot(String bootUser)
	{
		
		Socket sBoot = (Socket)htSockets.get(bootUser);
		
		if (sBoot != null && !sBoot.isClosed())
		{
			try
			{
				sBoot.close();
			}
			catch (IOException ioe)
			{}
		}
		
		JSPacket jsp = new JSPacket();
		jsp.moduleName = "CORE";
		jsp.modulePacket = new ServerPacket("Remove User", bootUser);
		
		jsc.broadcastPacket(jsp);
	}
	
	public void receivePacket(JSPacket jspReceived)
	{
		ServerPacket spReceived = (ServerPacket)jspReceived.modulePacket;
		
		String sCommand = spReceived.sCommand;
		
	}
	
	public void setMe(String newMe)
	{
		sMe = newMe;
	}
	
	public String getMe()
	{
		return sMe;
	}
	
	/**
	 * Add this user's IP to the exclude list
	 * @param sExcluded the user's username we want to exclude
	 */
	
	public void addExclude(String sExcluded)
	{
		InetAddress inaEx = ((Person)si.getMembers().get(sExcluded)).getIp();
		
		addExclude(inaEx);
	}
	
	/**
	 * Add this ip address to the exclude list
	 * @param inaEx the inetaddress we want to exlude
	 */
	
	public void addExclude(InetAddress inaEx)
	{
		if (inaEx != null && !vExcluded.contains(inaEx))
		{
			vExcluded.add(inaEx);
		}
	}
	
	/**
	 * Remove an ip address from the exclude list
	 * @param ina the IP address we want to remove
	 */
	
	public void remExclude(InetAddress ina)
	{
		while (vExcluded.contains(ina))
			vExcluded.remove(ina);
	}
	
	public Vector getExcluded()
	{
		return vExcluded;
	}
}
