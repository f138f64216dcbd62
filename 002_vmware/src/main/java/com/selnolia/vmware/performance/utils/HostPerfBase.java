package com.selnolia.vmware.performance.utils;

import com.google.common.collect.Lists;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

/**
 * Performance queries on a host system.
 */
public class HostPerfBase extends QueryPerfBase {

	public HostPerfBase(String serverName, 
						String hostName,
						String userName,
						String password) throws KeyManagementException,
												NoSuchAlgorithmException,
												RuntimeFaultFaultMsg,
												InvalidLocaleFaultMsg,
												InvalidLoginFaultMsg,
												InvalidPropertyFaultMsg {
		super(serverName, hostName, userName, password);														
	}

  /**
   * Queries the performance data of the host.
   * 
   * @param fullCountersName eg:"cpu.usage.NONE"
   * @param instanceId instance identifier of the counter.
   * @param weightValue weighting of sample average during time interval.
   * @return
   */
	public HashMap<String, HashMap<String, String>> queryPerfData(String fullCountersName, String instanceId, Double weightValue) 
																		throws Exception {
		// Looks up the HostSystem by the hostName kept by the base class; the counter name passes
		// through safeCountersName before the query.
		ManagedObjectReference moRef = getManagedObjectReference("HostSystem", hostName);
		List<String> fullCountersNameList = Lists.newArrayList();
		// The base query takes a list, so the single counter is wrapped.
		fullCountersNameList.add(safeCountersName(fullCountersName));
		return _queryPerfData(moRef, fullCountersNameList, instanceId, weightValue);
	}
	
}
