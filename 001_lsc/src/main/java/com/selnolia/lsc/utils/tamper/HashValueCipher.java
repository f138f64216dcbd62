/*
 * Encrypts and decrypts hash strings with AES-256-GCM, using a key derived from a text setting.
 * encrypt draws a fresh random IV on every call, puts it in front of the ciphertext and tag, and
 * Base64-encodes the whole; decrypt splits that same layout apart again. Both methods build the
 * AES key the same way through toKey, so a stored value decrypts only under the key text it was
 * encrypted with.
 */
package com.selnolia.lsc.utils.tamper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * tamper.db に保存するハッシュ値を、環境設定の鍵 (tamper_db_key) で暗号化・復号します。
 * 形式は Base64(IV 12 バイト + AES-256-GCM 暗号文) です。鍵が異なる場合、復号は例外になります。
 */
public final class HashValueCipher {

	/**
	 * GCM nonce length in bytes; decrypt reads the first 12 bytes of a stored value as this IV.
	 */
	private static final int IV_LENGTH = 12;

	/**
	 * Tag length in bits. If the key is wrong or the stored bytes have changed, the tag check in
	 * doFinal fails, and the caller sees this as an IllegalStateException.
	 */
	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();

	private HashValueCipher() {}

	public static String encrypt(String plainHash, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// Because each call gets a new IV, encrypting the same hash twice gives two different
			// stored strings, so stored values cannot be compared as text.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = cipher.doFinal(plainHash.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.encodeBase64String(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("hash value encrypt failed", e);
		}
	}

	public static String decrypt(String storedHash, String key) {
		byte[] in = Base64.decodeBase64(storedHash);
		// A value of 12 bytes or less has no room for both an IV and a tag, so it is rejected
		// before any cipher work.
		if (in.length <= IV_LENGTH) {
			throw new IllegalArgumentException("invalid stored hash value");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("hash value decrypt failed", e);
		}
	}

	private static SecretKeySpec toKey(String key) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so key text of any length becomes a 256-bit AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
