/*
 * Represents a custom IQ packet that maps conference ids to a chat room name and service, and
 * serves as its own provider. getChildElementXML writes the conferenceId and, when any
 * associations exist, one conference element per map entry. parseIQ reads the same layout back
 * into a new instance. It collects conference entries into a map that is attached only when the
 * conferences element closes.
 */
package com.torvoria.android.xmpp.iq;

import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class RoomAssociations 
extends IQ
implements IQProvider{
	private String conferenceId = null;
	/**
	 * Keyed by conference id; each value holds the room name and service that are written as
	 * attributes.
	 */
	private ConcurrentHashMap<String, ConferenceAssociation> roomAssociations;
	
	public RoomAssociations() {
		this.setType(IQ.Type.GET);
	}

	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:rooms:associations\">");
		if (conferenceId != null) {
			if (conferenceId.equals(""))
				buf.append("<conferenceId/>");
			else
				buf.append("<conferenceId>").append(StringUtils.escapeForXML(conferenceId)).append("</conferenceId>");
		}
		// The block is skipped when the map is null or empty. Each entry's value is read through
		// getJabberRoomName and getServiceName, and every attribute is XML-escaped. For example,
		// key c1 with room r1 and service s1 gives <conference conferenceId="c1" jabberRoom="r1"
		// service="s1" />.
		if(roomAssociations != null && !roomAssociations.keySet().isEmpty()) {
			buf.append("<conferences>");
			for(String conferenceId: roomAssociations.keySet()) {
				ConferenceAssociation ca = roomAssociations.get(conferenceId);
				buf.append("<conference conferenceId=\""+StringUtils.escapeForXML(conferenceId)+
						"\" jabberRoom=\"" + StringUtils.escapeForXML(ca.getJabberRoomName()) +
						"\" service=\"" + StringUtils.escapeForXML(ca.getServiceName()) + 
						"\" />");
			}
			buf.append("</conferences>");
		}
		
		buf.append("</query>");
		return buf.toString();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		RoomAssociations roomAssociations = new RoomAssociations();
		// Entries collect here and are attached only at the closing conferences tag. A query
		// without a conferences element therefore parses with roomAssociations left null.
		ConcurrentHashMap<String, ConferenceAssociation> associations = new ConcurrentHashMap<String, ConferenceAssociation>();
		while(!done) {
			int eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG) {
				if(parser.getName().equals("conferenceId")) {
					String conferenceId = parser.nextText();
					roomAssociations.setConferenceId(conferenceId);
				} else if(parser.getName().equals("conferences")) {
					// container element; entries are read from the nested conference tags
				} else if (parser.getName().equals("conference")) {
					String jabberRoomName = parser.getAttributeValue("", "jabberRoom");
					String service = parser.getAttributeValue("", "service");
					// The parser returns null for a missing attribute, and ConcurrentHashMap
					// rejects null keys, so a conference element without conferenceId makes put
					// throw NullPointerException. A repeated conferenceId replaces the earlier
					// entry.
					String conferenceId = parser.getAttributeValue("", "conferenceId");
					ConferenceAssociation association = new ConferenceAssociation(jabberRoomName, service);
					associations.put(conferenceId, association);
				} 
			} else if(eventType == XmlPullParser.END_TAG) {
				if(parser.getName().equals("conferences")) {
					roomAssociations.setRoomAssociations(associations);
				}else if(parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return roomAssociations;
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing RoomAssociations object. In
	 * parseIQ that enclosing object is the provider instance this, not the object being returned.
	 */
	public class ConferenceAssociation {
		String jabberRoomName = null;
		String serviceName = null;
		
		public ConferenceAssociation(String jabberRoomName, String serviceName) {
			this.jabberRoomName = jabberRoomName;
			this.serviceName = serviceName;
		}
		
		public String getJabberRoomName() {
			return jabberRoomName;
		}
		public void setJabberRoomName(String jabberRoomName) {
			this.jabberRoomName = jabberRoomName;
		}
		public String getServiceName() {
			return serviceName;
		}
		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public ConcurrentHashMap<String, ConferenceAssociation> getRoomAssociations() {
		// Returns the map itself, not a copy, so changes made through it show up in later
		// serialization.
		return roomAssociations;
	}

	public void setRoomAssociations(ConcurrentHashMap<String, ConferenceAssociation> roomAssociations) {
		this.roomAssociations = roomAssociations;
	}
}
