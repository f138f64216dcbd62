/*
 * Holds one named value, a variable name paired with its value, as a plain bean with getters and
 * setters.
 */
package com.selnolia.lsc.db.env.vo;

public class EnvironmentMgmtVO {

	private String varNm;
	private String val;
	
	public String getVarNm() {
		return varNm;
	}
	public void setVarNm(String varNm) {
		this.varNm = varNm;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}

}
