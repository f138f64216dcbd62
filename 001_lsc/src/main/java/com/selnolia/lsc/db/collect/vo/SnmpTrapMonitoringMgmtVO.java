package com.selnolia.lsc.db.collect.vo;

/**
 * The Class SnmpTrapMonitoringMgmtVO.
 */
public class SnmpTrapMonitoringMgmtVO extends BaseMgmtVO {

  /** The trap opt. */
  private TrapOptMgmtVO trapOpt;

  /**
   * Instantiates a new snmp trap monitoring mgmt vo.
   */
  public SnmpTrapMonitoringMgmtVO() {
    super();
    this.trapOpt = new TrapOptMgmtVO();
  }

  /**
   * Gets the trap opt.
   *
   * @return the trap opt
   */
  public TrapOptMgmtVO getTrapOpt() {
    // The collect id is copied into the trap options on every call, so they always carry this
    // object's current id. This means trapOpt must not be null when this getter runs.
    this.trapOpt.setCollectId(getCollectId());
    return trapOpt;
  }

  /**
   * Sets the trap opt.
   *
   * @param trapOpt
   *          the new trap opt
   */
  public void setTrapOpt(TrapOptMgmtVO trapOpt) {
    // A null value here makes the next getTrapOpt call fail when it copies the collect id.
    this.trapOpt = trapOpt;
  }

}
