package com.torvoria.android.xmpp;

/**
 * Abstract class to contain events being triggered by the ANDROID XMPP component.
 * <p>
 * This class is extended by specific events and consumed with the help of {@code Callback}(s).
 *
 */
public abstract class TorvoriaEvent {
}
