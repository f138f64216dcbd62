/*
 * Traces the route to a host locally by sending icmp4j pings with TTL rising from 1 to the hop
 * limit, storing each reply under its TTL, then formats the stored hops as text. traceRoute runs
 * the probes and stops early at the destination; formatTraceResult only reads the sorted TTL map
 * and the request's settings.
 */
package com.selnolia.lsc.monitor.func.icmp.trace;

import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.icmp4j.IcmpTraceRouteRequest;
import org.icmp4j.IcmpTraceRouteResponse;
import org.icmp4j.util.StringUtil;

public class TraceRouteRunner {
	protected static final Logger logger = LogManager.getLogger(TraceRouteRunner.class);
	protected static final String lineSeparator = System.getProperty("line.separator");

	public TraceRouteRunner() {

	}

	public String traceRoute(String ip, int maxHop, int timeoutSec) {
		IcmpTraceRouteRequest request = new IcmpTraceRouteRequest();
		request.setHost(ip);
		request.setPacketSize(32);
		request.setTimeout(timeoutSec * 1000);
		request.setTtl(maxHop);

		// A TreeMap keeps hops sorted by TTL, so the formatter prints them in hop order.
		TreeMap<Integer, IcmpPingResponse> ttlToResponseMap = new TreeMap<Integer, IcmpPingResponse>();

		for (int ttl = 1; ttl <= request.getTtl(); ttl++) {
			IcmpPingRequest icmpPingRequest = IcmpPingUtil.createIcmpPingRequest();
			icmpPingRequest.setHost(request.getHost());
			icmpPingRequest.setPacketSize(request.getPacketSize());
			icmpPingRequest.setTtl(ttl);
			icmpPingRequest.setTimeout(request.getTimeout());

			IcmpPingResponse pingResponse = IcmpPingUtil.executePingRequest(icmpPingRequest);
			ttlToResponseMap.put(ttl, pingResponse);

			// stop once the same host answers twice in a row
			if (ttl > 1) {
				// Example: replies from A, B, T, T at TTLs 1 to 4 end the loop at 4 and drop that
				// duplicate, leaving hops 1 to 3. A null host on the previous hop never ends the
				// loop.
				IcmpPingResponse prevRes = ttlToResponseMap.get(ttl - 1);
				if (prevRes != null && prevRes.getHost() != null
						&& prevRes.getHost().equals(pingResponse.getHost())) {
					ttlToResponseMap.remove(ttl);
					break;
				}
			}
		}

		IcmpTraceRouteResponse response = new IcmpTraceRouteResponse();
		response.setTtlToResponseMap(ttlToResponseMap);
		return formatTraceResult(request, response);
	}

	/**
	 * Writes a header line and a blank line, then one tab-indented line per hop. A timed-out hop
	 * shows its error message in the host slot and asterisks for time and TTL. The text ends with
	 * a blank line and a completion line.
	 */
	protected static String formatTraceResult(IcmpTraceRouteRequest request, IcmpTraceRouteResponse traceResponse) {
		TreeMap<Integer, IcmpPingResponse> ttlToResponseMap = traceResponse.getTtlToResponseMap();
		String string = ("Traceroute to " + request.getHost() + ", " + request.getTtl() + " hops max, "
				+ request.getPacketSize() + " byte packets");
		string = string + StringUtil.getNewLine();
		for (int ttl : ttlToResponseMap.keySet()) {
			IcmpPingResponse response = ttlToResponseMap.get(ttl);
			if (string.length() > 0) {
				string += StringUtil.getNewLine();
			}
			string += "\t";
			if (response.getTimeoutFlag()) {
				string += ("hop=" + ttl + ", host=" + response.getErrorMessage() + ", time=*" + ", ttl=*");
			} else {
				string += ("hop=" + ttl + ", host=" + response.getHost() + ", time=" + response.getRtt() + " ms"
						+ ", ttl=" + response.getTtl());
			}
		}
		string += StringUtil.getNewLine();
		string += StringUtil.getNewLine();
		string += "Traceroute completed.";
		return string;
	}
}
