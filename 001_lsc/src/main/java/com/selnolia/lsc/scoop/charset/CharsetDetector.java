/*
 * Detects a log file's charset by wrapping the path in a File and passing it to the CSV detector;
 * an IOException from that detector reaches the caller.
 */
package com.selnolia.lsc.scoop.charset;

import com.selnolia.lsc.utils.csv.CsvCharsetDetector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Charset of a log file, detected the same way as for uploaded CSV files.
 */
public class CharsetDetector {

	public static Charset detectCharset(String filePath) throws IOException {
		return CsvCharsetDetector.detectCharset(new File(filePath));
	}
}
