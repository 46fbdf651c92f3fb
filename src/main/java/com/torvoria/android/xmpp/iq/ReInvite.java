/*
 * Describes a custom IQ packet in the jabber:iq:torvoria:bfcp namespace. It carries conference,
 * user, BFCP server port, audio, video, fenlanor and fenlaNorPktPort values as strings. Fields are
 * set directly or through setters, and getChildElementXML writes them. parseIQ returns this same
 * object without reading the parser.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ReInvite 
extends IQ
implements IQProvider {
	
	public String conferenceId = null;
	public String userId = null;
	/**
	 * Port values are strings, so they are sent as given with no range or number checks.
	 */
	public String bfcpServerPort = null;
	public String audio = null;
	public String video = null;
	public String fenlanor = null;
	public String fenlaNorPktPort = null;
	
	
	/**
	 * No setType call here, so the packet keeps IQ's default type unless a caller changes it.
	 */
	public ReInvite() {
	}
	
	@Override
	public String getChildElementXML() {
		// Each non-null field becomes one child of query in declaration order. An empty string
		// yields a self-closing tag, so an empty audio is sent as <audio/> while a null audio
		// leaves the element out entirely.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:bfcp\">");
		if (conferenceId != null) {
			if (conferenceId.equals(""))
				buf.append("<conferenceId/>");
			else
				buf.append("<conferenceId>").append(StringUtils.escapeForXML(conferenceId)).append("</conferenceId>");
		}
		if (userId != null) {
			if (userId.equals(""))
				buf.append("<userId/>");
			else
				buf.append("<userId>").append(StringUtils.escapeForXML(userId)).append("</userId>");
		}
		if (bfcpServerPort != null) {
			if (bfcpServerPort.equals(""))
				buf.append("<bfcpServerPort/>");
			else
				buf.append("<bfcpServerPort>").append(StringUtils.escapeForXML(bfcpServerPort)).append("</bfcpServerPort>");
		}
		if (audio != null) {
			if (audio.equals(""))
				buf.append("<audio/>");
			else
				buf.append("<audio>").append(StringUtils.escapeForXML(audio)).append("</audio>");
		}
		
		if (video != null) {
			if (video.equals(""))
				buf.append("<video/>");
			else
				buf.append("<video>").append(StringUtils.escapeForXML(video)).append("</video>");
		}
		if (fenlanor != null) {
			if (fenlanor.equals(""))
				buf.append("<fenlanor/>");
			else
				buf.append("<fenlanor>").append(StringUtils.escapeForXML(fenlanor)).append("</fenlanor>");
		}
		// The element name keeps the field's mixed case, fenlaNorPktPort, while the other element
		// is lowercase fenlanor; receivers must match these exact names.
		if (fenlaNorPktPort != null) {
			if (fenlaNorPktPort.equals(""))
				buf.append("<fenlaNorPktPort/>");
			else
				buf.append("<fenlaNorPktPort>").append(StringUtils.escapeForXML(fenlaNorPktPort)).append("</fenlaNorPktPort>");
		}
		
		buf.append("</query>");
		return buf.toString();
	}
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Returns this instance as the parsed result; no parser events are consumed.
		return this;
	}

	public String getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getBfcpServerPort() {
		return bfcpServerPort;
	}
	public void setBfcpServerPort(String bfcpServerPort) {
		this.bfcpServerPort = bfcpServerPort;
	}
	public String getAudio() {
		return audio;
	}
	public void setAudio(String audio) {
		this.audio = audio;
	}
	public String getVideo() {
		return video;
	}
	public void setVideo(String video) {
		this.video = video;
	}
	public String getFenlanor() {
		return fenlanor;
	}
	public void setFenlanor(String fenlanor) {
		this.fenlanor = fenlanor;
	}
	public String getFenlaNorPktPort() {
		return fenlaNorPktPort;
	}

	public void setFenlaNorPktPort(String summitPktPort) {
		this.fenlaNorPktPort = summitPktPort;
	}
}
