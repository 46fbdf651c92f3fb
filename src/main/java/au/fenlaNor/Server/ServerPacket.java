/*
 * Serializable command name and payload that JSServer places in a JSPacket, such as "New User"
 * with a Person.
 */
package au.fenlaNor.Server;

import java.io.Serializable;

public class ServerPacket implements Serializable
{
	public String sCommand;
	public Object oData;
	
	public ServerPacket(String newCommand, Object newData)
	{
		sCommand = newCommand;
		oData = newData;
	}
}
