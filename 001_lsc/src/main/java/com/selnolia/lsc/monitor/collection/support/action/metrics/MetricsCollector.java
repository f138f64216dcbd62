/*
 * Polls an HTTP endpoint for one monitored device, pulls a value out of the response with a
 * JSONPath expression, and turns it into a status, log events and alert records. processQuery
 * reads the timeouts and item parameters and calls requestMetrics, which holds a lock per device
 * and parameter hash and consults a static cache before sending the request. parseMetricsResponse
 * extracts the value and an optional last-execution key. processQuery then grades each value row
 * and stores or resets that key in its finally block. processLogging and the two alerting methods
 * later turn the returned ActionRecord into events and AlertRecords. alertType and lastLxtDate
 * carry state from processQuery to those later calls.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.JsonPathAggregator;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.https.HttpRequests;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Metrics Monitor Module - Metrics Collector Worker
 * metrics Polling, Alerting and Eventing
 */
public class MetricsCollector extends AbstractMonitor {

    /* logger */
    protected Logger logger = LogManager.getLogger(MetricsCollector.class);

    /* entity service instance */
    protected static final SyncDataService syncDataService = new SyncDataService();

    /* metrics getting locks */
    protected static final Map<String, Object> metricsLocks = Maps.newConcurrentMap();

    /* http get caching container shared by collectors */
    protected static Cache<Object, CacheItem2> responseCache = null;

    /* alert condition index */
    protected int alertConditionIndex = -1;

    /* LXT date */
    protected Date lastLxtDate = null;

    /* json parser */
    protected JSONParser jsonParser = new JSONParser();

    /**
     * Holds one HTTP outcome (body, status code, success flag, error message) so collectors with
     * the same device and parameters can reuse it. createDate lets getCache apply the caller's own
     * freshness window on top of the cache's 30-second expiry.
     */
    static class CacheItem2 {
        private String content = "";
        private int code = -1;
        private boolean success = false;
        private String errorMessage = "";
        /**
         * Stamped when the item is constructed, which requestMetrics does before sending the
         * request, so the item's age includes the request time.
         */
        private Date createDate = new Date();

        public String getContent() {
            return this.content;
        }
        public void setContent(String contentMetrics) {
            this.content = contentMetrics;
        }
        public int getCode() {
            return this.code;
        }
        public void setCode(int code) {
            this.code = code;
        }
        public boolean isSuccess() {
            return this.success;
        }
        public void setSuccess(boolean successFlg) {
            this.success = successFlg;
        }
        public String getErrorMessage() {
            return this.errorMessage;
        }
        public void setErrorMessage2(String errorMessage) {
            this.errorMessage = errorMessage;
        }
        public Date getCreateDate() {
            return this.createDate;
        }
    }

    /**
     * Metrics Logging handler
     */
    class EventWriteHandler extends LoggingMonitorHandler {

        /* json parser */
        private JSONParser jsonParser = new JSONParser();

        /**
         * Entry point the logging handler calls for each event; all work happens in writeEvent.
         */
        @Override
        public void handleEvent2(MonitorResult event) {
            this.writeEvent(event);
        }

        @SuppressWarnings("unchecked")
        private void writeEvent(MonitorResult event) {
            // Both writers receive the unmodified event; the JSON shortening below only changes
            // the text passed to the analysis log line.
            MonitorLogWriter.getInstance().writeEvent(event);
            HlogWriter.getInstance().writeEvent(event);

            MonitorStatus status = event.getStatus();
            String message = event.getMessage();
            String decisionReason = event.getError();
            String observeValue = event.getResultDetail();
            String observeValue2 = event.getResultNote();
            String observeValue3 = event.getResultExtra();
            String analysisCond = event.getAnalysisCond();

            // Non-numeric results that parse as JSON are replaced by a short marker, for example
            // "[1,2,3]" becomes "JSON(3)" and an object becomes "JSON(1)". Text that does not
            // parse (type 0) is logged as it is.
            if (!NumberUtils.isNumber(observeValue)) {
                switch (detectJsonType(observeValue)) {
                    case 1:
                        observeValue = "JSON(1)";
                        break;
                    case 2:
                        observeValue = "JSON(" + countJsonArrayItems(observeValue) + ")";
                        break;
                }
            }

            this.writeLogWithAnalysis(message, observeValue, observeValue2, observeValue3, analysisCond, status, decisionReason);
        }

        /**
         * Returns 2 for a JSON array and 1 for any other value the parser accepts, including a
         * quoted string or a number, not only objects. It returns 0 when parsing throws
         * ParseException.
         */
        private int detectJsonType(String value) {
            try {
                Object o = this.jsonParser.parse(value);
                if (o instanceof JSONArray) {
                    return 2; // Json Array
                } else {
                    return 1; // Json Object
                }
            } catch (ParseException e1) {
                // no action
            }
            return 0;
        }

