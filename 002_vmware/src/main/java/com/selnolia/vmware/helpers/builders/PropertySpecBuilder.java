/*
 * Fluent PropertySpec: each setter returns this for chaining, and the builder itself is passed
 * wherever a PropertySpec is expected.
 */
package com.selnolia.vmware.helpers.builders;

import com.vmware.vim25.PropertySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class PropertySpecBuilder extends PropertySpec {

	/**
	 * Creates the path list only while it is null. Both append methods call this first, so
	 * repeated calls add to one list and keep duplicates.
	 */
	private void init()
	{
		if(this.pathSet==null)
			this.pathSet = new ArrayList<>();
	}
	
	public PropertySpecBuilder all(Boolean all) {
		this.setAll(all);
		return this;
	}

	public PropertySpecBuilder type(String type) {
		this.setType(type);
		return this;
	}

	public PropertySpecBuilder pathSet(String... paths)
	{
		init();
		pathSet.addAll(Arrays.asList(paths));
		return this;
	}
	
	public PropertySpecBuilder addToPathSet(Collection<String> paths)
	{
		init();
		pathSet.addAll(paths);
		return this;
	}
}
