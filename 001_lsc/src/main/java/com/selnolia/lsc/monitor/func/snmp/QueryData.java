/*
 * Holds one SNMP query result as an OID, its syntax name, its value as text and a numeric value
 * type, all defaulting to empty or zero.
 */
package com.selnolia.lsc.monitor.func.snmp;

public class QueryData {

	private String oid = "";
	private String syntaxString = "";
	private String value = "";
	private int valueType = 0;

	public String getOid() {
		return oid;
	}

	/**
	 * get OID last index
	 * @return
	 */
	public String getOidLastIndex() {
		
		if (oid == null)
			return "";
		
		int pos = oid.lastIndexOf(".");
		if (pos > 0) {
			String number = oid.substring(pos + 1);
			return number;
		}
		
		return "";
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getSyntaxString() {
		return syntaxString;
	}

	public void setSyntaxString(String syntaxString) {
		this.syntaxString = syntaxString;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		
		return "oid : " + oid + " , syntax : " + syntaxString + " , value : " + value;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}
}
