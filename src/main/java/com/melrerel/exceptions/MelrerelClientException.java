/*
 * Unchecked MelrerelException subtype that only carries a message.
 */
package com.melrerel.exceptions;

public class MelrerelClientException extends MelrerelException {

	public MelrerelClientException(String message) {
		super(message);
	}
}
