package au.fenlaNor.Core;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is simply a summit.  This class maintains details about each
 * individual Summit, including a list of its members.
 */
public class SummitInfo extends Thread implements Serializable
{
	/** A list of members about the summit */
	private Hashtable htMembers;

	/** The name of the summit that this info is about */
	private String sName;

	/** The desc of the summit this info is about */
	private String sDesc;

	/** The address of the summit */
	private InetAddress inetSummit;

	/** Question as to whether this is password protected or not */
	private boolean boPassword;

	/** Nature of the restriction of who can connect */
	private String sConnectionRestriction;

	/** A reference to the vector to add information to */
	private Vector vToAdd;

	/**
	 * Default contstructor
	 */
	public SummitInfo()
	{
		htMembers = new Hashtable();
	}

	/**
	 * Creates a new SummitInfo object
	 *
	 * @param	SummitName		the summit that we are referring to
	 * @param	SummitDesc		the description of the summit
	 * @param	SummitAddress	the address of the current summit
	 * @param	SummitPassword	whether the current summit is password protected
	 * @param	SummitRestriction	the restrictions of the current summit
	 */
	public SummitInfo(String SummitName, String SummitDesc, InetAddress SummitAddress,
					  boolean SummitPassword, String SummitRestriction)
	{
		sName				   = SummitName;
		sDesc				   = SummitDesc;
		inetSummit			   = SummitAddress;
		boPassword			   = SummitPassword;
		sConnectionRestriction = SummitRestriction;
		htMembers			   = new Hashtable();
	}

	/**
	 * This is a constructor that will copy a summit
	 */
	public SummitInfo(SummitInfo newSummit)
	{
		sName				   = newSummit.getSummitName();
		sDesc				   = newSummit.getSummitDesc();
		inetSummit			   = newSummit.getSummitAddress();
		boPassword			   = newSummit.getSummitPassword();
		sConnectionRestriction = newSummit.getSummitRestriction();
		vToAdd				   = (newSummit.getToAdd() == null) ? null : new Vector(newSummit.getToAdd());
		htMembers			   = new Hashtable(newSummit.getMembers());
	}

	/**
	 * Sets the name name field
	 */
	public void setSummitName(String SummitName)
	{
		sName = SummitName;
	}

	/**
	 * Sets the desc field
	 */
	public void setDesc(String SummitDesc)
	{
		sDesc = SummitDesc;
	}

	/**
	 * Sets the address field
	 */
	public void setSummitAddress(InetAddress SummitAddress)
	{
		inetSummit = SummitAddress;
	}

	/**
	 * Sets the password field
	 */
	public void setSummitPassword(boolean SummitPassword)
	{
		boPassword = SummitPassword;
	}

	/**
	 * Sets the SummitRestriction field
	 */
	public void setConnectionRestriction(String SummitRestriction)
	{
		sConnectionRestriction = SummitRestriction;
	}

	/**
	 * Sets a reference to the vector to add information to
	 */
	public void setToAdd(Vector vTA)
	{
		vToAdd = vTA;
	}

	/**
	 * Adds the hashtable containing the members of this summit
	 */
	public void setMembers(Hashtable Members)
	{
		htMembers = Members;
    }

    /**
    * Returns the name of the summit
    */
    public String getSummitName()
    {
        return sName;
    }

    /**
    * Returns the desc of the summit
    */
    public String getSummitDesc()
    {
        return sDesc;
    }

    /** 
    * Returns the address of the server for this summit
    */
    public InetAddress getSummitAddress()
    {
        return inetSummit;
    }

    /**
    * Returns password (true if it was password protected)
    */
    public boolean getSummitPassword()
    {
        return boPassword;
    }

    /**
    * This returns the restriction under which you can join the summit
    */
    public String getSummitRestriction()
    {
        return sConnectionRestriction;
    }

		
	/**
	 * This returns the reference to the vector to add information to
	 */
	public Vector getToAdd()
	{
		return vToAdd;
	}
	
	/** 
	 * Gets the number of members of the summit that this object is referring to
	 */
	public int getMemberCount()
	{
		return htMembers.size();
	}

	/**
	 * Gets the hashtable of members of this SummitInfo structure
	 */
	public Hashtable getMembers()
	{
	    return htMembers;
	}
		
	/**
	 * Dumper
	 */
	public String toString()
	{
		return sName + " " + sDesc + " " + inetSummit + " " + boPassword + " " + sConnectionRestriction;
	}
	
	/**
	 * This method will ask the summit at our address for its details
	 * and then add them to the vector to add information to.
	 */
	public void run()
	{
		System.out.println("SummitInfo.run()");
		if (vToAdd != null)
		{
			try
			{
					// the following code will put the Fenlanor info packet together
					// and then send it to the indended host
				Socket sockSummit = new Socket(inetSummit, Globals.SIRSPORT);
				ObjectOutputStream oosSummit = new ObjectOutputStream(sockSummit.getOutputStream());
				oosSummit.writeObject(Globals.S_SIREQ);
				oosSummit.flush();
					// the following code will read a summitinfo packet and add it to the table
                ObjectInputStream oisSummit = new Globals.PacketInputStream(sockSummit.getInputStream());
                SummitInfo siTemp = (SummitInfo)oisSummit.readObject();
				vToAdd.add(siTemp);
			} catch (Exception e)
			{
				System.err.println(e);
				System.err.println(inetSummit);
			}
		}
	}

} // end of class SummitInfo
