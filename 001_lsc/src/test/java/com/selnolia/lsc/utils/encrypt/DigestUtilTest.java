package com.selnolia.lsc.utils.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigestUtilTest {

	/** What assets/js/lsc.js sends for "pässword" under session id "node01abc": UTF-8 XOR session id, Base64. */
	private static final String PAGE_CIPHER = "HqzAFkNGDhAH";

	@Test
	public void pagePasswordDecryptsWithItsSessionAndMatchesTheStoredHash() {
		String password = DigestUtil.decryptWithSessionKey(PAGE_CIPHER, "node01abc");
		assertEquals("pässword", password);
		String stored = DigestUtil.hashPassword(password);
		assertTrue(DigestUtil.verifyPassword(password, stored, DigestUtil.PASSWORD_HASH_ALG));
	}

	@Test
	public void otherSessionOrWrongPasswordFails() {
		String stored = DigestUtil.hashPassword("pässword");
		assertFalse(DigestUtil.verifyPassword(DigestUtil.decryptWithSessionKey(PAGE_CIPHER, "node02xyz"), stored, DigestUtil.PASSWORD_HASH_ALG));
		assertFalse(DigestUtil.verifyPassword("password", stored, DigestUtil.PASSWORD_HASH_ALG));
	}

	/** Each stored hash has its own salt, so two accounts with one password are stored apart. */
	@Test
	public void equalPasswordsAreStoredApart() {
		assertNotEquals(DigestUtil.hashPassword("pässword"), DigestUtil.hashPassword("pässword"));
	}
}
