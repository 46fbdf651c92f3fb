package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when the conference server accepts the upload of a presentation.
 *
 */
public class TorvoriaPresentationUploadEvent extends TorvoriaEvent {

    private String id = null;
    private String server = null;

    /**
     * Constructor
     *
     * @param id: the id given to the presentation being uploaded
     * @param server: the server the presentation must be uploaded to
     */
    public TorvoriaPresentationUploadEvent(String id, String server) {
        this.id = id;
        this.server = server;
    }

    /**
     * Returns the id given to the presentation being uploaded
     *
     * @return the id given to the presentation being uploaded
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the server the presentation must be uploaded to
     *
     * @return the server the presentation must be uploaded to
     */
    public String getServer() {
        return server;
    }

}
