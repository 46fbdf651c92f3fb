package au.fenlaNor.Core;

import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * This class is designed to pull all the packets out of a socket and then act
 * on them
 */
public class ReadServer extends Thread
{
	/** The client we are reading from */
    private Person pClient;
    /** A reference to the summit manager */
    private ConnectionManager cm;
    /** Something to read with */
    private ObjectInputStream ois;
    /** True if we are reading from the server rather than from a client */
    private boolean boToServer;
    /** A reference to the socket in use */
    private Socket sClient;

    /* ~~~~~~~~~~~~~~~~~ Constructors ~~~~~~~~~~~~~~~~~~~~~~~~~ */

    /**
     * If we are reading from a client we use this constructor
     *
     * @param	newCm			a reference to the ConnectionManager
     * @param	newPClient		a reference to the Person we receive from
     */
    public ReadServer(ConnectionManager newCm, Person newPClient)
    {
        pClient = newPClient;
        cm = newCm;
    }

    /**
     * This constructor is used when reading from a client
     *
     * @param	newCm			a reference to the ConnectionManager
     * @param	newPClient		a reference to the Person we receive from
     * @param	newOis			a reference to the ObjectInputStream
     */
    public ReadServer(ConnectionManager newCm, Person newPClient, ObjectInputStream newOis)
    {
        ois = newOis;
        pClient = newPClient;
        cm = newCm;
        boToServer = false;
    }

    /**
     * This constructor is intended for use when we read from the actual server
     *
     * @param	newCm			a reference to the ConnectionManager
     * @param	sToServer		a reference to the Socket we are using
     * @param	newOis			a reference to the ObjectInputStream
     */
    public ReadServer(ConnectionManager newCm, Socket sToServer, ObjectInputStream newOis)
    {
        cm = newCm;
        sClient = sToServer;
        boToServer = true;
        ois = newOis;
    }

    public void run()
    {
        if(boToServer)
        {
            if(sClient == null || cm == null)
                return;
        }
        else
            if(pClient == null || cm == null)
                return;
        if(!boToServer)
        {
			sClient = cm.getSocket(pClient.getUsername());
			if(sClient == null)
            {
                System.err.println("cm.run got null socket for: " + pClient.getUsername());
				return;
            }
            if(ois == null)
            {
                try
                {
                    ois = new Globals.PacketInputStream(sClient.getInputStream());
                }
                catch(Exception e)
                {
                    if(pClient != null)
                        cm.remUser(pClient.getUsername());
                }
            }
        }
        try
        {
            sClient.setSoTimeout(1000);
        }
        catch(Exception e) {}
        while(true)
        {
            try
            {
                JSPacket jspReceived = (JSPacket)ois.readObject();
                jspReceived.author = pClient;
                cm.receivePacket(jspReceived);
            }
            catch(SocketTimeoutException e)
            {
                // the timeout lets us check regularly whether we were asked to stop
                if(interrupted())
                {
                    try
                    {
                        sClient.close();
                    } catch (Exception e2)
                    {
                    }
                    return;
                }
            }
            catch(Exception e)
            {
                if(boToServer)
                {
                    cm.getCore().disconnect();
                    return;
                }
                cm.remUser(pClient.getUsername());
                return;
            }
        }
    }

}
