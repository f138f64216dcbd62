/*
 * Wraps one HostPerfBase created at construction and exposes host CPU and memory figures from it.
 * Every getter catches any exception, logs it and returns null, so callers see null for both
 * failures and missing values.
 */
package com.selnolia.vmware.performance;

import com.selnolia.vmware.performance.utils.HostPerfBase;

import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class VmwareHost {
  
  private final Logger logger = Logger.getLogger(VmwareHost.class);
  
  private HostPerfBase hostPerfCpuUsage = null;
  
  public VmwareHost(String serverName, String hostName, String userName, String password) throws Exception {
    init(serverName, hostName, userName, password);
  }

  private synchronized void init(String serverName, String hostName, String userName, String password) throws Exception {
    if (hostPerfCpuUsage == null) {
      hostPerfCpuUsage = new HostPerfBase(serverName, hostName, userName, password);
    }
  }
  
  public Long getMaxCpuMhz() {
    try {
      return hostPerfCpuUsage.getMaxCpuMhz();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
  }

  /**
   * Queries counter cpu.usage.NONE, takes the "cpu" group's "usage.NONE" entry and returns the
   * text before its first space. A missing group throws and is caught; a missing entry returns
   * null directly.
   */
  public String getCpuUsage(String instanceId, Double weightValue) {
    String[] items;
    try {
      HashMap<String, HashMap<String, String>> data = hostPerfCpuUsage.queryPerfData("cpu.usage.NONE", instanceId, weightValue);
      HashMap<String, String> cpuData = data.get("cpu");
      String valueLabel = cpuData.get("usage.NONE");
      if (valueLabel == null)
        return null;
      else {
        items = valueLabel.split(" ");
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
    return items[0];
  }

  public Long getMaxMemorySize() {
    try {
      return hostPerfCpuUsage.getHardwareMemorySize();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
  }

  /**
   * Divides overall memory usage by hardware memory size, truncates to four decimals, then scales
   * to a percentage. For example, 1 of 3 gives 0.3333, then 33.3300, returned as 33.33. A zero
   * size makes divide throw, so null is returned.
   */
  public Double getMemoryUsage(Double weightValue) {
    try {
      BigDecimal hardwareMemorySize = new BigDecimal(hostPerfCpuUsage.getHardwareMemorySize().longValue());
      BigDecimal overallMemoryUsage = new BigDecimal(hostPerfCpuUsage.getOverallMemoryUsage().longValue());
      
      BigDecimal memoryUsage = overallMemoryUsage.divide(hardwareMemorySize, 4, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100));
      
      return Double.valueOf(memoryUsage.toString());
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
  }

}
