/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** The data of an entity together with its child entities. */
public class PerfCompositeMetric {

	protected List<PerfEntityMetricBase> childEntity = new ArrayList<>();

	public List<PerfEntityMetricBase> getChildEntity() {
		return childEntity;
	}
}
