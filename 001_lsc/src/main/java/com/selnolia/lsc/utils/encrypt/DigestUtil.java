package com.selnolia.lsc.utils.encrypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Digest helpers. Only digest() here; the full class belongs to the start-up work.
 */
public class DigestUtil {

	/**
	 * SHA-256 of the UTF-8 text, as lower-case hex.
	 */
	public static String digest(String text) {
		return DigestUtils.sha256Hex(text);
	}
}
