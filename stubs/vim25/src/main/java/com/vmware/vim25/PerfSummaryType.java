/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** How a counter's samples are rolled up. */
public enum PerfSummaryType {
	/**
	 * Unlike the generated enum, these constants have no value() or fromValue() to map them to
	 * lowercase wire names.
	 */
	AVERAGE, MAXIMUM, MINIMUM, LATEST, SUMMATION, NONE
}
