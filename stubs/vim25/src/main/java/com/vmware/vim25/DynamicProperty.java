/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** One property value read from an object. */
public class DynamicProperty {

	protected String name;
	protected Object val;

	/**
	 * The vim25 class has no such constructor; it is built empty and filled by setters.
	 */
	public DynamicProperty(String name, Object val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public Object getVal() {
		return val;
	}
}
