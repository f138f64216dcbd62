/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.List;

/** Tells the property collector to follow a property (path) of objects of one type. */
public class TraversalSpec extends SelectionSpec {

	protected String type;
	protected String path;
	protected Boolean skip;
	protected List<SelectionSpec> selectSet;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSkip(Boolean skip) {
		this.skip = skip;
	}

	public List<SelectionSpec> getSelectSet() {
		if (selectSet == null) {
			selectSet = new java.util.ArrayList<>();
		}
		return selectSet;
	}
}
