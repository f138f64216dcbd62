/*
 * Runs a real traceroute to the loopback address with a 24-hop limit and checks the text report
 * from its header line to its completion line.
 */
package com.selnolia.lsc.monitor.func.icmp.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Local traceroute through the icmp4j bridge of this platform.
 */
public class TraceRouteRunnerTest {

	@Test
	public void traceToLoopbackEndsInOneHop() {
		String trace = new TraceRouteRunner().traceRoute("127.0.0.1", 24, 3);

		assertTrue(trace, trace.startsWith("Traceroute to 127.0.0.1, 24 hops max, 32 byte packets"));
		assertTrue(trace, trace.contains("\thop=1, host=127.0.0.1, time="));
		// Loopback answers at the first hop, so a hop=2 line would mean the trace kept going after
		// the target replied.
		assertFalse(trace, trace.contains("hop=2"));
		assertTrue(trace, trace.endsWith("Traceroute completed."));
	}
}
