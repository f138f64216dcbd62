/*
 * Stand-in for icmp4j (org.icmp4j), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j;

/**
 * Traceroute request; its ttl is the hop limit.
 */
public class IcmpTraceRouteRequest extends IcmpPingRequest {
}
