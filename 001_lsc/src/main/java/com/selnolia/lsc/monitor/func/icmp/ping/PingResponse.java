/*
 * A read-only Jackson target. Fields are filled from matching JSON keys, unknown keys are dropped,
 * and a key the JSON lacks leaves 0, false or null.
 */
package com.selnolia.lsc.monitor.func.icmp.ping;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * JSON ping result from the Pinger library or the assist service (the fields of welririx.PingEntry):
 * average and total time in ms, buffer size, success flag, message and the single replies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PingResponse {

	private long avg;
	private long total;
	private int bufferSize;
	private boolean successFlg;
	private String message;
	private List<PingReply> replyList;

	public long getAvg() {
		return avg;
	}

	public long getTotal() {
		return total;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * The getter name getSuccessFlg maps to the JSON key successFlg, which matches the field.
	 */
	public boolean getSuccessFlg() {
		return successFlg;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The list is null when the JSON has no replyList.
	 */
	public List<PingReply> getReplyList() {
		return replyList;
	}
}
