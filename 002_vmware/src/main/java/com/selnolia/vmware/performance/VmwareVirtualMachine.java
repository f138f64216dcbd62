/*
 * Wraps a VirtualMachine helper created once at construction and passes calls to it. CPU, disk and
 * performance queries log exceptions and return null. getMemoryUse instead lets exceptions
 * propagate, and its primitive return cannot carry a missing value.
 */
package com.selnolia.vmware.performance;

import com.selnolia.vmware.performance.utils.VirtualMachine;

import org.apache.log4j.Logger;

public class VmwareVirtualMachine {
  private final Logger logger = Logger.getLogger(VmwareVirtualMachine.class);

  private VirtualMachine virtualMachine = null;
  
  public VmwareVirtualMachine(String serverName, String hostName, String userName, String password, String virtualMachine) throws Exception {
    init(serverName, hostName, userName, password, virtualMachine);
  }

  /**
   * Builds the helper only if it is absent; its exceptions leave this constructor unhandled.
   */
  private synchronized void init(String serverName, String hostName, String userName, String password, String virtualMachine) throws Exception {
    if (this.virtualMachine == null) {
      this.virtualMachine = new VirtualMachine(serverName, hostName, userName, password, virtualMachine);
    }
  }

  public Long getCpuUseMhz() throws Exception {
    try {
      return virtualMachine.getCpuUseMhz();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return null;
    }
  }

  public long getMemoryUse() throws Exception {
    return virtualMachine.getMemoryUse();
  }

  public Long getDiskUse() throws Exception {
    try {
      return virtualMachine.getDiskUse();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
  }
  
  /**
   * Returns the value label split on single spaces, or null when the helper returns no label or
   * throws. For example, a label "a b" gives {"a", "b"}.
   */
  public String[] queryPerfData(String virtualmachinename,
      String fullCountersName, String instanceId, Double weightValue) throws Exception {
    String[] items;
    try {
      String valueLabel = virtualMachine.queryPerfData(virtualmachinename, fullCountersName, instanceId, weightValue);
      
      if (valueLabel == null)
        return null;
      
      items = valueLabel.split(" ");
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
    return items;
  }
}
