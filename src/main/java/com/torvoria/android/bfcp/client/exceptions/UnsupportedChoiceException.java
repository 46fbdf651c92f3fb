/*
 * Checked error for a choice that is not recognized or supported; both message methods return the
 * same fixed English text.
 */
package com.torvoria.android.bfcp.client.exceptions;

public class UnsupportedChoiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public String getLocalizedMessage() {
		return "Selected choice is not supported or recognized";
	}

	public String getMessage() {
		return "Selected choice is not supported or recognized";
	}
}
