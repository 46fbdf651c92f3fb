package au.fenlaNor.Core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is an abstract class that all modules for the JavaSummit must inherit
 * <p>
 * This functions as an extension of thread
 * <p>
 * 
 */

public abstract class JSModule extends Thread {
	protected JSCore jscCore;

	public JSModule() {

	}

	public JSModule(JSCore aCore) {
		jscCore = aCore;
	}

	/**
	 * This method must be hidden by all modules. 
	 * @return returns String containing the Modules name.
	 */
	public static String getModuleName() {
		return "Default JSModule";
	}

	/**
	 * runs the JSModule as a thread
	 * 
	 * All appropriate threads must be implemented by the given module
	 */
	@Override
	public abstract void run();

	/**
	 * Receives a packet from the JSCORE. This then processes the packet and activates and appropriate actions.
	 * @param modulePacket The packet receives from the JSCORE.
	 */
	public abstract void receivePacket(JSPacket modulePacket);

	/**
	 * Updates summitInfo
	 * @param newSummitInfo
	 */
	public abstract void updateSummitInfo(SummitInfo newSummitInfo);

	/**
	 * sets the Core
	 * @param newCore
	 */
	public void setCore(JSCore newCore) {
		jscCore = newCore;
	}

	/**
	 * Sends the packet to the summit member named "server".
	 * @param jspToSend
	 */
	public void broadcastPacket(JSPacket jspToSend) {

		Hashtable htMembers = this.jscCore.getSummitInfo().getMembers();
		Enumeration e = htMembers.elements();

		while (e.hasMoreElements()) {
			Person pTemp = (Person) e.nextElement();
			System.out.println("person: " + pTemp.getUsername());
			if (pTemp.getUsername().equalsIgnoreCase("server")) {
				jspToSend.destination = pTemp;

				jscCore.sendPacket(jspToSend);
			}

		}
	}

	public void vectorCastPacket(JSPacket jspToSend, Vector vPersons) {
		Enumeration e = vPersons.elements();

		while (e.hasMoreElements()) {
			Person pTemp = (Person) e.nextElement();

			jspToSend.destination = pTemp;

			jscCore.sendPacket(jspToSend);
		}
	}

	/**
	 * Optional method for showing the module's frame for the selected persons. This Method does nothing unless it is overridden.
	 * @param vSelectedPersons
	 */
	public void showFrame(Vector vSelectedPersons) {

	}

}
