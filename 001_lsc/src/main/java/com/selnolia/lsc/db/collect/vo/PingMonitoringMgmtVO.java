package com.selnolia.lsc.db.collect.vo;

/**
 * The Class PingMonitoringMgmtVO.
 */
public class PingMonitoringMgmtVO extends BaseCollectMgmtVO {

  /** The deleted. */
  protected String deleted = "";
  
  /**
   * Instantiates a new ping monitoring mgmt vo.
   */
  public PingMonitoringMgmtVO() {
    super();
  }
  
  /**
   * Instantiates a new ping monitoring mgmt vo.
   *
   * @param monitorIntervalOfDevice the monitor interval of device
   */
  public PingMonitoringMgmtVO(String monitorIntervalOfDevice) {
    // Only this constructor sets the protocol to ICMP and deleted to "0". The no-argument
    // constructor leaves deleted as the empty string.
    super(monitorIntervalOfDevice);
    
    
    setProtocol("ICMP");
    setDeleted(false);
    
  }
 
  
  /**
   * Sets the deleted.
   *
   * @param deleted the new deleted
   */
  public void setDeleted(boolean deleted) {
    // true is stored as "1" and false as "0". There is no boolean getter, so callers read back the
    // string.
    if( deleted ) {
      this.deleted = "1";  
    } else {
      this.deleted = "0";
    }
  }
  
  /**
   * Gets the deleted.
   *
   * @return the deleted
   */
  public String getDeleted() {
    return deleted;
  }
}
