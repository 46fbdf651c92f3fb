package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * IQ telling whether the conference's audio bridge is up or down. Smack fills it from its
 * status child through the setter.
 */
public class AsteriskStatus extends IQ {
	
	public String status = null;
	
	public AsteriskStatus(){
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:asterisk\">");
		if(status!=null){
			if(status.equals(""))
				buf.append("<status/>");
			else buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		buf.append("</query>");
		return buf.toString();
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
}
