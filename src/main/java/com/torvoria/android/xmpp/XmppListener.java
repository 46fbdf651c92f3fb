package com.torvoria.android.xmpp;

/**
 * Asynchronous XmppListener must be used to be notified of TorvoriaEvent(s) on XMPP network.
 *
 */
public interface XmppListener {

    /**
     * Every event arrives as the base type; a receiver checks the concrete subclass to read its
     * data.
     */
    void onEvent(TorvoriaEvent evt);

}
