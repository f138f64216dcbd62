/*
 * Stand-in for icmp4j (org.icmp4j.platform), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j.platform;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;

/**
 * Sends one echo request and answers with its outcome. initialize() readies a bridge before use;
 * destroy() releases what it holds.
 */
public abstract class NativeBridge {

	public void initialize() {
	}

	public void destroy() {
	}

	public abstract IcmpPingResponse executePingRequest(IcmpPingRequest request);
}
