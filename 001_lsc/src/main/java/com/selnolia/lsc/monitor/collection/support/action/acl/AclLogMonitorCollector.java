/*
 * Monitors CloudWatch-fetched log events against configured regular expressions and raises a
 * warning mail when matching starts. processQuery fetches events into a file through collectAclLog
 * and scans it line by line. It stops at the first line whose event data matches a filter, and it
 * records that match in matchedLines and matchedRegexes, which processMonitorAlerting later reads
 * to build the mail. processLogging expects the file named in the ActionRecord. It writes every
 * event to the monitor and collect logs, deletes the file, then sends a count event through
 * LogEventHandler. The stored last-execution time moves forward only after a completed scan that
 * fetched rows.
 */
package com.selnolia.lsc.monitor.collection.support.action.acl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.NamedExpression;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.CliConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.func.cloudwatch.CloudWatchLogFetcher;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Each instance keeps per-collector match state across calls, so processQuery and
 * processMonitorAlerting must run on the same instance.
 */
public class AclLogMonitorCollector extends AbstractMonitor {
    /** log4j instance */
    protected static final Logger logger = LogManager.getLogger(AclLogMonitorCollector.class);
    /**
     * Shared by all instances; processQuery's finally block uses it to store the newest fetched
     * time key.
     */
    protected static final SyncDataService syncDataService = new SyncDataService();
    /**
     * fetchLogs returns a map whose rowCount, lastTime and fileName entries are copied into
     * AclCollectResponse.
     */
    protected CloudWatchLogFetcher cloudWatchFetcher = new CloudWatchLogFetcher();

    /**
     * Event-data texts that matched a filter. processMonitorAlerting uses the first one as the
     * mail body.
     */
    protected List<String> matchedLines = Lists.newArrayList();
    /**
     * Keyed by the expression as configured, without any "(?i)" prefix, so each expression is
     * recorded once with its setting name.
     */
    protected Map<String, NamedExpression> matchedRegexes = Maps.newHashMap();

    /**
     * Used by both extractEventData and processLogging to parse each file line as one JSON event.
     */
    protected JSONParser jsonParser = new JSONParser();

    class LogEventHandler extends LoggingMonitorHandler {
        /**
         * Handles the count event built at the end of processLogging. It writes the event to
         * HlogWriter, then logs it with its count.
         */
        @Override
        public void handleEvent2(MonitorResult event) {
            // Write
            HlogWriter.getInstance().writeEvent(event);
            // processLogging puts the row count in reserved as text, for example "12" gives 12. A
            // null or non-numeric value, as on the error path where reserved is not set, gives 0.
            int logCount = NumberUtils.toInt(event.getReserved(), 0);
            writeLogWithCount(event.getMessage(), event.getResultDetail(), logCount, event.getAnalysisCond(), event.getStatus(), event.getError());
        }
    }

    /**
     * コンストラクタ
     *
     * @param configuration
     *            DB上の設定値
     */
    public AclLogMonitorCollector(MonitorConfiguration configuration) {
        super(configuration);
        commonWatchInitial(configuration);
    }

    /**
     * Returns a single LogEventHandler, which processLogging reaches through handleEvent.
     */
    @Override
    protected List<MonitorHandler> createEventHandler() {
        List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
        MonitorHandler eventHandler = new LogEventHandler();
        eventHandlers.add(eventHandler);
        return eventHandlers;
    }

