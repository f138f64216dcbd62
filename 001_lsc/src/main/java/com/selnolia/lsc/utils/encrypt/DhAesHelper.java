/*
 * Holds one process-wide Diffie-Hellman key pair, generated at construction, for exchanging a key
 * with a peer and then encrypting files. The public key is handed out Base64-encoded.
 * computeSharedSecret combines the peer's public key with the private key and keeps the first 16
 * bytes of the shared secret as an AES-128 key. encryptFile streams a source file through
 * AES/ECB/PKCS5Padding into the destination. Errors are logged rather than thrown:
 * computeSharedSecret then returns null, and the destination may be left empty or partial.
 */
package com.selnolia.lsc.utils.encrypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DhAesHelper {

    protected static final Logger log = LogManager.getLogger(DhAesHelper.class);
    private static DhAesHelper instance = new DhAesHelper();
    /**
     * Stays null if DH is unavailable, in which case getPublicKey throws NullPointerException.
     */
    private KeyPair keyPair;

    private DhAesHelper() {
        generateKeyPair();
    }

    /**
     * Calling this again replaces the pair, so keys derived before it no longer match the new
     * public key.
     */
    public void generateKeyPair() {

        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            keyGen.initialize(1024);
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            log.fatal(e.getMessage(), e);
        }

    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public String getPublicKeyBase64() {
        return Base64.encodeBase64String(getPublicKey().getEncoded());
    }

    public Key computeSharedSecret(PublicKey publicKey) {
        SecretKeySpec secret = null;
        try {
            KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
            keyAgree.init(keyPair.getPrivate());
            // A single phase with lastPhase true fits a two-party exchange; a peer key built on
            // different DH parameters throws, and null is returned.
            keyAgree.doPhase(publicKey, true);
            // A 1024-bit DH secret is 128 bytes, so taking bytes 0 to 15 always fits; the peer
            // must truncate the same way to get the same AES key.
            secret = new SecretKeySpec(keyAgree.generateSecret(), 0, 16, "AES");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return secret;
    }

    public void encryptFile(Key key, File src, File dst) {

        BufferedInputStream in = null;
        CipherOutputStream out = null;
        try {
            // ECB uses no IV, so the decrypting side needs only the same key and transformation.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            in = new BufferedInputStream(new FileInputStream(src));
            out = new CipherOutputStream(new FileOutputStream(dst), cipher);
            int size;
            byte[] buffer = new byte[1024];
            while (true) {
                size = in.read(buffer);
                if (size == -1) {
                    break; //EOF
                }
                // Each chunk read, up to 1024 bytes, is encrypted as it is written.
                out.write(buffer, 0, size);
            }
            // Closing writes the final padded block; without it the output would lack its last
            // block.
            out.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            log.error(e.getMessage(), e);
        } catch (InvalidKeyException e) {
            log.error(e.getMessage(), e);
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }

        }
    }

    public static DhAesHelper getInstance() {
        return instance;
    }
}
