/*
 * Stand-in for icmp4j (org.icmp4j), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j;

import java.util.TreeMap;

/**
 * Traceroute result: one echo response per ttl.
 */
public class IcmpTraceRouteResponse {

	private TreeMap<Integer, IcmpPingResponse> ttlToResponseMap;

	public TreeMap<Integer, IcmpPingResponse> getTtlToResponseMap() {
		return ttlToResponseMap;
	}

	public void setTtlToResponseMap(TreeMap<Integer, IcmpPingResponse> ttlToResponseMap) {
		this.ttlToResponseMap = ttlToResponseMap;
	}
}
