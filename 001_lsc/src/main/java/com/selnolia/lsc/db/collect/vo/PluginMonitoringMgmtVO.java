package com.selnolia.lsc.db.collect.vo;

/**
 * The Class PluginMonitoringMgmtVO.
 */
public class PluginMonitoringMgmtVO extends BaseCollectMgmtVO {

  
  
  /**
   * Instantiates a new plugin monitoring mgmt vo.
   */
  public PluginMonitoringMgmtVO() {
    super();
  }
  
  /**
   * Instantiates a new plugin monitoring mgmt vo.
   *
   * @param monitorIntervalOfDevice the monitor interval of device
   */
  public PluginMonitoringMgmtVO(String monitorIntervalOfDevice) {
    // Adds nothing to the base class, and both constructors pass straight through.
    super(monitorIntervalOfDevice);
  }

}
