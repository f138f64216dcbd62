/*
 * Collects log records from a remote log API over HTTP and turns them into monitoring events.
 * collectLogs pages through the API for each configured log type, sorting each page by the time in
 * its rt field. It merges each type's page files into one file, then merges those into a single
 * combined file. processQuery hands that file's path on as the first monitoring value and scans it
 * for warning or caution rows. processLogging then reads the file back, writes one event per row
 * dated from its rt field, and deletes the file. The timezoneOffset field links the two phases:
 * collectLogs sets it and processLogging reads it, so collection has to run first.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.StatusAlert;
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
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Metrics collector whose query phase writes fetched log rows to a temporary file and whose
 * logging phase turns that file into per-row monitor events.
 */
public class ApexLogMetricsCollector extends MetricsCollector {

  // rtフィールドの時刻を抽出する 例: "Aug 15 2025 12:26:43 GMT+08:00"
  private static final Pattern rtPattern = Pattern.compile("rt=([^ ]+ [^ ]+ [^ ]+ [^ ]+ [^ ]+)");

  // パーサーインスタンス生成
  private JSONParser jsonParser5 = new JSONParser();

  /**
   * Offset string such as "+08:00". collectLogs copies it from the parameter's getTimeRangeEnd
   * value, and the logging phase uses it to shift rt times and the monitoring date.
   */
  private String timezoneOffset = null;

  /**
   * Event handler registered by createEventHandler that writes the event to HlogWriter and then
   * logs it together with a row count.
   */
  static class LogEventHandler extends LoggingMonitorHandler {

    /**
     * The count comes from the event's reserved field, which processLogging fills with the number
     * of rows read. A missing or non-numeric value becomes 0.
     */
    @Override
    public void handleEvent2(MonitorResult event) {
      HlogWriter.getInstance().writeEvent(event);
      int logCount = NumberUtils.toInt(event.getReserved(), 0);
      writeLogWithCount(event.getMessage(),
          event.getResultDetail(), logCount,
          event.getAnalysisCond(),
          event.getStatus(), event.getError());
    }

  };

  /**
   * The logger is replaced after the superclass constructor so that log lines carry this class's
   * name.
   */
  public ApexLogMetricsCollector(MonitorConfiguration monitorConfiguration) {
    super(monitorConfiguration);
    logger = LogManager.getLogger(ApexLogMetricsCollector.class);
  }

  /**
   * Returns a fresh list holding a single LogEventHandler, so every event passed to handleEvent
   * goes through it.
   */
  @Override
  protected List<MonitorHandler> createEventHandler() {
    List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
    MonitorHandler eventHandler = new LogEventHandler();
    eventHandlers.add(eventHandler);
    return eventHandlers;
  }