        /**
         * Only called after detectJsonType returned 2, so the cast to JSONArray matches what the
         * parser produced; a parse failure yields 0.
         */
        private int countJsonArrayItems(String value) {
            try {
                JSONArray o = (JSONArray) this.jsonParser.parse(value);
                return o.size();
            } catch (ParseException e1) {
                // no action
            }
            return 0;
        }
    }

    /**
     * constructor
     *
     * @param configuration monitor configuration
     */
    @SuppressWarnings("unchecked")
    public MetricsCollector(MonitorConfiguration configuration) {
        super(configuration);

        // 監視共通設定の初期化
        commonWatchInitial(configuration);

        // The first collector built creates the cache shared by all collectors: entries expire 30
        // seconds after being written and at most 1000 are kept. Later instances reuse it.
        if (responseCache == null) {
            responseCache = CacheBuilder.newBuilder()
                    .expireAfterWrite(30, TimeUnit.SECONDS)
                    .maximumSize(1000).build();
        }
    }

    /*************************** implements AbstractMonitor ***************************/

    /**
     * 監視対象設置IPアドレス
     *
     * @return 対象設置IPアドレス
     */
    @Override
    protected String getTargetIp() {
        String ipAddress = monitorConfig.getDeviceIp();
        return ipAddress;
    }

    /**
     * loggingインスタンスPluggable Object作成
     *
     * @return loggingインスタンス
     */
    @Override
    protected List<MonitorHandler> createEventHandler() {
        List<MonitorHandler> eventHandlers = new ArrayList<>();

        // A single handler is registered, so every event from this collector is written by
        // EventWriteHandler.
        MonitorHandler eventHandler = new EventWriteHandler();
        eventHandlers.add(eventHandler);
        
        return eventHandlers;
    }

    /**
     * monitoring 本体処理
     * Url Metricsを取得し、状態を判定する
     *
     * @return monitoring結果
     */
    @Override
    protected ActionRecord processQuery() {

        // Declared outside the try so the finally block can read them even when reading the
        // configuration throws. Left empty, lxtPath sends the finally block to the reset branch.
        String lxtPath = "";
        String lxtKey = "";
        String lxtType = "";
        String timezoneId = "";
        String timezoneOffset = "";
        try {
            HttpConfiguration metricsConfig = (HttpConfiguration) this.monitorConfig.getCollection();
            MonitoringParamMgmtVO monParam = metricsConfig.getMonitoringParams();
            // Timeout is configured in seconds and defaults to 3. It becomes 3000 ms and is passed
            // as both the connect and the request timeout, so the cache window in getCachedMetrics
            // is 6000 ms.
            int timeout  = (monParam.getTimeout() == null) ? 3 : monParam.getTimeout().intValue();
            timeout = timeout * 1000;

            MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
            List<JSONObject> paramList = monitorModParam.getMonItemParams();
            UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(this.monitorConfig, paramList);
            lxtPath = metricsMonParam.getLxtParam();
            lxtType = metricsMonParam.getLxtMode();
            // These two parameter values are only used in the finally block, as the timezone for
            // parsing the last-execution key and as the offset applied afterwards.
            timezoneId = metricsMonParam.getTimeRangeStart();
            timezoneOffset = metricsMonParam.getTimeRangeEnd();

            // get metrics
            MetricsResult response = this.requestMetrics(metricsMonParam, timeout, timeout);
            // An empty key here means no last-execution value was extracted, and the finally block
            // then leaves the stored key alone.
            lxtKey = response.getLxtValue();

            // response code value
            ModValueObject valueObject1 = new ModValueObject();
            // The status code entry has displayUsed "0", so processLogging and createAlertObject
            // skip it when choosing observed and alert values. It still appears in the event
            // message and the observed JSON.
            valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.code"));
            valueObject1.setSndName("code");
            valueObject1.setValueType(2);
            valueObject1.setDisplayUsed("0");
            valueObject1.setValue(String.valueOf(response.getCode()));

            // response value
            ModValueObject valueObject2 = new ModValueObject();
            // The extracted value is the only display entry ("1"), so it becomes the first
            // observed value and the source of the alert value.
            valueObject2.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
            valueObject2.setSndName("value");
            valueObject2.setValueType(1);
            valueObject2.setDisplayUsed("1");
            valueObject2.setValue(response.getResultValue(), false);

            List<ModValueObject> valueList = Lists.newArrayList();
            valueList.add(valueObject1);
            valueList.add(valueObject2);

            // Get Status
            MonitorStatus status = MonitorStatus.OK;
            // valueList has just been filled with two entries, so in practice only
            // response.isSuccess() decides between grading and FAIL.
            if (response.isSuccess() && valueList != null && valueList.size() > 0) {

                String gottaValue = response.getResultValue();
                // A JSON array result is graded element by element; any other text becomes a
                // single row. For example, "[5,12]" is checked as "5" and then "12".
                JSONArray rows = this.parseJsonArray(gottaValue);

                if (rows == null) {
                    rows = new JSONArray();
                    rows.add(gottaValue);
                }

                // WARNING outranks CAUTION: once any row is a warning, later rows cannot lower it
                // to caution, but a later warning row overrides an earlier caution. An OK result
                // leaves alertType as it was.
                for (Object row : rows) {
                    if (this.checkWarning("" + row)) {
                        status = MonitorStatus.WARNING;
                        this.alertType = "2";
                    } else if (status != MonitorStatus.WARNING && this.checkCaution("" + row)) {
                        status = MonitorStatus.CAUTION;
                        this.alertType = "1";
                    }
                }
                
            } else {
                // An unsuccessful request or parse counts as a warning-level FAIL, with the stored
                // error message as the decision reason below.
                this.alertType = "2";
                status = MonitorStatus.FAIL;
            }

            // 監視実行記録
            ActionRecord value = new ActionRecord(status);
            value.setValue(valueList);
            // The decision reason is filled only for FAIL, so graded results carry an empty
            // reason.
            value.setDecisionReason(status == MonitorStatus.FAIL ? response.getErrorMessage() : "");
            value.markMonitorEndNow();
            return value;

        } catch (Exception e1) {
            this.logger.error(e1.getMessage());
            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            value.setValue(null);
            value.setDecisionReason(e1.getMessage());
            value.markMonitorEndNow();
            return value;
        } finally {
            // Runs after success and after failure alike. When an LXT path is configured and a key
            // was extracted, the key and the monitoring datetime are stored. When a path is
            // configured but no key came back, nothing is stored. When no path is configured, the
            // stored key is reset.
            if (!StringUtils.isEmpty(lxtPath)) {
                if (!StringUtils.isEmpty(lxtKey)) {
                    // need update last execution time
                    this.syncDataService.updateLastExecTime(
                            this.monitorConfig.getCollection().getCollectId(),
                            this.monitorConfig.getMonitoringDatetime(),
                            lxtKey);

                    // For datetime mode the key is also kept as a Date, shifted by the offset when
                    // one is configured; createEvent then uses it as the event's monitor date.
                    if ("2".equals(lxtType)) { // 2:DateTime
                        this.lastLxtDate = DateUtil.parseTimestampWithTimezone(lxtKey, timezoneId);
                        if (StringUtils.isNotEmpty(timezoneOffset)) {
                            this.lastLxtDate = DateUtil.convertDateByTimeZoneOffset(this.lastLxtDate, timezoneOffset, null);
                        }
                    }
                }
                
            } else {
                // reset last execution time
                this.syncDataService.updateLastExecTimeAndResetLastExecKey(
                        this.monitorConfig.getCollection().getCollectId(),
                        this.monitorConfig.getMonitoringDatetime());
            }
        }
    }

