package com.selnolia.lsc.db.collect.vo;

/**
 * The Class PortMonitoringMgmtVO.
 */
public class PortMonitoringMgmtVO extends BaseCollectMgmtVO {

  
  /**
   * Instantiates a new port monitoring mgmt vo.
   */
  public PortMonitoringMgmtVO() {
    super();
  }
  
  /**
   * Instantiates a new port monitoring mgmt vo.
   *
   * @param monitorIntervalOfDevice the monitor interval of device
   */
  public PortMonitoringMgmtVO(String monitorIntervalOfDevice) {
    // Adds nothing to the base class, and both constructors pass straight through.
    super(monitorIntervalOfDevice);
  }

}
