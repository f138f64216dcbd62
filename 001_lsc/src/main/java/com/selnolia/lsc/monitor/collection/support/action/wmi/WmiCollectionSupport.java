/*
 * Runs one WMI event-log poll per call and turns the outcome into history records, collect-log
 * records and alert mail. processQuery asks buildWql for a time window that starts at the last
 * saved polling record, runs the query through one of three collector classes, and then uses the
 * configured error strategy to decide what to save as the next window start. processLogging reads
 * the collector's JSON-lines output file, passes each event to EventWriterHandler, and writes a
 * summary event. The two alerting methods send mail only when the status changes between OK and an
 * abnormal state. lastPollingTime and currentPollingTime are instance state that buildWql sets and
 * processQuery later reads, so buildWql must run before the polling record is saved.
 */
package com.selnolia.lsc.monitor.collection.support.action.wmi;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.log.service.WmiEventLogPollingTimeRecordService;
import com.selnolia.lsc.db.log.vo.LastedExecTimeVO;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.NamedExpression;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.wmi.WmiAssistCollector;
import com.selnolia.lsc.monitor.func.wmi.WmiCollector;
import com.selnolia.lsc.monitor.func.wmi.WmiLocalCollector;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * WMI collection scenario supporter.
 */
public class WmiCollectionSupport extends AbstractMonitor {

  protected static final Logger log = LogManager.getLogger(WmiCollectionSupport.class);

  /** WmiEventLogPollingTimeRecordService instance. */
  protected static final WmiEventLogPollingTimeRecordService pollingRecordService =
      new WmiEventLogPollingTimeRecordService();

  /** Protocol name. */
  private final String protocolName = "wmi-v2";

  /**
   * When true, EventWriterHandler does not pass events to MonitorLogWriter; collect records and
   * writeLog are still written.
   */
  private boolean skipLocalHistoryRecording = false;

  /**
   * Start of the current query window as a string that goes straight into the WQL; set on every
   * buildWql call.
   */
  protected String lastPollingTime = null;
  /**
   * End of the current query window; it becomes the next start when the poll succeeds or the SKIP
   * strategy is in force.
   */
  protected String currentPollingTime = null;

  public WmiCollectionSupport(MonitorConfiguration monitorConfig) {
    super(monitorConfig);
    // Read once at construction, so later changes to the underlying setting do not affect this
    // instance.
    this.skipLocalHistoryRecording = this.skipLocalHistoryRecording();
  }