  /**
   * Collects logs into a temporary file, then wraps the outcome in an ActionRecord. On success the
   * value is a one-element list holding the file path; on FAIL the value is null and the decision
   * reason carries the error message.
   */
  @Override
  protected ActionRecord processQuery() {
    try {
      HttpConfiguration metricsConfig = (HttpConfiguration) monitorConfig.getCollection();
      MonitoringParamMgmtVO monParam = metricsConfig.getMonitoringParams();
      // The configured timeout is in seconds and defaults to 3, so the default becomes 3000 ms.
      // That single value is used as both the connect timeout and the request timeout.
      int timeout = monParam.getTimeout() == null ? 3 : monParam.getTimeout();
      timeout = timeout * 1000;

      MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
      List<JSONObject> paramList = monitorModParam.getMonItemParams();
      UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);
      // The result value is the absolute path of the combined log file, or an empty string when
      // collection failed with an I/O or algorithm error.
      MetricsResult response = collectLogs(metricsMonParam, timeout, timeout);
      String tacDataTempFilePath = response.getResultValue();

      // ##[start] Monitoring Item List
      // リストの一つ目にログ一時ファイルの保存場所を配置する
      ModValueObject valueObject1 = new ModValueObject();
      valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
      valueObject1.setSndName("value");
      valueObject1.setValueType(1);
      valueObject1.setDisplayUsed("1");
      valueObject1.setValue(tacDataTempFilePath);

      // モニタリングアイテムのリストを作成する
      List<ModValueObject> valueList = Lists.newArrayList();
      valueList.add(valueObject1);
      // ##[end] Monitoring Item List

      StatusAlert statusAlertWrapper = new StatusAlert(MonitorStatus.OK, "");
      // valueList always holds one entry at this point, so in practice only response.isSuccess()
      // decides between scanning and FAIL.
      if (response.isSuccess() && !valueList.isEmpty()) {
        if (StringUtils.isNotEmpty(tacDataTempFilePath)) {
          scanFileForAlerts(tacDataTempFilePath, statusAlertWrapper);
        }

        // Each execution key returned by collectLogs gets the current monitoring datetime as its
        // last execution time, but only after a successful collection.
        if (response.getLxtKeyList() != null && !response.getLxtKeyList().isEmpty()) {
          for (String execKey : response.getLxtKeyList()) {
            this.syncDataService.updateLastExecTimeByExecKey(monitorConfig.getCollection().getCollectId(),
                monitorConfig.getMonitoringDatetime(), execKey);
          }
        }
      } else {
        // Any unsuccessful collection, including a single failed page request, sets alert type "2"
        // and marks the run FAIL.
        this.alertType = "2";
        statusAlertWrapper.setStatus(MonitorStatus.FAIL);
      }

      // The alert row content is the first matching row found by scanFileForAlerts, or the empty
      // string when nothing matched.
      ActionRecord value = new ActionRecord(statusAlertWrapper.getStatus());
      value.setAlertRowContent(statusAlertWrapper.getAlertRowContent());
      value.setValue(statusAlertWrapper.getStatus() == MonitorStatus.FAIL ? null : valueList);
      value.setDecisionReason(statusAlertWrapper.getStatus() == MonitorStatus.FAIL ? response.getErrorMessage() : "");
      value.markMonitorEndNow();
      return value;
    } catch (MetricsException e1) {
      // A MetricsException marks a skipped cycle (period too short), so it is logged at info level
      // and reported as OK with the message as the decision reason.
      logger.info("setting-name=" + monitorConfig.getCollection().getCollectName()
          + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", msg=" + e1.getMessage());
      ActionRecord value = new ActionRecord(MonitorStatus.OK);
      value.setValue(null);
      value.setDecisionReason(e1.getMessage());
      value.markMonitorEndNow();
      return value;
    } catch (Exception e1) {
      // Any other exception is logged as an error and reported as FAIL with no value.
      logger.error("setting-name=" + monitorConfig.getCollection().getCollectName()
          + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", msg=" + e1.getMessage());
      ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
      value.setValue(null);
      value.setDecisionReason(e1.getMessage());
      value.markMonitorEndNow();
      return value;
    }
  }

  /**
   * Reads the combined file line by line and stops at the first row that checkWarning or
   * checkCaution accepts. Warning is tested first on each row, so a row matching both sets WARNING
   * with alert type "2", while caution alone gives CAUTION with type "1". The file is left in
   * place for processLogging.
   */
  private void scanFileForAlerts(String dataTempFilePath, StatusAlert wrapper) {
    try (FileInputStream fin = new FileInputStream(new File(dataTempFilePath));
        InputStreamReader in = new InputStreamReader(fin, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(in, 81920)) {
      String row = null;
      boolean analysisCheck = true;
      // analysisCheck turns false after the first match, so at most one row is ever recorded. End
      // of file breaks out with the status left at OK.
      while (analysisCheck) {
        row = reader.readLine();
        if (row == null) {
          break;
        }

        if (checkWarning(new StringBuilder(row).toString())) {
          wrapper.setStatus(MonitorStatus.WARNING);
          wrapper.setAlertRowContent(new StringBuilder(row).toString());
          this.alertType = "2";
          analysisCheck = false;
          continue;
        }

        if (checkCaution(new StringBuilder(row).toString())) {
          wrapper.setStatus(MonitorStatus.CAUTION);
          wrapper.setAlertRowContent(new StringBuilder(row).toString());
          this.alertType = "1";
          analysisCheck = false;
        }
      }
    } catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
    }

  }

  /**
   * Holds copies of the start and end Dates, so later changes to the caller's Date objects do not
   * affect the stored range.
   */
  static class DateRange {
    private Date start;
    private Date end;

    public DateRange(Date start, Date end) {
      this.start = new Date(start.getTime()); // 引数のDateをコピーして代入
      this.end = new Date(end.getTime());     // 引数のDateをコピーして代入
    }

    public Date getStart() {
      return start;
    }

  }

  /**
   * Builds the query window for one execution key, capping the start at midnight seven days before
   * the end. Example with end at day D 10:30: a start at D-5 08:00 is kept and gets one second
   * added, giving D-5 08:00:01. A start at D-10 becomes D-7 00:00:00 with no second added. Returns
   * null when the start lies after the end, or when a date cannot be parsed.
   */
  protected DateRange computeDatePair(Date startDateTimeObj, Date endDateTimeObj) {

    DateRange datePair = null;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // The extra second keeps an entry that sits exactly at the previous collection end from being
    // fetched twice. It drops to 0 when the start is replaced by the seven-day floor, so that
    // midnight itself is included.
    int startSec = 1;
    try {
      Date tempStartTimeObj = startDateTimeObj;
      Date tempEndTimeObj = endDateTimeObj;

      // Formatting and re-parsing with the day-only pattern truncates the time to midnight in the
      // JVM default time zone.
      Date sevenDaysAgoEndDate = DateUtil.getDayAgoDate(tempEndTimeObj, 7);

      // 時分秒をカット
      sevenDaysAgoEndDate = dateFormat.parse(dateFormat.format(sevenDaysAgoEndDate));

      // A null last-collect-end time, for example on a first run, starts the window at the
      // seven-day floor.
      if (tempStartTimeObj != null) {
        // 時分秒をカットし、一週間以上前の場合は、7日前の0時0分0秒にする
        if (dateFormat.parse(dateFormat.format(tempStartTimeObj))
            .before(sevenDaysAgoEndDate)) {
          tempStartTimeObj.setTime(sevenDaysAgoEndDate.getTime());
          startSec = 0;
        }
      } else {
        tempStartTimeObj = sevenDaysAgoEndDate;
        startSec = 0;
      }

      // Equal start and end still produce a range. Only a start later than the end yields null,
      // which collectLogs treats as a reason to skip.
      if (tempStartTimeObj.getTime() <= tempEndTimeObj.getTime()) {

        Date tempStartTimeObjMinuteOneSec = DateUtil.getDayAfterSecond(tempStartTimeObj, startSec);
        datePair = new DateRange(tempStartTimeObjMinuteOneSec, tempEndTimeObj);
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    return datePair;
  }

  /**
   * One pending line in the k-way merge. It keeps the reader it came from so the next line can be
   * pulled after this one is written, and its UTC ISO time as the sort key, which is null when the
   * line has no rt field.
   */
  static class MergeEntry {
    String line;
    BufferedReader reader;
    String eventTime;

    MergeEntry(String line, BufferedReader reader, String eventTime) {
      this.line = line;
      this.reader = reader;
      this.eventTime = eventTime;
    }
  }

  /**
   * Fetches logs for each content type page by page and returns the path of one file with all rows
   * ordered by rt time. It fills the MetricsResult with the success flag, last HTTP code, error
   * message, per-type row counts as JSON, and the execution keys. Page files and per-type files
   * are deleted once they have been merged.
   */
  protected MetricsResult collectLogs(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {

    Integer collectId = monitorConfig.getCollection().getCollectId();
    List<String> execKeyList = Lists.newArrayList();
    JSONObject additionalInfo = new JSONObject();
    MetricsResult metricsResponse = new MetricsResult();
    metricsResponse.setSuccess(true);

    URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
    // One client is shared by every request in this call and is closed in the finally block.
    CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);

    File apexDataTempFile = null;
    FileOutputStream apexDataOutput = null;
    boolean hasAnyLog = false;

    // Per-type merged files keyed by log type. They become the input of the final merge.
    Map<String, File> logTypeMergedTempFiles = new HashMap<>();
    try {

      String serverBaseUrl = (String) metricsMonParam.getOauthInfo().get("server_base_url");
      String applicationId = (String) metricsMonParam.getOauthInfo().get("application_id");
      String apiKey = (String) metricsMonParam.getOauthInfo().get("api_key");

      // Log types are processed in array order. An error in one type stops the remaining types.
      String[] logTypes = metricsMonParam.getContentTypes();

      int monitorIntervalSec = NumberUtils.toInt(monitorConfig.getCollection().getMonitorInterval());

      // One last-execution record per log type. datePairs is later looked up by log type, so each
      // record's key has to equal its type name.
      List<LastExecTimeObject> lastExecTimeList = metricsMonParam.getLastExecTimeList(logTypes);

      // get時間範囲指定をしているため、監視周期が変更になる可能性がある。
      // 実行不足となると、対象期間内にGETを実行することができない可能性があるため、
      // 1回のGET実行で十分なデータ取得ができるように、監視周期が変更になったときは
      // 実行しない。
      if (lastExecTimeList.stream().anyMatch(lastExecTime -> {
        // Skips the whole run while the interval-updated flag is "1" and the monitoring time is
        // still earlier than the last execution time plus one monitor interval in seconds.
        return lastExecTime.getIntvUpdFlg().equals("1")
            && (monitorConfig.getMonitoringDatetime().before(DateUtil.getDayAfterSecond(lastExecTime.getLxtDate(), monitorIntervalSec)));
      })) {
        throw new MetricsException("skip collecting log cause it was not enough period(of time).");
      }

      // Set before any request, so processLogging sees the offset even when the run later fails.
      timezoneOffset = metricsMonParam.getTimeRangeEnd();

      // Any key whose window comes back null aborts the whole run, so either every key has a
      // window or nothing is fetched.
      Map<String, DateRange> datePairs = new HashMap<>();
      for (LastExecTimeObject lastExecTime : lastExecTimeList) {

        Date startDateTimeObj = lastExecTime.getLastCollectEndTime();
        Date endDateTimeObj = monitorConfig.getMonitoringDatetime();

        DateRange datePair = computeDatePair(startDateTimeObj, endDateTimeObj);

        if (datePair == null) {
          String error = "skip collecting log cause it was not enough period(of time). it maybe by reboot or changed interval.";
          logger.info("setting-name=" + monitorConfig.getCollection().getCollectName()
                  + ", bsic=" + collectId + ", err=" + error); //NOSONAR
          throw new MetricsException(error);
        }

        // The key goes into execKeyList only after its window is known. processQuery later stamps
        // these keys with the monitoring datetime.
        datePairs.put(lastExecTime.getLxtKey(), datePair);
        execKeyList.add(lastExecTime.getLxtKey());
      }

      // Log type mapped to the next-page SinceTime of the last non-empty page. Only these values
      // are saved as new last-collect-end times.
      Map<String, String> contentLastTimeMap = new HashMap<>();
      for (String logType : logTypes) {
        // ログタイプごとのログストア
        Map<String, File> logTypePageTempFiles = new HashMap<>();
        // Only the window start is used: it is sent as since_time in epoch seconds, and no end
        // bound goes to the API.
        DateRange datePair = datePairs.get(logType);
        String startTime = String.valueOf(datePair.getStart().toInstant().getEpochSecond());

        int rowCountByType = 0;
        String apiPath = "/WebApp/api/v1/Logs/" + logType;
        // The first page uses page_token=0. Later pages take the query string from the server's
        // Next link.
        String query = "?output_format=CEF&page_token=0&since_time=" + startTime;

        boolean hasMore = true;
        int pageNo = 0;
        // Continues while the response carries a non-blank Next value containing '?'. A missing
        // Data object, an HTTP error or a parse error ends the loop.
        while (hasMore) {
          String rawUrl = apiPath + query;
          // The token is rebuilt for every page because its checksum covers the exact path and
          // query being requested.
          String token = createJwtToken(applicationId, apiKey, "GET", rawUrl, "", "");
          String url = serverBaseUrl + rawUrl;
          HttpGet get = new HttpGet(url);
          RequestConfig.Builder requestConfig = RequestConfig.custom();
          requestConfig.setConnectTimeout(connectTimeout);
          requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
          requestConfig.setCircularRedirectsAllowed(false);
          requestConfig.setCookieSpec(CookieSpecs.IGNORE_COOKIES);
          // A socket timeout is set only when the request timeout is positive. Otherwise the
          // client's own default applies.
          if (connectRequestTimeout > 0) {
            requestConfig.setSocketTimeout(connectRequestTimeout);
          }
          get.setConfig(requestConfig.build());
          get.setHeader("Authorization", "Bearer " + token);
          get.setHeader("Content-Type", "application/json;charset=utf-8");

          logger.info("setting-name=" + monitorConfig.getCollection().getCollectName()
                  + ", bsic=" + collectId
                  + ", status=start" //NOSONAR
                  + ", logType=" + logType
                  + ", page-no=" + pageNo
                  + ", url=" + url);
          // try-with-resources closes each response before the next page is requested.
          try (CloseableHttpResponse response = httpClient.execute(get) ) {

            HttpEntity entity = response.getEntity();
            int code = response.getStatusLine().getStatusCode();
            metricsResponse.setCode(code);
            String responseDataStr = EntityUtils.toString(entity, "UTF-8");

            // Any non-200 status becomes an IOException. The catch below turns it into a failed
            // result and stops paging for this type.
            if (code != HttpStatus.SC_OK) {
              throw new IOException("Apex API error. code=" + code + ", body=" + responseDataStr);
            }

            JSONObject root = (JSONObject) jsonParser5.parse(responseDataStr);
            JSONObject data = (JSONObject) root.get("Data");
            // A response without Data ends paging for this type without marking an error.
            if (data == null) {
              hasMore = false;
              continue;
            }

            List<String> records = null;
            Object recObj = data.get("Logs");
            // A missing or non-list Logs value counts as an empty page, so no page file is
            // written.
            if (recObj instanceof List) {
              records = (List<String>) recObj;
            } else {
              records = new ArrayList<>();
            }

            // Empty pages produce no file and do not update contentLastTimeMap, but their Next
            // link is still followed.
            if (records.size() > 0) {

              // Page files are keyed by page number. mergeSortedFiles reads them back and deletes
              // them.
              File pageTempFile = createTempFile("apex_" + logType + "_" + pageNo, "log");
              logTypePageTempFiles.put(String.valueOf(pageNo), pageTempFile);
              try (BufferedWriter pageTempWriter = new BufferedWriter(
                  new OutputStreamWriter(new FileOutputStream(pageTempFile, false),
                      StandardCharsets.UTF_8))) {

                // Sorts the page by its rt time converted to a UTC ISO string, which orders
                // chronologically because every key uses the same pattern and offset. Rows without
                // rt sort last. Each page file is therefore sorted, which the k-way merge needs.
                records.sort(
                    Comparator.comparing(this::toIsoTimestamp, Comparator.nullsLast(String::compareTo)));

                for (String row : records) {
                  pageTempWriter.write(row);
                  pageTempWriter.newLine();
                }
              }

              rowCountByType += records.size();
              hasAnyLog = true;

              // SinceTime from NextPage becomes the stored collection end for this type, formatted
              // with milliseconds. A later page overwrites the value from an earlier one.
              JSONObject nextPage = (JSONObject) data.get("NextPage");
              String sinceTime = String.valueOf(nextPage.get("SinceTime"));
              Date convertedSinceTime = DateUtil.parseTimestampWithTimezone(sinceTime, null);
              contentLastTimeMap.put(logType, DateUtil.formatDate(convertedSinceTime, "yyyy-MM-dd HH:mm:ss.SSS"));
            }

            // Only the query part of Next is kept and appended to the fixed apiPath. For example,
            // "…/Logs/x?page_token=5&since_time=9" sets query to "?page_token=5&since_time=9".
            String next = (String) data.get("Next");
            hasMore = StringUtils.isNotBlank(next);
            if (hasMore) {

              int idx = next.indexOf('?');
              if (idx >= 0) {
                query = next.substring(idx);
              } else {
                hasMore = false;
              }
              pageNo++;
            }
          } catch (IOException | ParseException ex) {
            // A failed page marks the whole result unsuccessful. Rows already written for this
            // type are still merged below.
            logger.error("apex request failed. logType=" + logType + ", query=" + query);
            logger.error(ex.getMessage(), ex);
            metricsResponse.setSuccess(false);
            metricsResponse.setErrorMessage(ex.getMessage());
            hasMore = false;
          }
        }

        // The per-type file is created even when no pages were fetched, in which case it stays
        // empty.
        File tempFile = createTempFile("apex_" + logType, "log");
        logTypeMergedTempFiles.put(logType, tempFile);

        // ページごとの一時ファイルをマージし、マージ後に削除する
        try (BufferedWriter tempWriter = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(tempFile, false), StandardCharsets.UTF_8))) {

          // Merges the page files by rt time and deletes them afterwards, even if the merge
          // throws.
          mergeSortedFiles(logTypePageTempFiles, tempWriter);
        }
        additionalInfo.put(logType, rowCountByType);

        // エラー発生時は終了
        if (!metricsResponse.isSuccess()) {
          // Stops at the first type with an error. Types fetched so far are still merged into the
          // combined file, which the finally block deletes because success is false.
          break;
        }
      }

      // The combined file's stream is also closed in finally, as a fallback if the writer is never
      // built.
      apexDataTempFile = createTempFile("apex", "logs");
      apexDataOutput = new FileOutputStream(apexDataTempFile);
      try (BufferedWriter apexDataWriter = new BufferedWriter(
          new OutputStreamWriter(apexDataOutput, "UTF-8"))) {

        // Merges the per-type files into the combined file and deletes them.
        mergeSortedFiles(logTypeMergedTempFiles, apexDataWriter);
      }

      metricsResponse.setResultValue(apexDataTempFile.getAbsolutePath());
      metricsResponse.setAdditionalInfo(additionalInfo.toJSONString());
      metricsResponse.setLxtKeyList(execKeyList);

      logger.info("setting-name=" + monitorConfig.getCollection().getCollectName()
          + ", bsic=" + collectId //NOSONAR
          + ", status=completed(apex)");

      // Collection end times advance only when every request succeeded and at least one row
      // arrived, so an empty or failed run fetches the same window again next time.
      if (metricsResponse.isSuccess() && hasAnyLog) {
        for (Map.Entry<String, String> entry : contentLastTimeMap.entrySet()) {
          this.syncDataService.updateLastCollectEndTimeByExecKey(collectId, entry.getKey(), entry.getValue());
        }
      }

      return metricsResponse;
    } catch (NoSuchAlgorithmException | IOException ex) {

      // The error message is a localized failure title followed by the exception text.
      String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
      errorMsg += " -> " + ex.getMessage();

      logger.error("setting-name=" + monitorConfig.getCollection().getCollectName()
          + ", bsic=" + collectId //NOSONAR
          + ", status=error(apex), msg=" + ex.getMessage());
      logger.error(ex.getMessage(), ex);

      metricsResponse.setResultValue("");
      metricsResponse.setSuccess(false);
      metricsResponse.setErrorMessage(errorMsg);
      return metricsResponse;
    } finally {
      IOUtils.closeQuietly(httpClient);
      IOUtils.closeQuietly(apexDataOutput);
      // A failed run removes the combined file, so its path is never passed on for scanning.
      if (!metricsResponse.isSuccess() && apexDataTempFile != null && apexDataTempFile.exists()) {
        FileUtils.deleteQuietly(apexDataTempFile);
      }
    }
  }

  /**
   * Digest input is "METHOD|url|headers|body", with the method upper-cased and the URL
   * lower-cased. For a GET on rawUrl "/A?b" with empty headers and body, the input is
   * "GET|/a?b||". The SHA-256 digest is then Base64 encoded.
   */
  private String sha256Checksum(String httpMethod, String rawUrl, String headers, String requestBody) throws NoSuchAlgorithmException {

    String target = httpMethod.toUpperCase(Locale.ROOT) + "|" + rawUrl.toLowerCase(Locale.ROOT) + "|" + headers + "|" + requestBody;
    byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(target.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(sha256);
  }

  /**
   * Builds a bearer JWT signed with HMAC-SHA256 using the API key. Its claims are appid, the
   * current time in epoch seconds as iat, version "v1", and the request checksum.
   */
  private String createJwtToken(String applicationId, String apiKey, String httpMethod, String rawUrl, String headers,
      String requestBody) throws NoSuchAlgorithmException {

    long iat = Instant.now().getEpochSecond();
    // アルゴリズム作成(HMAC256)
    Algorithm algorithm = Algorithm.HMAC256(apiKey);

    // JWTを生成
    String token = JWT.create()
        .withClaim("appid", applicationId)
        .withClaim("iat", iat)
        .withClaim("version", "v1")
        .withClaim("checksum", sha256Checksum(httpMethod, rawUrl, headers, requestBody))
        .sign(algorithm);

    return token;

  }

  /**
   * Returns the five space-separated tokens after "rt=", or null when the row has no rt field.
   */
  private String extractSortFieldName(String row) {
    Matcher m = rtPattern.matcher(row);
    if (!m.find()) {
      return null;
    }
    String rtRaw = m.group(1);
    return rtRaw;
  }

  /**
   * Temporary files go under a "lsc-temp" folder inside java.io.tmpdir. The folder is created on
   * demand, and a failure to create it becomes an IOException.
   */
  private File createTempFile(String prefix, String suffix) throws IOException {
    File dir = new File(System.getProperty("java.io.tmpdir"), "lsc-temp");
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Failed to create directory: " + dir.getAbsolutePath());
    }
    // The random UUID keeps names unique between pages, types and concurrent runs. The name ends
    // in "-<suffix>.jsonl".
    return new File(dir, prefix + "-" + UUID.randomUUID() + "-" + suffix + ".jsonl");
  }

  /**
   * Parses a date with the given pattern in English, re-expresses the same instant at the given
   * offset, and formats it with the output pattern. A parse failure throws a
   * DateTimeParseException and a null date throws a NullPointerException; neither is caught here.
   */
  private String convertDateFormat(String date, String offset, String informatPattern, String outformatPattern) {
    // 1. "Aug 31 2025 14:59:59 GMT-07:00" のような文字列をパースする
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern(informatPattern, Locale.ENGLISH);
    OffsetDateTime odt = OffsetDateTime.parse(date, dtf);

    // 2. 指定されたオフセットに変換する
    OffsetDateTime converted = odt.withOffsetSameInstant(ZoneOffset.of(offset));

    // 3. 目的のフォーマットで文字列に変換する
    return converted.format(DateTimeFormatter.ofPattern(outformatPattern, Locale.ENGLISH));
  }

  /**
   * Produces the merge and sort key: the rt time converted to UTC as "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
   * or null when there is no rt field.
   */
  private String toIsoTimestamp(String row) {
    String s = extractSortFieldName(row);
    if (s == null) {
      return null;
    }

    return convertDateFormat(s, "+00:00", "MMM dd yyyy HH:mm:ss 'GMT'XXX", "yyyy-MM-dd'T'HH:mm:ss.SSSX");
  }

  /**
   * K-way merge of already-sorted files. It primes a priority queue with each file's first line,
   * repeatedly writes the smallest key and refills from the same reader. Lines without a key come
   * after all keyed lines, and the order of equal keys is not fixed. Every input file is closed
   * and deleted afterwards, even on error.
   */
  private void mergeSortedFiles(Map<String, File> targetFiles, BufferedWriter writer) throws IOException {

    List<BufferedReader> readers = new ArrayList<>();
    try {
      PriorityQueue<MergeEntry> pq = new PriorityQueue<>(
          Comparator.comparing(e -> e.eventTime, Comparator.nullsLast(String::compareTo)));

      // Empty input files add no entry, so they contribute nothing.
      for (File file : targetFiles.values()) {
        BufferedReader br = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        readers.add(br);
        String line = br.readLine();
        if (line != null) {
          pq.add(new MergeEntry(line, br, toIsoTimestamp(line)));
        }
      }

      // Each poll removes one line and pushes at most one more from the same reader, so the queue
      // never holds more entries than there are files.
      while (!pq.isEmpty()) {
        MergeEntry c = pq.poll();
        writer.write(c.line);
        writer.newLine();
        String next = c.reader.readLine();
        if (next != null) {
          pq.add(new MergeEntry(next, c.reader, toIsoTimestamp(next)));
        }
      }
      writer.flush();
    } finally {
      for (BufferedReader br : readers) {
        IOUtils.closeQuietly(br);
      }

      // Inputs are deleted even when the merge failed, so a partly written output is the only
      // remaining copy of their rows.
      for (File f : targetFiles.values()) {
        FileUtils.deleteQuietly(f);
      }
    }
  }

  /**
   * ログ出力する.
   *
   * @param result
   */
  @Override
  public void processLogging(ActionResult result) {

    // ##[start] Initialize action record
    ActionRecord value = result.getAction();
    // ##[end] Initialize action record

    // ##[start] Get monitoring parameter
    int collectId = monitorConfig.getCollection().getCollectId();
    // The monitoring module id and analysis type come from the same monitoring parameters that
    // processQuery read.
    String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
    String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
    // ##[end] Get monitoring parameter

    String message = null;
    // ##[start] Prepare monitor info
    JSONArray observeArray = new JSONArray();
    List<String> retryValList = Lists.newArrayList();
    List<MonitorStatus> retryStatusList = Lists.newArrayList();
    // Both statuses come from the status manager kept for this collect id.
    MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
    MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();

    // The monitoring datetime shifted to the collected offset is used as the date of the summary
    // event, or of the failure event.
    Date overwriteMonitorDate = DateUtil.convertDateByTimeZoneOffset(monitorConfig.getMonitoringDatetime(), this.timezoneOffset,
        "yyyy-MM-dd HH:mm:ss");
    // ##[end] Prepare monitor info

    // ##[start] Skip all other actions if status fail
    if (currentAcquireStatus == MonitorStatus.FAIL ||
        currentAcquireStatus == null) {

      // On an acquisition failure, only one event is logged, carrying the decision reason as its
      // error, and no rows are read.
      message = "status=" + currentAlertStatus.getValue();
      MonitorResult event = createEvent(currentAcquireStatus, // status
          value.getMonitorStart(), // start
          value.getMonitorEnd(), message, // message
          "", // value
          value.getDecisionReason(), // error
          retryValList, // retryValList
          retryStatusList); // retryStatusList

      event.setMonitorDate(overwriteMonitorDate);
      MonitorLogWriter.getInstance().writeEvent(event);
      handleEvent(eventHandlers, event);
      return;
    }
    // ##[end] Skip all other actions if status fail

    // ##[start] Prepare analysis value
    AbstractMonitor.AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);
    // ##[end] Prepare analysis value

    @SuppressWarnings("unchecked")
    List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();
    // A null value list means no file was produced, so nothing is logged.
    if (valueList == null) {
      return;
    }
    // リストの一つ目が、ログ一時ファイルの保存場所
    String tacDataTempFilePath = null;
    // Picks the first value whose display flag is "1". processQuery sets this flag on its single
    // entry holding the file path.
    for (ModValueObject obj : valueList) {

      if (obj.getDisplayUsed().equals("1")) {
        tacDataTempFilePath = obj.getValue();
        break;
      }
    }

    String error = "";
    int rowCount = 0;
    // emitRowEvents deletes the file after reading it, so each file is logged only once.
    if (StringUtils.isNotEmpty(tacDataTempFilePath)) {
      rowCount = emitRowEvents(tacDataTempFilePath, currentAlertStatus, value,
          retryValList, retryStatusList, analysisObj, observeArray);
    }

    // The summary message is a JSON object with the row count, for example {"count":42}.
    message = "{\"count\":" + rowCount + "}";
    String val = rowCount + "";
    logger.info("bsid=" + monitorConfig.getCollection().getCollectId() + ", Apex Central Log count:" + val);
    // ##[start] Create monitor event and write to monitoring log
    MonitorResult event = createEvent(value.getStatus(), value.getMonitorStart(), value.getMonitorEnd(), message, val, error, retryValList,
        retryStatusList);
    event.setMonitorModuleId(monModId);
    event.setObserved(observeArray.toJSONString());
    event.setAnalysis(analysisObj.getConditionArray().toJSONString());
    // The count is also stored in reserved, which LogEventHandler turns back into an int for
    // writeLogWithCount.
    event.setReserved(rowCount + "");

    // The summary event is passed only to the event handlers. Each row event was written directly
    // to the monitor log in writeEventWithTime.
    event.setMonitorDate(overwriteMonitorDate);
    handleEvent(eventHandlers, event);
    // ##[end] Create monitor event and write to monitoring log
  }

  /**
   * Writes one collect record and one monitor event per row, then deletes the file. Returns the
   * number of lines read, which includes any "{}" lines even though they produce no event.
   */
  private int emitRowEvents(String tacDataTempFilePath, MonitorStatus currentAlertStatus,
      ActionRecord value, List<String> retryValList, List<MonitorStatus> retryStatusList,
      AbstractMonitor.AnalysisParams analysisObj, JSONArray observeArray) {
    String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
    String error = "";
    int rowCount = 0;
    String message = null;
    try (FileInputStream fin = new FileInputStream(new File(tacDataTempFilePath));
        InputStreamReader in = new InputStreamReader(fin, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(in, 8192000)) {

      String row = null;
      // Lines are read with a very large buffer of about 8 MB.
      while ((row = reader.readLine()) != null) {
        rowCount++;
        message = row;
        // A line that is exactly "{}" is counted but produces no event.
        if (row.equals("{}")) {
          continue;
        }
        MonitorResult event = createEvent(currentAlertStatus, // status
            value.getMonitorStart(), // start
            value.getMonitorEnd(), message, // message
            row, // value
            error, // error
            retryValList, // retryValList
            retryStatusList); // retryStatusList
        event.setMonitorModuleId(monModId);
        event.setObserved(observeArray.toJSONString());
        event.setAnalysis(analysisObj.getConditionArray().toJSONString());

        // 監視ログ（監視パネル上に表示されるログ）
        CollectRecord collectEventItem =
            new CollectRecord(event.getCollectId(), event.getDeviceId(), event.getMessage());
        // The collect record's start and end both take the event's date as set by createEvent,
        // before writeEventWithTime changes it.
        collectEventItem.setStartTime(event.getMonitorDate());
        collectEventItem.setEndTime(event.getMonitorDate());
        CollectLogWriter.getInstance().writeEvent(collectEventItem);
        // Writes the event after re-dating it from the row's rt field.
        writeEventWithTime(event, row);
      }
    } catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
    } finally {
      // The file is deleted whether or not reading succeeded.
      FileUtils.deleteQuietly(new File(tacDataTempFilePath));
    }

    return rowCount;
  }

  /**
   * Sets the event date to the row's rt time converted to timezoneOffset with second precision,
   * then writes the event to the monitor log.
   */
  private void writeEventWithTime(MonitorResult event, String row) {

    try {
      String time = extractSortFieldName(row);

      // If the row has no rt field, or the time or offset cannot be parsed, the exception only
      // logs a warning. The event is then written with its original date.
      String creationTime = convertDateFormat(time, timezoneOffset, "MMM dd yyyy HH:mm:ss 'GMT'XXX", "yyyy-MM-dd HH:mm:ss");
      event.setMonitorDate(DateUtil.stringToDate(creationTime, "yyyy-MM-dd HH:mm:ss"));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }

    MonitorLogWriter.getInstance().writeEvent(event);
  }

  /**
   * 取得エラー監視の処理..
   */
  @Override
  public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {

    // Acquisition alerts always send empty alert values and use this collector's message map, and
    // the result's error message is set afterwards.
    String collectName = getCollectName();
    AlertRecord alertObject = createAlertObject(result);
    alertObject.setAlertValue("");
    alertObject.setAlertValueForDisplay("");

    Map<String, String> messageMap = buildMessageMap(collectName);
    commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
    setErrorMessage(result);
  }

  /**
   * 状態監視の処理.
   */
  @Override
  public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {

    String collectName = getCollectName();
    AlertRecord alertObject = createAlertObject(result);

    MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();

    // Alert values are cleared only when the current alert status is OK. For any other status the
    // values from createAlertObject are kept.
    if (currentAlertStatus == MonitorStatus.OK) {
      alertObject.setAlertValue("");
      alertObject.setAlertValueForDisplay("");
    }

    Map<String, String> messageMap = buildMessageMap(collectName);
    commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap);
    setErrorMessage(result);
  }

}
