/*
 * Lists vSphere managed objects of one type found anywhere below a starting container, through the
 * property collector. Each public method calls retrieve, which creates a recursive ContainerView,
 * asks for the given properties of every object in it, follows the paging token to the last page
 * and always destroys the view. The callers then reshape the ObjectContent list into either a
 * name-to-reference map or a reference-to-properties map. The two fields hold the connection and
 * service content given to the constructor and are only read.
 */
package com.selnolia.vmware.performance.utils;

import com.google.common.collect.Maps;
import com.selnolia.vmware.helpers.builders.PropertySpecBuilder;
import com.selnolia.vmware.helpers.builders.TraversalSpecBuilder;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Finds managed objects of one type below a container (or folder), through a recursive container
 * view read by the property collector.
 */
public class GetMOREFEx {

	private final VimPortType apiMethods;
	private final ServiceContent serviceContent;

	public GetMOREFEx(VimPortType apiMethods, ServiceContent serviceContent) {
		this.apiMethods = apiMethods;
		this.serviceContent = serviceContent;
	}

	/**
	 * Objects of the type below the container, by name.
	 */
	public Map<String, ManagedObjectReference> inContainerByType(ManagedObjectReference container, String morefType)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		// Delegates with default RetrieveOptions, so the server picks the page size and retrieve
		// fetches every page.
		return inFolderByType(container, morefType, new RetrieveOptions());
	}

	/**
	 * Objects of the type below the folder, by name.
	 */
	public Map<String, ManagedObjectReference> inFolderByType(ManagedObjectReference folder, String morefType,
			RetrieveOptions retrieveOptions) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Map<String, ManagedObjectReference> byName = Maps.newHashMap();
		// Only "name" is requested, so each object carries that one property. Two objects with the
		// same name keep only the one put last.
		for (ObjectContent oc : retrieve(folder, morefType, new String[] { "name" }, retrieveOptions).getObjects()) {
			for (DynamicProperty dp : oc.getPropSet()) {
				byName.put((String) dp.getVal(), oc.getObj());
			}
		}
		return byName;
	}

	/**
	 * Objects of the type below the container, each with the values of the properties asked for.
	 */
	public Map<ManagedObjectReference, Map<String, Object>> inContainerByType(ManagedObjectReference container,
			String morefType, String[] morefProperties) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		// A linked map keeps the objects in the order the server returned them; each inner map
		// holds property path to value.
		Map<ManagedObjectReference, Map<String, Object>> objects = Maps.newLinkedHashMap();
		for (ObjectContent oc : retrieve(container, morefType, morefProperties, new RetrieveOptions()).getObjects()) {
			Map<String, Object> properties = Maps.newHashMap();
			for (DynamicProperty dp : oc.getPropSet()) {
				properties.put(dp.getName(), dp.getVal());
			}
			objects.put(oc.getObj(), properties);
		}
		return objects;
	}

	private RetrieveResult retrieve(ManagedObjectReference container, String morefType, String[] properties,
			RetrieveOptions retrieveOptions) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		// The final true makes the view recursive, so objects in nested folders are found too. The
		// view is a server-side object, and the finally below destroys it even when retrieval
		// throws.
		ManagedObjectReference view = apiMethods.createContainerView(serviceContent.getViewManager(), container,
				Arrays.asList(morefType), true);
		try {
			ObjectSpec objectSpec = new ObjectSpec();
			objectSpec.setObj(view);
			// Skip true keeps the view itself out of the result, while the traversal over its
			// "view" property reaches the contained objects, which are not skipped.
			objectSpec.setSkip(Boolean.TRUE);
			objectSpec.getSelectSet().add(new TraversalSpecBuilder().name("view").path("view").skip(false).type("ContainerView"));

			PropertyFilterSpec filterSpec = new PropertyFilterSpec();
			filterSpec.getObjectSet().add(objectSpec);
			// all set to false limits the result to the given paths, which must be valid for
			// morefType or the call throws InvalidPropertyFaultMsg.
			filterSpec.getPropSet().add(new PropertySpecBuilder().all(Boolean.FALSE).type(morefType).pathSet(properties));

			RetrieveResult result = apiMethods.retrievePropertiesEx(serviceContent.getPropertyCollector(),
					Collections.singletonList(filterSpec), retrieveOptions);
			// The collector answers null when nothing matches. An empty result lets callers
			// iterate getObjects() without a null check.
			if (result == null) {
				return new RetrieveResult();
			}
			String token = result.getToken();
			// Later pages are appended onto the first result until the token is null. For example,
			// 250 objects at a page size of 100 take the first call plus two continue calls.
			while (token != null) {
				RetrieveResult next = apiMethods.continueRetrievePropertiesEx(serviceContent.getPropertyCollector(), token);
				result.getObjects().addAll(next.getObjects());
				token = next.getToken();
			}
			return result;
		} finally {
			apiMethods.destroyView(view);
		}
	}
}
