package au.fenlaNor.Server;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

/**
 * Watches the sockets of the summit members (nothing is sent on them after
 * the connection) and boots every member whose socket has closed.
 */
public class DisconnListener extends Thread
{
	private JSServer jss;
	
	public DisconnListener(JSServer newJss)
	{
		jss = newJss;
	}
	
	public void run()
	{
		while (!interrupted())
		{
			Enumeration e = jss.getSockets().keys();
			
			while (e.hasMoreElements())
			{
				String sUser = (String)e.nextElement();
				Socket sMember = (Socket)jss.getSockets().get(sUser);
				
				try
				{
					sMember.setSoTimeout(100);
					
					if (sMember.getInputStream().read() != -1)
						continue;
				}
				catch (SocketTimeoutException ste)
				{
					continue; //still open
				}
				catch (Exception ex)
				{}
				
				jss.getSockets().remove(sUser);
				jss.boot(sUser);
			}
			
			try
			{
				sleep(1000);
			}
			catch (InterruptedException ie)
			{
				return;
			}
		}
	}
}
