/*
 * Accepts TCP connections on the summit-info port and gives each client socket, with the
 * JSServer's current SummitInfo, to its own new SIRSHandler thread.
 */
package au.fenlaNor.Server;

import au.fenlaNor.Core.Globals;
import au.fenlaNor.Core.SummitInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SIReqServer extends Thread
{
	private ServerSocket ssSock;
	private Socket sClient;
	private SummitInfo siTest;
	private ObjectInputStream oisIn;
	private ObjectOutputStream oosOut;
	private JSServer jss;
	
	public SIReqServer(JSServer newjss)
	{
		jss = newjss;
		
		try
		{
			ssSock = new ServerSocket(Globals.SIRSPORT,5);
			ssSock.setReuseAddress(true);
			// Without this timeout, accept would block and the loop could not notice an interrupt
			// from dispose.
			ssSock.setSoTimeout(1000);
		}
		catch (Exception e)
		{
			System.err.println("SIReqServer(): " + e.toString());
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
				// The SummitInfo reference is fetched per connection, so a later setSummitInfo
				// affects only clients accepted afterwards.
				SIRSHandler sirsHandler = new SIRSHandler(sClient, jss.getSummitInfo());
				sirsHandler.start();
			}
		}
		catch (Exception e)
		{
			// Any exception other than a timeout, such as accept failing, ends the loop and falls
			// through to closing the socket.
			System.err.println("SIReqServer: " + e.toString());
		}
		
		try
		{
			ssSock.close();
		}
		catch (Exception e)
		{}
	}
}
