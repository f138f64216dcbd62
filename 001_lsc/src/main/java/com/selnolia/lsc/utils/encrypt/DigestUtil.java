package com.selnolia.lsc.utils.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * Digests and the password handling of the account and login screens.
 *
 * Pages send passwords encrypted with the HTTP session id they got from
 * /admin/login/getSessionId.do (assets/js/lsc.js lscEncrypt): the UTF-8 bytes of the password are
 * XORed with the UTF-8 bytes of the session id, repeated, and the result is Base64 encoded.
 * Stored passwords are a random salt and the PBKDF2-HMAC-SHA256 of the password, "salt:hash" in hex
 * (hash_alg "PBKDF2"); rows stored as the SHA-256 hex of the password (hash_alg "SHA256") still
 * verify.
 */
public class DigestUtil {

	protected static final Logger logger = LogManager.getLogger(DigestUtil.class);

	/** The hash_alg of what hashPassword gives. */
	public static final String PASSWORD_HASH_ALG = "PBKDF2";

	private static final int PBKDF2_ITERATIONS = 310000;

	private DigestUtil() {
	}

	/**
	 * Lower-case hex SHA-256 of the UTF-8 bytes; used as a cache key and content fingerprint.
	 */
	public static String digest(String source) {
		return hex("SHA-256", source);
	}

	/**
	 * The hash stored for a password (hash_alg PASSWORD_HASH_ALG), with a new random salt each call.
	 */
	public static String hashPassword(String password) {
		if (password == null) {
			return null;
		}
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Hex.toHexString(salt) + ":" + Hex.toHexString(pbkdf2(password, salt));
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
		if (PASSWORD_HASH_ALG.equalsIgnoreCase(hashAlg)) {
			String[] saltHash = storedPassword.split(":");
			return saltHash.length == 2 && MessageDigest.isEqual(pbkdf2(password, Hex.decode(saltHash[0])), Hex.decode(saltHash[1]));
		}
		// "SHA256" is stored without the hyphen the JDK algorithm name has
		String algorithm = hashAlg.toUpperCase().startsWith("SHA") && !hashAlg.contains("-")
				? "SHA-" + hashAlg.substring(3) : hashAlg;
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
				data[i] ^= key[i % key.length];
			}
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
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
