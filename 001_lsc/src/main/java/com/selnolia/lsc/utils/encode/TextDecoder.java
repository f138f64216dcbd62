/*
 * Detects the charset of a byte buffer with juniversalchardet's UniversalDetector. The buffer is
 * decoded with that charset only when it appears, case-insensitively, in the list allowed for the
 * requested level. Otherwise the given source string is returned unchanged. When no charset is
 * detected, the source is re-decoded through EncodingUtil.decodeBytes instead.
 */
package com.selnolia.lsc.utils.encode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.universalchardet.UniversalDetector;

/**
primary charset: UTF-8, US-ASCII, EUC-JP, Shift_JIS, ISO-2022-JP, ISO-2022-KR, EUC-KR, BIG-5, ISO-2022-CN
decodeLevel 0 : primary charset
decodeLevel 1 : secondary charset : UTF-8, US-ASCII, EUC-JP, Shift_JIS, ISO-2022-JP
 */
public class TextDecoder {
	private final static Logger log = LogManager.getLogger(TextDecoder.class);
	List<String> primaryCharsets = Arrays.asList(
			"UTF-8"
			, "US-ASCII"
			, "EUC-JP"
			, "Shift_JIS"
			, "ISO-2022-JP"
			, "ISO-2022-KR"
			, "EUC-KR"
			, "BIG5"
			, "ISO-2022-CN");
	/**
	 * Level 1 leaves out the Korean and Chinese charsets, so a buffer detected as EUC-KR returns
	 * the source at this level.
	 */
	List<String> secondaryCharsets = Arrays.asList(
			"UTF-8"
			, "US-ASCII"
			, "EUC-JP"
			, "Shift_JIS"
			, "ISO-2022-JP");
	/**
	 * @return	the buffer decoded with the detected charset, or the source when that charset is not accepted at this level
	 */
	public String decode(int decodeLevel, String source, byte[] buffer) throws UnsupportedEncodingException {
		String encoding = detectCharset(buffer);
		if (StringUtils.isEmpty(encoding)) {
			log.info("charset not detected source={}", source);
			// getBytes uses the platform default charset, and a null source throws here.
			return EncodingUtil.decodeBytes(source.getBytes());
		}

		// Any level other than 0 or 1 falls through and returns the source.
		if (decodeLevel == 0) {	// primary charset 
			Optional<String> element = primaryCharsets.stream().filter( s -> s.equalsIgnoreCase(encoding) ).findFirst();
			if(element.isPresent()) {
				// Throws UnsupportedEncodingException if the JVM does not support the detected
				// charset.
				return new String(buffer, encoding);
			}
		} else if (decodeLevel == 1) {	// secondary charset 
			Optional<String> element = secondaryCharsets.stream().filter( s -> s.equalsIgnoreCase(encoding) ).findFirst();
			if(element.isPresent()) {
				return new String(buffer, encoding);
			}
		}
		return source;
	}
	public String detectCharset(byte[] bs) {
		UniversalDetector detector = new UniversalDetector();
		// The whole buffer is fed in one call, and dataEnd must come before getDetectedCharset;
		// null means nothing was detected.
		detector.handleData(bs, 0, bs.length );
		detector.dataEnd();
		String characterEncoding = detector.getDetectedCharset();
		detector.reset();
		return characterEncoding;
	}

}