    /**
     * イベント生成
     */
    @Override
    @SuppressWarnings("unchecked")
    public void processLogging(ActionResult result) {

        // Builds the event for the latest action from the current alert and acquire statuses kept
        // per collect ID.
        ActionRecord value = result.getAction();
        int collectId = this.monitorConfig.getCollection().getCollectId();

        String monModId = this.monitorConfig.getCollection().getMonitoringParams().getMonModId();
        String analyType = this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType();

        JSONArray observeArray = new JSONArray();
        List<String> retryValList = Lists.newArrayList();
        List<MonitorStatus> retryStatusList = Lists.newArrayList();

        MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(Integer.valueOf(collectId)).getCurrentAlertStatus();
        MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(Integer.valueOf(collectId)).getCurrentStatus();

        String observeValue = "";
        String observeValue2 = "";
        String observeValue3 = "";
        String error = "";

        // When acquisition failed or no acquire status exists yet, a short event is sent with an
        // empty observed value and the decision reason as the error. The observed JSON and the
        // analysis data are skipped.
        if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
            String message = "status=" + currentAlertStatus.getValue();
            error = value.getDecisionReason();

            MonitorResult event = this.createEvent(currentAcquireStatus, value.getMonitorStart(),
                    value.getMonitorEnd(), message, observeValue, error, retryValList, retryStatusList);
            this.handleEvent(this.eventHandlers, event);
            return;
        }

        if (result.getAction().getValue() != null) {
            int resultCount = 0;
            List<ModValueObject> list = (List<ModValueObject>) result.getAction().getValue();

            // Every value goes into the observed array as {"n": send name, "v": value, "t": value
            // type}. Only display values fill the three observed slots, in list order, and any
            // after the third are dropped. With processQuery's list, only the extracted value is
            // displayed.
            for (ModValueObject obj : list) {
                JSONObject jObject = new JSONObject();
                jObject.put("n", obj.getSndName());
                jObject.put("v", obj.getValue());
                jObject.put("t", String.valueOf(obj.getValueType()));
                observeArray.add(jObject);

                if (obj.getDisplayUsed().equals("1")) {

                    resultCount++;

                    if (resultCount == 1) {
                        observeValue = obj.getValue();
                    } else if(resultCount == 2) {
                        observeValue2 = obj.getValue();
                    } else if(resultCount == 3) {
                        observeValue3 = obj.getValue();
                    }
                }
            }
        }

