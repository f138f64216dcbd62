/*
 * Picks a charset for a CSV file by first asking TextDecoder to guess from the first 1 MiB, then
 * mapping that name to a Java charset. The guess is kept only if the whole file decodes without a
 * single malformed or unmappable sequence. Otherwise UTF-8, Windows-31J and x-windows-949 are
 * tried in that order, and null is returned when none fits. Each decode check rereads the entire
 * file, so one call can read it up to four times.
 */
package com.selnolia.lsc.utils.csv;

import com.selnolia.lsc.utils.encode.TextDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * CSV 파일 문자셋 감지 유틸리티.
 *
 * 우선순위:
 *  1. 파일 앞부분 raw byte로 문자셋을 감지한다.
 *  2. 감지 결과가 없거나 실제 CSV 끝까지 해당 문자셋으로 디코딩되지 않으면
 *     UTF-8, 일본어(Windows-31J), 한국어(x-windows-949) 후보를 실제 디코딩으로 재검증한다.
 */
public final class CsvCharsetDetector {

    private static final Charset WINDOWS_31J = Charset.forName("Windows-31J");
    private static final Charset WINDOWS_949 = Charset.forName("x-windows-949");
    private static final TextDecoder detector = new TextDecoder();
    /**
     * The order decides ties: any file valid as UTF-8, including plain ASCII, returns UTF-8 before
     * the other two are tried.
     */
    private static final Charset[] CANDIDATE_CHARSETS = {
            StandardCharsets.UTF_8,
            WINDOWS_31J,
            WINDOWS_949
    };

    public static Charset detectCharset(File file) throws IOException {
        byte[] prefix = readHead(file, 1024 * 1024);
        String detectedCharset = detector.detectCharset(prefix);
        Charset charset = null;
        if (StringUtils.isNotBlank(detectedCharset)) {
            try {
                // A name Java does not know throws a subclass of IllegalArgumentException, which
                // here just falls back to the candidates.
                charset = charsetForName(detectedCharset);
            } catch (IllegalArgumentException ignored) {
                charset = null;
            }
        }
        if (charset != null && canDecode(file, charset)) {
            return charset;
        }
        for (Charset fallback : CANDIDATE_CHARSETS) {
            // The already-rejected charset is skipped rather than decoded a second time.
            if (!fallback.equals(charset) && canDecode(file, fallback)) {
                return fallback;
            }
        }
        return null;
    }

    /**
     * charset 감지를 위해 파일 앞부분 limit 바이트까지만 메모리에 적재.
     */
    private static byte[] readHead(File file, int limit) throws IOException {
        // The buffer is sized to the full limit; a read may return fewer bytes, so the loop
        // continues until the limit or end of file.
        byte[] buf = new byte[limit];
        int total = 0;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (total < buf.length
                    && (n = in.read(buf, total, buf.length - total)) != -1) {
                total += n;
            }
        }
        return total == buf.length ? buf : Arrays.copyOf(buf, total);
    }

    private static Charset charsetForName(String detectedCharset) {
        // A strict US-ASCII check would fail on non-ASCII bytes beyond the sampled prefix, so
        // UTF-8 is used instead.
        if (StringUtils.equalsIgnoreCase(detectedCharset, "US-ASCII")) {
            return StandardCharsets.UTF_8;
        }
        // Shift_JIS and EUC-KR are widened to their Windows extensions, which decode more
        // characters.
        if (StringUtils.equalsIgnoreCase(detectedCharset, "Shift_JIS")
                || StringUtils.equalsIgnoreCase(detectedCharset, WINDOWS_31J.name())) {
            return WINDOWS_31J;
        }
        if (StringUtils.equalsIgnoreCase(detectedCharset, "EUC-KR")
                || StringUtils.equalsIgnoreCase(detectedCharset, WINDOWS_949.name())) {
            return WINDOWS_949;
        }
        return Charset.forName(detectedCharset);
    }

    private static boolean canDecode(File file, Charset charset) throws IOException {
        // REPORT makes the reader throw instead of substituting U+FFFD, which is what lets a
        // failed decode be detected.
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        char[] buffer = new char[8192];
        try (Reader reader = new InputStreamReader(new FileInputStream(file), decoder)) {
            while (reader.read(buffer) != -1) {
                // read through the file so malformed tails are included in the decision
            }
            return true;
        } catch (CharacterCodingException ignored) {
            return false;
        }
    }
}
