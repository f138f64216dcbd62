/*
 * Contract for processing one received SNMP trap whose status and alert value the caller has
 * already decided.
 */
package com.selnolia.lsc.server.snmptrap.handler;

import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.monitor.status.MonitorStatus;

import java.util.Date;

public interface SnmpTrapHandler {

	public void handleTrap(SnmpTrapMonitoringMgmtVO montoring, Date trapDate, String trapMessage, MonitorStatus status, String alertValue);
}
