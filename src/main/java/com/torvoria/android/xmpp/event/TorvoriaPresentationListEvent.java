package com.torvoria.android.xmpp.event;

import java.util.HashMap;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when the list of the presentations available in the conference is received.
 *
 */
public class TorvoriaPresentationListEvent extends TorvoriaEvent {

    private HashMap<String, String> list = null;

    /**
     * Constructor
     *
     * @param list: the presentations, their names by their ids
     */
    public TorvoriaPresentationListEvent(HashMap<String, String> list) {
        this.list = list;
    }

    /**
     * Returns the presentations, their names by their ids
     *
     * @return the presentations, their names by their ids
     */
    public HashMap<String, String> getList() {
        return list;
    }

}
