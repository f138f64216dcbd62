/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPerfCounterInfo {

	protected List<PerfCounterInfo> perfCounterInfo = new ArrayList<>();

	public List<PerfCounterInfo> getPerfCounterInfo() {
		return perfCounterInfo;
	}
}
