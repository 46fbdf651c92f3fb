package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event fired when the nickname chosen to join a conference is already in use there.
 *
 */
public class TorvoriaConflict extends TorvoriaEvent {

    private String name = null;
    private String room = null;
    private String subject = null;
    private boolean publicRoom = false;

    /**
     * Constructor
     *
     * @param name: the nickname that is already in use
     * @param room: the conference that was being joined
     * @param subject: the subject of the conference
     * @param publicRoom: whether the conference is public
     */
    public TorvoriaConflict(String name, String room, String subject, boolean publicRoom) {
        this.name = name;
        this.room = room;
        this.subject = subject;
        this.publicRoom = publicRoom;
    }

    /**
     * Returns the nickname that is already in use
     *
     * @return the nickname that is already in use
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the conference that was being joined
     *
     * @return the conference that was being joined
     */
    public String getRoom() {
        return room;
    }

    /**
     * Returns the subject of the conference
     *
     * @return the subject of the conference
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Returns whether the conference is public
     *
     * @return whether the conference is public
     */
    public boolean isPublicRoom() {
        return publicRoom;
    }

}
