package com.melrerel.exceptions;

/**
 * A resource the SDK looks up by name is missing; type and id name it.
 */
public class IdentifierNotFoundException extends Exception {

	public final String type;
	public final String id;

	public IdentifierNotFoundException(String message, String type, String id) {
		super(message);
		this.type = type;
		this.id = id;
	}
}
