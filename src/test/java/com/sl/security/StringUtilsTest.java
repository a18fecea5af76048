/*
 * Checks the secret encoding in StringUtils: encode gives a "GCM:" string that differs on each
 * call yet decodes back to the input, null and empty input pass through, and the two-argument
 * encode with a key file gives an older form that the one-argument decode still reads. It also
 * checks that initEncryption keeps an existing key.inf, and that a key file holding an object of
 * the wrong class is refused.
 */
package com.sl.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Job 17: secret encoding. */
class StringUtilsTest {

	@Test
	void encodeGivesGcmWithANewIvEachTime() throws Exception {
		String first = StringUtils.encode("s3cret é");
		String second = StringUtils.encode("s3cret é");
		assertTrue(first.startsWith("GCM:"));
		// The same input encodes to two different strings because each call takes a new IV, and
		// both decode to the input.
		assertNotEquals(first, second);
		assertEquals("s3cret é", StringUtils.decode(first));
		assertEquals("s3cret é", StringUtils.decode(second));
		assertNull(StringUtils.decode(null));
		assertEquals("", StringUtils.decode(""));
	}

	@Test
	void keyFileIsMadeOnceAndOldValuesStillDecode() throws Exception {
		File dir = Files.createTempDirectory("keys").toFile();
		File key = new File(dir, "key.inf");
		StringUtils.initEncryption(dir);
		byte[] made = Files.readAllBytes(key.toPath());
		// The second call finds key.inf and leaves its bytes untouched.
		StringUtils.initEncryption(dir);
		assertArrayEquals(made, Files.readAllBytes(key.toPath()));

		// The keyed form is also read by decode without a key, so values stored in that form stay
		// readable.
		String old = StringUtils.encode("legacy", key);
		assertEquals("legacy", StringUtils.decode(old, key));
		assertEquals("legacy", StringUtils.decode(old));
	}

	@Test
	void keyFileHoldingAnotherClassIsRefused() throws Exception {
		File key = File.createTempFile("key", ".inf");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(key))) {
			out.writeObject(new ArrayList<String>());
		}
		// The key file is read as a serialized object, so an ArrayList raises
		// InvalidClassException before "AAAA" is decoded.
		assertThrows(InvalidClassException.class, () -> StringUtils.decode("AAAA", key));
	}
}
