package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when a user joins the conference in the {@code Callback} methods.
 *
 */
public class TorvoriaJoinEvent extends TorvoriaEvent {

    private String username = null;

    /**
     * Constructor
     *
     * @param username: the user who joined the conference
     */
    public TorvoriaJoinEvent(String username) {
        // The username is stored as given, with no null check.
        this.username = username;
    }

    /**
     * Returns the user who joined the conference
     *
     * @return the user who joined the conference
     */
    public String getUsername() {
        return username;
    }

}
