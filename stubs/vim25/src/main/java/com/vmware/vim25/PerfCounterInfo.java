/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** One performance counter: id, group, name, unit and roll-up. */
public class PerfCounterInfo {

	protected int key;
	protected ElementDescription nameInfo;
	protected ElementDescription groupInfo;
	protected ElementDescription unitInfo;
	protected PerfSummaryType rollupType;
	protected PerfStatsType statsType;

	/**
	 * The vim25 class has no such constructor; it is built empty and its fields, more than these,
	 * are filled by setters.
	 */
	public PerfCounterInfo(int key, ElementDescription groupInfo, ElementDescription nameInfo,
			ElementDescription unitInfo, PerfSummaryType rollupType, PerfStatsType statsType) {
		this.key = key;
		this.groupInfo = groupInfo;
		this.nameInfo = nameInfo;
		this.unitInfo = unitInfo;
		this.rollupType = rollupType;
		this.statsType = statsType;
	}

	public int getKey() {
		return key;
	}

	public ElementDescription getNameInfo() {
		return nameInfo;
	}

	public ElementDescription getGroupInfo() {
		return groupInfo;
	}

	public ElementDescription getUnitInfo() {
		return unitInfo;
	}

	public PerfSummaryType getRollupType() {
		return rollupType;
	}

	public PerfStatsType getStatsType() {
		return statsType;
	}
}
