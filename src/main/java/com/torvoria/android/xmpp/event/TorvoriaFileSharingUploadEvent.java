package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when the conference server accepts the upload of a shared file.
 *
 */
public class TorvoriaFileSharingUploadEvent extends TorvoriaEvent {

    private String id = null;
    private String server = null;

    /**
     * Constructor
     *
     * @param id: the id given to the file being uploaded
     * @param server: the server the file must be uploaded to
     */
    public TorvoriaFileSharingUploadEvent(String id, String server) {
        this.id = id;
        this.server = server;
    }

    /**
     * Returns the id given to the file being uploaded
     *
     * @return the id given to the file being uploaded
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the server the file must be uploaded to
     *
     * @return the server the file must be uploaded to
     */
    public String getServer() {
        return server;
    }

}
