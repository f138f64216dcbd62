/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {

	protected List<ObjectContent> objects = new ArrayList<>();
	protected String token;

	public List<ObjectContent> getObjects() {
		return objects;
	}

	public String getToken() {
		return token;
	}
}
