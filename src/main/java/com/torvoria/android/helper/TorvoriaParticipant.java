/*
 * Holds one room occupant's data, filled through setters and, for some values, derived lazily from
 * the stored presence. getName, getJid and getResource each compute their value from the presence
 * on the first call that finds one, then cache it in a field. setPresence does not clear these
 * cached fields, so later presence changes leave them unchanged.
 */
package com.torvoria.android.helper;

import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;

/**
 * This class is only used to group into an internal map the info we need about the participants of a room:
 * the MUC user's full JID, the presence info, a vCard (and so on).
 */
public class TorvoriaParticipant {

	private String name = null;
	private String jid = null;
	private String roomJid = null;
	private String resource = null;

	private Presence presence = null;
	private VCard vcard = null;
	/**
	 * Stored and returned exactly as set; no method here changes it.
	 */
	private int counter = 0;
	private Chat chat = null;
	
	public TorvoriaParticipant() {
	}
	
	public TorvoriaParticipant(String name, String roomJid) {
		this.name = name;
		this.roomJid = roomJid;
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
		this.vcard = vcard;
	}

	public String getName() {
		if(name != null) {
			return name;
		} else {
			// Takes the part after the first slash of the sender address, so room@service/alice
			// gives alice.
			if(presence != null && presence.getFrom() != null) {
				name = new String(presence.getFrom().split("/")[1]);
				return name;
			}
		}
		return null;
	}
	
	public void setJid(String jid) {
		this.jid = jid;
	}
	
	public String getJid() {
		if(jid != null) {
			return jid;
		} else {
			if(presence != null && presence.getFrom() != null) {
				// If a MUCUser extension is present, the occupant's real JID comes from its item.
				// With no extensions at all, the full sender address is used. If there are
				// extensions but none is a MUCUser, null is returned and nothing is cached.
				if(!presence.getExtensions().isEmpty()) {
					Iterator<PacketExtension> iter = presence.getExtensions().iterator();
					while(iter.hasNext()) {
						PacketExtension pe = iter.next();
						if (pe instanceof MUCUser) {
							MUCUser mu = (MUCUser)pe;
							jid = mu.getItem().getJid();	// None in a semi-anonymous room
							return jid;
						}
					}
				} else {
					jid = new String(presence.getFrom());
				}
				return jid;
			}
		}
		return null;
	}
	
	public String getRoomJid() {
		return roomJid;
	}

	public String getResource() {
		if(resource != null) {
			return resource;
		} else {
			// Requires a non-null presence. The resource is the part after the first slash of the
			// item's real JID, so user@host/phone gives phone. A bare JID or a missing JID gives
			// null.
			if(!presence.getExtensions().isEmpty()) {
				Iterator<PacketExtension> iter = presence.getExtensions().iterator();
				while(iter.hasNext()) {
					PacketExtension pe = iter.next();
					if (pe instanceof MUCUser) {
						MUCUser mu = (MUCUser)pe;
						String[] parts = mu.getItem().getJid() == null ? new String[0] : mu.getItem().getJid().split("/");
						resource = parts.length > 1 ? parts[1] : null;
						return resource;
					}
				}
			}
		}
		return null;
	}
	
	public int getCounter() {
		return counter;
	}
	
	public void setCounter(int counter) {
		this.counter = counter;
	}
	
	public Chat getChat() {
		return chat;
	}
	
	public void setChat(Chat chat) {
		this.chat = chat;
	}

}
