/*
 * Serializes a Smack IQ of type GET in the jabber:iq:torvoria:version namespace, with one child
 * element per non-null string field. Empty strings are written as self-closing elements. The
 * fields are plain strings, some public and some reachable only through accessors. The payload
 * reflects whatever values were set just before Smack asks for the XML. parseIQ returns the
 * instance it is called on.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Version extends IQ implements IQProvider {
	
	public String desktop = null;	
	public String os = null;
	public String wb = null;
	private String filesharing = null;
	private String presentation = null;
	public String CCMP = null;
	public String bfcp = null;
	public String status = null;
	public String url = null;
	
	
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Only the IQ type is set here; all nine fields start null, so a new instance yields an empty
	 * query element until setters fill it.
	 */
	public Version(){
		this.setType(Type.GET);
	}

	// This method override the abstract one declared in the IQ class from SMACK.
	// It will be called during the packet generation process. Add here your expected			
	// custom tags.
	@Override
	public String getChildElementXML() {
		// Output order is fixed at os, desktop, CCMP, bfcp, url, wb, filesharing, presentation,
		// status. It does not follow the order in which the fields are declared or the setters are
		// called.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:version\">");
		if(os!=null){
			if(os.equals(""))
				buf.append("<os/>");
			else buf.append("<os>").append(StringUtils.escapeForXML(os)).append("</os>");
		}
		if(desktop!=null){
			if(desktop.equals(""))
				buf.append("<desktop/>");
			else buf.append("<desktop>").append(StringUtils.escapeForXML(desktop)).append("</desktop>");
		}
		if(CCMP!=null){
			if(CCMP.equals(""))
				buf.append("<CCMP/>");
			else buf.append("<CCMP>").append(StringUtils.escapeForXML(CCMP)).append("</CCMP>");
		}
		if(bfcp!=null){
			if(bfcp.equals(""))
				buf.append("<bfcp/>");
			else buf.append("<bfcp>").append(StringUtils.escapeForXML(bfcp)).append("</bfcp>");
		}
		// A url such as "a?x=1&y=2" is escaped, so the ampersand goes out as &amp; and the element
		// stays well formed.
		if(url!=null){
			if(url.equals(""))
				buf.append("<url/>");
			else buf.append("<url>").append(StringUtils.escapeForXML(url)).append("</url>");
		}
		if(wb!=null){
			if(wb.equals(""))
				buf.append("<wb/>");
			else buf.append("<wb>").append(StringUtils.escapeForXML(wb)).append("</wb>");	
		}
		if(filesharing!=null){
			if(filesharing.equals(""))
				buf.append("<filesharing/>");
			else buf.append("<filesharing>").append(StringUtils.escapeForXML(filesharing)).append("</filesharing>");	
		}
		if(presentation!=null){
			if(presentation.equals(""))
				buf.append("<presentation/>");
			else buf.append("<presentation>").append(StringUtils.escapeForXML(presentation)).append("</presentation>");	
		}
		// Setting status to "" yields <status/>, whereas null leaves the element out entirely.
		if(status!=null){
			if(status.equals(""))
				buf.append("<status/>");
			else buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");	
		}
		buf.append("</query>");
		return buf.toString();
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return this;
	}
	
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getDesktop() {
		return desktop;
	}
	
	
	public String getCCMP() {
		return CCMP;
	}

	/**
	 * Assigns the field directly; the parameter name differs only in case, so no this qualifier is
	 * needed.
	 */
	public void setCCMP(String cCMP) {
		CCMP = cCMP;
	}

	public String getBfcp() {
		return bfcp;
	}

	public void setBfcp(String bfcp) {
		this.bfcp = bfcp;
	}

	public void setDesktop(String desktop) {
		this.desktop = desktop;
	}
	
	public String getWb() {
		return wb;
	}

	public void setWb(String wb) {
		this.wb = wb;
	}
	
	public String getFilesharing() {
		return filesharing;
	}

	public void setFilesharing(String filesharing) {
		this.filesharing = filesharing;
	}

	public String getPresentation() {
		return presentation;
	}

	public void setPresentation(String presentation) {
		this.presentation = presentation;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
}
