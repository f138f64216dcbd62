/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** Samples of one counter and instance. */
public class PerfMetricSeries {

	protected PerfMetricId id;

	public PerfMetricId getId() {
		return id;
	}
}
