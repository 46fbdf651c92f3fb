/*
 * Accepts TCP connections on the summit connection port and starts a new ConnHandler thread for
 * each client, passing it the shared JSServer.
 */
package au.fenlaNor.Server;

import au.fenlaNor.Core.Globals;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ConnListener extends Thread
{
	private ServerSocket ssSock;
	private Socket sClient;
	private JSServer jss;
	
	public ConnListener(JSServer newJss)
	{
		jss = newJss;
		
		try
		{
			ssSock = new ServerSocket(Globals.SUMMCONNPORT,5);
			ssSock.setReuseAddress(true);
			// The one-second accept timeout lets the loop wake regularly to check for
			// interruption, so dispose can stop this thread.
			ssSock.setSoTimeout(1000);
		}
		catch (Exception e)
		{
			System.err.println("CL(): " + e);
		}
	}
	
	public void run()
	{
		try
		{
			while (true && !interrupted())
			{
				try
				{
					sClient = ssSock.accept();
				}
				catch (SocketTimeoutException ste)
				{
					continue;
				}
				
				ConnHandler ch = new ConnHandler(sClient, jss);

				ch.start();
			}
		}
		catch (Exception e)
		{
			System.err.println("CL.run(): " + e);
		}
		
		try
		{
			// Reached after an interrupt or any other exception ends the loop.
			ssSock.close();
		}
		catch (Exception e)
		{}
	}
}
