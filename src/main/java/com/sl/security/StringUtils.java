/*
 * Encrypts and decrypts strings for the security package. encode(String) always produces
 * AES-256-GCM output under a key derived by PBKDF2 from the fixed password and salt, in the form
 * "GCM:" plus the Base64 IV, ":", and the Base64 ciphertext. decode(String) checks for that prefix
 * and sends anything else to the Blowfish path. The Blowfish ciphers are shared static state that
 * initEncryption sets up from a key file in the application directory, so decodeBlowfish needs
 * initEncryption to have run first. The overloads that take a File load the key on each call
 * instead.
 */
package com.sl.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class StringUtils {
	private static final Logger logger  = Logger.getLogger(StringUtils.class.getName());
	private static final String ENCRYPTION_ALG = "Blowfish";
    /**
     * Both are null until initEncryption succeeds; decodeBlowfish is synchronized because a Cipher
     * instance is not thread-safe.
     */
    static Cipher deCipher;
    static Cipher enCipher;

    // AES-256-GCM constants
    private static final String AES_ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;                  // 96 bits
    private static final int GCM_TAG_LENGTH = 128;                // 128 bits
    private static final int AES_KEY_SIZE = 256;                  // AES-256
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * The derived key is not cached, so every encrypt and every decrypt pays for all of these
     * PBKDF2 rounds.
     */
    private static final int PBKDF2_ITERATIONS = 100000;
    /**
     * Lets decode tell AES values from Blowfish output, because standard Base64 never contains
     * ':'.
     */
    private static final String GCM_PREFIX = "GCM:";

    // Hard-coded encryption credentials
    private static final String HARD_CODED_PASSWORD = "REPLACE_WITH_BASE64_PASSWORD";  // Base64 encoded
    private static final String HARD_CODED_SALT = "REPLACE_WITH_BASE64_SALT";  // Base64 encoded

    // Encrypts with AES-256-GCM using the hard-coded credentials
    public static String encode(String str) {
        // Any failure, including a null str, is logged and returned as an empty string rather than
        // thrown, so an empty result means the encryption did not happen.
        try {
            ensureKeyManagerInitialized(null);
            if (cachedPassword == null || cachedSalt == null) {
                logger.warning("Encryption not initialized - cannot encode string");
                return "";
            }
            return encryptAes256Gcm(str, cachedPassword, cachedSalt);
        } catch (Exception e) {
            logger.warning("Failed to encode string with AES-256-GCM: " + e.getMessage());
            return "";
        }
    }

    // Auto-detects the format (Blowfish or AES-256-GCM) and decodes accordingly
    public static String decode(String encoded) throws Exception {
        // Null and empty inputs come back unchanged and are never decrypted.
        if (encoded == null || encoded.isEmpty()) {
            return encoded;
        }

        if (encoded.startsWith(GCM_PREFIX)) {
            // AES-256-GCM format
            ensureKeyManagerInitialized(null);
            if (cachedPassword == null || cachedSalt == null) {
                throw new Exception("Encryption not initialized - cannot decode GCM format");
            }
            return decryptAes256Gcm(encoded, cachedPassword, cachedSalt);
        } else {
            // Legacy Blowfish format
            return decodeBlowfish(encoded);
        }
    }

    // Legacy Blowfish decoding
    @Deprecated
    private static synchronized String decodeBlowfish(String encoded) throws Exception {
        byte[] dec = Base64.decodeBase64(encoded);
        // Needs initEncryption to have set deCipher first.
        byte[] utf8 = deCipher.doFinal(dec);
        return new String(utf8, "UTF8");
    }

    // Blowfish initialization; creates the key file if none exists
    @Deprecated
    public static void initEncryption(File appDir) {
    	try {
			// Looks for key.inf and falls back to .inf; when neither exists, a new key is
			// generated and written as key.inf, so later runs find that file first.
			File keyFile = new File(appDir, "key.inf");
			if (!keyFile.exists()) 
			    keyFile = new File(appDir, ".inf");
    		SecretKeySpec skeySpec;
			if (!keyFile.exists()) { 
	    		KeyGenerator keygen = KeyGenerator.getInstance(ENCRYPTION_ALG);
	    		SecretKey desKey = keygen.generateKey();
		    	skeySpec = new SecretKeySpec(desKey.getEncoded(), ENCRYPTION_ALG);
		    	keyFile = new File(appDir, "key.inf");
				ObjectOutputStream keyOut = new ObjectOutputStream(new FileOutputStream(keyFile)); 
				keyOut.writeObject(skeySpec);
				keyOut.close();
			} else
				skeySpec = loadKey(keyFile);

    		deCipher = Cipher.getInstance(ENCRYPTION_ALG); 
    		deCipher.init(Cipher.DECRYPT_MODE, skeySpec);
    		
    		enCipher = Cipher.getInstance(ENCRYPTION_ALG); 
    		enCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    	} catch (Exception e) {
    		// Errors are only printed and leave the ciphers as they were; the AES setup below
    		// still runs.
    		e.printStackTrace();
    	}
        // Prepares the AES credentials now, so later GCM calls skip the lazy setup.
        ensureKeyManagerInitialized(appDir);
    }

    // Blowfish decode with explicit key file
    @Deprecated
    public static String decode(String encoded, File f) throws Exception {
        // Loads the key from f and uses a fresh Cipher on every call, so it depends on neither
        // initEncryption nor the shared deCipher.
        SecretKeySpec key = loadKey(f);
        Cipher dec = Cipher.getInstance(ENCRYPTION_ALG);
        dec.init(Cipher.DECRYPT_MODE, key);
        byte[] bytes = Base64.decodeBase64(encoded);
        byte[] utf8 = dec.doFinal(bytes);
        return new String(utf8, "UTF8");
    }

    // Blowfish encode with explicit key file
    @Deprecated
    public static String encode(String str, File f) throws Exception {
        SecretKeySpec key = loadKey(f);
        Cipher ciph = Cipher.getInstance(ENCRYPTION_ALG);
        ciph.init(Cipher.ENCRYPT_MODE, key);
        // The output is plain Base64 with no GCM: prefix, so decode(String) sends it down the
        // Blowfish path.
        byte[] utf8 = str.getBytes("UTF8");
        byte[] enc = ciph.doFinal(utf8);
        return Base64.encodeBase64String(enc);
    }

    // Loads the Blowfish key from the key file
    @Deprecated
    private static SecretKeySpec loadKey(File f) throws IOException, FileNotFoundException,
			ClassNotFoundException {
		// Load the object. Using a look-ahead object input stream is overkill here but it protects against
		// a tampered local security file as some kind of attack vector
		LookAheadObjectInputStream keyIn = new LookAheadObjectInputStream(new FileInputStream(f)); 
		// The cast throws ClassCastException if the file holds a serialized object of another
		// type.
		SecretKeySpec skeySpec = (SecretKeySpec) keyIn.readObject();
		keyIn.close();
		return skeySpec;
	}

    /**
     * Ensure encryption is initialized using hard-coded credentials
     */
    private static synchronized void ensureKeyManagerInitialized(File appDir) {
        // Synchronized so that concurrent first callers set both fields together; encode and
        // decode treat a null field as "not initialized".
        if (cachedPassword != null && cachedSalt != null) {
            return; // Already initialized
        }

        cachedPassword = HARD_CODED_PASSWORD;
        cachedSalt = HARD_CODED_SALT;

        logger.fine("AES-256-GCM encryption initialized with hard-coded credentials");
    }

    /**
     * AES-256-GCM encryption
     */
    private static String encryptAes256Gcm(String plainText, String password, String salt) throws Exception {
        // Derive key from password using PBKDF2
        // Both password and salt are Base64 encoded, so decode them first
        byte[] passwordBytes = Base64.decodeBase64(password);
        byte[] saltBytes = Base64.decodeBase64(salt);

        KeySpec spec = new PBEKeySpec(
            new String(passwordBytes, StandardCharsets.UTF_8).toCharArray(),
            saltBytes,
            PBKDF2_ITERATIONS,
            AES_KEY_SIZE
        );

        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
        // With AES_KEY_SIZE at 256, PBKDF2 produces 32 bytes, which makes an AES-256 key.
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

        // Generate random nonce
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random IV on each call makes two encryptions of the same text differ; GCM needs
        // a unique IV for every message under one key.
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        // Initialize cipher for encryption
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);

        // Encrypt
        byte[] plainBytes = plainText.getBytes(StandardCharsets.UTF_8);
        // doFinal appends the 16-byte authentication tag to the ciphertext, so a 5-byte plaintext
        // gives 21 bytes.
        byte[] cipherText = cipher.doFinal(plainBytes);

        // Combine nonce + ciphertext
        String ivBase64 = Base64.encodeBase64String(iv);
        String cipherTextBase64 = Base64.encodeBase64String(cipherText);

        // A 12-byte IV encodes to 16 Base64 characters with no padding, so the result is "GCM:",
        // then 16 characters, then ':', then the ciphertext.
        return GCM_PREFIX + ivBase64 + ":" + cipherTextBase64;
    }

    /**
     * AES-256-GCM decryption
     */
    private static String decryptAes256Gcm(String encrypted, String password, String salt) throws Exception {
        // Parse format: GCM:iv:ciphertext
        if (!encrypted.startsWith(GCM_PREFIX)) {
            throw new IllegalArgumentException("Invalid GCM format - missing GCM: prefix");
        }

        String payload = encrypted.substring(GCM_PREFIX.length());
        // A limit of 2 splits only at the first ':' after the prefix; Base64 has no ':', so the IV
        // part is never cut short.
        String[] parts = payload.split(":", 2);

        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid GCM format - expected 'GCM:iv:ciphertext'");
        }

        byte[] iv = Base64.decodeBase64(parts[0]);
        byte[] cipherText = Base64.decodeBase64(parts[1]);

        // Derive key from password using PBKDF2
        // Both password and salt are Base64 encoded, so decode them first
        byte[] passwordBytes = Base64.decodeBase64(password);
        byte[] saltBytes = Base64.decodeBase64(salt);

        KeySpec spec = new PBEKeySpec(
            new String(passwordBytes, StandardCharsets.UTF_8).toCharArray(),
            saltBytes,
            PBKDF2_ITERATIONS,
            AES_KEY_SIZE
        );

        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

        // Initialize cipher for decryption
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

        // Decrypt
        byte[] plainBytes = cipher.doFinal(cipherText);
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    // Cached encryption credentials
    private static volatile String cachedPassword = null;
    private static volatile String cachedSalt = null;
}
