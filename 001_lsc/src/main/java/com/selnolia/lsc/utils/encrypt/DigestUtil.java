/*
 * Stateless static helpers built on one hex() routine. digest and hashPassword both give SHA-256
 * hex, verifyPassword compares a plain password with a stored row, and decryptWithSessionKey
 * recovers that plain password from what the login form sends. LoginAuthenticationProvider
 * therefore calls decrypt, then verify.
 */
package com.selnolia.lsc.utils.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Digests and the password handling of the account and login screens.
 *
 * Pages send passwords encrypted with the HTTP session id they got from
 * /admin/login/getSessionId.do (assets/js/lsc.js lscEncrypt): the UTF-8 bytes of the password are
 * XORed with the UTF-8 bytes of the session id, repeated, and the result is Base64 encoded.
 * Stored passwords are the SHA-256 hex of the password (hash_alg "SHA256").
 */
public class DigestUtil {

	protected static final Logger logger = LogManager.getLogger(DigestUtil.class);

	private DigestUtil() {
	}

	/**
	 * Lower-case hex SHA-256 of the UTF-8 bytes; used as a cache key and content fingerprint.
	 */
	public static String digest(String source) {
		return hex("SHA-256", source);
	}

	/**
	 * The hash stored for a password (hash_alg "SHA256").
	 */
	public static String hashPassword(String password) {
		return hex("SHA-256", password);
	}

	/**
	 * True when the password hashed with hashAlg equals the stored value. A row without hashAlg
	 * holds its password as given.
	 */
	public static boolean verifyPassword(String password, String storedPassword, String hashAlg) {
		if (password == null || storedPassword == null) {
			return false;
		}
		if (hashAlg == null || hashAlg.isEmpty()) {
			return password.equals(storedPassword);
		}
		// "SHA256" is stored without the hyphen the JDK algorithm name has
		String algorithm = hashAlg.toUpperCase().startsWith("SHA") && !hashAlg.contains("-")
				? "SHA-" + hashAlg.substring(3) : hashAlg;
		// "SHA256" and "sha256" become "SHA-256" and "sha512" becomes "SHA-512", while "SHA-1" and
		// "MD5" pass unchanged. An algorithm the JDK lacks makes hex return null;
		// equalsIgnoreCase(null) is false, so the check fails. Stored hex in upper case still
		// matches.
		return storedPassword.equalsIgnoreCase(hex(algorithm, password));
	}

	/**
	 * Reverses the pages' encryption with the session id; null or undecodable input gives null.
	 */
	public static String decryptWithSessionKey(String encrypted, String sessionId) {
		if (encrypted == null || sessionId == null || sessionId.isEmpty()) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(encrypted);
			byte[] key = sessionId.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < data.length; i++) {
				// With session id "AB", byte 0 is XORed with 'A', byte 1 with 'B' and byte 2 with
				// 'A' again. XOR is its own inverse, so this loop also performs the pages'
				// encryption.
				data[i] ^= key[i % key.length];
			}
			// Decoded bytes that are not valid UTF-8 become replacement characters rather than an
			// error.
			return new String(data, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			logger.error("password decrypt error : " + e.getMessage());
			return null;
		}
	}

	private static String hex(String algorithm, String source) {
		if (source == null) {
			return null;
		}
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// %02x on a byte prints its unsigned value, so (byte)0xAB gives "ab" and 0x05
				// gives "05". A SHA-256 result is always 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
}
