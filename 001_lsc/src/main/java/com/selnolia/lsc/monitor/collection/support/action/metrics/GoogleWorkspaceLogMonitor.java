/*
 * Collects Google Workspace audit activity through the Admin SDK Reports API and turns each
 * activity event into a monitor event. processQuery drives the fetch: fetchLogs builds a time
 * window per content type from the stored last-collect times with clampDateRange. collectLogs and
 * fetchActivities then page through the API and write one JSON row per event into a temporary
 * file, which checkFileAlerts scans for a warning or caution row. The file path travels inside the
 * ActionRecord to processLogging, where writeLogEvents sorts the rows by id.time, writes each one
 * to the collect and monitor logs, and deletes the file. The timeZone field set during fetchLogs
 * is read later by processLogging and updateEventTime, so those depend on fetchLogs having run on
 * this instance.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.reports.Reports;
import com.google.api.services.reports.model.Activities;
import com.google.api.services.reports.model.Activity;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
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
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GoogleWorkspaceLogMonitor extends MetricsCollector{
	/**
	 * Shared by fetchActivities and updateEventTime to turn JSON text into json-simple maps.
	 */
	private JSONParser jsonParser4 = new JSONParser();
	/**
	 * Set in fetchLogs from the parameter's getTimeRangeEnd value and used as the offset when
	 * monitor dates are shifted in processLogging and updateEventTime; it stays null until
	 * fetchLogs runs.
	 */
	private String timeZone = null;
	
	public GoogleWorkspaceLogMonitor(MonitorConfiguration config){
		super(config);

		this.logger = LogManager.getLogger(GoogleWorkspaceLogMonitor.class);
	}
	
	/**
	 * Handler returned by createEventHandler: it writes the event to the hlog and then writes an
	 * alert-log block carrying the row count that processLogging stored in the event's reserved
	 * field.
	 */
	class LogEventHandler extends LoggingMonitorHandler{
		@Override
		public void handleEvent2(MonitorResult event) {
			/* write monitor event to hlog */
			HlogWriter.getInstance().writeEvent(event);
			
			/* write alert log with the log count */
			int logCount = NumberUtils.toInt(event.getReserved(), 0);
			// NumberUtils.toInt falls back to 0 when reserved is null or not a number, as in the
			// failure branch of processLogging, which never sets it.
			writeLogWithCount(event.getMessage(), event.getResultDetail(), logCount, event.getAnalysisCond(), event.getStatus(), event.getError());
		}
	}
	
	/**
	 * Returns a one-element handler list holding a LogEventHandler.
	 */
	@Override
	protected List<MonitorHandler> createEventHandler() {
		List<MonitorHandler> eventHandlers = new ArrayList<>();
		MonitorHandler eventHandler = new LogEventHandler();
		eventHandlers.add(eventHandler);
		
		return eventHandlers;
	}
	
	/**
	 * Runs one collection cycle and reports it as an ActionRecord whose value, unless failed,
	 * holds the temp file path for processLogging. A MetricsException, which fetchLogs raises when
	 * the collection interval has not passed or no window can be built, ends as status OK with a
	 * null value, so processLogging returns without logging rows; any other exception ends as
	 * FAIL.
	 */
	@Override
	protected ActionRecord processQuery() {
		ActionRecord value = null;
		try {
			
			HttpConfiguration metricsConfig = (HttpConfiguration)monitorConfig.getCollection();
			MonitoringParamMgmtVO monParam = metricsConfig.getMonitoringParams();
			
			
			// A missing timeout defaults to 3 seconds; the value is turned into milliseconds, e.g.
			// 5 becomes 5000, and used for both the connect and the request timeout.
			int timeout = monParam.getTimeout() == null ? 3: monParam.getTimeout();
			timeout = timeout * 1000;
			
			MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
			List<JSONObject> paramList = monitorModParam.getMonItemParams();
			
			UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(this.monitorConfig, paramList);

			
			MetricsResult response = fetchLogs(metricsMonParam, timeout, timeout);
			
			// Holds the absolute temp file path, or an empty string when fetchLogs hit an
			// unexpected error.
			String gwaDataTempFilePath = response.getResultValue();
			
			ModValueObject valueObject1 = new ModValueObject();
			valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
			valueObject1.setSndName("value");
			valueObject1.setValueType(1);
			// processLogging finds the path by looking for the value whose display flag is "1".
			valueObject1.setDisplayUsed("1");
			valueObject1.setValue(gwaDataTempFilePath);
			
			List<ModValueObject> valueList = Lists.newArrayList();
			valueList.add(valueObject1);
			
			StatusAlert statusAlertWrapper = new StatusAlert(MonitorStatus.OK, "");
			// valueList always holds the one entry added above, so the success of the fetch
			// decides the branch.
			if(response.isSuccess() && !valueList.isEmpty()){
				/* check file */
				if(StringUtils.isNotEmpty(gwaDataTempFilePath)){
					// A WARNING or CAUTION found here replaces the OK status; a file that can't be
					// read leaves it OK.
					checkFileAlerts(gwaDataTempFilePath, statusAlertWrapper);
				}
				
				/* update exec time */
				if(response.getLxtKeyList() != null && !response.getLxtKeyList().isEmpty()){
					// Last execution times are written only on success, once per content-type key
					// returned by fetchLogs.
					for (String execKey :response.getLxtKeyList()) {
						syncDataService.updateLastExecTimeByExecKey(monitorConfig.getCollection().getCollectId(),
								monitorConfig.getMonitoringDatetime(), execKey);
					}
				}
			}else{
				// alertType "2" is the same value checkFileAlerts sets for a warning row.
				this.alertType = "2";
				statusAlertWrapper.setStatus(MonitorStatus.FAIL);
			}
			
			value = new ActionRecord(statusAlertWrapper.getStatus());
			// A failed record carries no value and gets the fetch error as its reason.
			value.setValue(statusAlertWrapper.getStatus()==MonitorStatus.FAIL?null:valueList);
			value.setAlertRowContent(statusAlertWrapper.getAlertRowContent());
			value.setDecisionReason(statusAlertWrapper.getStatus()==MonitorStatus.FAIL?response.getErrorMessage():"");
			value.markMonitorEndNow();
		} catch (MetricsException e){
			this.logger.info("setting-name=" + this.monitorConfig.getCollection().getCollectName()	+ ", bsic=" 
					+ this.monitorConfig.getCollection().getCollectId() + ", msg=" + e.getMessage());
			
			// The skip case is not treated as a failure: status stays OK and the message is kept
			// as the decision reason.
			value = new ActionRecord(MonitorStatus.OK);
			value.setValue(null);
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();
		}catch(Exception e){
			this.logger.error("setting-name=" + this.monitorConfig.getCollection().getCollectName()	+ ", bsic=" 
								+ this.monitorConfig.getCollection().getCollectId() + ", msg=" + e.getMessage());
			value = new ActionRecord(MonitorStatus.FAIL);
			value.setValue(null);
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();
		}
		
		return value;
	}
	
	
	/**
	 * check file
	 * 
	 * @param dataTempFilePath 
	 * @param wrapper
	 */
	private void checkFileAlerts(String dataTempFilePath, StatusAlert wrapper) {
		// Stops at the first row that matches a warning or caution rule, so only that row becomes
		// the alert content. Warning is tested before caution on each row, so a row matching both
		// gives WARNING with alertType "2"; caution gives alertType "1". Read errors are logged
		// and leave the wrapper as it was.
		try (FileInputStream fin = new FileInputStream(new File(dataTempFilePath));
				InputStreamReader in = new InputStreamReader(fin, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(in, 80 * 1024)){
			
			String row = null; 
			boolean analysisCheck = true;
			while (analysisCheck && (row = reader.readLine()) != null) {			
				if(checkWarning(new StringBuilder().append(row).toString())){					
					wrapper.setStatus(MonitorStatus.WARNING);
					
					wrapper.setAlertRowContent(new StringBuilder().append(row).toString());
					this.alertType = "2";

					analysisCheck = false;
					// continue goes back to the loop test, which now exits because analysisCheck
					// is false.
					continue;
				}
				
				if(checkCaution(new StringBuilder().append(row).toString())){					
					wrapper.setStatus(MonitorStatus.CAUTION);
					
					wrapper.setAlertRowContent(new StringBuilder().append(row).toString());
					this.alertType = "1";

					analysisCheck = false;
				}
			}
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Time window for one content type; the constructor copies both dates, so later changes to the
	 * caller's Date objects do not move the window.
	 */
	static class DatePair {
		private Date startDate;
		private Date endDate;
		
		public DatePair(Date start, Date end) {
			this.startDate = new Date(start.getTime());
			this.endDate = new Date(end.getTime());
		}
		
		public Date getStartDate() {
			return this.startDate;
		}
		
		public Date getEndDate() {
			return this.endDate;
		}
	}
	
	
	/**
	 * 取得開始時刻を過去7日前の日付（0時）までに制限する
	 * @param startDateTimeObj 前回取得終了時刻
	 * @param endDateTimeObj 取得終了時刻
	 * @return 取得期間（開始時刻が終了時刻より後の場合はnull）
	 */
	protected DatePair clampDateRange(Date startDateTimeObj, Date endDateTimeObj){
		// Builds the request window for one content type, with the start never earlier than
		// midnight seven days before the end. Example: with an end on day D at 15:00 the floor is
		// day D−7 at 00:00; a previous end on day D−9 is raised to that floor, while one on day
		// D−2 at 10:00 is kept. Returns null when the start lies after the end or parsing fails.
		DatePair datePair = null;
		
		// Formatting to yyyy-MM-dd and parsing back drops the time of day, in the JVM default time
		// zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// startSec is 1 when the previous end time is kept, so the new window begins just after
		// it, and 0 when the floor is used, so midnight itself is included.
		int startSec = 1;
		try {
			Date tempStartTimeObj = startDateTimeObj;
			Date tempEndTimeObj = endDateTimeObj;
			
			Date sevenDaysAgoEndDate = DateUtil.getDayAgoDate(tempEndTimeObj, 7);
			sevenDaysAgoEndDate = dateFormat.parse(dateFormat.format(sevenDaysAgoEndDate));
			if (tempStartTimeObj != null) {
				if (dateFormat.parse(dateFormat.format(tempStartTimeObj)).before(sevenDaysAgoEndDate)) {
					// setTime changes the Date object passed in as startDateTimeObj, not a copy.
					tempStartTimeObj.setTime(sevenDaysAgoEndDate.getTime());
					startSec = 0;
				}
			} else {
				// With no previous end time, collection starts at the seven-day floor.
				tempStartTimeObj = sevenDaysAgoEndDate;
				startSec = 0;
			}
			
			// A start after the end leaves datePair null, which fetchLogs treats as a skip.
			if (tempStartTimeObj.getTime() > tempEndTimeObj.getTime()) {
				
			} else {
				// The shift is applied after the comparison above, so a start equal to the end
				// still produces a pair.
				Date tempStartTimeObjMinuteOneMilliSec = DateUtil.getDayAfterMilliSecond(tempStartTimeObj, startSec);
				datePair = new DatePair(tempStartTimeObjMinuteOneMilliSec, tempEndTimeObj);
			}
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
		}
		
		return datePair;
	}
	
	/**
	 * GWAから要求した監査ログを取得<br>
	 * 
	 * @param metricsMonParam 監視項目設定
	 * @param connectTimeout コネクションタイムアウト
	 * @return ログ取得結果
	 */
	protected MetricsResult fetchLogs(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
		
		
		// Writes every fetched event row into a fresh temp file and returns its path, a success
		// flag and the content-type keys whose execution time processQuery should update. Stored
		// last-collect end times advance only when the fetch succeeded and at least one row was
		// written. A MetricsException deletes the file and is rethrown; any other exception yields
		// an unsuccessful result with an empty path, and the final block deletes the file whenever
		// the result is unsuccessful.
		BufferedWriter gwaDataWriter = null;
		FileOutputStream gwaDataOutput = null;
		File gwaDataTempFile = null;
		
		Integer collectId = this.monitorConfig.getCollection().getCollectId();
		
		MetricsResult metricsResponse = new MetricsResult();
		
		String[] gwaContentTypes = metricsMonParam.getContentTypes();
		this.timeZone = metricsMonParam.getTimeRangeEnd();
		
		List<String> execKeyList = Lists.newArrayList();
		
		// toInt gives 0 for a missing or non-numeric interval; with 0 the check below only skips
		// when the monitoring time is before the stored time itself.
		int monitorIntervalSec = NumberUtils.toInt(this.monitorConfig.getCollection().getMonitorInterval());
		
		Map<String, String> contentLastTimeMap = new HashMap<String, String>();
		
		metricsResponse.setSuccess(true);
		gwaDataTempFile = this.createTempFile("gwa", "logs");
		
		Map<String, DatePair> datePairs = new HashMap<>();
		try {
			
			try {
				gwaDataOutput = new FileOutputStream(gwaDataTempFile);
				gwaDataWriter = new BufferedWriter(new OutputStreamWriter(gwaDataOutput, StandardCharsets.UTF_8));
				
				// 前回取得時刻情報取得（サービス別）
				List<LastExecTimeObject> lastExecTimeList = metricsMonParam.getLastExecTimeList(gwaContentTypes);
				// 収集間隔が経過していない場合、処理しない
				if (lastExecTimeList.stream().anyMatch(lastExecTime -> lastExecTime.getIntvUpdFlg().equals("1")
						&& this.monitorConfig.getMonitoringDatetime().before(
								DateUtil.getDayAfterSecond(lastExecTime.getLxtDate(), monitorIntervalSec)))) {
					// The whole run is skipped when any content type flagged "1" was last run less
					// than monitorIntervalSec seconds before the monitoring time; e.g. with a
					// 300-second interval and a last run at 10:00:00, a monitoring time of
					// 10:04:00 is skipped.
					throw new MetricsException("skip collecting log cause it was not enough period(of time).");
				}
				
				
				for (LastExecTimeObject lastExecTime : lastExecTimeList) {
					Date startDateTimeObj = lastExecTime.getLastCollectEndTime();
					Date endDateTimeObj = this.monitorConfig.getMonitoringDatetime();
					logger.info("setting-name=" + this.monitorConfig.getCollection().getCollectName()
							+ ", bsic=" + collectId + ", content-type=" + lastExecTime.getLxtKey()
							+ ", status=begin, start_date=" + startDateTimeObj + ", end_date=" + endDateTimeObj);
					
					// Each content type gets its own window from its own last collect end time;
					// one that can't produce a window aborts the whole run.
					DatePair datePair = this.clampDateRange(startDateTimeObj, endDateTimeObj);
					if (datePair == null) {
						String error = "skip collecting log cause it was not enough period(of time). it maybe by reboot or changed interval.";
						logger.info("setting-name=" + this.monitorConfig.getCollection().getCollectName() + ", bsic="
								+ collectId + ", err=" + error);
						throw new MetricsException(error);
					}
					
					// collectLogs looks these pairs up by content-type name, so each lxtKey must
					// equal one of the configured content types.
					datePairs.put(lastExecTime.getLxtKey(), datePair);
					
					execKeyList.add(lastExecTime.getLxtKey());
				}
				
				int logCount = 0;
				
				// A fetch error does not abort here: rows already written stay in the file until
				// the final block removes it, because success is now false.
				try {
					// ログ取得
					logCount = collectLogs(metricsMonParam, gwaContentTypes, datePairs, connectTimeout, connectRequestTimeout, contentLastTimeMap, gwaDataWriter);
				} catch (Exception e) {
					this.logger.error(e.getMessage(), e);
					
					metricsResponse.setSuccess(false);
					metricsResponse.setErrorMessage(e.getMessage());
				}
				
				logger.info("setting-name=" + this.monitorConfig.getCollection().getCollectName()
							+ ", bsic=" + collectId + ", LogCount=" + logCount + ", status=completed");
				
				metricsResponse.setResultValue(gwaDataTempFile.getAbsolutePath());
				metricsResponse.setLxtKeyList(execKeyList);
				
				// 前回取得時刻更新
				if(metricsResponse.isSuccess() && logCount > 0) {
					// Times come from contentLastTimeMap, filled by fetchActivities with the
					// newest id.time per content type in yyyy-MM-dd HH:mm:ss.SSS form.
					for (Map.Entry<String, String> entry : contentLastTimeMap.entrySet()) {
						this.syncDataService.updateLastCollectEndTimeByExecKey(collectId,
								entry.getKey(), entry.getValue());
					}
				}
			} finally {
				// Closing here, before the outer handlers run, flushes all buffered rows so the
				// file is complete when it is read or deleted.
				if(gwaDataWriter != null) gwaDataWriter.close();
				if(gwaDataOutput != null) gwaDataOutput.close();
			} 
		}catch (MetricsException e){
			FileUtils.deleteQuietly(gwaDataTempFile);
			throw e;
		} catch (Exception e) {
			
			// The message becomes the localized failure title followed by " -> " and the exception
			// text.
			String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
			errorMsg = errorMsg + " -> " + e.getMessage();
			
			this.logger.error("setting-name=" + this.monitorConfig.getCollection().getCollectName()
					+ ", bsic=" + collectId + ", status=error, msg=" + e.getMessage());
			this.logger.error(e.getMessage(), e);
			
			metricsResponse.setResultValue("");
			metricsResponse.setSuccess(false);
			metricsResponse.setErrorMessage(errorMsg);
			
			return metricsResponse;
		} finally {
			// Also covers the collectLogs error case, where the path was already set in the result
			// but the file is removed.
			if(!metricsResponse.isSuccess() && gwaDataTempFile != null && gwaDataTempFile.exists()) FileUtils.deleteQuietly(gwaDataTempFile);
		}
		
		return metricsResponse;
	}
	
	/**
	 * Queries the Reports API once per content type for the window built in fetchLogs and returns
	 * the total number of rows written. The HTTP transport, built on the proxy-aware client, is
	 * shared by all content types, while credentials and the Reports client are rebuilt for each
	 * one.
	 */
	private int collectLogs(UrlMetricsParameter metricsMonParam, String[] gwaContentTypes,
			Map<String, DatePair> datePairs, int connectTimeout, int connectRequestTimeout,
			Map<String, String> contentLastTimeMap, BufferedWriter dataWriter) throws Exception {
		
		Integer collectId = this.monitorConfig.getCollection().getCollectId();
		// Window bounds are sent in UTC, e.g. a start at 09:00 in a +09:00 zone becomes
		// 00:00:00.000Z.
		ZoneId zoneId = ZoneId.of("UTC");
		
		// The service-account key JSON and the user that the service account acts for through
		// delegation.
		String principal = (String)metricsMonParam.getOauthInfo().get("principal");
		String serviceAccountKey = (String)metricsMonParam.getOauthInfo().get("service_account_key");
		
		HttpTransport httpTransport = new ApacheHttpTransport(
				new URProxyHttpClient().createClient(metricsMonParam, connectTimeout, connectRequestTimeout));
		
		int logCount = 0;
		
		logger.info("setting-name=" + this.monitorConfig.getCollection().getCollectName()
				+ ", bsic=" + collectId + ", status=" + "start");
		
		for (String gwaContentType : gwaContentTypes) {
			
			DatePair datePair = datePairs.get(gwaContentType);
			
			String startTime = DateUtil.formatTimeZoneDate(datePair.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSX", zoneId.getId());
			String endTime = DateUtil.formatTimeZoneDate(datePair.getEndDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSX", zoneId.getId());

			ByteArrayInputStream inputStream = new ByteArrayInputStream(serviceAccountKey.getBytes());

			// The credentials are limited to the read-only audit reports scope and act on behalf
			// of the principal.
			GoogleCredentials credentials = GoogleCredentials.fromStream(inputStream)
					.createScoped(Collections.singleton("https://www.googleapis.com/auth/admin.reports.audit.readonly"))
					.createDelegated(principal);
			
			HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credentials);
			// Each request gets both timeouts in milliseconds before the credentials adapter adds
			// its authorization header.
			HttpRequestInitializer initializer = new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) throws IOException {
					request.setConnectTimeout(connectTimeout);
					request.setReadTimeout(connectRequestTimeout);

					credentialsAdapter.initialize(request);
				}
			};
			JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
			Reports reportsService = new Reports.Builder(httpTransport, jsonFactory, initializer)
					.setApplicationName("Google Workspace Logs:" + gwaContentType).build();

			// userKey "all" asks for every user's activity in the given application (the content
			// type), up to 1000 items per page.
			Reports.Activities.List request = reportsService.activities().list("all", gwaContentType).setMaxResults(1000)
					.setStartTime(startTime).setEndTime(endTime);

			logCount += fetchActivities(request, gwaContentType, contentLastTimeMap, zoneId, dataWriter, credentials);
		}
		
		return logCount;
	}
	
	/**
	 * Follows nextPageToken page by page, writing each page's rows to the file as soon as it is
	 * processed, and returns the number of rows written, which counts split events rather than
	 * activities. Example: a page with two activities, one of them having three events, writes
	 * four rows.
	 */
	private int fetchActivities(Reports.Activities.List request, String contentType, Map<String, String> contentLastTimeMap,
			ZoneId zoneId, BufferedWriter dataWriter, GoogleCredentials credentials) throws Exception {
		String nextPageToken = "";
		String tempTime = "";
		
		int logCount = 0;
		
		for (boolean shouldContinue = true; shouldContinue;) {
			
			JSONArray dataArray = new JSONArray();
			
			if (StringUtils.isNotEmpty(nextPageToken)) {
				request.setPageToken(nextPageToken);
			}
			
			Activities activities = request.execute();
			// A response without an items key ends paging.
			if (activities == null || activities.size() <= 0 || !activities.containsKey("items")) {
				break;
			}
			for (Activity activity : activities.getItems()) {
				// toString of the parsed activity gives its JSON text, which json-simple turns
				// into a map for splitting.
				String content = activity.toString();
				
				JSONObject js = (JSONObject) jsonParser4.parse(content);
				
				String targetTime = activity.getId().get("time").toString();
				String time = DateUtil.convertToTargetFormatDateStringByPattern(
						targetTime,
						"yyyy-MM-dd'T'HH:mm:ss.SSSX",
						"yyyy-MM-dd HH:mm:ss.SSS");
				// The converted times share one fixed-width pattern, so string comparison follows
				// time order; a positive compareTo means this time is later than the newest seen,
				// and the starting empty string loses to any time.
				if (StringUtils.isNotEmpty(time) && time.compareTo("" + tempTime) >= 1) {
					contentLastTimeMap.put(contentType, time);
					tempTime = time;
				}
				
				this.splitEvents(dataArray, js);
			}
			
			// Paging stops unless the response carries a nextPageToken, which the next iteration
			// sets on the same request.
			shouldContinue = false;
			if (activities.containsKey("nextPageToken")) {
				nextPageToken = activities.getNextPageToken();
				/* 次ページが存在する場合 */
				shouldContinue = true;
			}
			
			this.writeRows(dataWriter, dataArray);
			logCount += dataArray.size();
		}
		
		return logCount;
	}
	
	/**
	 * Adds an activity as one row, or as one row per event when its events array holds more than
	 * one, each row being a copy of the activity with events reduced to that single event.
	 * Example: events [a, b] gives two rows with events [a] and [b]; zero or one event keeps the
	 * activity unchanged.
	 */
	private void splitEvents(JSONArray dataArray, JSONObject js) {

		if (js.containsKey("events")) {
			
			/* eventsの配下に複数のログが存在する場合、データを分けてログを出力する */
			
			JSONArray eventsJs = (JSONArray) js.get("events");
			if(eventsJs.size() > 1) {
				for (Object event : eventsJs) {
					JSONArray eventJsonArray = new JSONArray();
					JSONObject eventJson = (JSONObject) event;
					
					// new JSONObject(js) copies the top-level map, so replacing events here does
					// not change js or the other rows.
					JSONObject newJs = new JSONObject(js);
					eventJsonArray.add(eventJson);
					newJs.put("events", eventJsonArray);
					
					dataArray.add(newJs);
				}
			} else {
				dataArray.add(js);
			}
			
			
		} else {
			dataArray.add(js);
		}
	}
	
	/**
	 * データを1行ずつJSON文字列で書き出す
	 * 
	 * @param gwaDataWriter 
	 * @param dataArray 
	 * @throws IOException
	 */
	private void writeRows(BufferedWriter gwaDataWriter, JSONArray dataArray) throws IOException {
		// Each row becomes one line of JSON, so writeLogEvents and checkFileAlerts can read it
		// back line by line; the flush after each page puts that page's rows in the file before
		// the next request.
		if (dataArray == null || dataArray.isEmpty()) {
			return;
		}

		for (int index = 0; index < dataArray.size(); index++) {
			JSONObject row = (JSONObject) dataArray.get(index);

			gwaDataWriter.write(row.toJSONString());
			gwaDataWriter.newLine();
		}

		gwaDataWriter.flush();
	}
	
	/**
	 * ログを時刻順に並び変える
	 * 
	 * @param dataArray
	 * @throws IOException
	 */
	private void sortLogsByTime(List<String> dataArray) throws IOException
	{
		// Orders rows by the text of id.time in ascending order, which matches time order while
		// all values share one format and offset. A row that cannot be parsed or lacks id.time
		// makes the comparator return 1.
		if (dataArray == null || dataArray.isEmpty()) {
			return;
		}

		Collections.sort(dataArray, (object1, object2) -> {
			try {
				ObjectMapper objectMapper = new ObjectMapper();

				JsonNode arrayNode1 = objectMapper.readTree(object1);

				JsonNode arrayNode2 = objectMapper.readTree(object2);

				String s1 = arrayNode1.get("id").get("time").asText();

				String s2 = arrayNode2.get("id").get("time").asText();

				if (s1 == null || s2 == null) {
					return 1;
				}

				return s1.compareTo(s2);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return 1;
			}
		});
	}
	
	/**
	 * Turns the ActionRecord into monitor events. When the acquire status is FAIL or unknown, a
	 * single status event goes to the mlog and the handlers, and the method ends. Otherwise each
	 * row of the temp file becomes its own event through writeLogEvents, and a summary event
	 * carrying the count goes to the handlers.
	 */
	@Override
	public void processLogging(ActionResult result) {
		ActionRecord value = result.getAction();
		
		int collectId = this.monitorConfig.getCollection().getCollectId();
		
		String monModId = this.monitorConfig.getCollection().getMonitoringParams().getMonModId();
		String analyType = this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		
		String val = null;
		JSONArray observeArray = new JSONArray();
		
		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();
		
		MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager((Integer)collectId).getCurrentAlertStatus();
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager((Integer)collectId).getCurrentStatus();
		
		// Event dates are shifted by the offset saved in timeZone during fetchLogs.
		Date overwriteMonitorDate = DateUtil.convertDateByTimeZoneOffset(
				this.monitorConfig.getMonitoringDatetime(), this.timeZone, "yyyy-MM-dd HH:mm:ss");
		
		if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
			val = String.format("status=%s", currentAlertStatus.getValue());

			MonitorResult event = this.createEvent(currentAcquireStatus, value.getMonitorStart(), value.getMonitorEnd(),
					val, "", value.getDecisionReason(), retryValList, retryStatusList);
			event.setMonitorDate(overwriteMonitorDate);
			
			/* write event to mlog */
			MonitorLogWriter.getInstance().writeEvent(event);
			
			/* write event to hlog, and write a block of alert log */
			this.handleEvent(this.eventHandlers, event);
			
			return;
		}
		
		AbstractMonitor.AnalysisParams analysisObj = this.getAnalysisValueAndCondition(analyType);
		
		List<ModValueObject> valueList = (List<ModValueObject>)value.getValue();
		// A null value means the run failed or was skipped, so no rows or summary are written.
		if (valueList == null) {
			return;
		}

		/* ログファイルパスの取得 */
		String gwaDataTempFilePath = null;
		// Takes the first value whose display flag is "1", the one processQuery fills with the
		// file path.
		for (ModValueObject obj : valueList) {
			
			if (obj.getDisplayUsed().equals("1")) {
				gwaDataTempFilePath = obj.getValue();
				break;
			}
		}
		
		String error = "";
		int rowCount = 0;
		if (StringUtils.isNotEmpty(gwaDataTempFilePath)) {
			rowCount = this.writeLogEvents(gwaDataTempFilePath, currentAlertStatus, value, retryValList, retryStatusList,
					analysisObj, observeArray);
		}
		
		val = new StringBuilder().append("").append(rowCount).toString();
		this.logger.info("bsid=" + this.monitorConfig.getCollection().getCollectId() + ", Google Workspace Audit Log count:" + val);	
		
		// Example: 12 rows give the message {"count":12} and the value "12"; the count also goes
		// into reserved, where LogEventHandler reads it back for the alert log.
		String msg = "{\"count\":" + rowCount + "}";
		
		MonitorResult event = this.createEvent(value.getStatus(), value.getMonitorStart(), value.getMonitorEnd(), 
				msg, val, error, retryValList, retryStatusList);
		
		event.setMonitorModuleId(monModId);
		event.setObserved(observeArray.toJSONString());
		event.setAnalysis(analysisObj.getConditionArray().toJSONString());
		
		/* 件数を格納しておく */
		event.setReserved("" + rowCount);
		event.setMonitorDate(overwriteMonitorDate);
		
		/* write event to hlog, and write a block of alert log */
		this.handleEvent(this.eventHandlers, event);	
	}
	
	/**
	 * 一時ファイルのログを時刻順に並べ、1行ずつイベントとして出力する<br>
	 * 処理後、一時ファイルは削除する
	 * 
	 * @return 読み込み件数
	 */
	private int writeLogEvents(String gwaDataTempFilePath, MonitorStatus currentAlertStatus, ActionRecord value,
			List<String> retryValList, List<MonitorStatus> retryStatusList, AbstractMonitor.AnalysisParams analysisObj,
			JSONArray observeArray) {
		// Reads the whole file into memory before sorting, so all rows of one run are held at
		// once. rowCount counts every line, including "{}" rows that are skipped below. Each
		// remaining row goes to the collect log and then, through updateEventTime, to the monitor
		// log; the file is deleted in every case, and on error the count of lines read so far is
		// returned.
		String monitorModId = this.monitorConfig.getCollection().getMonitoringParams().getMonModId();
		
		int rowCount = 0;
		List<String> logList = Lists.newArrayList();
		
		try (FileInputStream fin = new FileInputStream(new File(gwaDataTempFilePath));
			InputStreamReader in = new InputStreamReader(fin, StandardCharsets.UTF_8);
			BufferedReader reader = new BufferedReader(in, 8000 * 1024)){
			
			String row = null;
			
			// rowCount is incremented after the end-of-file check, so only lines read are
			// counted. A file of 5 lines returns 5, and an empty file returns 0.
			while (true) {
				row = reader.readLine();
				if (row == null) {
					break;
				}
				rowCount++;
				
				logList.add(row);
			}
			
			this.sortLogsByTime(logList);
			
			for (String logData : logList) {
				if (logData.equals("{}")) {
					continue;
				}
				MonitorResult event = this.createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(),
						logData, logData, "", retryValList, retryStatusList);
				
				event.setMonitorModuleId(monitorModId);
				event.setObserved(observeArray.toJSONString());
				event.setAnalysis(analysisObj.getConditionArray().toJSONString());
				
				/* CollectLogに出力 */
				CollectRecord collectEventItem = new CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());
				// The collect record takes the date set by createEvent, since updateEventTime
				// replaces it with the row's own time only afterwards.
				collectEventItem.setStartTime(event.getMonitorDate());
				collectEventItem.setEndTime(event.getMonitorDate());
				CollectLogWriter.getInstance().writeEvent(collectEventItem);
				updateEventTime(event, logData);
			}
		}
		catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return rowCount;
		} finally {
			FileUtils.deleteQuietly(new File(gwaDataTempFilePath));
		}
		
		return rowCount;
	}
	
	/**
	 * Builds the acquire alert with empty alert values, passes it to the common acquire alert
	 * handling, then sets the error message from the result.
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
		String collectName = this.getCollectName();
		
		AlertRecord alertObject = createAlertObject(result);
		alertObject.setAlertValue("");
		alertObject.setAlertValueForDisplay("");
		Map<String, String> messageMap = buildMessageMap(collectName);
		this.commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
		
		setErrorMessage(result);
	}
	
	/**
	 * Monitor alerts keep the computed alert value unless the current alert status is OK, in which
	 * case the values are blanked before the common handling.
	 */
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
		String collectName = this.getCollectName();
		
		AlertRecord alertObject = createAlertObject(result);
		
		MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();
		if (currentAlertStatus == MonitorStatus.OK) {
			alertObject.setAlertValue("");
			alertObject.setAlertValueForDisplay("");
		}
		
		Map<String, String> messageMap = buildMessageMap(collectName);
		this.commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, this.alertWarningDecisionStat, messageMap);
		
		setErrorMessage(result);
	}
	
	
	/**
	 * Only reserves a unique path under the home temp directory, e.g. gwa-<uuid>-logs; the file
	 * itself is created when fetchLogs opens it for writing. The class lock keeps directory
	 * creation from running in parallel across instances.
	 */
	protected File createTempFile(String prefix, String suffix) {
		File result = null;
		synchronized (GoogleWorkspaceLogMonitor.class) {
			File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp");
			
			if(!tmpDir.exists()) tmpDir.mkdirs();
			String tmpDirName = tmpDir.getAbsolutePath();
			
			result = new File(tmpDirName, new StringBuilder().append(prefix).append("-").append(UUID.randomUUID().toString()).append("-").append(suffix).toString());

		}

		return result;

	}

	/**
	 * Sets the event date from the row's id.time, shifted by the timeZone offset, then writes the
	 * event to the monitor log. If the row has no usable time, a warning is logged and the event
	 * keeps its existing date but is still written.
	 */
	private void updateEventTime(MonitorResult event, String row) {
		JSONObject rowObj = null;

		try {
			rowObj = (JSONObject) this.jsonParser4.parse(row);
			
			JSONObject idObj = (JSONObject) rowObj.get("id");
			
			String time = (String)idObj.get("time");
			String creationTime = DateUtil.convertDateOffset(time, timeZone, "yyyy-MM-dd HH:mm:ss");
			event.setMonitorDate(DateUtil.stringToDate(creationTime, "yyyy-MM-dd HH:mm:ss"));
		} catch (Exception e) {
			
			if (rowObj != null) {
				this.logger.warn(new StringBuilder().append(e.getMessage()).append(", row => ").append(rowObj.toString()).toString());
			} else {
				this.logger.warn(e.getMessage());
			}
		}
		
		MonitorLogWriter.getInstance().writeEvent(event);
	}
	
}
