package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event containing an array of all the jid of users in a conference.
 *
 */
public class TorvoriaUsersEvent extends TorvoriaEvent {

    private String room = null;
    private String[] users = null;

    /**
     * Constructor
     *
     * @param room: the room in which the users are
     * @param users: the array of users
     */
    public TorvoriaUsersEvent(String room, String[] users) {
        this.room = room;
        // The users array is stored by reference, not copied, and room is not checked against the
        // jids it holds.
        this.users = users;
    }

    /**
     * Returns the room in which the users are
     */
    public String getRoom() {
        return room;
    }

    /**
     * Returns the array of users
     */
    public String[] getUsers() {
        return users;
    }

}
