package com.torvoria.android.sip;

/**
 * Interface between the UI and the received SIP messages
 */
public interface ManagerUI {
	
	/**
	 * Show a message to the user
	 * @param msg
	 */
	public void displayMessage(String msg);
	/**
	 * Show a message to the user, along with a status flag
	 * @param msg
	 * @param status
	 */
	public void displayMessage(String msg, boolean status);

}
