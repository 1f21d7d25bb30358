/*
 * Unchecked MelrerelException subtype that only carries its message.
 */
package com.melrerel.exceptions;

public class MelrerelActivationException extends MelrerelException {

	public MelrerelActivationException(String message) {
		super(message);
	}
}
