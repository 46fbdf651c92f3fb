package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Class providing data about the RTSP session to fire-up for the SlideSync support.
 *
 */
public class TorvoriaRtspEvent extends TorvoriaEvent {

    private boolean available = false;
    private String uri = null;

    /**
     * Constructor
     *
     * @param available whether the RTSP link is available or not
     * @param uri the RTSP URI; it doesn't matter if not available
     */
    public TorvoriaRtspEvent(boolean available, String uri) {
        this.available = available;
        // The URI is stored even when available is false; receivers should test isAvailable before
        // using it.
        this.uri = uri;
    }

    /**
     * Returns whether the RTSP link is available or not
     *
     * @return whether the RTSP link is available or not
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Get the RTSP URI
     *
     * @return uri the RTSP URI; it doesn't matter if not available
     */
    public String getUri() {
        return uri;
    }

}
