/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** The series of one entity, one per counter and instance. */
public class PerfEntityMetric extends PerfEntityMetricBase {

	protected List<PerfMetricSeries> value = new ArrayList<>();

	/**
	 * Unlike the generated class, which has only a no-argument constructor, this one fixes the
	 * entity when it is built.
	 */
	public PerfEntityMetric(ManagedObjectReference entity) {
		this.entity = entity;
	}

	public List<PerfMetricSeries> getValue() {
		return value;
	}
}
