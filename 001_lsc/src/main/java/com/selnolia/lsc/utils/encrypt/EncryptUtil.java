/*
 * Encrypts and decrypts files under a password and hashes files with SHA-256. Every encrypted file
 * carries its own random salt and IV in a 32-byte header, and cipher() derives the AES key from
 * the password and that salt, so the writing and reading paths must handle the header in the same
 * order. The file-to-file decryptFile relies on decryptToStream, computeFileHash and
 * createHashFile rely on hashFile, and cryptFile chooses encryption or decryption by a numeric
 * mode.
 */
package com.selnolia.lsc.utils.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ログファイル等の暗号化・復号 (利用者設定の encrypt_password) とファイルハッシュ (SHA-256) を扱います。
 * 暗号化ファイルの形式: ソルト 16 バイト + IV 16 バイト + AES-256-CBC 暗号文。
 * 鍵はパスワードとソルトから PBKDF2WithHmacSHA256 で導出します。
 */
public final class EncryptUtil {
	private static final Logger logger = LogManager.getLogger(EncryptUtil.class);

	/**
	 * The salt and IV lengths are not stored in the file, so changing either makes existing files
	 * unreadable.
	 */
	private static final int SALT_LENGTH = 16;

	private static final int IV_LENGTH = 16;

	/**
	 * The iteration count is not stored either, so files written with another count fail to
	 * decrypt.
	 */
	private static final int ITERATIONS = 10000;

	private static final SecureRandom random = new SecureRandom();

	private EncryptUtil() {}

	/**
	 * ファイルを暗号化します。失敗した場合は false を返し、出力ファイルを残しません。
	 */
	public static boolean encryptFile(String password, File source, File destination) {
		try (InputStream in = new FileInputStream(source)) {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			// Fresh salt and IV mean the same password and content give different output on every
			// call.
			random.nextBytes(salt);
			random.nextBytes(iv);
			// A null password raises NullPointerException inside cipher(), which this catch does
			// not handle.
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
			try (OutputStream fos = new FileOutputStream(destination)) {
				// The header is written unencrypted before the cipher stream wraps the file
				// stream.
				fos.write(salt);
				fos.write(iv);
				try (OutputStream out = new CipherOutputStream(fos, cipher)) {
					// Closing the cipher stream at the end of this block runs the final cipher
					// step and writes the padding; the output is incomplete until then.
					IOUtils.copy(in, out);
				}
			}
			return true;
		} catch (IOException | GeneralSecurityException e) {
			logger.warn("encrypt failed: " + source.getAbsolutePath(), e);
			// The destination is deleted on any failure, including one while opening the source,
			// so a file already at that path is removed as well.
			FileUtils.deleteQuietly(destination);
			return false;
		}
	}

	/**
	 * 暗号化ファイルを復号して出力ファイルに書き込みます。パスワード違い等で失敗した場合は false を返します。
	 */
	public static boolean decryptFile(String password, File source, File destination) {
		// Opening the destination truncates it before the password is checked; on failure the
		// partial output is deleted.
		try (OutputStream out = new FileOutputStream(destination)) {
			if (decryptToStream(password, source, out)) {
				return true;
			}
		} catch (IOException e) {
			logger.warn("decrypt failed: " + source.getAbsolutePath(), e);
		}
		FileUtils.deleteQuietly(destination);
		return false;
	}

	/**
	 * 暗号化ファイルを復号しながら読む入力ストリームを返します。
	 */
	public static InputStream decryptFile(String password, File source) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			byte[] salt = IOUtils.readFully(in, SALT_LENGTH);
			byte[] iv = IOUtils.readFully(in, IV_LENGTH);
			// The caller owns the returned stream, and closing it closes the file. A file shorter
			// than the 32-byte header fails in readFully, and the file is closed before the
			// IOException is rethrown.
			return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, password, salt, iv));
		} catch (IOException | GeneralSecurityException e) {
			in.close();
			throw new IOException("decrypt failed: " + source.getAbsolutePath(), e);
		}
	}

	/**
	 * 暗号化ファイルを復号して出力ストリームに書き込みます。出力ストリームは閉じません。
	 */
	public static boolean decryptToStream(String password, File source, OutputStream out) {
		try (InputStream in = new FileInputStream(source)) {
			// A file shorter than the 32-byte header fails here with an IOException, which ends in
			// false.
			byte[] salt = IOUtils.readFully(in, SALT_LENGTH);
			byte[] iv = IOUtils.readFully(in, IV_LENGTH);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, salt, iv);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				// update returns null while it holds less than a whole block, hence the check.
				byte[] part = cipher.update(buf, 0, n);
				if (part != null) {
					out.write(part);
				}
			}
			// A wrong password usually shows up here as a padding failure, but the bytes before it
			// are already in out. decryptFile deletes its destination in that case; other callers
			// must discard out themselves.
			out.write(cipher.doFinal());
			out.flush();
			return true;
		} catch (IOException | GeneralSecurityException e) {
			logger.warn("decrypt failed: " + source.getAbsolutePath() + " (" + e.getMessage() + ")");
			return false;
		}
	}

	/**
	 * mode 1 で暗号化、2 で復号します。
	 */
	public static boolean cryptFile(int mode, String password, File source, File destination) throws IOException {
		boolean result;
		if (mode == 1) {
			result = encryptFile(password, source, destination);
		} else if (mode == 2) {
			result = decryptFile(password, source, destination);
		} else {
			// Any mode other than 1 or 2 throws before a file is touched. Because a false result
			// becomes an IOException, this method returns true whenever it returns.
			throw new IllegalArgumentException("unknown crypt mode: " + mode);
		}
		if (!result) {
			throw new IOException((mode == 1 ? "encrypt" : "decrypt") + " failed: " + source.getAbsolutePath());
		}
		return result;
	}

	/**
	 * ファイルの SHA-256 ハッシュ値 (16 進小文字) を返します。
	 */
	public static String hashFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// Every Java platform must provide SHA-256, so the catch only satisfies the checked
			// exception.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			// The result is lower-case hex, 64 characters for a SHA-256 digest.
			return Hex.encodeHexString(md.digest());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * 改ざんチェック用に、ファイルの現在のハッシュ値を求めます。登録時 (hashFile) と同じ算出方法です。
	 */
	public static String computeFileHash(File file) throws IOException {
		// Sharing one hash routine keeps a recomputed value comparable with the one createHashFile
		// stored.
		return hashFile(file);
	}

	/**
	 * 対象ファイルのハッシュ値をハッシュファイルに書き込み、そのハッシュ値を返します。失敗した場合は null を返します。
	 */
	public static String createHashFile(File target, File hashFile) {
		try {
			String hash = hashFile(target);
			// The file receives only the hex text, with no newline, and any existing content is
			// replaced.
			FileUtils.writeStringToFile(hashFile, hash, StandardCharsets.UTF_8);
			return hash;
		} catch (IOException e) {
			logger.warn("hash file create failed: " + target.getAbsolutePath(), e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBKDF2 yields a 256-bit key, so the cipher is AES-256. Because the salt is per file,
		// every file has its own key even under one password.
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		// PKCS5 padding makes the ciphertext a whole number of 16-byte blocks, 1 to 16 bytes
		// longer than the input, so a 100-byte file encrypts to 112 bytes plus the header.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
