package com.torvoria.android.xmpp;

import org.jivesoftware.smack.Chat;

/**
 * XmppParticipant class to host information of participants in a chat.
 *
 */
public class XmppParticipant {

    /**
     * Only id is set at construction; jid, avatar and chat stay null until their setters are
     * called.
     */
    String id = null;
    String name = null;
    String jid = null;
    String roomJid = null;
    String avatar = null;
    Chat chat = null;

    /**
     * Constructor of XmppParticipant class
     *
     * @param name the name of the XmppParticipant
     * @param roomJid the name of the room to join
     */
    public XmppParticipant(String name, String roomJid) {
        // The id is random and not derived from name or room, so two participants with the same
        // name still get different ids.
        id = randomString(16);
        this.name = name;
        this.roomJid = roomJid;
    }

    /**
     * Get the local ID of the XmppParticipant
     *
     * @return the local ID of the XmppParticipant
     */
    public String getId() {
        return id;
    }

    /**
     * Get the name of the XmppParticipant
     *
     * @return the name of the XmppParticipant
     */
    public String getName() {
        return name;
    }

    /**
     * Get the jid of the XmppParticipant
     *
     * @return the jid of the XmppParticipant
     */
    public String getJid() {
        return jid;
    }

    /**
     * Set the jid of the XmppParticipant
     *
     * @param jid the jid of the XmppParticipant
     */
    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Get the roomJid of the XmppParticipant
     *
     * @return the roomJid of the XmppParticipant
     */
    public String getRoomJid() {
        return roomJid;
    }

    /**
     * Get the avatar of the XmppParticipant
     *
     * @return the avatar of the XmppParticipant
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * Set the avatar of the XmppParticipant
     *
     * @param avatar the avatar of the XmppParticipant
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Get the chat of the XmppParticipant
     *
     * @return the chat of the XmppParticipant
     */
    public Chat getChat() {
        return chat;
    }

    /**
     * Set the chat of the XmppParticipant
     *
     * @param chat the chat instance of the XmppParticipant
     */
    public void setChat(Chat chat) {
        this.chat = chat;
    }

    // Generate a random alphanumeric String
    public String randomString(int len) {
        // A zero or negative length gives null, not an empty string.
        if(len < 1) {
          return null;
        }
        StringBuffer sb = new StringBuffer(len);
        int c = 'A';
        for (int i = 0; i < len; i++) {
            // Each character first picks digit, lowercase or uppercase with equal odds, then a
            // uniform character in that group. A given digit therefore has odds 1/30, while a
            // given letter has 1/78.
            int counter = (int) (Math.random()*3);
            switch (counter) {
                case 0:
                    c = '0' + (int) (Math.random()*10);
                    break;
                case 1:
                    c = 'a' + (int) (Math.random()*26);
                    break;
                case 2:
                    c = 'A' + (int) (Math.random()*26);
                    break;
                // Never taken, since counter is always 0, 1 or 2.
                default:
                    break;
            }
            sb.append((char)c);
        }
        return sb.toString();
    }

}
