/*
 * Unchecked MelrerelException subtype, catchable apart, carrying only a message.
 */
package com.melrerel.exceptions;

public class MelrerelRegistrationException extends MelrerelException {

	public MelrerelRegistrationException(String message) {
		super(message);
	}
}
