/*
 * A plain bean for one instance condition. oid, val and text have getters and setters, but id has
 * only a getter.
 */
package com.selnolia.lsc.db.collect.vo;

/**
 * One trap instance condition of an SNMP trap option: the instance OID, the value it must match
 * and its display text. The id is given by the database.
 */
public class TrapOptInstance {
	/**
	 * Because this class has no setter for it, id stays null on an instance built in code.
	 */
	private Integer id;
	private String oid;
	private String val;
	private String text;

	public Integer getId() {
		return id;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
