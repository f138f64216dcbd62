package com.selnolia.lsc.monitor.plugin2.helper;

import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * String関連処理Helper
 *
 */
public class StringHelper {

	/**
	 * concat
	 * <p>
	 * 文字列結合情報
	 * </p>
	 * @param s1 String1
	 * @param s2 String2
	 * @return s1 + s2
	 */
	public static String concat(String s1, String s2) {
		return s1 + s2;
	}

	/**
	 * getMessage
	 *
	 * @param key メッセージキー
	 * @return String
	 */
	public static String getMessage(String key) {
		return GlobalMessageSourceAccessor.instance().getMessage(key, key);
	}

	/**
	 * getMessage
	 *
	 * @param key メッセージキー
	 * @param defaultMessage デフォルトメッセージ
	 * @return String
	 */
	public static String getMessage(String key, String defaultMessage) {
		return GlobalMessageSourceAccessor.instance().getMessage(key, defaultMessage);
	}

	/**
	 * isContain
	 *
	 * @param val 比較対象文字列
	 * @param targetRegExp 正規表現
	 * @return 正規表現に一致する部分があればtrue
	 */
	public static boolean isContain(String val, String targetRegExp) {
		// The pattern is compiled on every call. find() accepts a match anywhere in val, not only
		// on the whole string.
		return Pattern.compile(targetRegExp).matcher(val).find();
	}

	/**
	 * Hexコードから文字列を変換する
	 * <p>
	 * 入力文字列がHEX文字列と判定された場合はバイト列にデコードしてから、<br/>
	 * それ以外の場合はそのまま、指定のコードセットで文字列に変換する。<br/>
	 * </p>
	 *
	 * @param hexString　変換対象文字列
	 * @param codeSet　コードセット
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeHexStringCodeset(String hexString, String codeSet) throws UnsupportedEncodingException {
		// The hex check alone decides the path, so text that merely looks like hex is decoded as
		// bytes.
		if (TextUtils.isHexString(hexString)) {
			//Hex文字変換
			return encodeCodeset(Hex.decode(hexString), codeSet);
		}
		return encodeCodeset(hexString, codeSet);
	}

	/**
	 * 指定のコードセットで文字列をエンコーディングする。
	 * <p>
	 * 指定されたコードセットが未設定の場合そのまま返す。<br/>
	 * コードセットが設定されている場合は、バイト列から文字列へのエンコードを行う。<br/>
	 * </p>
	 *
	 * @param oid エンコーディング対象文字列
	 * @param codeSet IANA対応コードセット(未設定の場合そのまま返す)
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public static String encodeCodeset(String oid, String codeSet) throws UnsupportedEncodingException {
		if (StringUtils.isEmpty(codeSet)) {
			return oid;
		} else {
			// The bytes come from the platform default charset and are then read back in codeSet.
			return encodeCodeset( oid.getBytes(), codeSet);
		}
	}

	/**
	 * バイト列を指定のコードセットで文字列をエンコーディングする。
	 *
	 * @param oid エンコーディング対象文字列
	 * @param codeSet IANA対応コードセット
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public static String encodeCodeset(byte[] oid, String codeSet) throws UnsupportedEncodingException {
		return new String(oid, codeSet);
	}

	/**
	 * Convert UTF-8 Text to HEX string
	 * @param text text to convert
	 * @return hex string
	 */
	public static String utf8ToHex(String text) {
	    // Null and empty text are returned unchanged.
	    if (text == null || text.isEmpty()) {
	        return text;
	    }
	    try {
	        byte[] utf8Bytes = text.getBytes(StandardCharsets.UTF_8);
	        // Output is lowercase hex; for example, "é" gives c3a9.
	        return bytesToHex(utf8Bytes);
	    } catch (Exception e) {
	        return text;
	    }

	}

	/**
	 * byte array convert to HEX string
	 * 
	 * @param bytes byte array
	 * @return HEX string
	 */
	private static String bytesToHex(byte[] bytes) {
	    StringBuilder hex = new StringBuilder();

	    for (byte b : bytes) {
	        // Masking maps negative bytes to 0–255, and the padding below keeps two digits per
	        // byte, so 0x0A becomes 0a, not a.
	        int unsigned = b & 0xFF;
	        String h = Integer.toHexString(unsigned);
	        if (h.length() < 2) {
	            hex.append('0');
	        }
	        hex.append(h);
	    }

	    return hex.toString();
	}

}
