/*
 * Describes a custom IQ packet in the jabber:iq:spaceclslidetrigger namespace. It carries
 * conference, presentation, slide number and URL, web server root, presenter and scribe, all as
 * strings. Callers set the public fields or setters, and getChildElementXML turns them into a
 * query element. parseIQ hands back the same object without reading the parser.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * This is a class implementation to communicate with the server concerning presentations.
 *
 */
public class PresentationTrigger 
extends IQ
implements IQProvider {
	
	public String conferenceId = null;
	public String presentationId = null;
	/**
	 * Kept as text and sent unchanged, so no numeric check is made on it.
	 */
	public String slideNumber = null;
	public String slideURL = null;
	public String webServerRoot = null;
	public String presenter = null;
	public String scribe = null;
	
	/**
	 * create an object and set it as GET type
	 */
	public PresentationTrigger() {
		// New packets are GET requests until setType is called with another type.
		this.setType(IQ.Type.GET);
	}

	/**
	 * implementation of the abstract function in class IQ
	 */
	public String getChildElementXML() {
		// Fields are written in a fixed order: conferenceId, presentationId, slideNumber,
		// slideURL, webServerRoot, presenter, scribe. Null omits an element, an empty string
		// writes a self-closing one, and any other value is XML-escaped. For example, slideNumber
		// 4 with only conferenceId c1 also set gives
		// <conferenceId>c1</conferenceId><slideNumber>4</slideNumber> inside the query.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:spaceclslidetrigger\">");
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
		if (slideNumber != null) {
			if (slideNumber.equals(""))
				buf.append("<slideNumber/>");
			else
				buf.append("<slideNumber>").append(StringUtils.escapeForXML(slideNumber)).append("</slideNumber>");
		}
		if (slideURL != null) {
			if (slideURL.equals(""))
				buf.append("<slideURL/>");
			else
				buf.append("<slideURL>").append(StringUtils.escapeForXML(slideURL)).append("</slideURL>");
		}
		if (webServerRoot != null) {
			if (webServerRoot.equals(""))
				buf.append("<webServerRoot/>");
			else
				buf.append("<webServerRoot>").append(StringUtils.escapeForXML(webServerRoot)).append("</webServerRoot>");
		}
		if (presenter != null) {
			if (presenter.equals(""))
				buf.append("<presenter/>");
			else
				buf.append("<presenter>").append(StringUtils.escapeForXML(presenter)).append("</presenter>");
		}
		if (scribe != null) {
			if (scribe.equals(""))
				buf.append("<scribe/>");
			else
				buf.append("<scribe>").append(StringUtils.escapeForXML(scribe)).append("</scribe>");
		}
		buf.append("</query>");
		return buf.toString();
	}
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Returns this provider instance without reading from the parser, so each call yields the
		// same object with its current field values.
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
	public String getSlideNumber() {
		return slideNumber;
	}
	public void setSlideNumber(String slideNumber) {
		this.slideNumber = slideNumber;
	}
	public String getSlideURL() {
		return slideURL;
	}
	public void setSlideURL(String slideURL) {
		this.slideURL = slideURL;
	}
	public String getWebServerRoot() {
		return webServerRoot;
	}
	public void setWebServerRoot(String webServerRoot) {
		this.webServerRoot = webServerRoot;
	}
	public String getPresenter() {
		return presenter;
	}
	public void setPresenter(String presenter) {
		this.presenter = presenter;
	}
	public String getScribe() {
		return scribe;
	}
	public void setScribe(String scribe) {
		this.scribe = scribe;
	}

}
