package com.melrerel.exceptions;

/**
 * Base of the SDK's exceptions. Unchecked, as they are thrown from methods that declare nothing.
 */
public class MelrerelException extends RuntimeException {

	public MelrerelException(String message) {
		super(message);
	}
}
