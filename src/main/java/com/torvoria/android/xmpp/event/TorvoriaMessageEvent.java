package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when a message is received in the group chat of the conference.
 *
 */
public class TorvoriaMessageEvent extends TorvoriaEvent {

    private String username = null;
    private String message = null;

    /**
     * Constructor
     *
     * @param username: the user who sent the message
     * @param message: the text of the message
     */
    public TorvoriaMessageEvent(String username, String message) {
        this.username = username;
        this.message = message;
    }

    /**
     * Returns the user who sent the message
     *
     * @return the user who sent the message
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the text of the message
     *
     * @return the text of the message
     */
    public String getMessage() {
        return message;
    }

}
