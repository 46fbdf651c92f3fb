package au.fenlaNor.Server;

import au.fenlaNor.Core.Globals;
import au.fenlaNor.Core.SummitInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Answers one SI request: reads the request string from the client and,
 * when it is an SI request, sends back the SummitInfo of this summit.
 */
public class SIRSHandler extends Thread
{
	private Socket sClient;
	private SummitInfo si;
	private ObjectInputStream ois;
	private ObjectOutputStream oos;
	
	public SIRSHandler(Socket newClient, SummitInfo newSi)
	{
		sClient = newClient;
		si = newSi;
	}
	
	public void run()
	{
		try
		{
			ois = new Globals.PacketInputStream(sClient.getInputStream());
			
			String sReq = (String)ois.readObject();
			
			if (sReq.equals(Globals.S_SIREQ))
			{
				oos = new ObjectOutputStream(sClient.getOutputStream());
				oos.writeObject(si);
				oos.flush();
			}
			
			sClient.close();
		}
		catch (Exception e)
		{
			System.err.println("SIRSHandler: " + e);
		}
	}
}
