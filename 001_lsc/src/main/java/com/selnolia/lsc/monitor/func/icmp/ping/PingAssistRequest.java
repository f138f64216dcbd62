/*
 * Ping request posted by the assist ping call; it adds a collect id and a ping count, default 1,
 * to the inherited host, timeout and packet fields.
 */
package com.selnolia.lsc.monitor.func.icmp.ping;

import org.icmp4j.IcmpPingRequest;

public class PingAssistRequest extends IcmpPingRequest {

	private Integer collectId;
	private Integer pingCount = 1;

	public PingAssistRequest() {

	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public Integer getCollectId() {
		return collectId;
	}

	public Integer getPingCount() {

		return pingCount;
	}

	public void setPingCount(Integer pingCount) {
		this.pingCount = pingCount;
	}
}
