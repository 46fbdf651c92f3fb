/*
 * Argument error for IDs below zero, giving one fixed message for both plain and localized text.
 */
package com.torvoria.android.bfcp.client.exceptions;

public class NegativeIDException extends IllegalArgumentException{
	private static final long serialVersionUID = 1L;

	public String getLocalizedMessage() {
		return "IDs must be positive";
	}

	public String getMessage() {
		return "IDs must be positive";
	}
}
