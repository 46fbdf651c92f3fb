/*
 * Defines a GET IQ whose body is always an empty query element in the jabber:iq:spacecl namespace,
 * and the class also acts as its own IQProvider. Neither building nor parsing touches the four
 * string fields, so they hold only what the setters put there.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ConferenceList  extends IQ implements IQProvider {

  public String focusAsterisk = null;
  public String asteriskIp = null;
  public String conferenceNumber = null;
  public String prefixList = null;

  public ConferenceList() {
    super();
    this.setType(IQ.Type.GET);
  }

  public String getChildElementXML() {
    StringBuffer buf = new StringBuffer();
    buf.append("<query xmlns=\"jabber:iq:spacecl\"/>");
    return buf.toString();
  }

  /**
   * Returns this same instance without reading from the parser, so a response carries whatever the
   * setters last stored here.
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception {
      return this;
  }

  public String getFocusAsterisk() {
    return focusAsterisk;
  }

  public void setFocusAsterisk(String focusAsterisk) {
    this.focusAsterisk = focusAsterisk;
  }

  public String getAsteriskIp() {
    return asteriskIp;
  }

  public void setAsteriskIp(String asteriskIp) {
    this.asteriskIp = asteriskIp;
  }

  public String getConferenceNumber() {
    return conferenceNumber;
  }

  public void setConferenceNumber(String conferenceNumber) {
    this.conferenceNumber = conferenceNumber;
  }

  public String getPrefixList() {
    return prefixList;
  }

  public void setPrefixList(String prefixList) {
    this.prefixList = prefixList;
  }

}
