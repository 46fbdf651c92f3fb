/*
 * Models a custom IQ packet for presentation control and also acts as its own provider. Callers
 * fill it through setters or public fields, and getChildElementXML turns it into a query element.
 * parseIQ builds a fresh instance from an incoming query. It fills slides and, alongside it, a
 * paths map whose entries are built from values already read. Both maps are replaced together when
 * the first slides element appears, so for a parsed packet they describe the same slide URLs.
 */
package com.torvoria.android.xmpp.iq;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * This is a class implementation to communicate with the server which is in charge of presentations.
 *
 */
public class PresentationControl 
extends IQ
implements IQProvider {
	
	// slide URL -> full path built from webServerRoot, conferenceId and presentationId
	private Map<String, String> paths = new ConcurrentHashMap<String, String>();
	
	public String conferenceId = null;
	public String presentationId = null;
	public String command = null;
	public String currentSlide;
	public String webServerRoot = null;
	/**
	 * Maps a slide number to a list whose index 0 is the slide URL and index 1 its access value.
	 * getChildElementXML reads both indexes, so every list needs at least two entries.
	 */
	public Map<Integer, ArrayList<String>> slides;
	
	// commands
	public static final String ACCEPT = "accept";
	public static final String DENY = "deny";
	public static final String GRANT = "grant";
	public static final String REVOKE = "revoke";

	public Map<Integer, ArrayList<String>> getSlides() {
		return slides;
	}
	public void setSlides(Map<Integer, ArrayList<String>> slides) {
		this.slides = slides;
	}
	
	public Map<String, String> getPaths() {
		// Returns the map itself, not a copy. After parseIQ it holds the full path for each slide
		// URL read.
		return paths;
	}
	public void setPaths(Map<String, String> paths) {
		this.paths = paths;
	}

	/**
	 * set the mode to GET
	 */
	public PresentationControl() {
		this.setType(IQ.Type.GET);
	}

	/**
	 * function for implementing the abstract function of superclass IQ
	 */
	public String getChildElementXML() {
		// Each scalar field follows one rule: null leaves the element out, an empty string gives a
		// self-closing element, and any other value is XML-escaped as text.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:presentation:control\">");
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
		if (command != null) {
			if (command.equals(""))
				buf.append("<command/>");
			else
				buf.append("<command>").append(StringUtils.escapeForXML(command)).append("</command>");
		}
		if (webServerRoot != null) {
			if (webServerRoot.equals(""))
				buf.append("<webServerRoot/>");
			else
				buf.append("<webServerRoot>").append(StringUtils.escapeForXML(webServerRoot)).append("</webServerRoot>");
		}
		// currentSlide and the slides block are written only when slides holds at least one entry.
		// Slide elements follow the map's iteration order, which need not be numeric. For example,
		// {3: [s3.png, public]} gives <slide number="3" url="s3.png" access="public"/>.
		if(slides != null && !slides.keySet().isEmpty()) {
			if(currentSlide != null) {
				if(currentSlide.equals(""))
					buf.append("<currentSlide/>");
				else
					buf.append("<currentSlide>").append(StringUtils.escapeForXML(currentSlide)).append("</currentSlide>");
			}
			buf.append("<slides>");
			for(Integer slideNumber : slides.keySet()) {
				String slideURL = slides.get(slideNumber).get(0);
				String access = slides.get(slideNumber).get(1);
				buf.append("<slide number=\"" + slideNumber + 
						"\" url=\"" + StringUtils.escapeForXML(slideURL) +"\" access=\"" + StringUtils.escapeForXML(access) + "\"/>");
			}
			buf.append("</slides>");
		}
		buf.append("</query>");
		return buf.toString();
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
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public String getCurrentSlide() {
		return currentSlide;
	}
	public void setCurrentSlide(String currentSlide) {
		this.currentSlide = currentSlide;
	}
	public String getWebServerRoot() {
		return webServerRoot;
	}
	public void setWebServerRoot(String webServerRoot) {
		this.webServerRoot = webServerRoot;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		// Parsed values go into a new object, not into this provider instance.
		PresentationControl presentationControl = new PresentationControl();
		while(!done) {
			// Reads events until the closing query tag; start tags with other names are skipped.
			int eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG) {
				if(parser.getName().equals("conferenceId")) {
					String id = parser.nextText();
					presentationControl.setConferenceId(id);
				} else if(parser.getName().equals("command")) {
					String commandTmp = parser.nextText();
					presentationControl.setCommand(commandTmp);
				} else if(parser.getName().equals("presentationId")) {
					String id = parser.nextText();
					presentationControl.setPresentationId(id);
				} else if(parser.getName().equals("currentSlide")) {
					String current = parser.nextText();
					presentationControl.setCurrentSlide(current);
				} else if(parser.getName().equals("webServerRoot")) {
					String root = parser.nextText();
					presentationControl.setWebServerRoot(root);
				} else if(parser.getName().equals("slides")) {
					// Only the first slides element creates the maps, replacing the new object's
					// initial paths map; later slides elements add to the same maps.
					if(presentationControl.slides == null) {
						presentationControl.setSlides(new ConcurrentHashMap<Integer, ArrayList<String>>());
						presentationControl.setPaths(new ConcurrentHashMap<String, String>());
					}
				} else if(parser.getName().equals("slide")) {
					// A slide element must come after slides has opened, because getSlides() is
					// null until then. Integer.parseInt throws NumberFormatException when number
					// is missing or not an integer. A repeated number overwrites the earlier
					// entry.
					Integer slideNumber = Integer.parseInt(parser.getAttributeValue("","number"));
					String slideUrl = parser.getAttributeValue("","url");
					String access = parser.getAttributeValue("","access");
					ArrayList<String> attributes = new ArrayList<String>();
					attributes.add(slideUrl);
					attributes.add(access);
					presentationControl.getSlides().put(slideNumber, attributes);
					// The path joins values parsed before this slide, so webServerRoot,
					// conferenceId and presentationId must precede it; a missing one is
					// concatenated as the text null. No separator is added after webServerRoot:
					// root R/, conference c1, presentation p7 and url s3.png give R/c1/p7/s3.png.
					presentationControl.getPaths().put(slideUrl, presentationControl.webServerRoot+
							presentationControl.conferenceId+"/"+
							presentationControl.presentationId+"/"+
							slideUrl);
				}
			} else if(eventType == XmlPullParser.END_TAG) {
				if(parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return presentationControl;
	}
}
