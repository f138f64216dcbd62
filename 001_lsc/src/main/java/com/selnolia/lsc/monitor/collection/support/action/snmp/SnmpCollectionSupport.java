/*
 * Runs one SNMP collection and logs its outcome; subclasses supply the target IP and alert
 * handling. createSupport picks the alerting or polling subclass from the monitoring-params
 * version. processQuery builds an SnmpMonitoringConfig from the collection settings and queries
 * the device through the processor for moduleVersion. It then sorts the first usable value into
 * OK, WARNING, CAUTION or FAIL, with a decision reason, and returns it as an ActionRecord.
 * processLogging later turns that record and its retry records into a MonitorResult for the single
 * logging handler.
 */
package com.selnolia.lsc.monitor.collection.support.action.snmp;

import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.SnmpConfiguration;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpNoSuchObjectException;
import com.selnolia.lsc.monitor.func.snmp.SnmpQueryProcecssorFactory;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p><strong>SnmpCollectionSupport</strong>クラス。<br/>
 * Encapsulate an abstract Snmp collection.</p><br/>
 */
public abstract class SnmpCollectionSupport extends AbstractMonitor {

    protected static final Logger logger = LogManager.getLogger(SnmpCollectionSupport.class.getName());

    // ****************************
    // ********** Constructor
    // ****************************
    /**
     * <p>uses the monitor's configuration.</p>
     * @param configuration [MonitorConfiguration] monitor config.
     */
    public SnmpCollectionSupport(MonitorConfiguration configuration) {
        super(configuration);
    }

    // ****************************
    // ********** Action
    // ****************************
    /**
     * <p>create the SNMP action support matching the collection version.</p>
     * @param configuration [MonitorConfiguration]
     * @return [AbstractMonitor]
     */
    public static AbstractMonitor createSupport(MonitorConfiguration configuration) {
        AbstractMonitor actionSupport = null;

        // The version is turned into text so that Integer and String forms compare alike. Version
        // 0 gives "0", which selects alerting, while 2, or null (which becomes "null"), selects
        // polling.
        if (new StringBuilder().append(configuration.getCollection().getMonitoringParams().getVersion()).toString().equals("0")) {
            actionSupport = new SnmpAlertingAction(configuration);
        } else {
            actionSupport = new SnmpPollingAction(configuration);
        }

        return actionSupport;

    }