    /**
     * Fetches events, then judges them. Any thrown exception becomes a FAIL record carrying the
     * message as its decision reason.
     */
    @Override
    protected ActionRecord processQuery() {
        AclCollectResponse response = null;
        String alertRowContent = "";
        boolean judged = false;

        try {
            CliConfiguration pollingConfig = (CliConfiguration) monitorConfig.getCollection();
            MonitoringParamMgmtVO monParam = pollingConfig.getMonitoringParams();

            // Timeout is given in seconds, defaults to 3 when unset, and becomes milliseconds: 5
            // gives 5000.
            int timeout = (monParam.getTimeout() == null) ? 3 : monParam.getTimeout().intValue();
            timeout = timeout * 1000;

            MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
            List<JSONObject> paramList = monitorModParam.getMonItemParams();
            // AclMonitorParams reads these parameters by position, so their order in the list
            // matters.
            AclMonitorParams aclMonParam = new AclMonitorParams(monitorConfig, paramList);

            // 収集
            response = collectAclLog(pollingConfig, aclMonParam, timeout);

            // アラート判定
            MonitorStatus representiveStatus = MonitorStatus.OK;
            // Stays OK unless a line matches. Declared outside the inner try so the finally block
            // can close the reader.
            BufferedReader stdInput = null;

            try {
                boolean caseInsensitive = aclMonParam.isCaseInsensitive();
                List<RegexFilter> rexpFilters = aclMonParam.getRegexFilters();

                // Reads the file the fetcher wrote, as UTF-8, one JSON event per line.
                FileInputStream reader = new FileInputStream(new File(response.getFileName()));
                stdInput = new BufferedReader(new InputStreamReader(reader, "UTF-8"));

                String line;
                while ((line = stdInput.readLine()) != null) {
                    MonitorStatus currentLogStatus = MonitorStatus.OK;

                    // With no filters, every line stays OK and the whole file is read without a
                    // warning.
                    if (rexpFilters.size() > 0) {
                        for (RegexFilter rexpParam : rexpFilters) {
                            String keywordCaseSensitive = rexpParam.getRegExp();
                            // The inline "(?i)" flag makes this one pattern case-insensitive. The
                            // unprefixed text is still used as the map key below.
                            if (caseInsensitive) {
                                keywordCaseSensitive = "(?i)" + keywordCaseSensitive;
                            }

                            // Filters are matched against the re-serialized event-data object, not
                            // the whole line. When the line is not JSON, the raw line is used
                            // instead.
                            String message = extractEventData(line);
                            // MULTILINE lets ^ and $ match at line breaks inside the text, and
                            // DOTALL lets . cross them. A malformed expression throws here and
                            // turns the whole run into FAIL.
                            Pattern p = Pattern.compile(keywordCaseSensitive, Pattern.UNICODE_CHARACTER_CLASS | Pattern.MULTILINE | Pattern.DOTALL);
                            Matcher m = p.matcher(message);
                            // find matches anywhere in the text: a filter "denied" hits
                            // {"action":"denied"}.
                            if (m.find()) {
                                currentLogStatus = MonitorStatus.WARNING;
                                matchedLines.add(message);
                                if (!matchedRegexes.containsKey(rexpParam.getRegExp())) {
                                    NamedExpression machedObject = new NamedExpression(rexpParam.getRegExp(), rexpParam
                                        .getSettingName());
                                    matchedRegexes.put(rexpParam.getRegExp(), machedObject);
                                }
                                // The first matching filter decides the line, so later filters are
                                // not tried and not recorded.
                                break;
                            }
                        }
                        // The first matching line ends the scan. So each call adds at most one
                        // entry to matchedLines, and alertRowContent holds the full raw line.
                        if (currentLogStatus != MonitorStatus.OK) {
                            // イベントログと比較結果が一致して、残りはチェックしない
                            representiveStatus = MonitorStatus.WARNING;
                            alertRowContent = new StringBuilder().append(line).toString();
                            break;
                        }
                    }
                }

            } finally {
                // A close failure is thrown to the outer catch and makes the run FAIL.
                if (stdInput != null) {
                    stdInput.close();
                }
            }

            // Action Result
            ActionRecord value = new ActionRecord(representiveStatus);
            // processLogging reads the file name and row count back from this value.
            value.setValue(response);
            value.setAlertRowContent(alertRowContent);
            value.markMonitorEndNow();
            // Set only once the scan has finished, so the finally block never moves the stored
            // time after a failure.
            judged = true;
            return value;

        } catch (Exception e) {
            // On failure, judged stays false and the stored time is not updated. The next fetch
            // therefore starts from the same stored record.
            logger.error(e.getMessage());

            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            value.setValue(null);
            value.setAlertRowContent(alertRowContent);
            value.setDecisionReason(e.getMessage());
            value.markMonitorEndNow();
            return value;

        } finally {
            // DBを更新
            if (judged && response != null && response.getRowCount() > 0) {
                // Skipped when no rows were fetched, since lastTime would carry no new key.
                // collectAclLog adds one millisecond to this key so the newest event is not
                // fetched again.
                syncDataService.updateLastExecTime(monitorConfig.getCollection().getCollectId(), monitorConfig.getMonitoringDatetime(), response.getLastTime());
            }

        }

    }

