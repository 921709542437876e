package com.lordalio.exception;

/**
 * A request argument that is missing or wrong, with the message key the client translates.
 */
public class InvalidArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String messageKey;

	public InvalidArgumentException(String message, String messageKey) {
		super(message);
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
