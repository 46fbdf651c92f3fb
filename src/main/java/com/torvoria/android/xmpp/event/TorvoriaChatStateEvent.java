package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

import org.jivesoftware.smackx.ChatState;

/**
 * TorvoriaChatStateEvent providing information about the chat state of a user.
 *
 */
public class TorvoriaChatStateEvent extends TorvoriaEvent {

    private String username = null;
    private ChatState state = null;
    /**
     * These defaults are never observed, because the constructor always overwrites all three
     * fields.
     */
    private boolean groupchat = false;

    /**
     * Constructor
     *
     * @param groupchat: whether the chat is a groupchat or not
     * @param username: the jid of the selected account
     * @param state: the TorvoriaChatStateEvent of the chat
     */
    public TorvoriaChatStateEvent(boolean groupchat, String username, ChatState state) {
        // The state is the Smack chat-state value and is stored unchecked, so it may be null.
        this.groupchat = groupchat;
        this.username = username;
        this.state = state;
    }

    /**
     * Returns if the chat is a groupchat or not
     *
     * @return if the chat is a groupchat or not
     */
    public boolean isGroupchat() {
        return groupchat;
    }

    /**
     * Returns the jid of the selected account
     *
     * @return the jid of the selected account
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the state of the chat
     *
     * @return the state of the chat
     */
    public ChatState getState() {
        return state;
    }

}