    /**
     * <p>process Snmp collection.</p>
     * @return [ActionRecord] action.
     */
    @Override
    protected ActionRecord processQuery() {
        try {
            SnmpConfiguration pollingConfig = (SnmpConfiguration) (monitorConfig.getCollection());
            //Ip
            String ipAddress = getTargetIp();
            String sysObjectId = monitorConfig.getDevice().getSysObjectId();
            SnmpMonitoringConfig snmpPollingConfig = new SnmpMonitoringConfig();
            snmpPollingConfig.setCollectId(pollingConfig.getCollectId());
            snmpPollingConfig.setCommunity(pollingConfig.getCommunity());
            snmpPollingConfig.setIpAddress(ipAddress);
            snmpPollingConfig.setOidString(pollingConfig.getOid());
            snmpPollingConfig.setTarget(pollingConfig.getTarget());
            snmpPollingConfig.setProtocol(pollingConfig.getProtocol());
            snmpPollingConfig.setCommunity(pollingConfig.getCommunity());
            snmpPollingConfig.setSnmpSecurityLevel(pollingConfig.getSnmpSecurityLevel());
            snmpPollingConfig.setSnmpVersion(pollingConfig.getSnmpVersion());
            snmpPollingConfig.setSnmpUserId(pollingConfig.getSnmpUserId());
            snmpPollingConfig.setSnmpAuthProtocol(pollingConfig.getSnmpAuthProtocol());
            snmpPollingConfig.setSnmpAuthPassword(pollingConfig.getSnmpAuthPassword());
            snmpPollingConfig.setSnmpPrivProtocol(pollingConfig.getSnmpPrivProtocol());
            snmpPollingConfig.setSnmpPrivPassword(pollingConfig.getSnmpPrivPassword());
            snmpPollingConfig.setSnmpContextname(pollingConfig.getSnmpContextName());
            snmpPollingConfig.setSnmpEngineid(pollingConfig.getSnmpEngineId());
            snmpPollingConfig.setOidOptValue(pollingConfig.getOidOptValue());
            // The retry count comes from the monitor configuration rather than the collection
            // settings.
            snmpPollingConfig.setRetry(monitorConfig.getRetryCount());

            // Per-collection monitoring params are optional; with no stored row, the processor
            // gets null for them.
            MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(snmpPollingConfig.getCollectId());
            MonitorParamConfig monitorModParam = null;
            if (vo != null) {
                monitorModParam = new MonitorParamConfig(vo);
            }
            // The processor implementation is chosen by moduleVersion, and the device's
            // sysObjectId is passed along with the query settings.
            PluginResult response = SnmpQueryProcecssorFactory.getProcessor(moduleVersion).querySnmp(sysObjectId, snmpPollingConfig, monitorModParam);
            ModPluginResponseObject result = response.getResponse();
            String decisionReason = "";

            // The status starts as OK and stays OK, with an empty reason, when the query succeeds
            // but neither check below matches.
            MonitorStatus representiveStatus = MonitorStatus.OK;
            if (response.isSuccess() && (result.getValues() != null) && !result.getValues().isEmpty()) {
                List<ModValueObject> resultlist = result.getValues();
                List<ModValueObject> valueList = result.getValues();
                // The value stored under "4" is checked first; only when that is an empty string
                // does the check fall back to the value under "1".
                String checkValue = getModuleValue("4", valueList);
                if (checkValue.isEmpty()) {
                    checkValue = getModuleValue("1", valueList);
                }
                // WARNING is tested before CAUTION, so a value that meets both is reported only as
                // WARNING.
                if (checkWarning(checkValue)) {
                    representiveStatus = MonitorStatus.WARNING;
                    decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.warning");
                } else if (checkCaution(checkValue)) {
                    String title = pollingConfig.getCollectName();
                    representiveStatus = MonitorStatus.CAUTION;
                    // Collections named "if_sts", matched without regard to case, get the
                    // interface-down reason instead of the generic caution text.
                    if (title.equalsIgnoreCase("if_sts")) {
                        decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.if.down");
                    } else {
                        decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.caution");
                    }
                }
            } else {
                // FAIL covers an unsuccessful query as well as a successful one with a null or
                // empty value list. The processor's error message is used, or a generic
                // query-error text when it is null or empty.
                representiveStatus = MonitorStatus.FAIL;
                decisionReason = response.getErrorMessage();
                if (StringUtils.isEmpty(decisionReason)) {
                    decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error");
                }
            }

            ActionRecord value = new ActionRecord(representiveStatus);
            value.setDecisionReason(decisionReason);
            // The response object is kept even on FAIL, so later steps can still read whatever
            // values it carries.
            value.setValue(result);
            value.setSnmpOperationType(response.getOperationType());
            value.markMonitorEndNow();
            return value;

        } catch (SnmpNoSuchObjectException e) {
            logger.error(e.getMessage());
            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            value.setDecisionReason(e.getMessage());
            value.setValue(null);
            value.markMonitorEndNow();
            return value;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            value.setDecisionReason(e.getMessage());
            value.setValue(null);
            value.markMonitorEndNow();
            return value;
        }

    }

