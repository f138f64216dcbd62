package com.selnolia.lsc.db.account.vo;

import org.apache.commons.lang3.StringUtils;

/**
 * ユーザー管理用VOクラス
 */
public class UserMgmtVO {
	private String userId;
	private String userName;
	private String userType;
	private String userPassword;
	private String hashAlg;
	private String regDate;
	private String modDate;
	
	/**
	 * @param modDate the modDate to set
	 */
	public void setModDate(String modDate) {
		this.modDate = modDate;
	}
	
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * @return the userPassword
	 */
	public String getUserPassword() {
		return userPassword;
	}
	/**
	 * @param userPassword the userPassword to set
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	/**
	 * @return the regDate
	 */
	public String getRegDate() {
		String date = "";
		// A null or empty regDate yields "". A value with at least two hyphens is taken as already
		// formatted and returned unchanged.
		if(!StringUtils.isEmpty(regDate)) {
			if(regDate.split("-").length>2) {
				date = regDate;
			} else {
				// Any other value is read as compact yyyyMMddHHmmss, so 14 digits become
				// yyyy-MM-dd HH:mm:ss. Anything shorter than 14 characters throws
				// StringIndexOutOfBoundsException.
				date = regDate.substring(0,4) + "-" + regDate.substring(4,6) + "-" + regDate.substring(6,8)
					 + " " + regDate.substring(8,10) + ":" + regDate.substring(10,12) + ":" + regDate.substring(12,14);
			}
		}
		return date;
	}
	/**
	 * @param regDate the regDate to set
	 */
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
	/**
	 * @return the modDate
	 */
	public String getModDate() {
		String date = "";
		if(!StringUtils.isEmpty(modDate)) {
			// Same rule as getRegDate: hyphenated values pass through, and compact 14-character
			// values are reformatted.
			if(modDate.split("-").length>2) {
				date = modDate;
			} else {
				date = modDate.substring(0,4) + "-" + modDate.substring(4,6) + "-" + modDate.substring(6,8)
					 + " " + modDate.substring(8,10) + ":" + modDate.substring(10,12) + ":" + modDate.substring(12,14);			
			}
		}
		return date;
	}

	/**
	 * @return the userType
	 */
	public String getUserType() {
		return userType;
	}

	/**
	 * @param userType the userType to set
	 */
	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * @return the hashAlg
	 */
	public String getHashAlg() {
		return hashAlg;
	}

	/**
	 * @param hashAlg the hashAlg to set
	 */
	public void setHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
	}
}
