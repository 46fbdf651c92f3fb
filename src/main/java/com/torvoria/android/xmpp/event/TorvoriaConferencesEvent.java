package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event containing an array of all the jid of the conferences.
 *
 */
public class TorvoriaConferencesEvent extends TorvoriaEvent {

    private String conferences[] = null;

    /**
     * Constructor
     *
     * @param conferences: the array of conferences
     */
    public TorvoriaConferencesEvent(String[] conferences) {
        // The array is stored by reference, not copied, so later changes by either side are
        // visible to both.
        this.conferences = conferences;
    }

    /**
     * Returns the array of conferences
     *
     * @return the array of conferences
     */
    public String[] getConferences() {
        return conferences;
    }

}
