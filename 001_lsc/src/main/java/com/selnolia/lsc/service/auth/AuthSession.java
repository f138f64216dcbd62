/*
 * Holds an access token together with the server's public key and reports the pair valid for ten
 * minutes from construction. The key arrives Base64-encoded and is parsed into a Diffie-Hellman
 * public key at once, so a bad key fails construction instead of later use.
 */
package com.selnolia.lsc.service.auth;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

/**
 * 認証セッション情報を表すクラス。
 */
public class AuthSession {

    /**
     * アクセストークン文字列。
     */
    protected String token = null;

    /**
     * セッションの生成時刻。
     */
    protected long createdTime = 0;

    /**
     * セッションのタイムアウト時間。
     */
    protected final int timeoutMs = 1000 * 60 * 10;

    /**
     * 公開鍵。
     */
    protected PublicKey publicKey = null;

    /**
     * セッション情報を組み立てるためのデフォルトコンストラクタ。
     */
    private AuthSession() {
        token = null;
        publicKey = null;
        createdTime = new Date().getTime();
    }

    /**
     * コンストラクタ。
     */
    public AuthSession(String token, String publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // If key parsing throws, the constructor does not complete, so a session with a token but
        // no key is never handed out.
        setToken(token);
        setPublicKey(publicKey);
        // The clock starts after both fields are set; isValid measures its window of 600000 ms
        // from this value.
        createdTime = new Date().getTime();
    }

    /**
     * 返却する。
     *
     * @return アクセストークン
     */
    public String getToken() {
        return token;
    }

    /**
     * 設定する。
     *
     * @param token アクセストークン
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 返却する。
     *
     * @return 公開鍵
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * 設定する。
     *
     * @param publicKey Base64エンコードされた公開鍵
     */
    public void setPublicKey(String publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // The decoded bytes are read as an X.509 SubjectPublicKeyInfo structure, the standard
        // encoding for public keys.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
        this.publicKey = KeyFactory.getInstance("DH").generatePublic(keySpec);
    }

    /**
     * 返却する。
     *
     * @return セッションの生成時刻
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * セッションが現在有効かを返却する。
     *
     * @return セッションの有効性を表し、セッションが存在し、有効期限以内の場合のみ
     * <code>true</code>が返却される。
     */
    public boolean isValid() {
        // A missing or empty token makes the session invalid regardless of its age.
        if (null == token || token.isEmpty()) {
            return false;
        }

        Date cur = new Date();
        // Expiry is inclusive: created at 1000 ms and checked at 601000 ms gives 600000, equal to
        // timeoutMs, so the session is already invalid.
        if ((cur.getTime() - getCreatedTime()) >= timeoutMs) {
            return false;
        }

        return true;
    }
}
