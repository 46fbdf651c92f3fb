/*
 * Defines a feedback IQ in the jabber:iq:spaceclfeedback namespace, and the class also acts as its
 * own IQProvider. When sending, setters fill the conference id, author and State, and
 * getChildElementXML writes them into the query. When receiving, parseIQ reads the same three
 * elements into a fresh Feedback. State lists the feedback values and can turn free text into one
 * of them.
 */
package com.torvoria.android.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Feedback extends IQ implements IQProvider {

  public enum State {
    none,
    likeit,
    dontlikeit,
    lightyes,
    yes,
    strongyes,
    applaud,
    lightno,
    no,
    strongno,
    boo,
    agree,
    frown,
    disagree,
    dontcare,
    toofast,
    tooslow,
    yawn,
    zzz;

    /**
     * Matches ignoring case, so "Yes" gives yes; null, or text that names no constant, falls back
     * to none rather than null.
     */
    public static State parse(String state) {
      if(state != null) {
        for(State cur : State.values()) {
          if(state.equalsIgnoreCase(cur.name())) {
            return cur;
          }
        }
      }
      return none;
    }
  }

  private String conferenceId = null;
  private String author = null;
  private State state = null;

  /**
   * Constructor.
   *
   */
  public Feedback()
  {
      super();
      this.conferenceId = null;
      this.author = null;
      this.state = null;
  }

  /**
   * Build the query XML.
   *
   */
  public String getChildElementXML() {
      StringBuffer buf = new StringBuffer();
      buf.append("<query xmlns=\"jabber:iq:spaceclfeedback\">");
      if(conferenceId != null) {
        buf.append("<conferenceId>" + conferenceId + "</conferenceId>");
      }
      if(author != null) {
        buf.append("<author>" + author + "</author>");
      }
      // Unlike the other two elements, state is written without a null check, so it must be set
      // before the packet is serialized.
      buf.append("<state>" + state.name() + "</state>");
      buf.append("</query>");
      return buf.toString();
  }

  /**
   * Parse the query into a new Feedback.
   *
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception {
      Feedback feedback = new Feedback();
      boolean done = false;
      while (!done) {
        int eventType = parser.next();
        if(eventType == XmlPullParser.START_TAG) {
          if (parser.getName().equals("author")) {
            feedback.setAuthor(parser.nextText());
          } else if (parser.getName().equals("conferenceId")) {
            feedback.setConferenceId(parser.nextText());
          } else if (parser.getName().equals("state")) {
            // valueOf needs the exact constant name, so "Yes" throws IllegalArgumentException
            // here, unlike State.parse.
            feedback.setState(State.valueOf(parser.nextText()));
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          // The loop ends only at the closing query tag; other end tags, such as the one after
          // author, are passed over.
          if (parser.getName().equals("query")) {
            done = true;
          }
        }
      }
      return feedback;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public String getConferenceId() {
    return conferenceId;
  }

  public void setConferenceId(String conferenceId) {
    this.conferenceId = conferenceId;
  }

}
