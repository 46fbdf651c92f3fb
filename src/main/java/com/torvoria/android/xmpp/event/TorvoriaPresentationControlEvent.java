package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when the presenter control of the slides changes.
 *
 */
public class TorvoriaPresentationControlEvent extends TorvoriaEvent {

    private String user = null;
    private String state = null;

    /**
     * Constructor
     *
     * @param user: the user the control request comes from
     * @param state: the control command received
     */
    public TorvoriaPresentationControlEvent(String user, String state) {
        this.user = user;
        this.state = state;
    }

    /**
     * Returns the user the control request comes from
     *
     * @return the user the control request comes from
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the control command received
     *
     * @return the control command received
     */
    public String getState() {
        return state;
    }

}
