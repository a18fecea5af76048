/*
 * ObjectInputStream calls resolveClass for each class descriptor before it builds an object of
 * that class. Overriding it lets the stream accept only the two names allowed here. Any other name
 * raises InvalidClassException, which ends the read before any object of that class exists.
 */
package com.sl.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the key file: only a SecretKeySpec (and the byte array it holds) is resolved, any other
 * class is refused before an instance of it is created.
 */
public class LookAheadObjectInputStream extends ObjectInputStream {

	public LookAheadObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		// The names are compared exactly, so subclasses and other array types are refused too. The
		// byte-array name must be allowed because the key's bytes arrive as an array.
		if (!name.equals(SecretKeySpec.class.getName()) && !name.equals(byte[].class.getName())) {
			throw new InvalidClassException(name, "Unauthorized deserialization attempt");
		}
		return super.resolveClass(desc);
	}
}
