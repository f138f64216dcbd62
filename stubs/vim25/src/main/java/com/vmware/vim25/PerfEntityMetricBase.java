/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** The performance data of one entity. */
public class PerfEntityMetricBase {

	protected ManagedObjectReference entity;

	public ManagedObjectReference getEntity() {
		return entity;
	}
}
