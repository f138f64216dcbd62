/*
 * Decodes a license whose decrypted text is a fixed 128-character layout: a customer id, scrambled
 * date digits, a reserved field, an interleaved license key and an 8-character xor key. parse
 * tries up to three Base64 decoders in turn, and parseDecoded records each outcome in
 * formatInvalid or failed instead of throwing; isValid reports those flags. getLicenseType
 * classifies the result from the reserved prefix and the decoded key.
 */
package com.selnolia.lsc.utils.lic;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class XorLicense extends AbstractLicenseCipher{
	private Logger logger = LogManager.getLogger(XorLicense.class);
	private String customerId = "";
	private String year = "";
	private String month = "";
	private String day = "";
	private String reserved = "";
	private String licenseKey = "";
	private String xorKey = "";
	private boolean formatInvalid = false;
	private boolean failed = false;

	// Pro-unlimited license key (placeholder value)
	private byte[] proUnlimitedKey = new byte[] {48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48,48};
	
	private String promotionPrefix = "A001";
	
	public XorLicense(byte[] ciphertext) throws Exception{
		this();
		this.parse(ciphertext);	
	}
	public XorLicense()
		throws Exception{
		
	}	
	
	public String getLicenseKey() {
		return licenseKey;
	}
	
	public String getLicenseType() {
		// The promotion check runs first, so a reserved field with this prefix wins even when the
		// key matches the unlimited key.
		if(this.reserved.startsWith(this.promotionPrefix)) {
			return "promotion";
		} else if (Arrays.equals(this.licenseKey.getBytes(), this.proUnlimitedKey)) {
			return "pro-unlimited";
		} else {
			return "free";
		}
	}
	
	public String getDateCompact() {
		return this.year + this.month + this.day;
	}
	
	public String getDateFormatted() {
		return this.year + "/" + this.month + "/" + this.day;
	}
	
	public void parse(byte[] encoded){
		// A retry runs only after an exception has set failed; a wrong text length sets
		// formatInvalid instead, so no further decoder is tried.
		this.parseDecoded(Base64.decode(encoded));
		logger.info("res1 :" + (!this.failed?"success":"fail"));
		if(this.failed) {
			byte[] decodedBytes = null;
			java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
			// java.util.Base64 throws IllegalArgumentException on characters outside its basic
			// alphabet, and nothing here catches it, so it leaves parse.
			decodedBytes = decoder.decode(encoded);
			this.parseDecoded(decodedBytes);
			logger.info("res2 :" + (!this.failed?"success":"fail"));
		}
		if(this.failed) {
			this.parseDecoded(org.apache.commons.codec.binary.Base64.decodeBase64(encoded));
			logger.info("res3 :" + (!this.failed?"success":"fail"));
		}
	}
	
	protected void parseDecoded(byte[] decodedBytes) {
		try {			
			byte[] data = this.decrypt(decodedBytes);
			
			String dataStr = new String(data);
			// The decrypted bytes are read with the platform charset and must give exactly 128
			// chars; any other length marks the format invalid without throwing.
			if(dataStr.length() != 128) {
				this.formatInvalid = true;
				return;
			}
			String custRaw = dataStr.substring(0, 16); //0~15
			String yearRaw = dataStr.substring(16, 24); //16~23
			String monthRaw = dataStr.substring(24, 32); //24~31
			String dayRaw = dataStr.substring(32, 40); //32~39
			String reserved1Raw = dataStr.substring(40, 56); //40~55
			String liceseRaw = dataStr.substring(56, 120); //56~119
			String xor = dataStr.substring(120, 128); //120~127
			
			// The four year digits sit at positions 2, 4, 5 and 7 of their field. They are xored
			// with key characters 0 to 3, and then the first two are swapped, so an intermediate
			// "ABCD" becomes "BACD".
			String yearData = "";
			yearData += yearRaw.charAt(2); //2
			yearData += yearRaw.charAt(4); //4
			yearData += yearRaw.charAt(5); //5
			yearData += yearRaw.charAt(7); //7
			yearData = this.xorString(yearData, xor);
			yearData = yearData.charAt(1) + "" + yearData.charAt(0)+ "" + yearData.charAt(2) + "" + yearData.charAt(3);			
			
			String monthData = "";
			monthData += monthRaw.charAt(4);
			monthData += monthRaw.charAt(1);
			String dayData = "";
			dayData += dayRaw.charAt(0);
			dayData += dayRaw.charAt(3);
			// Month and day are xored as one four-character string, so they also use key
			// characters 0 to 3; each pair is then swapped back, so "ABCD" gives month "BA" and
			// day "DC".
			String monthDay = this.xorString(monthData + dayData, xor);
			monthData = monthDay.charAt(1) + "" + monthDay.charAt(0);
			dayData = monthDay.charAt(2) + "" + monthDay.charAt(3);
			
			// the key occupies every even position of the raw field
			String licenseKey = "";
			// Taking indices 0, 2 and so on up to 62 yields 32 characters; the later xor cycles
			// through the 8-character key, so key character i is xored with xor.charAt(i % 8).
			for(int i=0; i<liceseRaw.length(); i++) {
				if(i%2!=1) {
					char c1 = liceseRaw.charAt(i);
					licenseKey += c1;
				}
			}
			
			// Fields are assigned only after every substring and xor has succeeded, so a failed
			// attempt leaves the earlier values, which start as empty strings.
			this.customerId = custRaw;
			this.year = yearData;
			this.month = monthData;
			this.day = dayData;
			this.reserved = reserved1Raw;
			this.licenseKey = this.xorString(licenseKey, xor);
			this.xorKey = xor;		
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			this.failed = true;
		}
	}
	
	public boolean isValid() {
		if(this.formatInvalid) {
			return false;
		}
		if(this.failed) {
			return false;
		}
		return true;
	}
	
	/**
	 * Cycles s2 over s1; with a 32-character s1 and an 8-character s2, character 9 is xored with
	 * s2.charAt(1). An empty s2 would throw ArithmeticException, but every caller here passes the
	 * 8-character key.
	 */
	private String xorString(String s1, String s2) {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<s1.length(); i++) {
			sb.append((char)(s1.charAt(i) ^ s2.charAt(i%s2.length())));
		}
		return sb.toString();
	}
}
