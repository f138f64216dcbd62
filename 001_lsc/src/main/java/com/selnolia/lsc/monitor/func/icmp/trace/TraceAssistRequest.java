/*
 * Plain holder for the traceroute parameters posted to the assist service: the target host, the
 * timeout in seconds as TraceAssistClient sets it, and the maximum hop count.
 */
package com.selnolia.lsc.monitor.func.icmp.trace;

public class TraceAssistRequest {

	private String host;
	private Long timeout;
	private Integer maxHop;

	public TraceAssistRequest() {

	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public Integer getMaxHop() {
		return maxHop;
	}

	public void setMaxHop(Integer maxHop) {
		this.maxHop = maxHop;
	}

}
