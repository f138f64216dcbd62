/*
 * Provides AES in CBC mode with PKCS7 padding through the Bouncy Castle provider, built once per
 * instance from fixed key and IV byte arrays, and exposes a decrypt step that subclasses call on
 * license payloads. The constructor runs initCiphers before any subclass field initializers run,
 * so the key and IV must come from this class's own fields, or from getters that don't depend on
 * subclass state. Decryption failures are logged and rethrown as unchecked exceptions that carry
 * only the message.
 */
package com.selnolia.lsc.utils.lic;

import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AbstractLicenseCipher {
	private static final Logger logger = LogManager.getLogger(AbstractLicenseCipher.class);

	private byte[] ivBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 6,
			12, 13, 12, 4 };
	// AES-128 key (placeholder value)
	private byte[] keyBytes = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	private byte[] spareBytes = new byte[] {3,2,7,3,4,5,3,7,10,11,12,13,14,15};
	
	static {
		// The provider must be registered before initCiphers asks for "BC" by name; otherwise
		// getInstance throws NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	protected Cipher encryptCipher;

	protected Cipher decryptCipher;

	protected MessageDigest digest;

	public AbstractLicenseCipher() 
		throws Exception {
		// Any exception from provider lookup or cipher setup leaves the constructor, so an
		// instance never exists without initialised ciphers.
		this.initCiphers();
	}

	/**
	 * Initialize the ciphers.
	 * 
	 * @throws Exception
	 */
	public void initCiphers() 
			throws Exception {
		String algorithm = "AES/CBC/PKCS7Padding";
		digest = MessageDigest.getInstance("SHA256", "BC");
		SecretKeySpec key = new SecretKeySpec(this.getKeyBytes(), "AES");
		encryptCipher = Cipher.getInstance(algorithm, "BC");
		decryptCipher = Cipher.getInstance(algorithm, "BC");
		IvParameterSpec ivSpec = new IvParameterSpec(this.getIvBytes());
		// Each cipher is initialised only here; after doFinal a JCE Cipher returns to this
		// initialised state, so decrypt can be called repeatedly with the same key and IV.
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
	}

	public byte[] getIvBytes() {
		return ivBytes;
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	/**
	 * Returns the plaintext for the specified ciphertext.
	 * 
	 * @param ciphertext
	 * @return the decrypted bytes
	 * @see javax.crypto.Cipher
	 * @see javax.crypto.spec.IvParameterSpec
	 */
	public byte[] decrypt(byte[] ciphertext) 
			throws RuntimeException {
		byte[] result = null;
		try {
			// getOutputSize gives an upper bound that can include a whole padding block, so the
			// buffer may be longer than the plaintext; for example, 32 bytes of ciphertext give a
			// buffer of up to 32 bytes even if only 20 are plaintext, which is why len is tracked
			// and the result is trimmed.
			byte[] plainText = new byte[decryptCipher.getOutputSize(ciphertext.length)];
			int len = decryptCipher.update(ciphertext, 0, ciphertext.length, plainText, 0);
			// doFinal checks and strips the padding of the last block, so a wrong key or corrupted
			// input surfaces here as BadPaddingException, and a length that is not a multiple of
			// 16 surfaces as IllegalBlockSizeException.
			len += decryptCipher.doFinal(plainText, len);
			result = new byte[len];
			System.arraycopy(plainText, 0, result, 0, len);
			return result;
		} catch (BadPaddingException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} catch (ShortBufferException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Returns true for null or zero-length values only; a value of only whitespace counts as
	 * present.
	 */
	protected boolean isEmpty(String value){
		if(value == null || value.isEmpty()){
			return true;
		}
		return false;
	}

}
