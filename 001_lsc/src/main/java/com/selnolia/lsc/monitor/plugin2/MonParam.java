/*
 * Holds one parameter's id, value, expression and required flag, parsing the numeric ones from
 * strings.
 */
package com.selnolia.lsc.monitor.plugin2;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 동적으로 변경되는 파라미터들을 치환하기 위한 클래스
 */
public class MonParam {
	private int id;
	private String value;
	private String expression;
	private int required;

	//getter setter
	public int getId() {
		return id;
	}

	public void setId(String monParaId) {
		// A null or non-numeric id becomes 0, and required likewise defaults to 0.
		this.id = NumberUtils.toInt(monParaId);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String monParaValue) {
		this.value = monParaValue;
	}

	public void setExpression(String monParaExp) {
		this.expression = monParaExp;
	}

	public void setRequired(String monParaReq) {
		this.required = NumberUtils.toInt(monParaReq,0);
	}

	
}
