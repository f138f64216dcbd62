/*
 * The Jackson target for one reply. There are no setters, so Jackson fills the private fields
 * through the properties named by the getters, and it drops unknown JSON keys.
 */
package com.selnolia.lsc.monitor.func.icmp.ping;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One reply inside a {@link PingResponse} (Pinger / assist JSON): its status text ("Success" for
 * an answered echo) and the ttl it came back with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PingReply {

	private String status;
	private int ttl;

	public String getStatus() {
		return status;
	}

	public int getTtl() {
		return ttl;
	}
}
