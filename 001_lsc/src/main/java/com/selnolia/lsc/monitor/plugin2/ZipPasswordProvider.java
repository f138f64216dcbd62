/*
 * Supplies the password for encrypted plugin archives. It reads the first line of a
 * servlet-context resource, decodes it with EncodingUtil, then converts hex digit pairs to bytes.
 * The result is cached in a static field, but an empty result counts as unset, so a failed read is
 * tried again on the next call.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.selnolia.lsc.utils.encode.EncodingUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipPasswordProvider {

	private final static Logger logger = LogManager.getLogger(ZipPasswordProvider.class);
	private static String password;

	public static String getPassword() {
		if (password == null || password.isEmpty()) {
			password = readPassword();
		}
		
		return password;
	}

	private static String readPassword() {
		try {
			ServletContext ctx = ApplicationUtil.getServletContext();
			InputStream in = ctx.getResourceAsStream("/WEB-INF/config/mdk.data");

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String enc = br.readLine();

			// After decoding, 0x prefixes and whitespace are removed and every two hex digits
			// become one byte: 0x41 0x42 reduces to 4142 and then to the bytes 0x41 and 0x42. An
			// odd trailing digit is dropped by the integer division.
			byte[] byteArray = EncodingUtil.decode(enc);
			String hexCode = new String(byteArray, 0, byteArray.length);
			
			String hexaDecimal = hexCode.replaceAll("0x|\\s", "");
			byte[] buffer = new byte[hexaDecimal.length() / 2];

			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = (byte) Integer.parseInt(hexaDecimal.substring(2 * i, 2 * i + 2), 16);
			}

			br.close();
			in.close();

			// The bytes become text through the platform default charset.
			return new String(buffer, 0, buffer.length);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Any failure is logged and ends here with an empty password, including a missing
		// resource, whose null stream fails when the reader is built.
		return "";
	}

}
