/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** The properties to read from objects of one type. */
public class PropertySpec {

	protected String type;
	protected Boolean all;
	protected List<String> pathSet;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Boolean isAll() {
		return all;
	}

	public void setAll(Boolean all) {
		this.all = all;
	}

	public List<String> getPathSet() {
		if (pathSet == null) {
			pathSet = new ArrayList<>();
		}
		return pathSet;
	}
}