        // Analysis情報取得
        AnalysisParams analysisObj = this.getAnalysisValueAndCondition(analyType);

        List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();

        // The message always starts with "status=…", so the empty check never holds and each pair
        // is preceded by ", ". An example is "status=<status>, <code label>=200, <value
        // label>=42".
        String message = "status=" + currentAlertStatus.getValue();
        for (ModValueObject v : valueList) {
            if (!message.isEmpty()) {
                message += ", ";
            }
            message += v.getName() + "=" + v.getValue();
        }

        // For each retry record the first value is taken, which in processQuery's ordering is the
        // status code entry. An empty string is added when the record has no values.
        List<ActionRecord> retryList = result.getRecords();
        for (ActionRecord v : retryList) {
            List<ModValueObject> rp = (List<ModValueObject>)v.getValue();
            if (rp == null || rp.size() == 0) {
                retryValList.add("");
            } else {
                retryValList.add(rp.get(0).getValue());
            }

            retryStatusList.add(v.getStatus());
        }

        // On this path error is still empty; the failure reason is only passed on the early-return
        // branch above.
        MonitorResult event = this.createEvent(currentAlertStatus, value.getMonitorStart(),
                value.getMonitorEnd(), message, observeValue, error, retryValList, retryStatusList);

        event.setResultNote(observeValue2);
        event.setResultExtra(observeValue3);
        event.setMonitorModuleId(monModId);
        event.setObserved(observeArray.toJSONString());
        // The analysis conditions from getAnalysisValueAndCondition are attached as a JSON string
        // next to the observed array.
        event.setAnalysis(analysisObj.getConditionArray().toJSONString());
        this.handleEvent(this.eventHandlers, event);
    }

    /**
     * 接続Alert処理
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {

        // Builds the record and the localized texts, then hands them to the shared acquire-alert
        // logic, and finally records the result's error message.
        String collectName = this.getCollectName();
        AlertRecord alertObject = this.createAlertObject(result);
        Map<String, String> messageMap = this.buildMessageMap(collectName);

        this.commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);

        this.setErrorMessage(result);
    }

    /**
     * metrics Monitoring結果Alert処理
     */
    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {

        // Same sequence as the acquire alert, but through the monitor-status logic together with
        // alertWarningDecisionStat.
        String collectName = this.getCollectName();
        AlertRecord alertObject = this.createAlertObject(result);
        Map<String, String> messageMap = this.buildMessageMap(collectName);

        this.commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager,
                this.alertWarningDecisionStat, messageMap);

        this.setErrorMessage(result);
    }

    /**
     * 表示用収集種別の名称を取得
     *
     * @return 表示用収集種別の名称
     */
    protected String getCollectName() {
        String moduleName = this.monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        String collectType = this.monitorConfig.getCollection().getCollectType();
        // The title is resolved from the device's sysObjectId, the collect type and the module
        // display name, with the default locale and a fixed "1.0.0" argument.
        String collectName = CollectDisplayUtil.getCollectTitle(this.monitorConfig.getDevice().getSysObjectId(), collectType,
                "", "", moduleName, "", Locale.getDefault(), "1.0.0");
        return collectName;
    }

    /**
     * 監視結果による履歴保存要素を生成
     *
     * @param result 監視結果
     * @return DBレコード項目
     */
    protected AlertRecord createAlertObject(ActionResult result) {
        String deviceName = this.monitorConfig.getDeviceName();
        String deviceId = this.monitorConfig.getDevice().getDeviceId().toString();
        String collectId = this.monitorConfig.getCollection().getCollectId().toString();
        String collectName = this.getCollectName();
        // The action's alert row content is used when present. Otherwise each display value is
        // scanned, and a non-empty JSON array is reduced to its last element, so "[3,7,9]" gives
        // "9". A later display value replaces an earlier one even when it is empty.
        String alertValue = result.getAction().getAlertRowContent();
        if (StringUtils.isEmpty(alertValue)) {
            @SuppressWarnings("unchecked")
            List<ModValueObject> list = (List<ModValueObject>) result.getAction().getValue();
            if (list != null && list.size() > 0) {
                for (ModValueObject val : list) {
                    if (!val.getDisplayUsed().equals("1")) {
                        continue;
                    }
                    alertValue = val.getValue();
                    if (StringUtils.isEmpty(alertValue)) {
                        continue;
                    }
                    JSONArray rows = this.parseJsonArray(alertValue);
                    if (rows != null && rows.size() > 0) {
                        alertValue = String.valueOf(rows.get(rows.size()-1));
                    }
                }
            }
        }

        AlertRecord alertObject = new AlertRecord();
        // The creation time of the action, not the LXT date, is used as the alert date.
        alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
        alertObject.setDeviceInfoLocalId(deviceId);
        alertObject.setBasicSettingLocalId(collectId);
        alertObject.setDeviceName(deviceName);
        alertObject.setCollectName(collectName);
        alertObject.setAlertType(this.alertType);
        // alertConditionIndex is not assigned in this class, so it stays at its initial -1 here.
        alertObject.setAlertSubType(this.alertConditionIndex);
        alertObject.setAlertValue(alertValue);
        alertObject.setAlertValueForDisplay(alertValue);
        alertObject.setAlertInfo(result.getAction().getDecisionReason());
        // alertCondVal is recorded as text, so a null becomes "null".
        alertObject.setAnalysisValue(String.valueOf(this.alertCondVal));
        alertObject.setAlertFlg(0);
        alertObject.setLog("");

        return alertObject;
    }

    /**
     * 表示メッセージ要素を各種言語に紐付けて生成
     *
     * @param collectName 収集種別表示名
     * @return メッセージIDを含む要素
     */
    protected Map<String, String> buildMessageMap(String collectName) {
        String deviceName = this.monitorConfig.getDeviceName();
        String[] args = new String[] { deviceName, collectName };
        // Each title and body text is localized with the device name and collect name as
        // arguments.
        String warningTitle = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.metrics.polling.warning.mail_title", args);
        String warningMessage = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.metrics.polling.warning.mail_message", args);
        String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.metrics.polling.caution.mail_title", args);
        String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.metrics.polling.caution.mail_message", args);
        String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.metrics.polling.recovery.mail_title", args);
        String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.metrics.polling.recovery.mail_message", args);
        Map<String, String> messageMap = Maps.newHashMap();
        messageMap.put("warningTitle", warningTitle);
        messageMap.put("warningMessage", warningMessage);
        messageMap.put("cautionTitle", cautionTitle);
        messageMap.put("cautionMessage", cautionMessage);
        messageMap.put("recoveryTitle", recoveryTitle);
        messageMap.put("recoveryMessage", recoveryMessage);
        // The warning and caution reason keys are always empty here.
        messageMap.put("reasonWarning", "");
        messageMap.put("reasonCaution", "");
        return messageMap;
    }

    /*************************** implements information for Metrics ***************************/

    /**
     * metrics結果取得
     *
     * @param metricsMonParam Metrics information
     * @param connectTimeout connect timeout
     * @param connectRequestTimeout connection request timeout
     * @return data response
     */
    protected MetricsResult requestMetrics(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
        // Determine metrics locking id.
        // If it was already registered, share it with one key.
        Integer deviceId = this.monitorConfig.getDevice().getDeviceId();
        // Collectors that poll the same device with identical parameters get the same lock object.
        // They therefore run one at a time, and the second usually finds the first one's cached
        // response.
        Object metricsLock = this.getMetricsLock(deviceId.intValue(), metricsMonParam.computeHash());

        synchronized (metricsLock) {
            // Confirm whether caching is done.
            MetricsResult metricsResponse = this.getCachedMetrics(metricsMonParam, connectTimeout + connectRequestTimeout);
            if (metricsResponse != null) {
                return metricsResponse;
            }

            // If an exception escapes before parsing finishes, this empty result, marked
            // unsuccessful in the catch blocks, is what gets returned.
            CacheItem2 cacheItem = new CacheItem2();
            metricsResponse = new MetricsResult();

            URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
            // A new client is created for each request and closed in the outer finally block; the
            // OAuth token request below also goes through it.
            CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);

            try {
                HttpRequestBase httpRequest = HttpRequests.createRequest(metricsMonParam);

                RequestConfig.Builder requestConfig = RequestConfig.custom();
                requestConfig.setConnectTimeout(connectTimeout);
                requestConfig.setConnectionRequestTimeout(connectRequestTimeout);

                // The socket read timeout is only set when the request timeout is positive, so a
                // zero leaves the client's default in place.
                if (connectRequestTimeout > 0) {
                    requestConfig.setSocketTimeout(connectRequestTimeout);
                }

                httpRequest.setConfig(requestConfig.build());

                this.logger.info("setting-name=" 
                            + this.monitorConfig.getCollection().getCollectName() + ", bsic="
                            + this.monitorConfig.getCollection().getCollectId() + ", url=" 
                            + httpRequest.getURI().toString());

                // Basic認証の設定
                if (metricsMonParam.getAuthType().equals("1")) {
                    // Builds the Basic header from "id:password" encoded with Base64, using the
                    // platform default charset for the bytes.
                    String auth = metricsMonParam.getBasicAuthId() + ":" + metricsMonParam.getBasicAuthPassword();
                    byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
                    String authHeader = "Basic " + new String(encodedAuth);
                    httpRequest.setHeader("Authorization", authHeader);
                } else if (metricsMonParam.getAuthType().equals("2")) {
                    // OAuth認証の設定

                    JSONObject oauthInfo = metricsMonParam.getOauthInfo();
                    // Without OAuth settings the request is still sent, just without an
                    // Authorization header.
                    if (oauthInfo == null) {
                        logger.warn("oauth setup was none!");
                    } else {
                        AccessTokenProvider clientCredentials = new AccessTokenProvider();
                        String accessToken = clientCredentials.getAccessToken(httpClient, deviceId.intValue(), metricsMonParam);

                        httpRequest.setHeader("Authorization", "Bearer " + accessToken);
                    }
                }

                // Called after the authorization header has been set, so anything it applies to
                // the request is added on top of that header.
                HttpRequests.applyRequest(httpRequest, metricsMonParam);

                String contentMetrics = null;
                // execute sits outside the inner try, so a connection failure goes to the outer
                // catch, which caches the failure. Failures while reading or parsing the body are
                // handled by the inner catch, which caches nothing.
                CloseableHttpResponse response = httpClient.execute(httpRequest);

                try {
                    HttpEntity entity = response.getEntity();
                    this.logger.info("setting-name=" 
                            + this.monitorConfig.getCollection().getCollectName() + ", bsic="
                            + this.monitorConfig.getCollection().getCollectId() + ", statusLine=" 
                            + response.getStatusLine());

                    int code = response.getStatusLine().getStatusCode();

                    // The entity's declared charset is used when present; UTF-8 applies only when
                    // the response names none.
                    contentMetrics = EntityUtils.toString(entity, "UTF-8");

                    // Content-Type : XML
                    ContentType contentType = ContentType.getOrDefault(entity);
                    String mimeType = contentType.getMimeType();

                    // XML to JSON
                    if (mimeType.equalsIgnoreCase("application/xml")) {
                        contentMetrics = XML.toJSONObject(contentMetrics).toString();
                    }

                    // Parsing happens before caching, so a body the JSONPath cannot read is never
                    // cached. The cache stores the converted content, and every hit re-parses it.
                    // The HTTP status code does not affect the success flag.
                    metricsResponse = this.parseMetricsResponse(contentMetrics, code, metricsMonParam);
                    
                    cacheItem.setContent(contentMetrics);
                    cacheItem.setCode(code);
                    cacheItem.setSuccess(true);
                    // Cache
                    this.putCache(deviceId.intValue(), metricsMonParam.computeHash(), cacheItem);

                } catch (Exception e1) {
                    if (!StringUtils.isEmpty(contentMetrics))
                        this.logger.error("contentMetrics=" + contentMetrics);

                    this.logger.error(e1.getMessage(), e1);
                    metricsResponse.setSuccess(false);
                    metricsResponse.setErrorMessage(e1.getMessage());

                    if (metricsMonParam.getAuthType().equals("2")) {
                        // Delete cached OAuth access token
                        AccessTokenProvider clientCredentials = new AccessTokenProvider();
                        clientCredentials.invalidateToken(deviceId.intValue(), metricsMonParam);
                    }

                } finally {
                    response.close();
                }
            } catch (Exception e1) {
                String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
                errorMsg += " -> " + e1.getMessage();

                this.logger.error(e1.getMessage(), e1);

                metricsResponse.setSuccess(false);
                metricsResponse.setErrorMessage(errorMsg);

                cacheItem.setSuccess(false);
                cacheItem.setErrorMessage2(errorMsg);
                this.putCache(deviceId.intValue(), metricsMonParam.computeHash(), cacheItem);

                if (metricsMonParam.getAuthType().equals("2")) {
                    // Delete cached OAuth access token
                    AccessTokenProvider clientCredentials = new AccessTokenProvider();
                    clientCredentials.invalidateToken(deviceId.intValue(), metricsMonParam);
                }

            } finally {

                if (httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException e1) {
                        this.logger.error(e1.getMessage(), e1);
                    }
                }
            }

            return metricsResponse;
        }
    }

    /**
     * metricsロック
     *
     * @param deviceId デバイスID
     * @param hash hash
     * @return Lock Object
     */
    protected synchronized Object getMetricsLock(int deviceId, String hash) {
        Object metricsLock = null;
        // The key has the form "deviceId-hash", for example "12-ab34". The first caller stores a
        // new lock object, and later callers receive that same object.
        String key = new StringBuilder().append(deviceId).append("-").append(hash).toString();

        if (metricsLocks.containsKey(key)) {
            metricsLock = metricsLocks.get(key);
        } else {
            metricsLock = new Object();
            metricsLocks.put(key, metricsLock);
        }

        return metricsLock;
    }

    /**
     * metrics結果取得（キャッシュ）
     *
     * @param metricsMonParam Metrics パラメータ
     * @param timeoutMs timeout
     * @return data response（キャッシュItem無い場合、nullで返す）
     */
    private MetricsResult getCachedMetrics(UrlMetricsParameter metricsMonParam, int timeoutMs) {
        // Returns null only when no fresh item exists. If anything throws, this new result is
        // returned instead, and requestMetrics then uses it without sending a request.
        MetricsResult metricsResponse = new MetricsResult();
        try {
            int deviceId = this.monitorConfig.getDevice().getDeviceId();
            String hash = metricsMonParam.computeHash();

            // Cutoff is now minus the window; only items created after it count as fresh.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MILLISECOND, -timeoutMs);
            Date afterDate = cal.getTime();

            CacheItem2 cacheItem = this.getCache(deviceId, hash, afterDate);
            if (cacheItem == null) {
                return null;
            }

            String contentMetrics = cacheItem.getContent();
            int code = cacheItem.getCode();
            boolean isSuccess = cacheItem.isSuccess();
            String errorMessage = cacheItem.getErrorMessage();

            // A cached failure is returned with its stored message. A cached success is re-parsed,
            // so the current JSONPath and LXT settings are applied to the stored body.
            if (!isSuccess) {
                metricsResponse.setSuccess(false);
                metricsResponse.setErrorMessage(errorMessage);
            } else {
                metricsResponse = this.parseMetricsResponse(contentMetrics, code, metricsMonParam);
            }

        } catch (Exception e1) {
            this.logger.error(e1.getMessage(), e1);
        }

        return metricsResponse;
    }

    /**
     * 得られた値をソート・解析して返す
     *
     * @param contentMetrics 得られたMetrics値
     * @param code HTTPステータスコード
     * @param metricsMonParam Metrics パラメータ
     * @return data response
     */
    private MetricsResult parseMetricsResponse(String contentMetrics, int code, UrlMetricsParameter metricsMonParam) throws Exception {
        // Reads the value with the JSONPath, using the aggregator when the path asks for slice
        // aggregation. LXT mode "1" reads the key through its own path, and mode "2" sorts the
        // result by a field. Any error is rethrown with the path prefixed, e.g. "[$.items]=>
        // message".
        String jsonPath = metricsMonParam.getJsonPath();
        String lxtPath = metricsMonParam.getLxtParam();
        String lxtType = metricsMonParam.getLxtMode();

        MetricsResult metricsResponse = new MetricsResult();
        metricsResponse.setCode(code);

        DocumentContext jdoc = null;
        try {
            jdoc = JsonPath.parse(contentMetrics);

            // 集約指定がある場合は専用の読み取り処理
            Object dataObject = null;
            if (JsonPathAggregator.hasSliceAggregation(jsonPath)) {
                dataObject = JsonPathAggregator.readAggregated(jdoc, jsonPath);
            } else {
                dataObject = jdoc.read(jsonPath);
            }

            // get LXT value
            if (lxtType.equals("1")) {
                // A body of exactly "[]" skips the key lookup. A missing path only logs a warning,
                // while other errors are rethrown as "[lxtPath]=> …" and then wrapped again below
                // as "[jsonPath]=> [lxtPath]=> …".
                if (!contentMetrics.equals("[]")) {
                    try {
                        Object lxtObject = jdoc.read(lxtPath);
                        metricsResponse.setLxtValue("" + lxtObject);
                    } catch (PathNotFoundException e1) {
                        // no field value..
                        this.logger.warn(e1.getMessage());
                    } catch (Exception e1) {
                        throw new Exception("[" + lxtPath + "]=> " + e1.getMessage());
                    }
                }
            } else if (lxtType.equals("2") && (dataObject != null) && (dataObject instanceof net.minidev.json.JSONArray)) { // 日付でソートしている場合
                try {
                    // extractSortFieldName returns its input when no trailing ['key'] is found, so
                    // only an empty lxtPath reaches the warning branch. A path such as "$.items"
                    // is used as a field name as it stands.
                    String sortFieldName = this.extractSortFieldName(lxtPath);
                    if (!StringUtils.isEmpty(sortFieldName)) {
                        try {
                            // ソート対象をStringに変換して実施
                            net.minidev.json.JSONArray dataObjectList = (net.minidev.json.JSONArray) dataObject;
                            if (!dataObjectList.isEmpty()) {
                                // Sorts in place by the string form of the field, so the order is
                                // lexical: "10" sorts before "9", and a missing field compares as
                                // "null". Because the list is sorted in place, the result value
                                // below is also the sorted list.
                                dataObjectList.sort(Comparator.comparing(obj -> String.valueOf(((Map<String, Object>) obj).get(sortFieldName))));

                                // After sorting, the last element holds the greatest field value,
                                // and that value becomes the last-execution key.
                                Object lxtObject = ((Map<String, Object>) dataObjectList.get(dataObjectList.size() - 1)).get(sortFieldName);
                                if (lxtObject != null) {
                                    metricsResponse.setLxtValue(lxtObject.toString());
                                }
                            }
                        } catch (Exception e2) {
                            this.logger.warn("LxtPath error : " + e2.getMessage(), e2);
                        }
                    } else {
                        // 誤った指定のため、最終更新日時の保存を行わない
                        this.logger.warn("LxtPath(" + lxtPath +") is incorrect");
                    }

                } catch (Exception e1) {
                    this.logger.warn("LxtPath error : " + e1.getMessage(), e1);
                }
            }
            metricsResponse.setSuccess(true);
            // String concatenation turns a null read into the text "null" rather than an empty
            // value.
            metricsResponse.setResultValue("" + dataObject);

        } catch (Exception e1) {
            throw new Exception("[" + jsonPath + "]=> " + e1.getMessage());
        }

        return metricsResponse;
    }

    /**
     * ソートしたいFieldの抽出指定
     * ex) $..[?(@.status == 'open')]['aging']
     * 
     * @param jsonPath json path
     * @return sort field name
     */
    private String extractSortFieldName(String jsonPath) {
        // Captures the text inside a final ['...'] at the very end of the path; for
        // "$..[?(@.status == 'open')]['aging']" the group is "aging".
        String regex = "\\['([^\\]]+)'\\]$"; // 終端の['key']部分を抽出

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(jsonPath);

        if (matcher.find()) {
            return matcher.group(1); // captured key
        }

        return jsonPath;
    }

    /**
     * キャッシュに保存
     *
     * @param hash hash情報
     * @param cacheItem キャッシュオブジェクト
     */
    protected void putCache(int deviceId, String hash, CacheItem2 cacheItem) {
        // The cache key is a digest of the device ID and the hash joined without a separator,
        // unlike the "-"-joined lock key.
        String key = DigestUtil.digest(new StringBuilder().append(deviceId).append(hash).toString());
        responseCache.put(key, cacheItem);
    }

    /**
     * キャッシュ取得（キャッシュが無い、またはtimeoutしている場合nullで返す）
     *
     * @param hash hash情報
     * @param afterDate 許容時間
     * @return キャッシュデータ
     */
    protected CacheItem2 getCache(int deviceId, String hash, Date afterDate) {
        // An item counts only when its createDate is strictly after the cutoff; otherwise null is
        // returned even if the cache has not yet expired it.
        String key = DigestUtil.digest(new StringBuilder().append(deviceId).append(hash).toString());
        CacheItem2 cacheItem = responseCache.getIfPresent(key);
        if (cacheItem != null) {
            Date createDate = cacheItem.getCreateDate();
            if (createDate.getTime() > afterDate.getTime()) {
                return cacheItem;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * JSONデータ形式を調べる
     *
     * @param value Json値
     * @return データ形式
     */
    protected int detectValueType(String value) {
        // Same classification as the handler's detectJsonType, but any exception leads to 0, not
        // only ParseException.
        try {
            Object o = this.jsonParser.parse(value);
            if (o instanceof JSONArray) {
                return 2; // Json Array
            } else {
                return 1; // Json Object
            }
        } catch (Exception e1) {
            // no action
        }
        return 0;
    }

    /**
     * Json Arrayオブジェクトに変換
     *
     * @param value Json値
     * @return Json Array オブジェクト
     */
    protected JSONArray parseJsonArray(String value) {
        // Returns null both when parsing fails and when the parsed value is not an array, because
        // the ClassCastException is caught too; "42" gives null and "[1,2]" gives an array.
        try {
            return (JSONArray) this.jsonParser.parse(value);
        } catch (Exception e1) {
            // no action
        }
        return null;
    }

    /**
     * イベント生成
     *
     * @param status 対象監視の状態
     * @param realMonitorStartDate 監視実行開始日時
     * @param realMonitorEndDate 監視実行終了日時
     * @param message メッセージ
     * @param value 計測値（一つ）
     * @param error エラーメッセージ
     * @param retryValList メトリックスの計測値（リトライ分）
     * @param retryStatusList メトリックスの状態（リトライ分）
     * @return 監視イベント
     */
    @Override
    protected MonitorResult createEvent(MonitorStatus status, Date realMonitorStartDate,
                                      Date realMonitorEndDate, String message, String value, String error,
                                      List<String> retryValList, List<MonitorStatus> retryStatusList) {

        // 基底クラスのEvent生成を呼び出す
        MonitorResult event = super.createEvent(status, realMonitorStartDate, realMonitorEndDate,
                message, value, error, retryValList, retryStatusList);

        // lastLxtDate is replaced only by datetime-mode polls that extracted a key and is never
        // cleared here, so a value from an earlier poll keeps overriding the monitor date.
        if (this.lastLxtDate != null) {
            event.setMonitorDate(this.lastLxtDate);
        }

        return event;
    }
}
