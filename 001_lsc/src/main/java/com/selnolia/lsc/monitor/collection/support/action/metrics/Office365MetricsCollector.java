/*
 * Pulls audit records from the manage.office.com activity feed for the period since the last run
 * into a temp file of JSON lines, then turns them into monitor events. processQuery calls
 * fetchLogs, which splits the period with splitDatePairs, pages through content listings per
 * content type and window, downloads each blob via fetchDataArray, and appends each window's rows
 * sorted by CreationTime. processQuery then scans the file for a warning or caution row and packs
 * the path, a status code and per-type counts into a three-entry list. processLogging, run
 * afterwards, reads that list by position, emits events, deletes the file and reuses
 * timeZoneOffset.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Besides its own two fields, the collector reads and writes inherited state: monitorConfig,
 * logger, syncDataService, alertType (set in processQuery) and alertWarningDecisionStat.
 */
public class Office365MetricsCollector extends MetricsCollector {

    /**
     * One json-simple parser instance is reused for every listing body, blob, info string and file
     * row parsed here. json-simple returns integer numbers as Long, and processLogging depends on
     * that.
     */
    private JSONParser jsonParser2 = new JSONParser();
    /**
     * Holds the offset string from getTimeRangeEnd. It is null until fetchLogs has run; after that
     * it is used to shift CreationTime values and, in processLogging, the monitoring date.
     */
    private String timeZoneOffset = null;
    
    /**
     * The only handler registered by createEventHandler. It receives the summary event that
     * processLogging builds last.
     */
    class EventWriteHandler extends LoggingMonitorHandler {
        @Override
        public void handleEvent2(MonitorResult event) {
            HlogWriter.getInstance().writeEvent(event);
            
            // processLogging stores the row count as text in reserved, so "42" gives 42. Null or
            // non-numeric text falls back to 0.
            int logCount = NumberUtils.toInt(event.getReserved(), 0);
            writeLogWithCount(event.getMessage(), event.getResultDetail(), logCount, event.getAnalysisCond(), event.getStatus(), event.getError());
        }
    }

    
    public Office365MetricsCollector(MonitorConfiguration configuration) {
        super(configuration);
        // Replaces the logger set up by the superclass so that log lines carry this class name.
        this.logger = LogManager.getLogger(Office365MetricsCollector.class);
    }

    @Override
    protected List<MonitorHandler> createEventHandler() {
        // Exactly one handler is registered, so handleEvent in processLogging reaches only
        // EventWriteHandler.
        List<MonitorHandler> eventHandlers = new ArrayList<>();
        MonitorHandler eventHandler = new EventWriteHandler();
        eventHandlers.add(eventHandler);
        return eventHandlers;
    }