    // ****************************
    // ********** Alert + Log
    // ****************************
    /**
     * <p>process alert and log for Snmp collection.</p>
     * @param result [ActionResult] action result.
     */
    @Override
    public void processLogging(ActionResult result) {

        ActionRecord value = result.getAction();

        MonitorStatus acquireValuestatus = value.getStatus();

        String message = "";
        String observeValue = "";
        String error = result.getAction().getDecisionReason();
        // A FAIL or null status logs an event with an empty message and observed value but with
        // the decision reason as the error, so failures are always recorded.
        if (acquireValuestatus == MonitorStatus.FAIL || acquireValuestatus == null) {
            //fail
            MonitorResult event = createAlertEvent(acquireValuestatus, value.getMonitorStart(), value.getMonitorEnd(), message, observeValue, error, result.getRecords());
            handleEvent(eventHandlers, event);
        } else {
            // This branch assumes a non-FAIL record carries a response object, which processQuery
            // stores on every path that is not an exception.
            ModPluginResponseObject response = (ModPluginResponseObject) result.getAction().getValue();
            if (response.getValues() != null && response.getValues().size() != 0) {
                message = "";
                ModValueObject mv = response.getValues().get(0);
                Object valueObject = mv.getValue();
                observeValue = valueObject != null ? valueObject.toString() : "";

                // Example: status WARNING and value "{1,2}" give the message "status=WARNING,
                // value=1,2". Braces are removed only from the message; the observed value keeps
                // them.
                message = new StringBuilder().append("status=").append(result.getAction().getStatus().toString())
                        .append(", value=").append(observeValue).toString();
                message = message.replaceAll("\\{|\\}", "");

                MonitorResult event = createAlertEvent(acquireValuestatus, value.getMonitorStart(), value.getMonitorEnd(),
                        message, observeValue, error, result.getRecords());
                handleEvent(eventHandlers, event);

            } else {
                // With no values, only an info line is written and no event reaches the handlers.
                logger.info(GlobalMessageSourceAccessor.instance().getMessage("lsc.common.no_data_found"));
            }
        }

    }

    /**
     * <p>create alert and log event for Snmp collection.</p>
     * @param status [MonitorStatus] monitor status.
     * @param realMonitorStartDate [Date] monitor date.
     * @param realMonitorEndDate [Date] monitor date.
     * @param message [String] log.
     * @param value [String] alert log.
     * @param error [String] error message.
     * @param retryValList [List<ActionRecord>] record for retry.
     * @return [MonitorResult] build log.
     */
    protected MonitorResult createAlertEvent(MonitorStatus status, Date realMonitorStartDate, Date realMonitorEndDate,
            String message, String value, String error, List<ActionRecord> retryValList) {

        // The event carries empty lists for its two list arguments; only the report slots below
        // come from the retry records.
        MonitorResult event = createEvent(status, realMonitorStartDate, realMonitorEndDate, message, value, error, new ArrayList<>(), new ArrayList<>());

        // Report slots 1 to 3 are filled in order from the retry records. A list with no records,
        // or with more than three, leaves all slots unset.
        if (retryValList.size() == 3) {
            event.setReportPart1(extractValue(retryValList.get(0)));
            event.setReportPart2(extractValue(retryValList.get(1)));
            event.setReportPart3(extractValue(retryValList.get(2)));
            event.setReportStatus1(retryValList.get(0).getStatus());
            event.setReportStatus2(retryValList.get(1).getStatus());
            event.setReportStatus3(retryValList.get(2).getStatus());
        } else if (retryValList.size() == 2) {
            event.setReportPart1(extractValue(retryValList.get(0)));
            event.setReportPart2(extractValue(retryValList.get(1)));
            event.setReportStatus1(retryValList.get(0).getStatus());
            event.setReportStatus2(retryValList.get(1).getStatus());
        } else if (retryValList.size() == 1) {
            event.setReportPart1(extractValue(retryValList.get(0)));
            event.setReportStatus1(retryValList.get(0).getStatus());
        }

        return event;
    }

    /**
     * Returns the first value of the record's response, or an empty string when the response is
     * null or has no values, which is the case for exception FAIL records.
     */
    protected String extractValue(ActionRecord actionValue) {
        ModPluginResponseObject response = (ModPluginResponseObject) actionValue.getValue();

        if (response != null && response.getValues() != null && response.getValues().size() > 0) {
            return response.getValues().get(0).getValue();
        }
        return "";
    }

    // ****************************
    // ********** Handler
    // ****************************
    /**
     * <p>get event handler.</p>
     * @return [List<MonitorHandler>] event handlers.
     */
    @Override
    protected List<MonitorHandler> createEventHandler() {
        // A fresh list with a single logging handler is built on each call, so events from
        // processLogging are only logged here.
        List<MonitorHandler> eventHandlers = new ArrayList<>();
        // add handler to logger
        MonitorHandler eventHandler = new LoggingMonitorHandler();
        eventHandlers.add(eventHandler);
        return eventHandlers;
    }

}
