/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** The entity, sampling interval and metrics of a performance query. */
public class PerfQuerySpec {

	protected ManagedObjectReference entity;
	protected Integer intervalId;
	protected List<PerfMetricId> metricId;

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference entity) {
		this.entity = entity;
	}

	public Integer getIntervalId() {
		return intervalId;
	}

	public void setIntervalId(Integer intervalId) {
		this.intervalId = intervalId;
	}

	public List<PerfMetricId> getMetricId() {
		if (metricId == null) {
			metricId = new ArrayList<>();
		}
		return metricId;
	}
}
