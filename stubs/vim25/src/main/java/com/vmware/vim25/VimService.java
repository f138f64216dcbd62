/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** Hands out ports to the server; here each port is an in-process stand-in for vCenter. */
public class VimService {

	public VimPortType getVimPort() {
		// Returns a new in-process object on every call, where the real service hands out a proxy
		// that sends SOAP calls to a server.
		return new InProcessVCenter();
	}
}
