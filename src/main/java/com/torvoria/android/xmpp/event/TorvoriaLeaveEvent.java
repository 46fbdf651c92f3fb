package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when a user leaves the conference in the {@code Callback} methods.
 *
 */
public class TorvoriaLeaveEvent extends TorvoriaEvent {

    private String username = null;

    /**
     * Constructor
     *
     * @param username: the user who left the conference
     */
    public TorvoriaLeaveEvent(String username) {
        // The username is stored as given, with no null check.
        this.username = username;
    }

    /**
     * Returns the user who left the conference
     *
     * @return the user who left the conference
     */
    public String getUsername() {
        return username;
    }

}
