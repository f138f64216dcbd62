/*
 * Stateless static byte helpers: decode is an entry point that always throws, and decodeBytes is a
 * default-charset conversion.
 */
package com.selnolia.lsc.utils.encode;

/**
 * Byte decoding helpers. decode reads the hidden password resources (mdk.data, encpw.data), which
 * are not shipped and are not decoded here: it always fails, and its callers take their failure
 * path (a plugin zip without a password then opens without one).
 */
public class EncodingUtil {

	public static byte[] decode(String encoded) {
		throw new UnsupportedOperationException("hidden resources are not decoded");
	}

	/**
	 * Plain fallback when no charset is detected: the platform's default charset.
	 */
	public static String decodeBytes(byte[] bytes) {
		// The platform default charset depends on JVM settings, so the same bytes can read
		// differently on different hosts. Null bytes throw NullPointerException.
		return new String(bytes);
	}
}
