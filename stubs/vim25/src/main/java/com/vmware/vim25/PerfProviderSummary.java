/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** What an entity's performance provider offers: its refresh rate in seconds. */
public class PerfProviderSummary {

	protected Integer refreshRate;

	public PerfProviderSummary(Integer refreshRate) {
		this.refreshRate = refreshRate;
	}

	public Integer getRefreshRate() {
		return refreshRate;
	}
}
