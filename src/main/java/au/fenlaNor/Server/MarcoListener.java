package au.fenlaNor.Server;

import au.fenlaNor.Core.Globals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

class MarcoListener extends Thread
{
	
	private DatagramSocket	dsMarco, dsPolo; //datagram sockets, for udp
	private DatagramPacket	dpMarcoPacket, dpPoloPacket; //datagram packets
	private JSServer jss;
	
	private String			sMarco, sPolo; // the marco and polo strings
	
	/**
	 * Creates the marco and polo sockets
	 * Also initialises the constant Strings "marco" and "polo"
	 */
	public MarcoListener(JSServer newJss)
	{
		jss = newJss;
		
		try {
			//create our marco socket
			dsMarco = new DatagramSocket(Globals.MARCOPORT);
			dsMarco.setSoTimeout(1000);

			//create an array for data to be received
			byte[] buf = new byte[512];
			//create a datagram packet from that array
			dpMarcoPacket = new DatagramPacket(buf, buf.length);

			//init these variables to the constants
			sMarco = Globals.S_MARCO;
			sPolo = Globals.S_POLO;

			//create our Polo socket
			dsPolo = new DatagramSocket();
		} catch (Exception e)
		{
			System.err.println("Marco: " + e);
		}
	}
	
	public void run()
	{
		while (true && !interrupted())
		{
			try {
				dsMarco.receive(dpMarcoPacket);
			}
			catch (SocketTimeoutException ste)
			{
				continue;
			}
			catch (Exception e)
			{
				break;
			}
			
			if (jss.getExcluded().contains(dpMarcoPacket.getAddress()))
				continue;
			//get the text in the packet
			String sMarcoData = new String(dpMarcoPacket.getData());
			//check that it starts with the marco string
			if (sMarcoData.startsWith(sMarco))
			{
				//create a return datagram packet to reply
				dpPoloPacket = new DatagramPacket(sPolo.getBytes(), sPolo.length(),
						dpMarcoPacket.getAddress(), Globals.POLOPORT);
				try {
					//send the polo packet
					dsPolo.send(dpPoloPacket);
				}
				catch (Exception e)
				{
					System.err.println("Marco: " + e);
				}
			}
		}
		
		dsMarco.close();
		dsPolo.close();
	}
}
