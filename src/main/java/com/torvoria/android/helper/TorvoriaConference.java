package com.torvoria.android.helper;

/**
 * Class used to parse and store information on conferences available.
 * A Torvoria service may have any number of conferences.
 */
public class TorvoriaConference {

	private String conferenceId = null;
	private String subject = null;
	private boolean active = false;
	private boolean open = false;
	
	public TorvoriaConference() {
	}
	
	/**
	 * Expects exactly five '/'-separated fields: id, status, an unused field, visibility, subject.
	 * Returns false and changes nothing otherwise. A subject containing '/' gives more fields and
	 * is rejected. The flags are only ever set to true here, never cleared.
	 */
	public boolean parse(String info) {
		if(info == null || info.equals(""))
			return false;
		// Parse info: expected format is five fields separated by '/'
		String values[] = info.split("/");
		if(values.length != 5)
			return false;
		conferenceId = new String(values[0]);
		subject = new String(values[4]);
		if(values[1].contains("Active"))
			active = true;
		if(values[3].contains("Public"))
			open = true;
		return true;
	}
	
	public String getConferenceId() {
		return conferenceId;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isOpen() {
		return open;
	}
	
	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setOpen(boolean open) {
		this.open = open;
	}

}
