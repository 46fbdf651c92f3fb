package au.fenlaNor.Core;

import java.io.Serializable;

/**
 * This class is used to encapsulate the data that a JSModule can send out. It contains an identifier for the type of packet it is, and its destination and author.
 * <p>
 * 
 */
public class JSPacket implements Serializable {

	/**
	 * The destination Person
	 */
	public Person destination;

	/**
	 * The author Person
	 */
	public Person author;

	/**
	 * The casted name of the module received by destination
	 * <p>
	 * Remember to cast the JSModule object to the correct JSModule of destination using the name.
	 */
	public String moduleName; // the casted name of the module

	/**
	 * The data Object being transmitted
	 * <p>
	 * This must be cast to the type defined in the module.
	 */
	public Object modulePacket; // the data Object being transmitted

}
