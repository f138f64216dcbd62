/*
 * Holds an SNMP operation type, defaulting to snmpget, and a mutable list of result maps that
 * starts empty.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * SNMP Response
 *
 */
public class SnmpQueryResponse {
  
  private SnmpOperationType snmpType = SnmpOperationType.snmpget;

  private List<Map<String, String>> queryResultList = Lists.newArrayList();
  
  public SnmpOperationType getSnmpType() {
    return snmpType;
  }

  public void setSnmpType(SnmpOperationType snmpType) {
    this.snmpType = snmpType;
  }
  
  public List<Map<String, String>> getQueryResultList() {
    return queryResultList;
  }

  /**
   * There is no null check, so passing null makes getQueryResultList return null instead of a
   * list.
   */
  public void setQueryResultList(List<Map<String, String>> queryResultList) {
    this.queryResultList = queryResultList;
  }
}
