/*
 * Defines an editing IQ in the jabber:iq:spacecledit namespace, and the class also acts as its own
 * IQProvider. When sending, callers fill the conference id, user, Action, Permission, id, version,
 * patch and extra through setters, and getChildElementXML writes each one that is set. When
 * receiving, parseIQ reads the same elements into a fresh HtmlEdit. The patch travels
 * Base64-encoded: setPatch encodes it and getPatch decodes it, while the parser stores the
 * received text as it is.
 */
package com.torvoria.android.xmpp.iq;

import net.iharder.Base64;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HtmlEdit extends IQ implements IQProvider {

  public enum Action {
    create,
    rammotoken,
    update,
    destroy,
    join,
    leave,
    error;

    /**
     * Matches the constant name exactly and with case; null or unknown text gives null, which
     * leaves the action element out if the packet is built again.
     */
    public static Action parse(String action) {
      if(action != null) {
        if(action.equals("create")) {
          return create;
        } else if(action.equals("rammotoken")) {
          return rammotoken;
        } else if(action.equals("update")) {
          return update;
        } else if(action.equals("destroy")) {
          return destroy;
        } else if(action.equals("error")) {
          return error;
        } else if(action.equals("join")) {
          return join;
        } else if(action.equals("leave")) {
          return leave;
        }
      }
      return null;
    }
  }

  public enum Permission {
    request,
    release,
    accepted,
    released,
    refused;

    /**
     * Returns null for null or unmatched text; for example "denied" yields refused.
     */
    public static Permission parse(String permission) {
      if(permission != null) {
        if(permission.equals("request")) {
          return accepted;
        } else if(permission.equals("release")) {
          return released;
        } else if(permission.equals("accepted")) {
          return accepted;
        } else if(permission.equals("released")) {
          return released;
        } else if(permission.equals("denied")) {
          return refused;
        }
      }
      return null;
    }
  }

  /**
   * A value of -1 marks the version as unset; only values of 0 or more are written into the query.
   */
  private long version;
  private String conferenceId = null;
  private String user = null;
  private Action action = null;
  private Permission permission = null;
  private String id = null;
  private String patch = null;
  private String extra = null;

  /**
   * Constructor.
   *
   */
  public HtmlEdit()
  {
      super();
      this.setType(IQ.Type.GET);
      this.version = -1;
      this.conferenceId = null;
      this.user = null;
      this.action = null;
      this.permission = null;
      this.id = null;
      this.patch = null;
      this.extra = null;
  }

  /**
   * Build the query XML.
   *
   */
  public String getChildElementXML() {
      StringBuffer buf = new StringBuffer();
      buf.append("<query xmlns=\"jabber:iq:spacecledit\">");
      // Each element is written only when its field is set, in this fixed order, and the patch
      // goes out in its stored Base64 form.
      if(conferenceId != null)
        buf.append("<conferenceId>" + conferenceId + "</conferenceId>");
      if(user != null)
        buf.append("<user>" + user + "</user>");
      if(action != null)
        buf.append("<action>" + action.name() + "</action>");
      if(permission != null)
        buf.append("<permission>" + permission.name() + "</permission>");
      if(id != null)
        buf.append("<id>" + id + "</id>");
      if(version > -1)
        buf.append("<version>" + version + "</version>");
      if(patch != null)
        buf.append("<patch>" + patch + "</patch>");
      if(extra != null)
        buf.append("<extra>" + extra + "</extra>");
      buf.append("</query>");
      return buf.toString();
  }

  /**
   * Parse the query into a new HtmlEdit.
   *
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception {
      HtmlEdit edit = new HtmlEdit();
      boolean done = false;
      // Reads events until the closing query tag; unknown child elements are skipped, and each
      // known one is read with nextText.
      while (!done) {
        int eventType = parser.next();
        if(eventType == XmlPullParser.START_TAG) {
          if (parser.getName().equals("action")) {
            edit.setAction(Action.parse(parser.nextText()));
          } else if (parser.getName().equals("permission")) {
            edit.setPermission(Permission.parse(parser.nextText()));
          } else if (parser.getName().equals("user")) {
            edit.setUser(parser.nextText());
          } else if (parser.getName().equals("conferenceId")) {
            edit.setConferenceId(parser.nextText());
          } else if (parser.getName().equals("id")) {
            edit.setId(parser.nextText());
          } else if (parser.getName().equals("version")) {
            // Long.parseLong throws NumberFormatException for text that is not a whole number, and
            // that exception propagates out of parseIQ.
            edit.setVersion(Long.parseLong(parser.nextText()));
          } else if (parser.getName().equals("patch")) {
            // The received patch is already Base64, so it is stored through setBase64Patch without
            // re-encoding; setPatch would encode it a second time.
            edit.setBase64Patch(parser.nextText());
          } else if (parser.getName().equals("extra")) {
            edit.setExtra(parser.nextText());
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          if (parser.getName().equals("query")) {
            done = true;
          }
        }
      }
      return edit;
  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Decodes the stored Base64 text as UTF-8, so a stored "aGk=" returns "hi". It returns null when
   * no patch is set and an empty string if decoding throws IOException.
   */
  public String getPatch() {
    if(patch == null)
      return null;
    String p = "";
    try {
      byte[] bmess = Base64.decode(patch);
      p = new String(bmess, "UTF-8");
    } catch(IOException e1) {
      e1.printStackTrace();
    }
    return p;
  }

  private void setBase64Patch(String patch) {
    this.patch = new String(patch);
  }

  /**
   * Stores the Base64 form of the text's bytes, so "hi" becomes "aGk="; null or empty input is
   * ignored and leaves any earlier patch in place.
   */
  public void setPatch(String patch) {
    if(patch != null && !patch.equals("")) {
      byte[] bmess = patch.getBytes();
      this.patch = new String(Base64.encodeBytes(bmess));
    }
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public Permission getPermission() {
    return permission;
  }

  public void setPermission(Permission permission) {
    this.permission = permission;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public String getConferenceId() {
    return conferenceId;
  }

  public void setConferenceId(String conferenceId) {
    this.conferenceId = conferenceId;
  }

}
