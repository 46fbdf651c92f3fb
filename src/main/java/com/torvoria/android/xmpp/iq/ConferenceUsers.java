/*
 * Defines a GET IQ in the jabber:iq:spaceclusers namespace, and the class also acts as its own
 * IQProvider. A caller sets the conference id and users strings, then getChildElementXML writes
 * each one that is not null into the query; parseIQ hands back this same object without reading
 * the parser.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ConferenceUsers  extends IQ implements IQProvider {

  private String conferenceId = null;

  private String users = null;

  /**
   * Constructor.
   *
   */
  public ConferenceUsers() {
      super();
      conferenceId = null;
      users = null;
      this.setType(IQ.Type.GET);
  }

  /**
   * Build the query XML.
   *
   */
  public String getChildElementXML() {
      StringBuffer buf = new StringBuffer();
      buf.append("<query xmlns=\"jabber:iq:spaceclusers\">");
      // A null field is left out and an empty one becomes a self-closing element, so conferenceId
      // "" with users "x" gives <query
      // xmlns="jabber:iq:spaceclusers"><conferenceId/><users>x</users></query>.
      if(conferenceId != null) {
        if(conferenceId.equals("")) {
          buf.append("<conferenceId/>");
        } else {
          buf.append("<conferenceId>").append(conferenceId).append("</conferenceId>");
        }
      }
      if(users != null) {
        if(users.equals("")) {
          buf.append("<users/>");
        } else {
          buf.append("<users>").append(users).append("</users>");
        }
      }
      buf.append("</query>");
      return buf.toString();
  }

  /**
   * Parse the query; returns this instance unchanged.
   *
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception {
      return this;
  }

  public String getConferenceId() {
    return conferenceId;
  }

  public void setConferenceId(String conferenceId) {
    this.conferenceId = conferenceId;
  }

  public String getUsers() {
    return users;
  }

  public void setUsers(String users) {
    this.users = users;
  }

}
