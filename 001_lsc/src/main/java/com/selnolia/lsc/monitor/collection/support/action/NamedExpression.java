/*
 * Holds an expression string and its name, with no setters. Both fields default to empty, but the
 * constructor always overwrites them, even with null.
 */
package com.selnolia.lsc.monitor.collection.support.action;

/**
 * 名前付きの式
 */
public class NamedExpression {

	/** 式 */
	private String expression = "";
	/** 名前 */
	private String name = "";

	public NamedExpression(String expression, String name) {
		this.expression = expression;
		this.name = name;
	}

	/** 式 */
	public String getExpression() {
		return expression;
	}

	/** 名前 */
	public String getName() {
		return name;
	}

}
