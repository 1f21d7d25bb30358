package com.melrerel.utils;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings, such as the nonce of a signed request.
 */
public class RandomString {

	private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	public static String getString() {
		char[] buf = new char[LENGTH];
		for (int i = 0; i < LENGTH; i++)
			buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		return new String(buf);
	}
}
