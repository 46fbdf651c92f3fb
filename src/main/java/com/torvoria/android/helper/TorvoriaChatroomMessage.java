package com.torvoria.android.helper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A row of the group and private chats: a message, a notice about the room ("***"), a shared
 * file (">>>") or the placeholder telling who is typing.
 */
public class TorvoriaChatroomMessage {

	/* Source of the ids, so that each row gets one of its own */
	private static final AtomicLong ids = new AtomicLong();

	private long id = ids.incrementAndGet();
	private String username = null;
	private String message = null;
	private boolean typing = false;
	/* Shared files only: name, URL, who shared it and the local path once downloaded */
	private String name = null;
	private String url = null;
	private String requestor = null;
	private String file = null;

	public TorvoriaChatroomMessage() {
	}

	/**
	 * The id of this row, unique among the rows; a download started from the row reports it back.
	 */
	public long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isTyping() {
		return typing;
	}

	public void setTyping(boolean typing) {
		this.typing = typing;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestor() {
		return requestor;
	}

	public void setRequestor(String requestor) {
		this.requestor = requestor;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * True for the rows about the room itself: "***" notices (joins, leaves, subject) and ">>>"
	 * shared files.
	 */
	public boolean isRoom() {
		return "***".equals(username) || ">>>".equals(username);
	}

	/**
	 * True for a "/me" action, e.g. "/me waves".
	 */
	public boolean isAction() {
		return message != null && message.startsWith("/me ");
	}

}
