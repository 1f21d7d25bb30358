/*
 * Converts a Serializable to one line of Base64 over its Java serialization bytes, and back again.
 * null becomes null in both directions, and an empty string also reads back as null.
 */
package com.melrerel.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object into a string that fits in the shared preferences, and back.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		if (obj == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		// NO_WRAP keeps the result on one line, and deserialize decodes with the same flag.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String str) throws IOException {
		// An empty string is read as null, the same as a missing value.
		if (str == null || str.length() == 0)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (ClassNotFoundException | IllegalArgumentException e) {
			throw new IOException("Cannot deserialize : " + e.getMessage());
		}
	}
}
