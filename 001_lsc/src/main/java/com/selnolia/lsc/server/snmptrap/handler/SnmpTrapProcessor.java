/*
 * Turns one SNMP trap, whose status and alert value the caller has already chosen, into a
 * monitoring event, writes it to the monitor log and the hlog, then stores it as a collect log
 * row. The error text is filled in only after the two file logs are written, so they and the table
 * can differ in that field.
 */
package com.selnolia.lsc.server.snmptrap.handler;

import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SnmpTrapProcessor implements SnmpTrapHandler {

	protected static final LogDataManagementService logDataService = LogDataManagementService.instance();
	
	@Override
	public void handleTrap(SnmpTrapMonitoringMgmtVO montoring, Date trapDate, String trapMessage, MonitorStatus status, String alertValue) {
		MonitorResult event = createTrapEvent(montoring, trapDate, trapMessage, status, alertValue);
		MonitorLogWriter.getInstance().writeEvent(event);
		HlogWriter.getInstance().writeEvent(event);
		
		// createTrapEvent as defined here sets an empty error, so unless a subclass changes it the
		// table row gets the trap text cut by TextUtils.truncateWithEllipsis with a limit of 980,
		// while the earlier log writes saw an empty error.
		if (StringUtils.isEmpty(event.getError())) {
			String errMsg = trapMessage;
			errMsg = TextUtils.truncateWithEllipsis(errMsg, 980);
			event.setError(errMsg);
		}

		saveCollectLog(event);
	}
	
	/**
	 * The observe value is the alert value passed to handleTrap, and the data size is the
	 * character count of the trap message.
	 */
	protected void saveCollectLog(MonitorResult event) {
		CollectLogMgmtVO vo = new CollectLogMgmtVO();
		vo.setGroupId(event.getGroupId());
		vo.setDeviceId(event.getDeviceId());
		vo.setCollectId(event.getCollectId());
		vo.setLogData(event.getMessage());
		vo.setLogDate(DateUtil.formatDate(event.getMonitorDate(), "yyyyMMddHHmmss"));
		vo.setStatus(event.getStatus());
		vo.setTarget(event.getTargetName());
		vo.setObserveVal(event.getResultDetail());
		vo.setErrorMsg(event.getError());
		vo.setColDataSize(event.getMessage().length());
		vo.setColCount(1);
		logDataService.addLog(vo);
	}
	
	protected MonitorResult createTrapEvent(SnmpTrapMonitoringMgmtVO montoring, Date trapDate, String trapMessage, MonitorStatus status, String alertValue) {
		MonitorResult event = new MonitorResult();
		event.setMonitorDate(trapDate);
		event.setRealMonitorStartDate(trapDate);
		event.setRealMonitorEndDate(trapDate);
		event.setGroupId(montoring.getGroupId());
		event.setDeviceId(montoring.getDeviceId());
		event.setDeviceIp(montoring.getDeviceIp());
		event.setDeviceName(montoring.getDeviceName());
		event.setCollectId(montoring.getCollectId());
		event.setCollectName(montoring.getCollectName());
		event.setCollectType(montoring.getCollectType());
		event.setTargetName(montoring.getDeviceIp());
		event.setMessage(trapMessage);
		event.setError("");
		
		event.setResultDetail(alertValue);
		event.setStatus(status);
		return event;
	}

}
