/*
 * Describes a custom IQ packet in the jabber:iq:spacecl:share:file namespace. It carries a shared
 * file's conference, URL, size, original name, requestor and target as strings. Values are set
 * through fields or setters, and getChildElementXML serializes them. parseIQ returns this same
 * object.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ShareFile
extends IQ
implements IQProvider {
	
	/**
	 * File sharing information which will be exchanged with the server.
	 */
	public String conferenceId = null;
	public String url = null;
	/**
	 * Size is kept as text and sent unchanged, with no numeric parsing.
	 */
	public String fileSize = null;
	public String originalFileName = null;
	public String requestor = null;
	public String target = null;
	
	/**
	 * Constructor.
	 */
	public ShareFile() {
		// Packets start as GET; callers change the type with setType if needed.
		this.setType(IQ.Type.GET);
	}
	
	public String getChildElementXML() {
		// Elements are written as conferenceId, url, fileSize, requestor, target,
		// originalFileName, so originalFileName comes last despite its field position. Null omits
		// an element, an empty string writes a self-closing tag, and other values are XML-escaped,
		// so a name like a&b.txt is sent as a&amp;b.txt.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:spacecl:share:file\">");
		if (conferenceId != null) {
			if (conferenceId.equals(""))
				buf.append("<conferenceId/>");
			else
				buf.append("<conferenceId>").append(StringUtils.escapeForXML(conferenceId)).append("</conferenceId>");
		}
		if (url != null) {
			if (url.equals(""))
				buf.append("<url/>");
			else
				buf.append("<url>").append(StringUtils.escapeForXML(url)).append("</url>");
		}
		if (fileSize != null) {
			if (fileSize.equals(""))
				buf.append("<fileSize/>");
			else
				buf.append("<fileSize>").append(StringUtils.escapeForXML(fileSize)).append("</fileSize>");
		}
		if (requestor != null) {
			if (requestor.equals(""))
				buf.append("<requestor/>");
			else
				buf.append("<requestor>").append(StringUtils.escapeForXML(requestor)).append("</requestor>");
		}
		if (target != null) {
			if (target.equals(""))
				buf.append("<target/>");
			else
				buf.append("<target>").append(StringUtils.escapeForXML(target)).append("</target>");
		}
		if (originalFileName != null) {
			if (originalFileName.equals(""))
				buf.append("<originalFileName/>");
			else
				buf.append("<originalFileName>").append(StringUtils.escapeForXML(originalFileName)).append("</originalFileName>");
		}
		buf.append("</query>");
		return buf.toString();
	}
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Returns this provider instance; nothing is read from the parser.
		return this;
	}
	
	/**
	 * Empty entry point.
	 * @param args not used
	 */
	public static void main(String[] args) {
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}
	public String getRequestor() {
		return requestor;
	}

	public void setRequestor(String requestor) {
		this.requestor = requestor;
	}
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
