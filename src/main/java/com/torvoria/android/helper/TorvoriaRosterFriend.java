package com.torvoria.android.helper;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * This class is only used to group into an internal map the info we need about the
 * friends in the user's roster: the friends' entry (for presence info) and the friends'
 * presence and vcard information
 */
public class TorvoriaRosterFriend {

	private String name = null;
	private RosterEntry entry = null;
	
	private Presence presence = null;
	private VCard vcard = null;
	
	public TorvoriaRosterFriend() {
	}
	
	public RosterEntry getEntry() {
		return entry;
	}
	
	public void setEntry(RosterEntry entry) {
		// Clears the cached name so getName recomputes it from the new entry.
		this.name = null;
		this.entry = entry;
	}
	
	public Presence getPresence() {
		return presence;
	}
	
	public void setPresence(Presence presence) {
		this.presence = presence;
	}
	
	public VCard getVcard() {
		return vcard;
	}
	
	public void setVcard(VCard vcard) {
		// Clears the cached name too; setPresence does not, as the name never depends on presence.
		this.name = null;
		this.vcard = vcard;
	}
	
	/**
	 * Order: cached name, then non-empty vCard first/middle/last joined by single spaces, e.g.
	 * "Ann" and "Lee" give "Ann Lee". The nickname is used only when all three are empty. Then the
	 * entry name, else the entry user. Null if nothing is known.
	 */
	public String getName() {
		if(this.name != null)
			return this.name;
		// If we have a VCard info, get the name from there ("firstName middleName lastName" or nickname)
		if(vcard != null && (vcard.getFirstName() != null || vcard.getLastName() != null || vcard.getMiddleName() != null || vcard.getNickName() != null)) {
			// As we don't know which fields are actually filled in, we do it manually
			StringBuffer temp = new StringBuffer();
			if(vcard.getFirstName() != null && !vcard.getFirstName().equals(""))
				temp.append(vcard.getFirstName());
			if(vcard.getMiddleName() != null && !vcard.getMiddleName().equals("")) {
				if(temp.toString() == null || temp.toString().equals("") || temp.toString().length() == 0)
					temp.append(vcard.getMiddleName());
				else
					temp.append(" " + vcard.getMiddleName());
			}
			if(vcard.getLastName() != null && !vcard.getLastName().equals("")) {
				if(temp.toString() == null || temp.toString().equals("") || temp.toString().length() == 0)
					temp.append(vcard.getLastName());
				else
					temp.append(" " + vcard.getLastName());
			}
			if(vcard.getNickName() != null && !vcard.getNickName().equals("")) {
				if(temp.toString() == null || temp.toString().equals("") || temp.toString().length() == 0)
					temp.append(vcard.getNickName());
			}
			// An empty result is not cached, so the entry fallback below still applies.
			if(temp.toString() != null && !temp.toString().equals(""))
				this.name = temp.toString();
		}
		// If we don't have a name, but we know the Entry, use what's in the Entry
		if(this.name == null && entry != null) {
			if(entry.getName() == null)
				this.name = entry.getUser();
			else
				this.name = entry.getName();
		}
		// Logs on every call, including cached hits.
		Logger.getInstance().println("Friend", "Name is " + this.name);
		return this.name;
	}

}
