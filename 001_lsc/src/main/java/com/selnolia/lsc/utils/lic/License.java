/*
 * Holds the fields of a license that arrives as Base64 text, is AES-decrypted by the parent class,
 * and is then read as Java properties. The byte-array constructor decrypts and parses in one step,
 * so bad Base64, padding or block length makes construction throw, while a missing key only leaves
 * its field null. Dates are kept as raw strings and reformatted only on request. isValid checks
 * that the identifying fields are non-empty.
 */
package com.selnolia.lsc.utils.lic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class License extends AbstractLicenseCipher {
	private static final Logger logger = LogManager.getLogger(License.class);
	private String version;
	private String serialNumber;
	private String issuer;
	private String siteCode;
	private String lcmCode;
	private String lcmName;
	private String authKey;	
	private String issueDate;
	private String validStartDate;
	private String validEndDate;
	private String type;
	private String heartbeatInterval;
	private boolean nssTrialFlag;
	
	public License(byte[] ciphertext) throws Exception{
		// this() runs the parent constructor first, so the ciphers are ready before parse
		// decrypts.
		this();
		this.parse(ciphertext);	
	}
	public License()
		throws Exception{
		
	}	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getIssuer() {
		return issuer;
	}
	public void setIssuer(String issure) {
		this.issuer = issure;
	}
	public String getSiteCode() {
		return siteCode;
	}
	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}
	public String getAuthKey() {
		return authKey;
	}
	
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	/**
	 * Reads the first four, next two and next two characters, so "12345678" becomes "1234-56-78".
	 * A non-empty value shorter than 8 characters throws StringIndexOutOfBoundsException.
	 */
	public String getFormattedIssueDate() {
		if(issueDate==null || issueDate.isEmpty())
			return "";
		String year = issueDate.substring(0,4);
		String month = issueDate.substring(4,6);
		String day = issueDate.substring(6,8);
		return year + "-" + month + "-" + day;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}
	
	public String getValidStartDate() {
		return validStartDate;
	}

	public String getFormattedValidStartDate() {
		if(validStartDate==null || validStartDate.isEmpty())
			return "";
		String year = validStartDate.substring(0,4);
		String month = validStartDate.substring(4,6);
		String day = validStartDate.substring(6,8);
		return year + "-" + month + "-" + day;
	}	
	
	public void setValidStartDate(String validStartDate) {
		this.validStartDate = validStartDate;
	}
	public String getValidEndDate() {
		return validEndDate;
	}
	
	/**
	 * Unlike the other formatters, this trims the stored field in place and joins with slashes, so
	 * " 12345678 " gives "1234/56/78" and the field keeps the trimmed value.
	 */
	public String getFormattedValidEndDate() {
		if(validEndDate==null || validEndDate.isEmpty())
			return "";
		validEndDate = validEndDate.trim();		
		String year = validEndDate.substring(0,4);
		String month = validEndDate.substring(4,6);
		String day = validEndDate.substring(6,8);
		return year + "/" + month + "/" + day;
	}
	
	/**
	 * Properties.load drops leading whitespace from a value but keeps trailing whitespace, so
	 * trimming here keeps parsed end dates free of trailing spaces.
	 */
	public void setValidEndDate(String validEndDate) {
		if(!StringUtils.isEmpty(validEndDate)){
			validEndDate = validEndDate.trim();
		}
		this.validEndDate = validEndDate;
	}
	
	public void parse(byte[] encoded){
		// Decoding and decryption run before any setter, so a Base64 or cipher failure throws and
		// leaves every field as it was.
		byte[] input = Base64.decode(encoded);
		byte[] data = decrypt(input);
		// Properties.load reads the bytes as ISO 8859-1; if loading fails, PropertiesReader only
		// logs, and every lookup below returns null.
		PropertiesReader reader = new PropertiesReader(new ByteArrayInputStream(data));
		setVersion(reader.getProperty("Version"));
		setSerialNumber(reader.getProperty("SerialNumber"));
		// The key in the decrypted text is spelled "Issure", so the lookup must keep that spelling
		// or issuer stays null for existing license data.
		setIssuer(reader.getProperty("Issure"));
		setSiteCode(reader.getProperty("SiteCode"));
		setLcmCode(reader.getProperty("LcmCode"));
		setLcmName(reader.getProperty("LcmName"));
		setAuthKey(reader.getProperty("AuthKey"));
		setIssueDate(reader.getProperty("IssueDate"));
		setValidStartDate(reader.getProperty("ValidStartDate"));
		setValidEndDate(reader.getProperty("ValidEndDate"));
		setType(reader.getProperty("Type"));
		setHeartbeatInterval(reader.getProperty("HeartbeatInterval"));
		// The file key is "NssTrialFlg", and its string value is turned into a boolean by
		// setNssTrialFlag.
		setNssTrialFlag(reader.getProperty("NssTrialFlg"));
	}
	
	@Override
	public String toString(){

		String s = "License =  Version : " + this.getVersion() + " , "
			+ " SerialNumber : " + this.getSerialNumber() + " , "
			+ " Issure : " + this.getIssuer() + " , "
			+ " SiteCode : " + this.getSiteCode() + " , "
			+ " LcmCode : " + this.getLcmCode() + " , "
			+ " LcmName : " + this.getLcmName() + " , "
			+ " AuthKey : " + this.getAuthKey() + " , "
			+ " ValidStartDate : " + this.getValidStartDate() + " , "
			+ " ValidEndDate : " + this.getValidEndDate() + " , "
			+ " IssueDate : " + this.getIssueDate() + " , "
			+ " Type : " + this.getType() + " , "
			+ " NssTrialFlg : " + this.isNssTrialFlag();
			
		return s;
	}

	/**
	 * Returns false at the first of serial number, site code, lcmCode, lcmName, issuer or issue
	 * date that is null or empty. Dates are not checked for format or range, and version, auth key
	 * and type are not required.
	 */
	public boolean isValid(){
		boolean res = true;
		
		if(isEmpty(this.getSerialNumber())){
			return false;
		}
		
		if(isEmpty(this.getSiteCode())){
			return false;
		}
		
		if(isEmpty(this.getLcmCode())){
			return false;
		}
		
		if(isEmpty(this.getLcmName())){
			return false;
		}		
		
		if(isEmpty(this.getIssuer())){
			return false;
		}
		
		if(isEmpty(this.getIssueDate())){
			return false;
		}
		
		return res;
	}
	public String getLcmCode() {
		return lcmCode;
	}
	public void setLcmCode(String lcmCode) {
		this.lcmCode = lcmCode;
	}
	public String getLcmName() {
		return lcmName;
	}
	public void setLcmName(String lcmName) {
		this.lcmName = lcmName;
	}
	/**
	 * A missing type is written back as "free" on first read, so later reads and toString see the
	 * same value.
	 */
	public String getType() {
		if(type == null) {
			type = "free";
		}
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getHeartbeatInterval() {
		// Null and empty both come back as "", so callers never receive null from this getter.
		if(StringUtils.isEmpty(heartbeatInterval)) {
			return "";
		}
		return heartbeatInterval;
	}
	public void setHeartbeatInterval(String heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}
	

	public boolean isNssTrialFlag() {
		return nssTrialFlag;
	}
	/**
	 * Boolean.valueOf ignores case and is true only for "true"; values such as "yes", "1" or "
	 * true" give false, as do null and empty.
	 */
	public void setNssTrialFlag(String nssTrialFlg) {
		if(StringUtils.isEmpty(nssTrialFlg)) {
			this.nssTrialFlag = false;
		} else {
			this.nssTrialFlag = Boolean.valueOf(nssTrialFlg);
		}
	}
	
	/**
	 * Wraps Properties so that a load failure is logged rather than thrown; the stream is an
	 * in-memory byte array, so it is not closed.
	 */
	private class PropertiesReader {
		Properties properties = null;
		public PropertiesReader(InputStream inStream) {
			this.properties = new Properties();
			try {
				properties.load(inStream);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}	 
		public String getProperty(String key) {
			String value = properties.getProperty(key);
			return value;
		}
	}
}
