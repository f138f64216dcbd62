/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** The properties read from one object. */
public class ObjectContent {

	protected ManagedObjectReference obj;
	protected List<DynamicProperty> propSet = new ArrayList<>();

	/**
	 * The vim25 class has no such constructor; it is built empty and filled by setters.
	 */
	public ObjectContent(ManagedObjectReference obj) {
		this.obj = obj;
	}

	public ManagedObjectReference getObj() {
		return obj;
	}

	public List<DynamicProperty> getPropSet() {
		return propSet;
	}
}
