/*
 * Holds one code-dictionary row as a bean filled through setters, with a locale fixed when it is
 * constructed. That locale is the JVM default unless one is passed in. getDicMessage falls back to
 * the default display text when no message is set.
 */
package com.selnolia.lsc.db.dict.vo;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class CodeDictionaryMgmtVO {
    private Locale locale;
    private int dicId;
    private int dicNo;
    private String dicValue;
    private String dicDispMsgId;
    private String dicDispDefault;
    private String modDate;
    private String regDate;
    private String dicMessage;
    
    /**
     * Returns dicMessage only when it is neither null nor empty, otherwise dicDispDefault, which
     * may itself be null. For example, dicMessage "" with dicDispDefault "Open" yields "Open",
     * while dicMessage "Abrir" yields "Abrir".
     */
    public String getDicMessage() {
    	String rtnMsg = this.dicDispDefault;
    	if (!StringUtils.isEmpty(this.dicMessage) && !this.dicMessage.equals("")) {
    		rtnMsg = this.dicMessage;
    	}
		return rtnMsg;
	}
	public void setDicMessage(String dicMessage) {
		this.dicMessage = dicMessage;
	}
	public CodeDictionaryMgmtVO() {
    	// Captures the default locale at creation time, so a later change to the JVM default does
    	// not affect existing objects.
    	this.locale = Locale.getDefault();
    }
	
    public CodeDictionaryMgmtVO(Locale locale) {
    	// Stores the given locale as it is, including null.
    	this.locale = locale;
    }

	public int getDicId() {
		return dicId;
	}
	public void setDicId(int dicId) {
		this.dicId = dicId;
	}
	public int getDicNo() {
		return dicNo;
	}
	public void setDicNo(int dicNo) {
		this.dicNo = dicNo;
	}
	public String getDicValue() {
		return dicValue;
	}
	public void setDicValue(String dicValue) {
		this.dicValue = dicValue;
	}
	public String getDicDispMsgId() {
		return dicDispMsgId;
	}
	public void setDicDispMsgId(String dicDispMsgId) {
		this.dicDispMsgId = dicDispMsgId;
	}
	public String getDicDispDefault() {
		return dicDispDefault;
	}
	public void setDicDispDefault(String dicDispDefault) {
		this.dicDispDefault = dicDispDefault;
	}
	public String getModDate() {
		return modDate;
	}
	public void setModDate(String modDate) {
		this.modDate = modDate;
	}
	public String getRegDate() {
		return regDate;
	}
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}    
    
}
