/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Integer samples of one counter and instance, oldest first. */
public class PerfMetricIntSeries extends PerfMetricSeries {

	protected List<Long> value = new ArrayList<>();

	/**
	 * Unlike the generated class, this one takes its id only through this constructor.
	 */
	public PerfMetricIntSeries(PerfMetricId id) {
		this.id = id;
	}

	public List<Long> getValue() {
		return value;
	}
}
