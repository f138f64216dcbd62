package com.selnolia.lsc.db.collect.vo;

/**
 * The Class MetricsMonitoringMgmtVO.
 */
public class MetricsMonitoringMgmtVO extends BaseCollectMgmtVO {

  /** The module name. */
  protected String moduleName;

  /**
   * Instantiates a new metrics monitoring mgmt vo.
   */
  public MetricsMonitoringMgmtVO() {
    super();
  }
  
  /**
   * Instantiates a new metrics monitoring mgmt vo.
   *
   * @param monitorIntervalOfDevice the monitor interval of device
   */
  public MetricsMonitoringMgmtVO(String monitorIntervalOfDevice) {
    // Adds only moduleName, which starts null. Both constructors pass straight to
    // BaseCollectMgmtVO with no extra setup.
    super(monitorIntervalOfDevice);
  }

  /**
   * Gets the module name.
   *
   * @return the module name
   */
  public String getModuleName() {
    return moduleName;
  }

  /**
   * Sets the module name.
   *
   * @param moduleName the new module name
   */
  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }
}
