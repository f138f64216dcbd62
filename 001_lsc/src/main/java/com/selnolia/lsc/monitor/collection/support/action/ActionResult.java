/*
 * Pairs the main record, whose status the collector stores as the acquired status, with an
 * optional list of further records. On the HALT path the collector passes null for the list.
 */
package com.selnolia.lsc.monitor.collection.support.action;

import java.util.List;

/**
 * 収集の戻り値をまとめたもの。
 */
public class ActionResult {

	/** 戻り値 */
	private ActionRecord action;

	/** 1:M*/
	private List<ActionRecord> records;

	public ActionResult(ActionRecord action, List<ActionRecord> records) {
		this.action = action;
		this.records = records;
	}

	public ActionRecord getAction() {
		return action;
	}

	public List<ActionRecord> getRecords() {
		return records;
	}
}