    @Override
    protected ActionRecord processQuery() {
        try {
            HttpConfiguration metricsConfig = (HttpConfiguration)monitorConfig.getCollection();
            MonitoringParamMgmtVO monParam = metricsConfig.getMonitoringParams();

            // The timeout is configured in seconds and defaults to 3 when unset. For example, 10
            // becomes 10000 ms and is passed as both the connect and the connection-request
            // timeout; fetchLogs also uses it as the socket timeout.
            int timeout = monParam.getTimeout()==null ? 3 : monParam.getTimeout();
            timeout=timeout * 1000;

            MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
            List<JSONObject> paramList = monitorModParam.getMonItemParams();

            UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);
            // On success the result value is the absolute path of the temp file holding all
            // collected rows. On failure fetchLogs has already deleted that file.
            MetricsResult response = fetchLogs(metricsMonParam, timeout, timeout);
            String office365DataTempFilePath = response.getResultValue();
            
            // The three value objects must stay in this order. processLogging reads the info
            // object at index 2 and finds the file path as the entry whose display flag is "1".
            ModValueObject codeObject = new ModValueObject();
            codeObject.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.code"));
            codeObject.setSndName("code");
            codeObject.setValueType(2);
            codeObject.setDisplayUsed("0");
            // The last HTTP status from the content listing requests; blob downloads never set it.
            codeObject.setValue(response.getCode() + "");
            
            ModValueObject valueObject = new ModValueObject();
            valueObject.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
            valueObject.setSndName("value");
            valueObject.setValueType(1);
            valueObject.setDisplayUsed("1");
            valueObject.setValue(office365DataTempFilePath);
            
            ModValueObject infoObject = new ModValueObject();
            infoObject.setName("info");
            infoObject.setSndName("info");
            infoObject.setValueType(2);
            infoObject.setDisplayUsed("0");
            // JSON object mapping each content type that returned a listing to its accumulated row
            // count.
            infoObject.setValue(response.getAdditionalInfo());
            
            List<ModValueObject> valueList = Lists.newArrayList();
            valueList.add(codeObject);
            valueList.add(valueObject);
            valueList.add(infoObject);
            
            MonitorStatus status = MonitorStatus.OK;
            String alertRowContent = "";
            // valueList always holds three entries at this point, so the branch is decided by
            // response.isSuccess() alone.
            if (response.isSuccess() == true && valueList != null && valueList.size() > 0) {
	            // check caution and warning, show first alert row
                if ( !StringUtils.isEmpty(office365DataTempFilePath) ) {
                    FileInputStream fin = null;
                    InputStreamReader in = null;
                    BufferedReader reader = null;
        
                    try {
                        fin = new FileInputStream(new File(office365DataTempFilePath));
                        in = new InputStreamReader(fin, "UTF-8");
                        // Uses an 81920-char read buffer for the line scan.
                        reader = new BufferedReader(in, 81920);
        
                        String row = null;
                        while ((row = reader.readLine()) != null) {
                            String targetRow = row + "";
                            if (checkWarning(targetRow) == true) {
                                status = MonitorStatus.WARNING;
                                alertRowContent = row + "";
                                alertType = "2";
                                break;
                            }
                            if (checkCaution(targetRow) == true) {
                                status = MonitorStatus.CAUTION;
                                alertRowContent = row + "";
                                alertType = "1";
                                break;
                            }
                        }
                    } catch (Exception ignore) {
                        IOUtils.closeQuietly(fin);
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(reader);
                    } finally {
                        IOUtils.closeQuietly(fin);
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(reader);
                    }
                }

            	// Only a successful collection records monitoringDatetime as the last execution
            	// time. A FAIL leaves the stored value unchanged.
            	this.syncDataService.updateLastExecTime(monitorConfig.getCollection().getCollectId(), monitorConfig.getMonitoringDatetime(), "");
            } else {
            	// alertType "2" is the same code the warning case uses.
            	alertType = "2";
                status = MonitorStatus.FAIL;
            }
            ActionRecord value = new ActionRecord(status);
            // A FAIL record carries no value list, which makes processLogging return before
            // touching any file.
            value.setValue(status == MonitorStatus.FAIL ? null : (Object) valueList);
            value.setAlertRowContent(alertRowContent);
            value.setDecisionReason(status == MonitorStatus.FAIL ? response.getErrorMessage() : "");
            value.markMonitorEndNow();

            return value;

        } catch (MetricsException ex) {
            this.logger.info(new StringBuilder("setting-name=")
                    .append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(monitorConfig.getCollection().getCollectId()).append(", ")
                    .append("msg=").append(ex.getMessage()).toString());
            ActionRecord value = new ActionRecord(MonitorStatus.OK);
            value.setValue((Object)null);
            value.setDecisionReason(ex.getMessage());
            value.markMonitorEndNow();
            return value;
        } catch (Exception ex) {
            this.logger.error(new StringBuilder("setting-name=")
                    .append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(monitorConfig.getCollection().getCollectId()).append(", ")
                    .append("msg=").append(ex.getMessage()).toString());

            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            value.setValue((Object)null);
            value.setDecisionReason(ex.getMessage());
            value.markMonitorEndNow();
            return value;
        }
    }
    
    /**
     * Start/end pair of one query window. The constructor and setters copy the given Date, so
     * later setTime calls on the caller's object do not leak in; the getters hand out the stored
     * instance. Both arguments must be non-null.
     */
    static class DatePair {
            
        private Date startDate;
        private Date endDate;

        public DatePair(Date start , Date end ) {
            this.startDate = new Date(start.getTime());
            this.endDate = new Date(end.getTime());
        }
            
        public Date getStartDate() {
            return startDate;
        }
        public void setStartDate(Date startDate) {
            this.startDate = new Date(startDate.getTime());
        }
        public Date getEndDate() {
            return endDate;
        }
        public void setEndDate(Date endDate) {
            this.endDate = new Date(endDate.getTime());
        }
    }   

    /**
     * Splits the period from the last run to the monitoring time into query windows, each ending
     * one second before the next starts. Periods over 12 hours become 12-hour chunks; shorter ones
     * become one window shifted back by the monitor interval. An empty list means there is nothing
     * to query. Example over 12 h: start 00:00, end 30:00 (06:00 next day), interval 300 gives
     * 00:00–11:59:59, 12:00–23:59:59 and 24:00–29:54:59.
     */
    protected List<DatePair> splitDatePairs(Date startDateTimeObj , Date endDateTimeObj , int monitorIntervalSec, String intvUpdFlg, Date collectEndTime ){
        List<DatePair> datePairs = Lists.newArrayList();
        long diff = DateUtil.diffSecondsOfDate(startDateTimeObj,endDateTimeObj) ;
        // 最大12時間分
        if ( diff > (12*60*60) ) {
            // thisEndTimeObj is mutated with setTime below, which is why copies are taken here.
            Date thisStartTimeObj = new Date(startDateTimeObj.getTime());
            Date thisEndTimeObj = new Date(thisStartTimeObj.getTime()+(12*60*60*1000));
            for(;;) {
                // Integer division truncates toward zero, so the loop stops only once the chunk
                // end passes the period end by at least 1000 ms. A smaller overshoot is clamped by
                // the next check.
                if ((endDateTimeObj.getTime()-thisEndTimeObj.getTime())/1000<0){
                    break ;
                }
                // エンドタイムが設定数より大きい場合は、設定に入れ替える
                if ( thisEndTimeObj.getTime() > endDateTimeObj.getTime() ){
                    thisEndTimeObj.setTime(endDateTimeObj.getTime());
                }
                
                // 現在自分より1週間以前の場合は、1週間以前に変更
                Date currentTime = new Date();
                diff = DateUtil.diffSecondsOfDate(thisStartTimeObj, currentTime) ;
                // A window starting more than 7 days (604,800 s) before now is moved to start
                // exactly 7 days ago and gets a fresh 12-hour end. 7*24*60*60*1000 = 604,800,000
                // still fits in an int.
                if (diff > (7*24*60*60) ){
                    thisStartTimeObj.setTime(currentTime.getTime()-7*24*60*60*1000);
                    thisEndTimeObj = DateUtil.getDayAfterSecond(thisStartTimeObj, (12*60*60));
                }
                                        
                //１秒前でセット
                Date thsEndTimeObjMinueOneSec = DateUtil.getSecondAgoDate(thisEndTimeObj,1);
                
                // The window is [start, end − 1 s]. The next window starts at the unshortened end,
                // so windows touch without overlapping.
                DatePair pair = new DatePair(thisStartTimeObj , thsEndTimeObjMinueOneSec);
                datePairs.add(pair);
                
                //次の開始日付を計算
                thisStartTimeObj = new Date(thisEndTimeObj.getTime());
                // 次の終了日付を計算
                thisEndTimeObj = DateUtil.getDayAfterSecond(thisStartTimeObj, (12*60*60));
            }
            
            // 12時間の時は、セットできない
            if (thisStartTimeObj.getTime() < endDateTimeObj.getTime() && thisEndTimeObj.getTime() != endDateTimeObj.getTime()){
                // Tail window covering what remains after the last full chunk, e.g. 24:00–29:59:59
                // for an end of 30:00. It is skipped when the last chunk end equals the period end
                // exactly.
                Date endTimeObjMinueOneSec = DateUtil.getSecondAgoDate(endDateTimeObj,1);
                DatePair pair = new DatePair(thisStartTimeObj , endTimeObjMinueOneSec);
                datePairs.add(pair);
            }      
            
            // With a single window, the start moves back by two intervals and the end by one, and
            // the start is clamped again to 7 days ago. With several windows, only the last
            // window's end moves back by one interval.
            if (datePairs.size() == 1) {
                DatePair datePair  = datePairs.get(0);
                Date  tempStartTimeObj = DateUtil.getSecondAgoDate(datePair.getStartDate(),monitorIntervalSec*2);
                Date  tempEndTimeObj = DateUtil.getSecondAgoDate(datePair.getEndDate(),monitorIntervalSec);
                
                Date currentTime = new Date();
                diff = DateUtil.diffSecondsOfDate(tempStartTimeObj, currentTime) ;
                if (diff > (7*24*60*60) ){
                    tempStartTimeObj.setTime(currentTime.getTime()-7*24*60*60*1000);
                }
                
                datePair.setStartDate(tempStartTimeObj);
                datePair.setEndDate(tempEndTimeObj);
                return datePairs;
            }else{
                for(int i=0; i < datePairs.size(); i++){
                    DatePair datePair = datePairs.get(i);
                    if (i == (datePairs.size()-1)){
                        Date  tempEndTimeObj = DateUtil.getSecondAgoDate(datePair.getEndDate(),monitorIntervalSec);
                        datePair.setEndDate(tempEndTimeObj);
                    }
                }
            }
        }else{
            // In a short period both ends move back one interval. Example: start 10:00, end 10:05,
            // interval 300 gives the window 09:55:00–09:59:59.
            Date tempStartTimeObj = DateUtil.getSecondAgoDate(startDateTimeObj,monitorIntervalSec);
            Date tempEndTimeObj = DateUtil.getSecondAgoDate(endDateTimeObj,monitorIntervalSec);
            
            // intvUpdFlg "1" replaces the start with the original start, or with one second after
            // the last recorded collect end. Example: a collect end of 09:59:59 with the times
            // above gives the window 10:00:00–09:59:59, which fetchLogs then skips because start ≥
            // end.
            if(intvUpdFlg.equals("1")){
                if ( collectEndTime == null ){
                    tempStartTimeObj = startDateTimeObj;
                }else{
                    Date tempCollectEndTimeOneSec = DateUtil.getDayAfterSecond(collectEndTime, 1);
                    tempStartTimeObj = tempCollectEndTimeOneSec; 
                }
            }
            
            // A start after the shifted end leaves the list empty, which fetchLogs turns into a
            // MetricsException.
            if ( tempStartTimeObj.getTime() <= tempEndTimeObj.getTime()){  
                Date tempEndTimeObjMinueOneSec = DateUtil.getSecondAgoDate(tempEndTimeObj,1);
                DatePair pair = new DatePair(tempStartTimeObj , tempEndTimeObjMinueOneSec);
                datePairs.add(pair);
            }    
        }
        
        return datePairs;
    }
    
    @SneakyThrows
    protected MetricsResult fetchLogs(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
        Integer collectId = monitorConfig.getCollection().getCollectId();
        // Query start and end times are rendered in UTC.
        ZoneId zoneId = ZoneId.of("UTC");
        JSONObject additionalInfo=new JSONObject();
        MetricsResult metricsResponse = new MetricsResult();
        // Starts true. Every failed page, failed blob or caught exception flips it, and nothing
        // sets it back.
        metricsResponse.setSuccess(true);
        //URProxyHttpClientを取得する。
        URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
        CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);

        File office365DataTempFile = null;
        FileOutputStream office365DataOutput = null;
        BufferedWriter office365DataWriter = null;
        

        try {
            /**
             * 最終実行時間取得
             */
            int monitorIntervalSec = NumberUtils.toInt(monitorConfig.getCollection().getMonitorInterval());
            // Supplies the period start (lxtDate), the intvUpdFlg mode and the last recorded
            // collect end time, all fed into splitDatePairs.
            LastExecTimeObject lastExecTime = metricsMonParam.getLastExecTimeByInterval( monitorIntervalSec);
            String intvUpdFlg = lastExecTime.getIntvUpdFlg();
            Date startDateTimeObj = lastExecTime.getLxtDate();
            Date endDateTimeObj = monitorConfig.getMonitoringDatetime();
            Date collectEndTime = lastExecTime.getLastCollectEndTime(); 
         
            this.logger.info(new StringBuilder("setting-name=")
                    .append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(collectId).append(", ")
                    .append("status=begin, ").append("start_date=").append(startDateTimeObj).append(", end_date=").append(endDateTimeObj).toString());

            // The tenant GUID goes into the path of every listing URL.
            String tenantGuid = (String)metricsMonParam.getOauthInfo().get("tenant_guid");
            
            AccessTokenProvider clientCredentials = new AccessTokenProvider();
            // One token is obtained per run and sent with every listing and blob request.
            String accessToken = clientCredentials.getAccessToken(httpClient, collectId, metricsMonParam);
            
            String[] office365ContentTypes = metricsMonParam.getContentTypes(); 
            
            // Get Time Range End
            timeZoneOffset = metricsMonParam.getTimeRangeEnd();
            
            //日付をスプリット
            List<DatePair> datePairs = splitDatePairs(startDateTimeObj, endDateTimeObj, monitorIntervalSec, intvUpdFlg, collectEndTime);
                        
            // No temp file exists yet at this point. The exception is passed through unchanged by
            // the MetricsException catch below, so processQuery reports a skip rather than a
            // failure.
            if (datePairs.size() == 0 ) {
                String error = "skip collecting log cause it was not enough period(of time). it maybe by reboot or changed interval.";
                this.logger.info(new StringBuilder("setting-name=")
                    .append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(collectId).append(", ")
                    .append("err=").append(error).toString());
                throw new MetricsException(error);
            }
            
            //取得結果を一時ファイルに書き込む
            office365DataTempFile = createTempFile("m365","logs");
            office365DataOutput = new FileOutputStream(office365DataTempFile);
            office365DataWriter = new BufferedWriter(new OutputStreamWriter(office365DataOutput, "UTF-8"));
            
            for (DatePair datePair : datePairs) {
                // A fixed-width pattern, so comparing the two strings below orders them the same
                // way as the times.
                String startTime = DateUtil.formatTimeZoneDate(datePair.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss", zoneId.getId());
                String endTime = DateUtil.formatTimeZoneDate(datePair.getEndDate(), "yyyy-MM-dd'T'HH:mm:ss", zoneId.getId());  
                this.logger.info(new StringBuilder("setting-name=")
                        .append(monitorConfig.getCollection().getCollectName()).append(", ")
                        .append("bsic=").append(collectId).append(", ")
                        .append("status=start datepair").append(", ")
                        .append("pair_starttime=").append(startTime).append(", ")
                        .append("pair_endtime=").append(endTime).toString());
                //開始時間は、終了時間より過去である必要がある。
                if (startTime.compareTo(endTime) >= 0) {
                    this.logger.info(new StringBuilder("setting-name=")
                            .append(monitorConfig.getCollection().getCollectName()).append(", ")
                            .append("bsic=").append(collectId).append(", ")
                            .append("skipped(starttime is greater than endtime)").toString());
                    continue;
                }

                //取得内容を格納する。
                JSONArray office365DataArray=new JSONArray();
                
                //0 〜複数のcontent_typeを表現する。
                for (String office365ContentType : office365ContentTypes) {
                    //取得開始.
                    String url = new StringBuilder("https://manage.office.com/api/v1.0/")
                            .append(tenantGuid)
                            .append("/activity/feed/subscriptions/content?")
                            .append("contentType=")
                            .append(office365ContentType)
                            .append("&PublisherIdentifier=")
                            .append(UUID.randomUUID().toString())
                            .append("&startTime=")
                            .append(startTime)
                            .append("&endTime=")
                            .append(endTime).toString();
                    // Paging state for one content type. The loop repeats while a response carries
                    // a non-empty NextPageUrl header, whose value then becomes the url requested.
                    boolean hasMore = false;
                    int pageNo = 0;
                    
                    do {
                        this.logger.info(new StringBuilder("setting-name=")
                                .append(monitorConfig.getCollection().getCollectName()).append(", ")
                                .append("bsic=").append(collectId).append(", ")
                                .append("status=start").append(", url=").append(url)
                                .append(", page-no=").append(pageNo).toString());

                        // The same request object is reused below for the blob downloads via
                        // setURI, keeping its timeout settings and Authorization header.
                        HttpGet get = new HttpGet(url);
                        RequestConfig.Builder requestConfig = RequestConfig.custom();
                        requestConfig.setConnectTimeout(connectTimeout);
                        requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
                        // A socket timeout is set only for positive values; zero leaves the client
                        // default.
                        if (connectRequestTimeout > 0 ){
                            requestConfig.setSocketTimeout(connectRequestTimeout);
                        }
                        
                        get.setConfig(requestConfig.build());
                        this.logger.info(new StringBuilder("setting-name=")
                                .append(monitorConfig.getCollection().getCollectName()).append(", ")
                                .append("bsic=").append(monitorConfig.getCollection().getCollectId()).append(", ")
                                .append("url=").append(get.getURI().toString()).toString());

                        get.setHeader("Authorization", "Bearer " + accessToken);

                        // Every exception in this block, including the rethrown parse error and
                        // the RuntimeException below, lands in the closing catch. That catch marks
                        // the failure and stops paging for this content type only.
                        try (CloseableHttpResponse response = httpClient.execute(get)) {
                            HttpEntity entity = response.getEntity();
                            int code = response.getStatusLine().getStatusCode();
                            // Overwritten by each listing response, so the final value is that of
                            // the last page requested.
                            metricsResponse.setCode(code);
                            
                            String contentData = EntityUtils.toString(entity,"UTF-8");
                            Object responseObject = null;
                            try {
                                responseObject = jsonParser2.parse(contentData);
                            } catch (Exception ex) {
                                this.logger.error(ex.getMessage(), ex);
                                this.logger.error(new StringBuilder("office364 response=").append(contentData).toString());
                                throw ex;
                            }
                            
                            // EntityUtils.toString(entity)内でCloseしてる
                            if (responseObject == null) {
                                logger.info(new StringBuilder("setting-name=")
                                        .append(monitorConfig.getCollection().getCollectName())
                                        .append(", ").append("bsic=").append(collectId)
                                        .append(", status=continue").append(", ").append("msg=urlObject is null").toString());
                                // Jumps to the while test. On the first page hasMore is still
                                // false, so this content type ends here.
                                continue;
                            }

                            // Read before the body is processed, but only used when the body is an
                            // array.
                            Header nextPageUrl = response.getFirstHeader("NextPageUrl");
                            if (responseObject instanceof JSONArray) {
                                // Counts accumulate per content type across pages and windows in
                                // additionalInfo. Example: 40 rows on page 0 and 10 on page 1
                                // store 50, and the next window adds on top of 50.
                                Integer rowCount = 0;
                                if (additionalInfo.containsKey(office365ContentType)) {
                                    rowCount=(Integer) additionalInfo.get(office365ContentType);
                                }
                                for (Object auditObject : (JSONArray) responseObject) {
                                    JSONObject data = (JSONObject) auditObject;
                                    // Each listing entry points to a content blob by contentUri. A
                                    // missing key gives null, which makes new URI throw, and the
                                    // catch below records the failure.
                                    String contentUrl = (String) data.get("contentUri");
                                    get.setURI(new URI(contentUrl));
                                    
                                    JSONArray dataArray = fetchDataArray(httpClient, get, timeZoneOffset);
                                    // null means the blob download or parse failed. The result is
                                    // marked failed, but the remaining blobs are still fetched.
                                    if (dataArray == null) {
                                        metricsResponse.setSuccess(false);
                                        metricsResponse.setErrorMessage("office365 get data failed, uri=" + contentUrl);
                                    }
                                    if (dataArray!=null &&  dataArray.size()>0) {
                                    	office365DataArray.addAll(dataArray);
                                        rowCount += dataArray.size();
                                    }
                                }
                                // Stored even when zero, so that processLogging can write a
                                // no-data event for that content type.
                                additionalInfo.put(office365ContentType,rowCount);
                                this.logger.info(new StringBuilder("setting-name=")
                                        .append(monitorConfig.getCollection().getCollectName()).append(", ")
                                        .append("bsic=").append(collectId).append(", ")
                                        .append("status=jsonarray, ").append("page-no=").append(pageNo).append(", ")
                                        .append("count=").append(rowCount).toString());
                                // hasMore is recomputed on every array page. An absent or empty
                                // header ends the loop.
                                hasMore = false;
                                if (nextPageUrl != null) {
                                    if (!StringUtils.isEmpty(nextPageUrl.getValue())){
                                        hasMore = true;
                                        pageNo++;
                                        this.logger.info(new StringBuilder("setting-name=")
                                                .append(monitorConfig.getCollection().getCollectName()).append(", ")
                                                .append("bsic=").append(collectId).append(", ")
                                                .append("status=hasmore").toString());
                                        url = nextPageUrl.getValue();
                                    }
                                }
                            } else {
                                // A non-array body is treated as an error object. If it is not an
                                // object either, the cast throws and the catch below records the
                                // failure.
                                JSONObject errorResponse = (JSONObject) responseObject;
                                String errorMsg = errorResponse.toJSONString();
                                this.logger.warn(new StringBuilder("setting-name=")
                                        .append(monitorConfig.getCollection().getCollectName()).append(", ")
                                        .append("bsic=").append(collectId).append(", ")
                                        .append("status=error").append(", ").append("msg=").append(errorMsg).toString());
                                
                                // A response whose text contains either code is only logged.
                                // continue goes to the while test without marking a failure; any
                                // other error text is thrown and counts as a failure.
                                if (errorMsg.contains("AF20055") ||
                                        errorMsg.contains("AF20051")) {
                                    continue;
                                }
                                
                                throw new RuntimeException(errorMsg);
                            }
                        } catch (Exception ex) {
                            this.logger.error(url);
                            this.logger.error(ex.getMessage(), ex);
                            // Stops paging for this content type. The remaining content types and
                            // windows are still fetched.
                            hasMore = false;
                            metricsResponse.setSuccess(false);
                            metricsResponse.setErrorMessage(ex.getMessage());
                        }
                    } while (hasMore);
                }   
                //　一時ファイルに書き込み
                this.writeSortedRows(office365DataWriter, office365DataArray);
                this.logger.info(new StringBuilder("setting-name=")
                        .append(monitorConfig.getCollection().getCollectName()).append(", ")
                        .append("bsic=").append(collectId).append(", ")
                        .append("end datepair").append(", ")
                        .append("pair_starttime=").append(startTime).append(", ")
                        .append("pair_endtime=").append(endTime).toString());
            }
            
            // Flushed once, after all windows, so that the path returned below points at a
            // complete file.
            if ( office365DataWriter != null){
                office365DataWriter.flush();
            }

            this.logger.info(new StringBuilder("setting-name=")
                    .append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(collectId).append(", ")
                    .append("status=completed").toString());

            // The path and counts are set even on partial failure. finally then deletes the file
            // when success is false.
            metricsResponse.setResultValue(office365DataTempFile.getAbsolutePath());
            metricsResponse.setAdditionalInfo(additionalInfo.toJSONString());

            // Records the last window's end as the collect end time only when the whole run
            // succeeded.
            if (datePairs.size() > 0 && metricsResponse.isSuccess()) {
                DatePair datePair = datePairs.get(datePairs.size()-1);
                String endTime = DateUtil.formatDate(datePair.getEndDate(),"yyyy-MM-dd HH:mm:ss");
                this.syncDataService.updateLastCollectEndTime(collectId, endTime);
            }

            return metricsResponse;

        } catch (MetricsException ex) {
            // Rethrown as is so that processQuery can report the empty-window case as OK.
            throw ex;
        } catch (Exception ex) {
            // The message is the localized fail title followed by the exception text, e.g.
            // "<title> -> Read timed out".
            String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
            errorMsg = errorMsg + " -> " + ex.getMessage();

            this.logger.error(new StringBuilder("setting-name=").append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(collectId).append(", ")
                    .append("status=error").append(", ")
                    .append("msg=").append(ex.getMessage()).toString());
   
            this.logger.error(ex.getMessage(), ex);
            metricsResponse.setResultValue("");
            metricsResponse.setSuccess(false);
            metricsResponse.setErrorMessage(errorMsg);
            
            // For auth type "2", the token is handed to invalidateToken after any failure caught
            // here.
            if (metricsMonParam.getAuthType().equals("2")) {
                //call invalidate token.
                AccessTokenProvider clientCredentials = new AccessTokenProvider();
                clientCredentials.invalidateToken(collectId, metricsMonParam);
            }
            
            return metricsResponse;
        } finally {
            // Closing the writer also closes the underlying stream; closeQuietly ignores the
            // second close.
            IOUtils.closeQuietly(httpClient);
            IOUtils.closeQuietly(office365DataWriter);
            IOUtils.closeQuietly(office365DataOutput);
            // A failed run deletes its temp file here. On success the file stays until
            // processLogging deletes it.
            if (!metricsResponse.isSuccess() && office365DataTempFile!=null && office365DataTempFile.exists() ) {
                FileUtils.deleteQuietly(office365DataTempFile);
            }
        }
    }

    /**
     * Sorts rows in place by the CreationTime string and writes each as one JSON line; a null or
     * empty array writes nothing. Once fetchDataArray has rewritten CreationTime to "yyyy-MM-dd
     * HH:mm:ss", string order matches time order.
     */
    private void writeSortedRows(BufferedWriter office365DataWriter, JSONArray dataArray) throws IOException {
        if ( dataArray == null || dataArray.size() == 0){
            return;
        }
        
        dataArray.sort(new Comparator() {
            public int compareCreationTime(JSONObject object1, JSONObject object2) {
                String s1 = (String) object1.get("CreationTime");
                String s2 = (String) object2.get("CreationTime");
                if (s1 == null || s2 == null)
                    return 1;
                return s1.compareTo(s2);
            }
            @Override
            public int compare(Object object1, Object object2) {
                return compareCreationTime((JSONObject) object1, (JSONObject) object2);
            }
        });
    
        for (int i = 0; i < dataArray.size(); i++) {
            
            JSONObject row = (JSONObject)dataArray.get(i);
            office365DataWriter.write(row.toJSONString());
            office365DataWriter.newLine();
        }
    }

    /**
     * Downloads one content blob with the prepared request and returns its JSON array, shifting
     * each CreationTime to offset when offset is non-empty. A non-array body is logged and yields
     * an empty array. null is returned only when the request, parsing or time conversion throws.
     * Example: a CreationTime of 23:30:00 with offset "+09:00" becomes 08:30:00 of the following
     * day, in "yyyy-MM-dd HH:mm:ss" form.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    protected JSONArray  fetchDataArray(CloseableHttpClient httpClient, HttpGet get ,String offset) {
            // Stays -1 in the failure log when execute throws before a status line is read.
            int code = -1;
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            HttpEntity entity = response.getEntity();
            this.logger.info(new StringBuilder("setting-name=")
                    .append(monitorConfig.getCollection().getCollectName()).append(", ")
                    .append("bsic=").append(monitorConfig.getCollection().getCollectId()).append(", ")
                    .append("statusLine=").append(response.getStatusLine()).toString());
            
            code = response.getStatusLine().getStatusCode();

            Object dataObject = jsonParser2.parse(EntityUtils.toString(entity,"UTF-8"));
            JSONArray dataList = new JSONArray();
            if (dataObject instanceof JSONArray){
                dataList  =(JSONArray)dataObject; 
            }else{
                // 配列以外（エラー応答など）の場合は、ログを出力して空の配列を返す
                this.logger.error(new StringBuilder("office365-ret-dataObject").append(" => ").append(dataObject).toString());
            } 
            
            // A null or empty offset leaves every CreationTime in its original form.
            if (!StringUtils.isEmpty(offset)) {
                for (int i = 0; i < dataList.size(); i++) {
                    JSONObject data = (JSONObject) dataList.get(i);
                    String creationTime = (String) data.get("CreationTime");
                    if (!StringUtils.isEmpty(creationTime)) {
                        // convertTimeZone needs the value to match "yyyy-MM-dd'T'HH:mm:ss"
                        // exactly. Any other form throws, which turns the whole blob into a null
                        // result.
                        data.put("CreationTime", convertTimeZone(creationTime, offset, "yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
            return dataList;
        } catch (Exception ex) {
            this.logger.error(new StringBuilder("office365 get data failed code=")
                    .append(code).append(", uri=").append(get.getURI().toString()).toString());
            this.logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Reads the text as a UTC wall-clock time and renders it at the given offset. The offset must
     * be a form ZoneOffset.of accepts, such as "+09:00", or a DateTimeException is thrown.
     */
    private String convertTimeZone(String date, String offset, String informatPattern, String outformatPattern ) {
        DateTimeFormatter dtf = java.time.format.DateTimeFormatter.ofPattern(informatPattern);
        LocalDateTime ldt = LocalDateTime.parse(date, dtf);
        Instant instant = ldt.toInstant(ZoneOffset.of("+00:00"));
        OffsetDateTime zdt = instant.atOffset(ZoneOffset.of(offset));
        return zdt.format(DateTimeFormatter.ofPattern(outformatPattern));
    }
    
    /**
     * Turns the action record into monitor events. A failed acquisition gives a single status
     * event. Otherwise it writes one no-data event per empty content type, one event per file row,
     * and a closing count event passed to the handlers. Returns with no event when the record
     * carries no value list.
     */
    @Override
    public void processLogging(ActionResult result) {
        ActionRecord value = result.getAction();
        int collectId = monitorConfig.getCollection().getCollectId();
        String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
        String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();

        JSONArray observeArray = new JSONArray();
        List<String> retryValList = Lists.newArrayList();
        List<MonitorStatus> retryStatusList = Lists.newArrayList();

        // Both statuses come from the status manager kept for this collect id.
        MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
        MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
        
        // Uses the offset left by the latest fetchLogs call.
        Date overwriteMonitorDate = DateUtil.convertDateByTimeZoneOffset(monitorConfig.getMonitoringDatetime(),timeZoneOffset,"yyyy-MM-dd HH:mm:ss");
        
        // A FAIL or unknown acquisition state logs one event carrying the decision reason and
        // stops; no rows are read.
        if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
            String message = new StringBuilder("status=").append(currentAlertStatus.getValue()).toString();
            MonitorResult event = createEvent(currentAcquireStatus, value.getMonitorStart(), value.getMonitorEnd(), 
                    message, "", value.getDecisionReason(), retryValList, retryStatusList); 
            event.setMonitorDate(overwriteMonitorDate);
            MonitorLogWriter.getInstance().writeEvent(event);
            handleEvent(eventHandlers, event);

            return;
        }

        AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);
        // null for FAIL records and for skipped runs that ended in a MetricsException.
        List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();
        if (valueList == null) {
            return;
        }
        
        String officer365DataTempFilePath = null;
        // The file path is the value whose display flag is "1", the second entry built by
        // processQuery.
        for (ModValueObject obj : valueList) {
            if (obj.getDisplayUsed().equals("1")) {
                officer365DataTempFilePath = obj.getValue();
                break;
            }
        }

        String message = null;
        String val = null;
        String error = "";

        //取得件数が0件のContentTypeは、データなしとしてログに書き込む。
        try{
            // Index 2 is the info object. Counts were stored as Integer, but after toJSONString
            // and parsing, json-simple returns them as Long, hence the Long cast below.
            JSONObject additionalInfo=(JSONObject)jsonParser2.parse(valueList.get(2).getValue());
            for (Object entryObject : additionalInfo.entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String,Object> contentInfo=(Map.Entry<String,Object>) entryObject;
                String contentType = contentInfo.getKey();
                Long rowCount = (Long)contentInfo.getValue();
                // Each content type with zero rows gets one event with an empty "{}" row and the
                // no-data message.
                if (rowCount == 0) { 
                    String row = "{}";
                    message = new StringBuilder("ContentType : ")
                            .append(contentType).append(" ")
                            .append(GlobalMessageSourceAccessor.instance().getMessage("lsc.common.nodata")).toString();
                    MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(), 
                            message, row, error, retryValList, retryStatusList); 
                    event.setMonitorModuleId(monModId);
                    event.setObserved(observeArray.toJSONString());
                    event.setAnalysis(analysisObj.getConditionArray().toJSONString());
                    event.setMonitorDate(overwriteMonitorDate);
                    MonitorLogWriter.getInstance().writeEvent(event);
                }
            }
        }catch(Exception e){
            // An error here only skips the no-data events; the file is still processed.
            this.logger.error(e.getMessage(), e);
        }
        // Counts every line read, including "{}" lines that produce no event.
        int rowCount = 0;
        FileInputStream fin = null;
        InputStreamReader in = null;
        BufferedReader reader = null;

        if ( !StringUtils.isEmpty(officer365DataTempFilePath) ) {
            try {
                fin = new FileInputStream(new File(officer365DataTempFilePath));
                in = new InputStreamReader(fin, "UTF-8");
                // Uses an 8,192,000-char read buffer for the row file.
                reader = new BufferedReader(in, 8192000);
                String row = null;
            
                while ((row = reader.readLine()) != null) {
                    ++rowCount;
                    message = row;    
                    // A line of exactly "{}" is counted but produces no event.
                    if ( !row.equals("{}")){
                        //ログに取得内容を
                        MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(), 
                                message, row, error, retryValList, retryStatusList); 
                        event.setMonitorModuleId(monModId);
                        event.setObserved(observeArray.toJSONString());
                        event.setAnalysis(analysisObj.getConditionArray().toJSONString());
    
                        // The collect record gets the event's initial monitor date, because the
                        // CreationTime overwrite happens after this write.
                        com.selnolia.lsc.server.CollectRecord collectEventItem = new com.selnolia.lsc.server.CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());
                        collectEventItem.setStartTime(event.getMonitorDate());
                        collectEventItem.setEndTime(event.getMonitorDate());
                        CollectLogWriter.getInstance().writeEvent(collectEventItem);

                        // CreationTime（文字列）をパターンで変換して監視日時に設定する
                        JSONObject rowObj = null;
                        try {
                            rowObj = (JSONObject) jsonParser2.parse(row);
                            String creationTime = (String) rowObj.get("CreationTime");
                            // The stored CreationTime is in "yyyy-MM-dd HH:mm:ss" form only when
                            // fetchDataArray converted it. If parsing throws, the event keeps the
                            // date set by createEvent.
                            event.setMonitorDate(DateUtil.stringToDate(creationTime, "yyyy-MM-dd HH:mm:ss"));
                        } catch (Exception ex) {
                            if ( rowObj != null) {
                                this.logger.warn(ex.getMessage() + ", row => " + rowObj.toString());
                            } else {
                                this.logger.warn(ex.getMessage());
                            }
                        }
                        MonitorLogWriter.getInstance().writeEvent(event);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(fin);
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(reader);
                // The temp file is deleted here whether reading succeeded or not.
                FileUtils.deleteQuietly(new File(officer365DataTempFilePath));
            }
        }   
        
        // Summary text and value, e.g. 3 rows give {"count":3} and "3".
        message = "{\"count\":" + rowCount + "}";
        val = "" + rowCount  ;
        this.logger.info(new StringBuilder("bsid=").append(monitorConfig.getCollection().getCollectId()).append(", office365 count:").append(val).toString());

        // Unlike row events, the summary carries the action record's own status and goes through
        // handleEvent, where EventWriteHandler reads the reserved count.
        MonitorResult event = createEvent(value.getStatus(), value.getMonitorStart(), value.getMonitorEnd(), 
                message, val, error, retryValList, retryStatusList); 
        event.setMonitorModuleId(monModId);
        event.setObserved(observeArray.toJSONString());
        event.setAnalysis(analysisObj.getConditionArray().toJSONString());
        event.setReserved("" + rowCount);
        event.setMonitorDate(overwriteMonitorDate);
        handleEvent(eventHandlers, event);
        return;
    }


    /**
     * Acquisition alerts never carry a value. Both alert value fields are blanked before the
     * shared acquire alert process runs, and the error message is taken from the result
     * afterwards.
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
        String collectName = getCollectName();
        AlertRecord alertObject = createAlertObject(result);
        alertObject.setAlertValue("");
        alertObject.setAlertValueForDisplay("");
        Map<String, String> messageMap = buildMessageMap(collectName);
        
        commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager,messageMap);
        setErrorMessage(result);
    }

    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
        String collectName = getCollectName();
        AlertRecord alertObject = createAlertObject(result);
        
        MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();
        
        // The alert value is blanked only when the current alert status is OK. Other statuses keep
        // whatever createAlertObject set.
        if(MonitorStatus.OK == currentAlertStatus){
            alertObject.setAlertValue("");
            alertObject.setAlertValueForDisplay("");   
        }
        
        Map<String, String> messageMap = buildMessageMap(collectName);
        
        commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap);
        setErrorMessage(result);
    }
    
    /**
     * Builds a unique path "prefix-UUID-suffix" under the home directory's temp folder, e.g.
     * "m365-<uuid>-logs". The file itself is created by the FileOutputStream that opens it. The
     * class-level lock serialises directory creation across collector instances.
     */
    protected File createTempFile(String prefix, String suffix){
        synchronized( Office365MetricsCollector.class){
            //テンポラリファイルを作成するよ。
            File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp" );
            if (tmpDir.exists() == false) {
                tmpDir.mkdirs();
            }
            
            String tmpDirName = tmpDir.getAbsolutePath();
            return new File(tmpDirName,prefix + "-" + UUID.randomUUID().toString() + "-"+suffix);
        }
    }
}