  @Override
  protected ActionRecord processQuery() {
    String targetIp = this.monitorConfig.getDeviceIp();
    WmiConfiguration pollingConfig = ((WmiConfiguration) this.monitorConfig.getCollection());
    // Read outside the try block, so an unknown wmi_error_strategy code throws out of processQuery
    // instead of producing a FAIL record; when the setting is absent it defaults to SKIP.
    ErrorHandlingStrategy errorHandlingStrategy =
        ErrorHandlingStrategy.fromValue(ApplicationConfigUtil.getIntValue("wmi_error_strategy",
            ErrorHandlingStrategy.SKIP.getValue()));

    // Report collection start metrics.
    this.setSupportMetrics(protocolName, this.monitorConfig, "started", null,
        this.monitorConfig.getMonitoringDatetime(), null);

    // Create monitoring WQL.
    String wql = this.buildWql(pollingConfig);
    log.info("[" + pollingConfig.getCollectId() + "] - wql::" + wql);

    // Monitor target(WMI)
    WmiCollector wmiObject = null;
    try {
      // Defaults to 0 when the setting is absent, and is passed unchanged to whichever collector
      // is chosen.
      int watchDogTimeout = ApplicationConfigUtil.getIntValue("wmi_watch_dog_timeout", 0);
      // When the assist component is enabled it takes precedence, and wmi_mode and WmiSettings are
      // not consulted.
      if (AssistService.getInstance().isComponentEnabled(AssistService.Component.WMI)) {
        wmiObject = new WmiAssistCollector(targetIp, pollingConfig, watchDogTimeout, errorHandlingStrategy);
        wmiObject.query(wql);
      } else {
        boolean useWmiDll = WmiSettings.enabled;
        int wmiLegacy = ApplicationConfigUtil.getIntValue("wmi_mode", 0);

        // The local collector is used only when wmi_mode is 0 and WmiSettings.enabled is true; any
        // other wmi_mode value selects the plain WmiCollector.
        useWmiDll = (wmiLegacy == 0 && WmiSettings.enabled);

        if (useWmiDll) {
          wmiObject = new WmiLocalCollector(targetIp, pollingConfig, watchDogTimeout, errorHandlingStrategy);
        } else {
          wmiObject = new WmiCollector(targetIp, pollingConfig, watchDogTimeout, errorHandlingStrategy);
        }
        wmiObject.query(wql);
      }

      // Check monitoring results and create action record.
      MonitorStatus status = wmiObject.getStatus();
      ActionRecord value = new ActionRecord(status);

      // Only WARNING gets a decision reason here, taken from the text-match message key; OK and
      // other statuses keep whatever ActionRecord sets by default.
      if (status == MonitorStatus.WARNING) {
        value.setDecisionReason(
            GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.wmi.warning.textmatch"));
      }

      // processLogging and processMonitorAlerting later cast this value back to WmiCollector to
      // read counts, matches and the output file.
      value.setValue(wmiObject);

      this.setSupportMetrics(protocolName, this.monitorConfig,
          MonitorStatus.toDisplayString(status, null),
          wmiObject.getErrorMessage(),
          this.monitorConfig.getMonitoringDatetime(),
          new Date());

      // Decides the next window start. On success or under SKIP the end of this window is saved,
      // so failed ranges are not queried again. RESUME_FROM_LAST_WRITTEN saves the collector's
      // last TimeWritten, or the window end when it has none. RETRY saves nothing, so the next
      // buildWql reads the same record as this one and queries the same start again.
      if (!wmiObject.isFailed()) {
        this.savePollingRecord(pollingConfig.getCollectId(), this.currentPollingTime);
      } else if (errorHandlingStrategy == ErrorHandlingStrategy.SKIP) {
        this.savePollingRecord(pollingConfig.getCollectId(), this.currentPollingTime);
      } else if (errorHandlingStrategy == ErrorHandlingStrategy.RESUME_FROM_LAST_WRITTEN) {
        String lastWrittenTime = wmiObject.getTimeWritten();
        if (lastWrittenTime == null) {
          lastWrittenTime = this.currentPollingTime;
        }
        this.savePollingRecord(pollingConfig.getCollectId(), lastWrittenTime);
      }
      else if (errorHandlingStrategy == ErrorHandlingStrategy.RETRY) {
        // No polling record is saved, so the same range is queried again next time.
      }
      // Stamped after the polling record is saved, so the monitor end covers the database write.
      value.markMonitorEndNow();
      // Returns action records.
      return value;
    } catch (Exception e) {
      // Reached for exceptions from creating the collector, running the query or saving the
      // record; no polling record is saved here, so the next poll starts from the same point.
      this.setSupportMetrics(this.protocolName, this.monitorConfig, "error", e.getMessage(),
          this.monitorConfig.getMonitoringDatetime(), new Date());
      log.error(e.getMessage());
      ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
      // A null value is what sends processLogging down its failure branch, where the error comes
      // from this decision reason.
      value.setValue(null);
      value.setDecisionReason(
          GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmi.polling.error"));
      value.markMonitorEndNow();
      return value;
    }
  }

  /**
   * Ignores the start and returns the current time minus 10 seconds, formatted as yyyyMMddHHmmss
   * with the current timezone offset appended; for example, at 10:00:30 the end is 100020 followed
   * by the offset.
   */
  protected String formatEndTime(String startDateTimeWithTimezoneOffset) {
    Date currentTime = new Date();
    String appenderFormatString = DateUtil.getCurrentTimezoneOffsetAsCIM_DATETIME();
    return DateUtil.getSecAgoDate(10, currentTime, "yyyyMMddHHmmss") + appenderFormatString;
  }

  /**
   * Builds a half-open window over TimeWritten. The start is the saved polling record string when
   * one exists and is non-empty; otherwise it comes from DateUtil.getMinAgoDate with
   * wmi_getlog_time (default 1) plus the timezone offset. Because a saved start is used verbatim,
   * it must already be in the form WMI compares TimeWritten against, which holds when it came from
   * formatEndTime or the collector.
   */
  protected String buildWql(final WmiConfiguration pollingConfig) {
    final String appenderFormatString = DateUtil.getCurrentTimezoneOffsetAsCIM_DATETIME();
    String wql = "";
    LastedExecTimeVO lastExecutedTimeVo =
        pollingRecordService.getLastWmiPollingRecord(pollingConfig.getCollectId());
    if (lastExecutedTimeVo != null
        && !StringUtils.isEmpty(lastExecutedTimeVo.getLastedExecuteTimeStr())) {
      lastPollingTime = lastExecutedTimeVo.getLastedExecuteTimeStr();
    } else {
      lastPollingTime = DateUtil.getMinAgoDate(
          this.envMgmtService.getInteger("wmi_getlog_time", 1),
          "yyyyMMddHHmmss") + appenderFormatString;
    }
    // Assigned before the WQL is formatted, so processQuery can save exactly the end that was
    // queried.
    currentPollingTime = this.formatEndTime(lastPollingTime);

    // The start is inclusive and the end is exclusive, and the next start equals this end, so an
    // event written exactly at the boundary second is returned in the next window only.
    wql = String.format(
        " select * from Win32_NTLogEvent Where TimeWritten >= '%s' and TimeWritten < '%s' ",
        lastPollingTime, currentPollingTime);

    return wql;
  }

  /**
   * Save polling record
   *
   * @param collectId collect id
   * @param delayedEndDateTime end date time string
   */
  protected void savePollingRecord(int collectId, String delayedEndDateTime) {
    // The string saved here is read back by getLastWmiPollingRecord in the next buildWql and
    // becomes that window's start.
    pollingRecordService.insertWmiPollingRecord(collectId, 0L, delayedEndDateTime);
  }


  /**
   * Decision alert mail for Acquire monitoring.
   *
   * @param result Action result.
   */
  @Override
  public void processAcquireAlerting(final AcquireStatusManager acquireStatusManager, ActionResult result) {
    
    String collectName = this.monitorConfig.getCollection().getCollectName();
    String deviceName = this.monitorConfig.getDeviceName();
    String collectId = this.monitorConfig.getCollection().getCollectId().toString();

    MonitorStatus previousStatus = acquireStatusManager.getPreviousStatus();
    MonitorStatus acquireValueStatus = result.getAction().getStatus();

    // Create alert object
    AlertRecord alertObject = createAlertObject(result);
    if (acquireValueStatus == MonitorStatus.FAIL) {
      if (previousStatus == MonitorStatus.OK) {
        // Decide to send alert mail.
        
        String[] args = new String[] {deviceName, collectName};
        final String alertType = "2";
        final int detailType = 1;
        final String alertValue = "";
        final String fileName = "";
        String subject = GlobalMessageSourceAccessor.instance()
            .getMessage("lsc.monitor.collect.support.wmi.polling.error.mail_title", args);
        String message = GlobalMessageSourceAccessor.instance()
            .getMessage("lsc.monitor.collect.support.wmi.polling.error.mail_message", args);

        // Overwrites the common fields set by createAlertObject; value and setting name are
        // cleared to empty strings for this mail.
        alertObject.setAlertType(alertType);
        alertObject.setAlertValue(alertValue);
        alertObject.setAnalysisValue(alertValue);
        alertObject.setAnalysisSettingName(fileName);
        sendAlertMail(alertType, detailType, alertObject, subject, message, false);
      }
    } else { // OK or WARNING
      // if change acquire status(ABNORMAL) to normal, send recovery mail.
      if (previousStatus != null && previousStatus != MonitorStatus.OK) {
        String[] args = new String[] {deviceName, collectName};
        String subject = GlobalMessageSourceAccessor.instance()
            .getMessage("lsc.monitor.collect.support.wmi.polling.recovery.mail_title", args);
        String message = GlobalMessageSourceAccessor.instance()
            .getMessage("lsc.monitor.collect.support.wmi.polling.recovery.mail_message", args);
        String alertInfo = GlobalMessageSourceAccessor.instance()
            .getMessage("lsc.monitor.collect.support.mail.alert.label.recovery.file.alert_info_fail");

        final String alertMainType = "9";
        final int alertSubType = 2;

        alertObject.setAlertType(alertMainType);
        alertObject.setAlertInfo(alertInfo);
        // The collect id was turned into a string above and is parsed back to an int for the
        // incident-time lookup.
        alertObject.setIncidentTime(getIncidentTime(Integer.valueOf(collectId).intValue()));
        sendAlertMail(alertMainType, alertSubType, alertObject, subject, message, true);
      }
    }
  }


  /**
   * Decision alert mail for WMI monitoring.
   *
   * @param result Action result.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
    
    String collectName = this.monitorConfig.getCollection().getCollectName();
    String deviceName = this.monitorConfig.getDeviceName();

    MonitorStatus previousAlertStatus = monitorStatusManager.getPreviousAlertStatus();
    MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();

    // Create alert object
    AlertRecord alertObject = createAlertObject(result);
    if (currentAlertStatus == MonitorStatus.FAIL) {
      return;
    } else if (currentAlertStatus != MonitorStatus.OK) { // warning or error
      // Alert only on a change from OK.
      if (previousAlertStatus == MonitorStatus.OK) {

        // The action value is the collector that processQuery stored; this path reads its matched
        // messages and patterns.
        WmiCollector wmiObject = (WmiCollector) result.getAction().getValue();
        String message = "";

        // Get log messages.
        if (wmiObject.getMatchedMessages().size() > 0) {
          // getFirstJsonMessage
          message = (String) wmiObject.getMatchedMessages().get(0);
        }

        final String alertType = "2";
        final int detailType = 7;
        String alertValue = "";
        String settingNameValue = "";

        // Join matched expressions and setting names for the alert mail.
        for (Map.Entry<String, NamedExpression> entry : wmiObject.getMatchedPatterns().entrySet()) {
          NamedExpression rexMatchedObject = entry.getValue();
          String regExp = rexMatchedObject.getExpression();
          String settingName = rexMatchedObject.getName();

          setMultiValue:
          {
            if (!alertValue.isEmpty()) {
              alertValue += " / ";
            }
            alertValue += regExp;
          }
          setMultiSettingValue:
          {
            if (!settingNameValue.isEmpty()) {
              settingNameValue += " / ";
            }
            settingNameValue += settingName;
          }
        }

        // Falls back to the text-match label so the subject always has a setting name to show.
        if (settingNameValue.isEmpty()) {
          settingNameValue = GlobalMessageSourceAccessor.instance()
              .getMessage("lsc.monitor.collect.support.wmi.warning.textmatch");
        }

        String[] args = new String[] {deviceName, collectName, settingNameValue + ""};
        String subject = GlobalMessageSourceAccessor.instance()
            .getMessage("lsc.monitor.collect.support.wmi.warning.mail_title", args);

        alertObject.setAlertType(alertType);
        alertObject.setAlertValue(alertValue);
        alertObject.setAnalysisValue(alertValue);
        alertObject.setAnalysisSettingName(settingNameValue);
        sendAlertMail(alertType, detailType, alertObject, subject, message, false);
      } else {
        // previous status(ALERT), don't send mail.
      }
    }
  }


  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
@Override
  public void processLogging(ActionResult result) {

    
    ActionRecord value = result.getAction();
    List<ActionRecord> retryList = result.getRecords();
    List<String> retryValList = Lists.newArrayList();
    List<MonitorStatus> retryStatusList = Lists.newArrayList();
    for (ActionRecord v : retryList) {
      retryValList.add("");
      retryStatusList.add(v.getStatus());
    }

    // The failure branch covers both a FAIL status and a missing collector, as in processQuery's
    // catch block. The error is the collector's message when a collector exists, or the decision
    // reason otherwise.
    if (result.getAction().getStatus() == MonitorStatus.FAIL
        || result.getAction().getValue() == null) {

      String message = "";
      String observeValue = "";

      // Create monitoring value
      WmiCollector wmiObject = (WmiCollector) result.getAction().getValue();
      String error = wmiObject != null ? wmiObject.getErrorMessage() : value.getDecisionReason();

      MonitorResult event = this.createEvent(value.getStatus(), value.getMonitorStart(),
          value.getMonitorEnd(), message, observeValue, error, retryValList, retryStatusList);

      // Failure events go to both HlogWriter and the handlers; reset runs only after both are done
      // with the collector.
      HlogWriter.getInstance().writeEvent(event);
      this.handleEvent(eventHandlers, event);

      if (wmiObject != null) {
        wmiObject.reset();
      }

    } else {
      // Create monitoring value
      WmiCollector wmiObject = (WmiCollector) result.getAction().getValue();

      // With records, each line of the output file is passed to the handlers alone, and then one
      // summary event is written to HlogWriter alone. With zero records, a single no-data event
      // goes to both.
      if (wmiObject.getRecordCount() != 0) {

        String appRexp = "";

        // The same " / " join as in processMonitorAlerting, but over expressions only; it is
        // reused as the observed value for matching lines and for the summary.
        setJoinedApppattern:
        {
          String appRexpTmp = "";

          for (Map.Entry<String, NamedExpression> entry : wmiObject.getMatchedPatterns().entrySet()) {
            NamedExpression rexMatchedObject = entry.getValue();
            String regExp = rexMatchedObject.getExpression();

            if (!appRexpTmp.isEmpty()) {
              appRexpTmp += " / ";
            }
            appRexpTmp += regExp;
          }
          appRexp = appRexpTmp;
        }

        JSONParser parser = new JSONParser();

        try (BufferedReader br =
            new BufferedReader(new InputStreamReader(
                new FileInputStream(wmiObject.getOutputFile()), "UTF-8"))) {
          String line;
          JSONObject evt;
          while ((line = br.readLine()) != null) {
            // Blank lines are skipped, and lines that parseLine cannot turn into a JSON object
            // come back null and are skipped as well.
            if (line.trim().isEmpty()) {
              continue;
            }
            evt = parseLine(parser, line);
            if (evt == null) {
              continue;
            }

            // The line's own status only decides whether the joined patterns are attached; the
            // event itself carries the overall action status.
            MonitorStatus status = MonitorStatus.fromInteger(String.valueOf(evt.get("status")));
            String matchedString = "";
            String error = "";

            if (status == MonitorStatus.WARNING) {
              matchedString = appRexp;
              error = "";
            }

            MonitorResult event = createEvent(result.getAction().getStatus(),
                value.getMonitorStart(), value.getMonitorEnd(), evt.toJSONString(), matchedString,
                error, retryValList, retryStatusList);

            handleEvent(eventHandlers, event);
          }

        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }

        // Defaults to OK with a count message; for example, 3 records give the message {"count":3}
        // and the value "3". Any matched message switches this to WARNING, with the first matched
        // message, the joined patterns and the text-match reason.
        MonitorStatus sts = MonitorStatus.OK;
        String msg = "{\"count\":" + wmiObject.getRecordCount() + "}";
        String val = wmiObject.getRecordCount() + "";
        String err = "";

        // Get log messages.
        if (wmiObject.getMatchedMessages().size() > 0) {
          sts = MonitorStatus.WARNING;
          // getFirstJsonMessage
          msg = (String) wmiObject.getMatchedMessages().get(0);
          val = appRexp;
          err = GlobalMessageSourceAccessor.instance()
              .getMessage("lsc.monitor.collect.support.wmi.warning.textmatch");
        }

        MonitorResult event = this.createEvent(sts, value.getMonitorStart(), value.getMonitorEnd(),
            msg, val, err, retryValList, retryStatusList);

        HlogWriter.getInstance().writeEvent(event);

      } else {

        // Zero records give the no-data message with the value "0" and the collector's error
        // message, if any.
        MonitorResult event = this.createEvent(result.getAction().getStatus(),
            value.getMonitorStart(),
            value.getMonitorEnd(),
            GlobalMessageSourceAccessor.instance().getMessage("lsc.common.nodata"),
            wmiObject.getRecordCount() + "", wmiObject.getErrorMessage(), retryValList,
            retryStatusList);

        HlogWriter.getInstance().writeEvent(event);
        this.handleEvent(eventHandlers, event);
      }

      if (wmiObject != null) {
        wmiObject.reset();
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected List<MonitorHandler> createEventHandler() {
    // Only one handler is registered, so every handled event goes through EventWriterHandler.
    List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
    MonitorHandler eventHandler;

    // Event handler for monitor and collect log writing.
    eventHandler = new EventWriterHandler();
    eventHandlers.add(eventHandler);

    return eventHandlers;
  }

  /** Writes monitor history and collected events. */
  class EventWriterHandler extends LoggingMonitorHandler {
    @Override
    public void handleEvent2(MonitorResult event) {

      MonitorStatus status = event.getStatus();
      String observeValue = event.getResultDetail();
      String message = event.getMessage();
      String decisionReason = event.getError();

      if (!skipLocalHistoryRecording) {
        MonitorLogWriter.getInstance().writeEvent(event);
      }

      if (status != MonitorStatus.FAIL) {

        Date timeGenerated = null;

        JSONParser p = new JSONParser();

        // Reads TimeGenerated from the JSON message, takes its first 19 characters as yyyy-MM-dd
        // HH:mm:ss in UTC, and converts the result to local time. A message that is not JSON, such
        // as the no-data text, a missing field or a shorter string all fall back to the monitor
        // date.
        try {
          JSONObject obj = (JSONObject) p.parse(event.getMessage());
          String timeGeneratedUTC = (String) obj.get("TimeGenerated");
          Date utcDate = DateUtil.stringToDate(timeGeneratedUTC.substring(0, 19),"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
          timeGenerated = DateUtil.getUTC2LocaTime(utcDate);
        } catch (Exception e) {
          timeGenerated = event.getMonitorDate();
        }

        // The collect record spans from the event's generated time to the monitor date.
        CollectRecord collectEventItem =
            new CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());

        collectEventItem.setStartTime(timeGenerated);
        collectEventItem.setEndTime(event.getMonitorDate());

        CollectLogWriter.getInstance().writeEvent(collectEventItem);
      }

      writeLog(message, observeValue, status, decisionReason);
    }
  }

  /**
   * Fills the fields shared by every alert mail from the configuration and the action record. The
   * alert date is the action's creation time, and the alert info is its decision reason; callers
   * override type, value and info as needed.
   */
  private AlertRecord createAlertObject(final ActionResult result) {
    
    String collectName = this.monitorConfig.getCollection().getCollectName();
    String deviceName = this.monitorConfig.getDeviceName();
    String collectId = this.monitorConfig.getCollection().getCollectId().toString();
    String deviceId = this.monitorConfig.getDevice().getDeviceId().toString();
    
    // Create alert object
    AlertRecord alertObject = new AlertRecord();

    alertObject.setAlertDate(
        DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
    alertObject.setDeviceInfoLocalId(deviceId);
    alertObject.setBasicSettingLocalId(collectId);
    alertObject.setDeviceName(deviceName);
    alertObject.setCollectName(collectName);
    alertObject.setAlertInfo(result.getAction().getDecisionReason());
    alertObject.setAlertFlg(0);
    alertObject.setLog("");

    return alertObject;
  }

  /**
   * Copies the alert record and the device and collection details into an AlertMailMgmtVO and
   * hands it to MailSender.syncAlertStatus; recovery marks the mail as a recovery notice.
   */
  private void sendAlertMail(final String alertMainType, final int alertSubType,
      final AlertRecord alertObject, final String subject, final String message,
      final boolean recovery) {
    String collectName = this.monitorConfig.getCollection().getCollectName();
    String deviceName = this.monitorConfig.getDeviceName();
    int collectId = this.monitorConfig.getCollection().getCollectId();
    
    AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
    mailVo.setDeviceName(deviceName);
    mailVo.setCollectName(collectName);
    mailVo.setCollectId(collectId);
    mailVo.setDeviceIp(this.monitorConfig.getDeviceIp());
    mailVo.setAlertMailEventType(alertMainType);

    mailVo.setAlertMailEventDetailType(alertSubType);
    mailVo.setSubject(subject);
    mailVo.setMessage(message);

    mailVo.setAcquireJudgeCount(this.monitorConfig.getCollection());
    mailVo.setAlertRecovery(recovery);

    MailSender.syncAlertStatus(mailVo);
  }

  /**
   * Returns null, after logging a warning with the raw line, for any parse failure or for valid
   * JSON that is not an object, such as an array, since the failed cast is caught too.
   */
  private JSONObject parseLine(final JSONParser parser, final String line) {
    JSONObject evt = null;
    try {
      evt = (JSONObject) parser.parse(line.trim());
    } catch (Exception e) {
      log.warn("WMI parse error=" + e + ", line=" + line);
      /* skip invalid json */
    }
    return evt;
  }

}
