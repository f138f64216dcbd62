/*
 * Extends the host query base with one virtual machine. It caches that machine's summary
 * properties once, at construction, and reads usage figures from them. It also fetches single
 * performance counters for any machine by name. Construction does the whole base setup (login,
 * counter catalogue, host details) before looking the machine up, so the cached summary is a
 * snapshot taken at that moment.
 */
package com.selnolia.vmware.performance.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VirtualMachine extends QueryPerfBase{
	private final Logger logger = Logger.getLogger(VirtualMachine.class);

	private List<String> virtualMachineAttributesArr = Lists.newArrayList();
	private Map<String, Object> virtualMachineDetails = Maps.newHashMap();
	/**
	 * Matched against machine names ignoring case; if nothing matches, virtualMachineDetails stays
	 * empty.
	 */
	private String virtualMachineName = null;
	
	public VirtualMachine(String serverName, String hostName, String userName, String password, String virtualMachineName) throws KeyManagementException, NoSuchAlgorithmException, RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, InvalidPropertyFaultMsg{
		super(serverName, hostName, userName, password);
		this.virtualMachineName = virtualMachineName;
		queryVirtualMachineSummary();
	}
	
	private void setVirtualMachineAttributesList(){
		virtualMachineAttributesArr.add("name");
		virtualMachineAttributesArr.add("summary.runtime.powerState");
		virtualMachineAttributesArr.add("summary.quickStats.overallCpuUsage");
		virtualMachineAttributesArr.add("summary.quickStats.hostMemoryUsage");
		virtualMachineAttributesArr.add("summary.storage.committed");
	}
	
	private void queryVirtualMachineSummary() throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg{
		setVirtualMachineAttributesList();
		Map<ManagedObjectReference, Map<String, Object>> virtualMachine = getMOREFs.inContainerByType(serviceContent.getRootFolder(), "VirtualMachine", virtualMachineAttributesArr.toArray(new String[0]));
		for (ManagedObjectReference vmRef : virtualMachine.keySet()) {
			Map<String, Object> vmprops = virtualMachine.get(vmRef);
			for (String prop : vmprops.keySet()) {
				logger.debug(prop + " : " + vmprops.get(prop));
			}


			// The separator is logged only after a machine that did not match, because a match
			// returns before reaching it.
			String currentVmName = (String) vmprops.get("name");
			if (currentVmName.equalsIgnoreCase(virtualMachineName)) {
				virtualMachineDetails.putAll(vmprops);
				return;
			}
			logger.debug("\n\n***************************************************************");
		}
	}

	/**
	 * The machine is found by its exact name, unlike the case-insensitive match of the summary
	 * lookup. The counter name is padded to three parts, and then the result map is indexed by its
	 * first part as group and its last two parts. For example, "cpu.usage.AVERAGE" reads
	 * datas["cpu"]["usage.AVERAGE"]. The [name.rollup] keys of the composite variant are never
	 * produced on this path.
	 */
	public String queryPerfData(String virtualmachinename, String fullCountersName, String instanceId, Double weightValue) throws Exception{
		ManagedObjectReference moRef = getManagedObjectReference("VirtualMachine", virtualmachinename);
		List<String> fullCountersNameList = Lists.newArrayList();
		
		fullCountersName = safeCountersName(fullCountersName);
		fullCountersNameList.add(fullCountersName);
		
		HashMap<String, HashMap<String, String>> datas = _queryPerfData(moRef, fullCountersNameList, instanceId, weightValue);
		String[] categories = fullCountersName.split("\\.");
		
		String category = categories[0];
		String typeId = new StringBuilder(categories[1]).append(".").append(categories[2]).toString(); 
		
		return datas.get(category).get(typeId);
	}
	
	/**
	 * Returns 0 when the machine is not powered on, and throws when it is on but the cached CPU
	 * figure is absent.
	 */
	public long getCpuUseMhz() throws Exception{
		if (isPoweredOn()){
			Object mhz = virtualMachineDetails.get("summary.quickStats.overallCpuUsage");
			if(mhz != null){
				return Long.valueOf(String.valueOf(mhz));
			}
			else{
				throw new RuntimeException("overallCpuUsage is null");				
			}
		}else{
			return 0;
		}
	}

	public long getMemoryUse() throws Exception{
		if (isPoweredOn()){
			return Long.valueOf(String.valueOf(virtualMachineDetails.get("summary.quickStats.hostMemoryUsage")));
		}else{
			return 0;
		}
	}
	
	public long getDiskUse() throws Exception{
		// Converts committed bytes to whole gibibytes, for example 53687091200 becomes 50. This is
		// read regardless of power state.
		return Long.valueOf(String.valueOf(virtualMachineDetails.get("summary.storage.committed")))/1024/1024/1024;
	}
	
	
	protected boolean isPoweredOn(){
		// String.valueOf makes a missing value "null", which does not match, so an unmatched
		// machine counts as not powered on.
		String powerState = String.valueOf(virtualMachineDetails.get("summary.runtime.powerState"));
		if(powerState.equals("POWERED_ON")){
			return true;
		}
		return false;
	}
}
