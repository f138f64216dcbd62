/*
 * Handler that sends each result to both log writers and then stores it as a collect-log record
 * with analysis fields. On error it logs the message and sends a synthesized failure result only
 * to the second writer. Failures therefore reach neither the first writer nor the record store.
 * The configuration must be set before either callback runs.
 */
package com.selnolia.lsc.monitor.collection.support.handler;

import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingMonitorHandler extends AbstractCollectLogHandler {
	
	protected final static Logger logger = LogManager.getLogger(LoggingMonitorHandler.class);
	
	
    /**
     * 設定値を保持する。
     * @param monitorConfig 設定値
     */
	@Override
    public void setConfig(MonitorConfiguration monitorConfig) {
    	config = monitorConfig;
    }
	
	@Override
	public void onStart() {
		// nothing.
	}

	@Override
	public void handleEvent2(MonitorResult event) {
		MonitorLogWriter.getInstance().writeEvent(event);
        HlogWriter.getInstance().writeEvent(event);
		MonitorStatus status = event.getStatus();
		String message = event.getMessage();
		String decReason = event.getError();
		String observeValue = event.getResultDetail();
		String observeValue2 = event.getResultNote();
		String observeValue3 = event.getResultExtra();
		String analysisCond = event.getAnalysisCond();
		// Maps the message to the log payload and the error to the error text. Detail, note and
		// extra become the three observed values.
		writeLogWithAnalysis(message, observeValue, observeValue2, observeValue3, analysisCond, status, decReason);
	}

	@Override
	public void handleError(Exception exception) {
		logger.error(exception.getMessage());
		HlogWriter.getInstance().writeEvent(createFailureEvent(exception));
	}
	
	/**
	 * Builds a FAIL result from the device and collection settings, stamped with the current time
	 * rather than the configured monitoring time. The three dates come from separate clock reads
	 * and can differ slightly.
	 */
	protected MonitorResult createFailureEvent(Exception e) {
		CollectionConfiguration collectionConfiguration = config.getCollection();
		final MonitorResult item = new MonitorResult();
        item.setMonitorDate(new Date());
        item.setRealMonitorStartDate(new Date());
        item.setRealMonitorEndDate(new Date());
        item.setGroupId(Integer.valueOf(config.getDevice().getGroupId()));
        item.setDeviceId(config.getDevice().getDeviceId());
        item.setDeviceIp(config.getDeviceIp());
        item.setDeviceName(config.getDeviceName());
        item.setCollectId(collectionConfiguration.getCollectId());
        item.setCollectType(collectionConfiguration.getCollectType());
        item.setTargetName(collectionConfiguration.getTarget());
        item.setStatus(MonitorStatus.FAIL);
        item.setMessage("");
        item.setResultDetail("");
        // May be null when the exception carries no message.
        item.setError(e.getMessage());
        return item;
	}

}
