package com.torvoria.android.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TorvoriaChatroomMessageTest {
	private static TorvoriaChatroomMessage row(String username, String message) {
		TorvoriaChatroomMessage row = new TorvoriaChatroomMessage();
		row.setUsername(username);
		row.setMessage(message);
		return row;
	}

	/** The kinds the chat list colours differently: room notices, shared files, actions */
	@Test
	public void kinds() {
		assertTrue(row("***", "alice has joined").isRoom());
		assertTrue(row(">>>", "<b>alice</b> shared <b>a.pdf</b> (1.50 KB)").isRoom());
		assertFalse(row("alice", "***").isRoom());
		assertFalse(row(null, null).isRoom());
		assertTrue(row("alice", "/me waves").isAction());
		assertFalse(row("alice", "/media is here").isAction());
		assertFalse(row("alice", null).isAction());
	}

	/** A download reports its row by id, so two shared files never share one */
	@Test
	public void idsAreUnique() {
		TorvoriaChatroomMessage first = row(">>>", "a");
		TorvoriaChatroomMessage second = row(">>>", "a");
		assertNotEquals(first.getId(), second.getId());
	}
}
