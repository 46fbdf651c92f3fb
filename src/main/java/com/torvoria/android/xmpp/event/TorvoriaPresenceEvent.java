package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

import org.jivesoftware.smack.packet.Presence;

/**
 * Event carrying a presence update in the {@code Callback} methods.
 *
 */
public class TorvoriaPresenceEvent extends TorvoriaEvent {

    private Presence presence = null;

    /**
     * Constructor
     *
     * @param presence the presence of the account
     */
    public TorvoriaPresenceEvent(Presence presence) {
        // Holds the Smack Presence instance itself, so changes made to it by a receiver affect the
        // shared object.
        this.presence = presence;
    }

    /**
     * Returns the presence related to TorvoriaPresenceEvent
     *
     * @return presence the account presence
     */
    public Presence getPresence() {
        return presence;
    }

}
