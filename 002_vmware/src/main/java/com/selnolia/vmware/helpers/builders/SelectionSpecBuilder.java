/*
 * Fluent SelectionSpec whose name setter returns the same object for chaining.
 */
package com.selnolia.vmware.helpers.builders;

import com.vmware.vim25.SelectionSpec;

public class SelectionSpecBuilder extends SelectionSpec {

	public SelectionSpecBuilder name(String name) {
		this.setName(name);
		return this;
	}
	
}
