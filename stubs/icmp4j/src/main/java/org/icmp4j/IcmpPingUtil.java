/*
 * Stand-in for icmp4j (org.icmp4j), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j;

/**
 * Entry points: make a request, send it through the current bridge, format a response.
 */
public class IcmpPingUtil {

	/**
	 * A request with 32 payload bytes, a 5 s timeout and ttl 255; the host is set by the caller.
	 */
	public static IcmpPingRequest createIcmpPingRequest() {
		IcmpPingRequest request = new IcmpPingRequest();
		request.setPacketSize(32);
		request.setTimeout(5000);
		request.setTtl(255);
		return request;
	}

	public static IcmpPingResponse executePingRequest(IcmpPingRequest request) {
		return Icmp4jUtil.getNativeBridge().executePingRequest(request);
	}

	/**
	 * "Reply from HOST: bytes=SIZE time=RTTms TTL=TTL" for a reply, "Error: MESSAGE" otherwise.
	 */
	public static String formatResponse(IcmpPingResponse response) {
		if (response.getSuccessFlag()) {
			return "Reply from " + response.getHost() + ": bytes=" + response.getSize() + " time=" + response.getRtt()
					+ "ms TTL=" + response.getTtl();
		}
		return "Error: " + response.getErrorMessage();
	}
}