    /**
     * Returns the "event-data" object as JSON text, or the raw line when it does not parse. A line
     * without "event-data" leads to a NullPointerException, which processQuery reports as FAIL.
     */
    private String extractEventData(String line) {
        try {
            JSONObject evt = (JSONObject) jsonParser.parse(line);
            JSONObject eventData = (JSONObject) evt.get("event-data");
            return eventData.toJSONString();
        } catch (ParseException e) {
            logger.warn(e.getMessage(), e);
            return line;
        }
    }

    /**
     * Writes the fetched events and a summary count event, or a single error event when fetching
     * failed.
     */
    @Override
    public void processLogging(ActionResult result) {
        ActionRecord value = result.getAction();
        // リトライ履歴取得
        List<ActionRecord> retryList = result.getRecords();
        List<String> retryValList = Lists.newArrayList();
        List<MonitorStatus> retryStatusList = Lists.newArrayList();
        // Each retry record contributes an empty value and its status, and both lists are passed
        // to every event created below.
        for (ActionRecord v : retryList) {
            retryValList.add(StringUtils.EMPTY);
            retryStatusList.add(v.getStatus());
        }

        // 収集設定の取得
        int collectId = monitorConfig.getCollection().getCollectId();
        String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
        String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
        // The condition array from this is attached to the count event as its analysis.
        AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);
        // 取得error
        MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
        // 監視error
        MonitorStatus alertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();

