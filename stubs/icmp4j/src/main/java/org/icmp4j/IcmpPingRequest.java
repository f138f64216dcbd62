/*
 * Stand-in for icmp4j (org.icmp4j), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j;

/**
 * One echo request: target host, timeout in milliseconds, payload size in bytes and the ttl the
 * echo is sent with (0 leaves the system default).
 */
public class IcmpPingRequest {

	private String host;
	private long timeout;
	private int packetSize;
	private int ttl;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
}
