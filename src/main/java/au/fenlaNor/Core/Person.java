package au.fenlaNor.Core;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * This class stores information about the user and allows easy transmission across the network.
 * It is simply a data storage class. Provides information such as their name, email and speed.
 * <p>
 * 
 */
public class Person implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the username selected by the user. Needs to be unique.
	 */
	private String username;

	/**
	 * This is the user's real name. Probably doesn't need to be unique
	 */
	private String realname;

	/**
	 * This is the user's physical location. 
	 */
	private String location; 

	/**
	 * This is the user's connection speed.
	 */
	private String connSpeed; 

	/**
	 * This is the user's email address.
	 */
	private String email; 

	/**
	 * This is the company ID of the user.
	 */
	private String company; 

	/**
	 * The IP address of the user.
	 */
	private InetAddress ip; 

	/**
	 * The host address for the user.
	 */
	private String hostAddress;

	/**
	 * User's rank.
	 */
	private int iRank; 

	/**
	 * User's image filename.
	 */
	private String imagefilename;

	/**
	 * User's status. Changes throughout the program.
	 */
	private int status; 

	/**
	 * Constructor method to assign the values of all of the user's details.
	 * @param username1
	 *            The username.
	 * @param realname1
	 * 			  The user's real name.
	 * @param location1
	 * 			  The user's physical location.
	 * @param connSpeed1
	 * 			  The user's connectionSpeed.
	 * @param email1
	 * 			  The user's email address.
	 * @param company1 
	 * 			  The user's company ID.
	 * @param ip1 
	 * 			  The user's IP address.
	 */
	public Person(String username1, String realname1, String location1, String connSpeed1, String email1, String company1, InetAddress ip1) {
		// Assign all inputs
		this.username = username1;
		this.realname = realname1;
		this.location = location1;
		this.connSpeed = connSpeed1;
		this.email = email1;
		this.company = company1;
		this.ip = ip1;

		this.hostAddress = this.ip.getHostAddress();

		// Set default values
		this.status = Globals.ONLINE;
		this.imagefilename = "";
	}

	/**
	 * Empty constructor method.
	 */
	public Person() {

	}

	/**
	 * Constructor to create an exact "copy" of a previous Person object
	 * @param newPerson
	 */
	public Person(Person newPerson) {
		this.username = newPerson.getUsername();
		this.realname = newPerson.getRealname();
		this.location = newPerson.getLocation();
		this.connSpeed = newPerson.getConnSpeed();
		this.email = newPerson.getEmail();
		this.company = newPerson.getCompany();
		this.ip = newPerson.getIp();

		this.hostAddress = ip.getHostAddress();

		this.status = newPerson.getStatus();
		this.imagefilename = newPerson.getImageFilename();
	}

	/**
	 * @return the username.
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * @return the user's real name. 
	 */
	public String getRealname() {
		return this.realname;
	}

	/**
	 * @return the physical location.
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * @return the connection speed
	 */
	public String getConnSpeed() {
		return this.connSpeed;
	}

	/**
	 * @return email address
	 */
	public String getEmail() {
		return this.email;
	}

	/**
	 * @return company ID
	 */
	public String getCompany() {
		return this.company;
	}

	/**
	 * @return IP Address
	 */
	public InetAddress getIp() {
		return this.ip;
	}

	/**
	 * @return The host address of the user.
	 */
	public String getHostAddress() {
		return hostAddress;
	}

	/** 
	 * @return The rank of the user.
	 */
	public int getRank() {
		return iRank;
	}

	/**
	 * @return The image filename.
	 */
	public String getImageFilename() {
		return this.imagefilename;
	}

	/**
	 * @return The status of the user.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the username to input.
	 * @param string input
	 */
	public void setUsername(String input) {
		this.username = input;
	}

	/**
	 * Sets the user's real name.
	 * @param string input.
	 */
	public void setRealname(String input) {
		this.realname = input;
	}

	/**
	 * Sets the physical location of the user.
	 * @param string input
	 */
	public void setLocation(String input) {
		this.location = input;
	}

	/**
	 * Sets the user's connection speed.
	 * @param string input
	 */
	public void setConnSpeed(String input) {
		this.connSpeed = input;
	}

	/**
	 * Sets the user's email address.
	 * @param string input
	 */
	public void setEmail(String input) {
		this.email = input;
	}

	/**
	 * Sets the user's company ID.
	 * @param string input
	 */
	public void setCompany(String input) {
		this.company = input;
	}

	/**
	 * Sets the IP of the user.
	 * @param InetAddress input
	 */
	public void setIp(InetAddress input) {
		this.ip = input;
	}

	/**
	 * Sets the Rank of the user.
	 * @param int newRank
	 */
	public void setRank(int newRank) {
		this.iRank = newRank;
	}

	/**
	 * Sets the Status of the user.
	 * @param int newStat
	 */
	public void setStatus(int newStat) {
		this.status = newStat;
	}

	/**
	 * Sets the image filename of the user.
	 * @param string
	 */
	public void setImageFilename(String input) {
		this.imagefilename = input;
	}

	/**
	 * Sets the host address of the user.
	 * @param string 
	 */
	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

} // end class
