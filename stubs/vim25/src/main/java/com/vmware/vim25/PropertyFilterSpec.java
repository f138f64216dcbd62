/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {

	protected List<PropertySpec> propSet;
	protected List<ObjectSpec> objectSet;

	public List<PropertySpec> getPropSet() {
		if (propSet == null) {
			propSet = new ArrayList<>();
		}
		return propSet;
	}

	public List<ObjectSpec> getObjectSet() {
		if (objectSet == null) {
			objectSet = new ArrayList<>();
		}
		return objectSet;
	}
}
