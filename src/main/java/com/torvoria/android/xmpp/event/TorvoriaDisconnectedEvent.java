package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event for a disconnected account in the {@code Callback} methods.
 *
 */
public class TorvoriaDisconnectedEvent extends TorvoriaEvent{

    private String reason = null;

    /**
     * Constructor that uses the disconnection reason for initialising the class.
     *
     * @param reason: the reason of the disconnection, empty if no problems
     */
    public TorvoriaDisconnectedEvent(String reason) {
        // An empty reason is documented to mean a clean disconnect. A null reason is stored as
        // given, so receivers should handle both.
        this.reason = reason;
    }

    /**
     * Returns the reason of a disconnection
     *
     * @return the reason of a disconnection, empty if no issues
     */
    public String getReason() {
        return reason;
    }

}
