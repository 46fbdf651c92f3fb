package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.XmppService;

/**
 * Event carrying a service event type.
 *
 */
public class TorvoriaServiceEvent extends TorvoriaEvent {

    private XmppService.EventType event = null;

    /**
     * Constructor
     *
     * @param event: the TorvoriaServiceEvent to propagate to the rest of the application
     */
    public TorvoriaServiceEvent(XmppService.EventType event) {
        // The event type is stored as given and may be null; nothing here checks it.
        this.event = event;
    }

    /**
     * Returns the service event type
     */
    public XmppService.EventType getEvent() {
        return event;
    }

}
