/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** A key with its display label. */
public class ElementDescription {

	protected String key;
	protected String label;

	/**
	 * The vim25 class extends Description and has no such constructor, only setters.
	 */
	public ElementDescription(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return key;
	}
}
