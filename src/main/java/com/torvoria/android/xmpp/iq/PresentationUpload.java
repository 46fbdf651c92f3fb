/*
 * Describes a custom IQ packet in the jabber:iq:spaceclpresentations namespace whose fields are
 * all strings about a presentation upload. They cover the conference, presentation, file transfer,
 * upload status, target server and a presentations list. Values are set through public fields or
 * setters, and getChildElementXML serializes them. parseIQ returns this same object and reads
 * nothing.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class PresentationUpload 
extends IQ
implements IQProvider {
	
	public String conferenceId = null;
	public String presentationId = null;
	public String statusUpload = null;
	public String targetServer = null;
	public String filetransfer= null;
	/**
	 * Held as a single string, so any list it contains is carried as plain text and escaped as a
	 * whole.
	 */
	public String presentationsList= null;
	
	public PresentationUpload() {
		// Packets start as GET requests; change the type with setType before sending if another is
		// needed.
		this.setType(IQ.Type.GET);
	}

	
	public String getChildElementXML() {
		// Output order is conferenceId, presentationId, filetransfer, statusUpload, targetServer,
		// presentationsList, which differs from the field order. For each, null omits the element
		// and an empty string writes a self-closing tag; for example, an empty statusUpload gives
		// <statusUpload/>.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:spaceclpresentations\">");
		if (conferenceId != null) {
			if (conferenceId.equals(""))
				buf.append("<conferenceId/>");
			else
				buf.append("<conferenceId>").append(StringUtils.escapeForXML(conferenceId)).append("</conferenceId>");
		}
		if (presentationId != null) {
			if (presentationId.equals(""))
				buf.append("<presentationId/>");
			else
				buf.append("<presentationId>").append(StringUtils.escapeForXML(presentationId)).append("</presentationId>");
		}
		
		if (filetransfer != null) {
			if (filetransfer.equals(""))
				buf.append("<filetransfer/>");
			else
				buf.append("<filetransfer>").append(StringUtils.escapeForXML(filetransfer)).append("</filetransfer>");
		}
		if (statusUpload != null) {
			if (statusUpload.equals(""))
				buf.append("<statusUpload/>");
			else
				buf.append("<statusUpload>").append(StringUtils.escapeForXML(statusUpload)).append("</statusUpload>");
		}
		if (targetServer != null) {
			if (targetServer.equals(""))
				buf.append("<targetServer/>");
			else
				buf.append("<targetServer>").append(StringUtils.escapeForXML(targetServer)).append("</targetServer>");
		}
		if (presentationsList != null) {
			if (presentationsList.equals(""))
				buf.append("<presentationsList/>");
			else
				buf.append("<presentationsList>").append(StringUtils.escapeForXML(presentationsList)).append("</presentationsList>");
		}
		
		
		buf.append("</query>");
		return buf.toString();
	}
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Returns this provider instance without consuming any parser events.
		return this;
	}

	
	
	public String getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}
	public String getPresentationId() {
		return presentationId;
	}
	public void setPresentationId(String presentationId) {
		this.presentationId = presentationId;
	}
	public String getStatusUpload() {
		return statusUpload;
	}
	public void setStatusUpload(String statusUpload) {
		this.statusUpload = statusUpload;
	}
	public String getTargetServer() {
		return targetServer;
	}
	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}
	public String getFiletransfer() {
		return filetransfer;
	}
	public void setFiletransfer(String filetransfer) {
		this.filetransfer = filetransfer;
	}
	public String getPresentationsList() {
		return presentationsList;
	}
	public void setPresentationsList(String presentationsList) {
		this.presentationsList = presentationsList;
	}
}