        // Takes the success path only when the acquire status is known and not FAIL and a response
        // exists. A FAIL record from processQuery carries a null value and falls through to the
        // error branch.
        if (currentAcquireStatus != MonitorStatus.FAIL && currentAcquireStatus != null
            && result.getAction().getValue() != null) {
            AclCollectResponse cloudWatchResponse = (AclCollectResponse) result.getAction().getValue();

            File collectFile = new File(cloudWatchResponse.getFileName());
            try {
                // With zero rows, the file is not read and one no-data event with "{}" as its row
                // is written instead.
                if (cloudWatchResponse.getRowCount() == 0) {
                    String row = "{}";
                    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.nodata");
                    MonitorResult event = createEvent(result.getAction().getStatus(), value.getMonitorStart(), value
                        .getMonitorEnd(), message, row, StringUtils.EMPTY, retryValList, retryStatusList);
                    event.setMonitorModuleId(monModId);

                    // Write
                    MonitorLogWriter.getInstance().writeEvent(event);
                } else {
                    // Each line becomes one event, with the event-data JSON as its message and the
                    // event's local time as its monitor date. That event is written to the monitor
                    // log and, with equal start and end times, to the collect log.
                    BufferedReader stdInput = null;
                    try {
                        FileInputStream reader = new FileInputStream(collectFile);
                        stdInput = new BufferedReader(new InputStreamReader(reader, "UTF-8"));
                        String line;
                        while ((line = stdInput.readLine()) != null) {
                            JSONObject evt = (JSONObject) jsonParser.parse(line);
                            // local-time must be in "yyyy-MM-dd HH:mm:ss" form, since a different
                            // format lands in the catch below.
                            Date localTime = DateUtil.stringToDate((String) evt.get("local-time"), "yyyy-MM-dd HH:mm:ss");
                            JSONObject eventData = (JSONObject) evt.get("event-data");
                            MonitorResult event = createEvent(result.getAction().getStatus(), value.getMonitorStart(),
                                value.getMonitorEnd(), eventData.toJSONString(), StringUtils.EMPTY, StringUtils.EMPTY,
                                retryValList, retryStatusList);
                            event.setMonitorDate(localTime);
                            MonitorLogWriter.getInstance().writeEvent(event);
                            CollectRecord collectEventItem = new CollectRecord(
                                event.getDeviceId(), event.getCollectId(), event.getMessage());
                            collectEventItem.setStartTime(event.getMonitorDate());
                            collectEventItem.setEndTime(event.getMonitorDate());
                            CollectLogWriter.getInstance().writeEvent(collectEventItem);
                        }
                    } catch (Exception e) {
                        // A bad line stops the reading of the remaining lines, but events already
                        // written stay. The count event below is still sent.
                        logger.error(e.getMessage(), e);
                    } finally {
                        if (stdInput != null) {
                            try {
                                stdInput.close();
                            } catch (IOException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }

            } finally {
                // The file is removed whether reading succeeded or not, and deleteQuietly swallows
                // deletion errors.
                if (collectFile != null && collectFile.exists()) {
                    FileUtils.deleteQuietly(collectFile);
                }
            }
            // Total hit count
            int rowCount = cloudWatchResponse.getRowCount();
            // Left empty, so the observed field is always "[]".
            JSONArray observeArray = new JSONArray();
            // A count of 12 gives the message {"count":12} and the value "12".
            String msg = new StringBuilder().append("{\"count\":").append(rowCount).append("}").toString();

            String val = new StringBuilder().append(rowCount).toString();

            String error = StringUtils.EMPTY;
            logger.info(new StringBuilder().append("bsid=").append(monitorConfig.getCollection().getCollectId()).append(
                ", acl count:").append(val).toString());

            // Write Logging
            MonitorResult event = createEvent(alertStatus, value.getMonitorStart(), value.getMonitorEnd(), msg, val,
                error, retryValList, retryStatusList);
            // The count event takes the current alert status from the status manager, not the
            // action's own status.
            event.setMonitorModuleId(monModId);
            event.setObserved(observeArray.toJSONString());
            event.setAnalysis(analysisObj.getConditionArray().toJSONString());
            // LogEventHandler parses this back into the count it logs.
            event.setReserved(new StringBuilder().append(rowCount).toString());
            // Handle
            handleEvent(eventHandlers, event);
        } else {
            // コレクタエラー又は、失敗
            String message = StringUtils.EMPTY;
            String observeValue = StringUtils.EMPTY;
            // The decision reason set in processQuery's catch becomes the event's error text, with
            // an empty message and value.
            String error = result.getAction().getDecisionReason();

            MonitorResult event = createEvent(value.getStatus(), value.getMonitorStart(), value.getMonitorEnd(),
                message, observeValue, error, retryValList, retryStatusList);

            // Write
            MonitorLogWriter.getInstance().writeEvent(event);
            // Handle
            handleEvent(eventHandlers, event);
        }
    }

    /**
     * Builds the alert record and the mail texts for fetch failures and recoveries, then leaves
     * the transition handling to commonAcquireAlertProcess.
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

        // アラート情報
        AlertRecord alertObject = createAlertObject(result);

        Map<String, String> messageMap = buildAlertMessages();
        commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);

        setErrorMessage(result);
    }

    /**
     * Sends a warning mail only on a change from OK to a non-OK alert status. FAIL, staying non-OK
     * and OK all send nothing here.
     */
    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {

        // 収集コレクタのNAME
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        // 装置のNAME
        String deviceName = monitorConfig.getDeviceName();

        MonitorStatus previousAlertStatus = monitorStatusManager.getPreviousAlertStatus();
        MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();

        // アラート履歴に登録するデータ
        AlertRecord alertObject = createAlertObject(result);
        if (currentAlertStatus == MonitorStatus.FAIL) {
            return;

        } else if (currentAlertStatus != MonitorStatus.OK) {
            if (previousAlertStatus == MonitorStatus.OK) {
            //alert_info値のセット
                String message = "";
                // The mail body is the first matched event text, or empty when nothing was
                // recorded.
                if (matchedLines.size() > 0) {
                    message = matchedLines.get(0);
                }
                String alertType = "2";
                int detailType = 7;
                String alertValue = "";
                String settingNameValue = "";
                // Joins all recorded expressions and names with " / ". HashMap order decides the
                // sequence. Entries ("err","E") and ("deny","") give names "E / ", or " / E" in
                // the other order, while two empty names stay empty.
                for (Map.Entry<String, NamedExpression> entry : matchedRegexes.entrySet()) {
                    NamedExpression rexMatchedObject = entry.getValue();
                    String regExp = rexMatchedObject.getExpression();
                    String settingName = rexMatchedObject.getName();

                    if (!alertValue.isEmpty()) {
                        alertValue += " / ";
                    }
                    alertValue += regExp;

                    if (!settingNameValue.isEmpty()) {
                        settingNameValue += " / ";
                    }
                    settingNameValue += settingName;
                }

                // Uses a generic text-match label when no setting names were recorded.
                if (settingNameValue.isEmpty()) {
                    settingNameValue = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.acl.warning.textmatch");
                }

                // The subject template receives the device name, the collect display name and the
                // joined setting names.
                String[] args = { deviceName, collectName, settingNameValue };
                String subject = GlobalMessageSourceAccessor.instance().getMessage(
                    "lsc.monitor.collect.support.acl.warning.mail_title", args);

                    // These replace the type and values that createAlertObject filled from the
                    // inherited fields.
                    alertObject.setAlertType(alertType);
                    alertObject.setAlertValue(alertValue);
                    alertObject.setAnalysisValue(alertValue);
                    alertObject.setAlertValueForDisplay(alertValue);
                    alertObject.setAnalysisSettingName(settingNameValue);
                    sendAlertMail("2", detailType, alertObject, subject, message,
                        false);
            }
        }

        return;
    }

    /**
     * Fills an alert record from the device, the collection and the action. alertType and
     * alertCondVal are inherited fields, and the decision reason serves as both info and display
     * value.
     */
    private AlertRecord createAlertObject(ActionResult result) {
        // 装置のNAME
        String deviceName = monitorConfig.getDeviceName();
        // 収集コレクタのNAME
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        // 装置ID
        String deviceId = monitorConfig.getDevice().getDeviceId().toString();
        String collectId = monitorConfig.getCollection().getCollectId().toString();

        // アラート履歴に登録するデータ
        AlertRecord alertObject = new AlertRecord();
        // The alert date is the action's creation time, formatted as "yyyy-MM-dd HH:mm:ss".
        alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
        alertObject.setDeviceInfoLocalId(deviceId);
        alertObject.setBasicSettingLocalId(collectId);
        alertObject.setDeviceName(deviceName);
        alertObject.setCollectName(collectName);
        alertObject.setAlertType(alertType);
        alertObject.setAlertInfo(result.getAction().getDecisionReason());
        alertObject.setAlertValueForDisplay(result.getAction().getDecisionReason());
        alertObject.setAnalysisValue(alertCondVal);
        alertObject.setAlertFlg(0);  // alertが登録状態
        alertObject.setLog("log");

        return alertObject;
    }

    /**
     * Copies the alert record into a mail value object and passes it to
     * MailSender.syncAlertStatus. The collection's collect name is used here, not the display name
     * used in the subject.
     */
    private void sendAlertMail(String alertMainType, int alertSubType, AlertRecord alertObject, String subject,
        String message, boolean recovery) {
        String collectName = monitorConfig.getCollection().getCollectName();
        String deviceName = monitorConfig.getDeviceName();
        int collectId = monitorConfig.getCollection().getCollectId();
        AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);

        mailVo.setDeviceName(deviceName);
        mailVo.setCollectName(collectName);
        mailVo.setCollectId(collectId);
        mailVo.setDeviceIp(monitorConfig.getDeviceIp());
        mailVo.setAlertMailEventType(alertMainType);
        mailVo.setAlertMailEventDetailType(alertSubType);
        mailVo.setSubject(subject);
        mailVo.setMessage(message);
        mailVo.setAcquireJudgeCount(monitorConfig.getCollection());
        mailVo.setAlertRecovery(recovery);
        MailSender.syncAlertStatus(mailVo);
    }

    /**
     * Builds the titles and bodies that commonAcquireAlertProcess reads by key. Each text is
     * filled with the device and collect display names, and both reason entries are left empty.
     */
    private Map<String, String> buildAlertMessages() {
        // 装置のNAME
        String deviceName = monitorConfig.getDeviceName();
        // 収集コレクタのNAME
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

        String[] args = { deviceName, collectName };
        String warningTitle = GlobalMessageSourceAccessor.instance().getMessage(
            "lsc.monitor.collect.support.acw.polling.warning.mail_title", args);
        String warningMessage = GlobalMessageSourceAccessor.instance().getMessage(
            "lsc.monitor.collect.support.acw.polling.warning.mail_message", args);
        String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage(
            "lsc.monitor.collect.support.acw.polling.caution.mail_title", args);
        String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage(
            "lsc.monitor.collect.support.acw.polling.caution.mail_message", args);
        String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage(
            "lsc.monitor.collect.support.acw.polling.recovery.mail_title", args);
        String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage(
            "lsc.monitor.collect.support.acw.polling.recovery.mail_message", args);

        Map<String, String> messageMap = Maps.newHashMap();
        messageMap.put("warningTitle", warningTitle);
        messageMap.put("warningMessage", warningMessage);
        messageMap.put("cautionTitle", cautionTitle);
        messageMap.put("cautionMessage", cautionMessage);
        messageMap.put("recoveryTitle", recoveryTitle);
        messageMap.put("recoveryMessage", recoveryMessage);
        messageMap.put("reasonWarning", StringUtils.EMPTY);
        messageMap.put("reasonCaution", StringUtils.EMPTY);

        return messageMap;
    }

    /* private helpers */

    /**
     * AWS CloudWatch Logs収集
     *
     * @param pollingConfig
     *            DB上のCLI設定
     * @param monitorModParam
     *            収集パラメータ
     * @param timeout
     *            timeout(ms)
     * @return 収集の結果レスポンス
     * @throws Exception
     */
    private AclCollectResponse collectAclLog(CliConfiguration pollingConfig, AclMonitorParams monitorModParam, int timeout)
        throws Exception {
        // Works out the fetch start in UTC, fetches from it, and copies the fetcher's result into
        // a new response.
        AclCollectResponse response = new AclCollectResponse();
        ZoneId zoneId = ZoneId.of("UTC");

        // 収集
        int monitorIntervalSec = NumberUtils.toInt(monitorConfig.getCollection().getMonitorInterval());
        // This is the stored record, or a default built from the monitor interval. A non-numeric
        // interval gives 0.
        LastExecTimeObject lastExecTime = monitorModParam.getLastExecTime(monitorIntervalSec);
        String since = DateUtil.formatTimeZoneDate(lastExecTime.getLxtDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS+00:00",
            zoneId.getId());
        // With a stored key, fetching starts one millisecond after it: a key ending ".123+00:00"
        // gives ".124+00:00", and ".999" rolls into the next second. Without a key, the record's
        // date is the start.
        if (!StringUtils.isEmpty(lastExecTime.getLxtKey())) {
            // 最終取得のLastTimeより大きいを判定。
            // ミリ秒+1取得
            Date startDateTimeObj = DateUtil.stringToDate(lastExecTime.getLxtKey(), "yyyy-MM-dd'T'HH:mm:ss.SSS+00:00",
                zoneId.getId());
            Date sinceTime = new Date(startDateTimeObj.getTime() + 1);
            since = DateUtil.formatTimeZoneDate(sinceTime, "yyyy-MM-dd'T'HH:mm:ss.SSS+00:00", zoneId.getId());

        }
        // fetchLogs is the only call that reaches CloudWatch, and its exceptions pass up to
        // processQuery.
        CaseInsensitiveMap watchResponse = cloudWatchFetcher.fetchLogs(monitorModParam, since);

        response.setSuccess(true);
        // A missing rowCount would unbox null and throw, which processQuery reports as FAIL.
        response.setRowCount((Integer) watchResponse.get("rowCount"));
        response.setLastTime((String) watchResponse.get("lastTime"));
        response.setFileName((String) watchResponse.get("fileName"));

        return response;
    }

}
