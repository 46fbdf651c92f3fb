package au.fenlaNor.Server;

import au.fenlaNor.Core.Globals;
import au.fenlaNor.Core.Person;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * So how does this one work?
 * First the client has to have knowledge of the Summit. Knowledge they get
 * from the SIReqServer.
 * 
 * The connecting client sends a connreq packet, denoting that we need to exchage Persons.
 * If the Summit has a password, send a passreq packet, else send a perreq packet.<br /><br />
 * 
 * Passreq: Request the summit password from the connecting client.<br />
 * If they reply with an incorrect password, send a badpass packet back, <br/>
 * else send a perreq packet.<br /><br />
 * 
 * Perreq: Request a Person object from the connecting client.
 * 
 * If we accept the Person, send back a conacc packet, as well as their (possibly renamed)
 * Person object, then finally send this user the SummitInfo.
 * Else if we decline, send conden packet and close the socket.
 */

public class ConnHandler extends Thread
{
	private Socket sClient;
	private JSServer jss;
	private ObjectInputStream ois;
	private ObjectOutputStream oos;
	
	public ConnHandler(Socket newClient, JSServer newjss)
	{
		sClient = newClient;
		jss = newjss;
	}
	
	public void run()
	{
		try
		{
			ois = new Globals.PacketInputStream(sClient.getInputStream());
		
			String sReq = (String)ois.readObject();
			
			if (sReq.equals(Globals.S_CONNREQ))
			{
				if (jss.getExcluded().contains(sClient.getInetAddress()))
				{
					sClient.close();
					return; //connhandler thread dies here
				}
				
				oos = new ObjectOutputStream(sClient.getOutputStream());
				
				if (jss.getSummitInfo().getSummitPassword())
				{
					oos.writeObject(Globals.S_PASSREQ);
					
					String sClientPass = (String)ois.readObject();
					
					if (!sClientPass.equals(jss.getPassword()))
					{
						oos.writeObject(Globals.S_BADPASS);
						
						return; //connhandler thread ends
					}
				}
				
				oos.writeObject(Globals.S_PERREQ);
				Person pNew = (Person) ois.readObject();
				pNew.setIp(sClient.getInetAddress());
				if (jss.addPerson(pNew))
				{
					oos.writeObject(Globals.S_CONNACCEPT);
					oos.writeObject(pNew);
					oos.writeObject(jss.getSummitInfo());
					jss.getSockets().put(pNew.getUsername(), sClient);
				}
				else
				{
					oos.writeObject(Globals.S_CONNDECLINE);
					sClient.close();
				}
			}
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}
}
