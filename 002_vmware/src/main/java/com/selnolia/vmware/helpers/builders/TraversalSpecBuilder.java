/*
 * Fluent TraversalSpec: each setter returns this, so a traversal's name, path, type, skip flag and
 * nested selections can be set in one chained expression.
 */
package com.selnolia.vmware.helpers.builders;

import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.Arrays;

public class TraversalSpecBuilder extends TraversalSpec {

	private void init()
	{
		if(this.selectSet==null)
			this.selectSet = new ArrayList<>();
	}
	
	public TraversalSpecBuilder name(String name) {
		this.setName(name);
		return this;
	}

	public TraversalSpecBuilder path(String path) {
		this.setPath(path);
		return this;
	}

	public TraversalSpecBuilder skip(Boolean skip) {
		this.setSkip(skip);
		return this;
	}

	public TraversalSpecBuilder type(String type) {
		this.setType(type);
		return this;
	}
	
	/**
	 * Appends to the selection list, creating it first if it is null, so repeated calls add to the
	 * list rather than replace it.
	 */
	public TraversalSpecBuilder selectSet(SelectionSpec... selectionSpecs)
	{
		init();
		selectSet.addAll(Arrays.asList(selectionSpecs));
		return this;
	}

}
