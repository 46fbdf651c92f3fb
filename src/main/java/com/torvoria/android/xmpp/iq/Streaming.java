/*
 * Builds the child payload of a Smack IQ of type SET in the jabber:iq:torvoria:streaming namespace
 * from six optional string fields. Each field is written only when it is non-null, and an empty
 * string becomes a self-closing element. A caller can therefore omit a value, send it empty, or
 * send real text. Acting as its own provider, parseIQ hands back the same instance it is called
 * on.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Streaming extends IQ implements IQProvider {
	
	public String status = null;
	public String conferenceId = null;
	public String rtsp = null;
	public String html5 = null;
	public String rtmp = null;
	public String rtmpv = null;
	
	/**
	 * Every field starts null, so a fresh packet emits only an empty query element until setters
	 * fill it in; the IQ type is fixed to SET here.
	 */
	public Streaming(){
		this.status = null;
		this.rtsp = null;
		this.rtmp = null;
		this.rtmpv = null;
		this.html5 = null;
		this.conferenceId = null;
		this.setType(Type.SET);
	}

	// This method override the abstract one declared in the IQ class from SMACK.
	// It will be called during the packet generation process. Add here your expected			
	// custom tags.
	@Override
	public String getChildElementXML() {
		// Children come out in a fixed order (conferenceId, rtsp, rtmp, rtmpv, html5, status),
		// whatever order the setters ran in. For example, with only rtsp set to "a&b" the payload
		// is <query ...><rtsp>a&amp;b</rtsp></query>.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:streaming\">");
		if(conferenceId!=null){
			if(conferenceId.equals(""))
				buf.append("<conferenceId/>");
			else buf.append("<conferenceId>").append(StringUtils.escapeForXML(conferenceId)).append("</conferenceId>");
		}
		if(rtsp!=null){
			if(rtsp.equals(""))
				buf.append("<rtsp/>");
			else buf.append("<rtsp>").append(StringUtils.escapeForXML(rtsp)).append("</rtsp>");
		}
		if(rtmp!=null){
			if(rtmp.equals(""))
				buf.append("<rtmp/>");
			else buf.append("<rtmp>").append(StringUtils.escapeForXML(rtmp)).append("</rtmp>");
		}
		if(rtmpv!=null){
			if(rtmpv.equals(""))
				buf.append("<rtmpv/>");
			else buf.append("<rtmpv>").append(StringUtils.escapeForXML(rtmpv)).append("</rtmpv>");
		}
		if(html5!=null){
			if(html5.equals(""))
				buf.append("<html5/>");
			else buf.append("<html5>").append(StringUtils.escapeForXML(html5)).append("</html5>");
		}
		// Setting status to "" yields <status/>, while null leaves the element out entirely.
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
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}
	public String getRtsp() {
		return rtsp;
	}
	public void setRtsp(String rtsp) {
		this.rtsp = rtsp;
	}
	public String getHtml5() {
		return html5;
	}
	public void setHtml5(String html5) {
		this.html5 = html5;
	}
	public String getRtmp() {
		return rtmp;
	}
	public void setRtmp(String rtmp) {
		this.rtmp = rtmp;
	}
	public String getRtmpv() {
		return rtmpv;
	}
	public void setRtmpv(String rtmpv) {
		this.rtmpv = rtmpv;
	}
	
	
	public static void main(String[] args){
		
	}
	
}
