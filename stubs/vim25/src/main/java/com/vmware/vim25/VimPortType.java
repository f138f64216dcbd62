/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

import java.util.List;

/** The calls of the vSphere web service that LSC makes. */
public interface VimPortType {

	ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	void login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

	ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
			List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;

	void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
			RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

	RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

	List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec)
			throws RuntimeFaultFaultMsg;

	PerfProviderSummary queryPerfProviderSummary(ManagedObjectReference _this, ManagedObjectReference entity)
			throws RuntimeFaultFaultMsg;
}
