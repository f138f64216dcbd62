package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The Class SyslogApplicationMgmtVO.
 */
public class SyslogApplicationMgmtVO extends BaseMgmtVO {

  /** The protocol. */
  private String protocol = "";
  
  /** The coll log keep day. */
  private int collLogKeepDay = 10; // 로그 콜렉트 파일 보관 기간
  
  /** 로그 전문 옵션. */
  private SyslogOptionMgmtVO option = new SyslogOptionMgmtVO();
  
  //알람조건
  /** The alert type list. */
  private List<AlertConditionMgmtVO> alertTypeList =  Lists.newArrayList();
  
  /**
   * Gets the protocol.
   *
   * @return the protocol
   */
  @Override
  public String getProtocol() {
    return protocol;
  }
  
  /**
   * Sets the protocol.
   *
   * @param protocol the new protocol
   */
  @Override
  public void setProtocol(String protocol) {
    // The protocol is kept in this class's own field, which starts as the empty string.
    this.protocol = protocol;
  }
  
  /**
   * Gets the alert type list.
   *
   * @return the alert type list
   */
  public List<AlertConditionMgmtVO> getAlertTypeList() {
    return alertTypeList;
  }
  
  /**
   * Sets the alert type list.
   *
   * @param alertTypeList the new alert type list
   */
  public void setAlertTypeList(List<AlertConditionMgmtVO> alertTypeList) {
    // A null list clears the list currently held instead of storing null, so getAlertTypeList
    // never returns null. The list is held by reference, so clearing also empties any list a
    // caller passed in earlier.
    if(alertTypeList != null){
      this.alertTypeList = alertTypeList;
    } else {
      this.alertTypeList.clear();
    }
  }

  /**
   * Gets the option.
   *
   * @return the option
   */
  public SyslogOptionMgmtVO getOption() {
    return option;
  }

  /**
   * Sets the option.
   *
   * @param option the new option
   */
  public void setOption(SyslogOptionMgmtVO option) {
    // The option is stored as given, and null is accepted even though the field starts non-null.
    this.option = option;
  }

  /**
   * Gets the coll log keep day.
   *
   * @return the coll log keep day
   */
  public int getCollLogKeepDay() {
    return collLogKeepDay;
  }

  /**
   * Sets the coll log keep day.
   *
   * @param collLogKeepDay the new coll log keep day
   */
  public void setCollLogKeepDay(int collLogKeepDay) {
    // The default is 10. Any int is stored without a range check.
    this.collLogKeepDay = collLogKeepDay;
  }
}
