/*
 * Pulls Box admin-log events through the Box API for one monitoring run, spools them to a
 * temporary file, and later turns each stored row into a monitor event. processQuery reads the
 * timeout and item parameters, then calls collectBoxLogs, which checks the collection interval,
 * builds a date window with buildDateRange and pages through the events endpoint in fetchBoxLogs,
 * writing one JSON object per line. The file path is passed on as the single result value, and
 * scanFileForAlerts checks the file for the first warning or caution row. processLogging reads the
 * same path back, emitEventsFromFile writes one event per row and deletes the file. The timeZone
 * and lastEventTime fields are set during collection and read during logging, so collection must
 * run first.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.box.sdk.BoxCCGAPIConnection;
import com.box.sdk.BoxJSONRequest;
import com.box.sdk.BoxJSONResponse;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.StatusAlert;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BoxLogCollector extends MetricsCollector {
	/**
	 * Shared parser that saveRowEvent uses to read each stored row back into a JSON object.
	 */
	private JSONParser jsonParser3 = new JSONParser();
	
	// Time zone of the monitored data
	private String timeZone = null;
	
	// Last time stamp
	private Date lastEventTime = null;

	/**
	 * Handler that createEventHandler registers: it writes the event through HlogWriter and then
	 * logs it with a count taken from the event's reserved field.
	 */
	class BoxLogEventHandler extends LoggingMonitorHandler {

		@Override
		public void handleEvent2(MonitorResult event) {
			HlogWriter.getInstance().writeEvent(event);
			// processLogging stores the row count in reserved, so "42" gives 42; a null or
			// non-numeric value gives 0 instead of throwing.
			int logCount = NumberUtils.toInt(event.getReserved(), 0);
			this.writeLogWithCount(event.getMessage(), event.getResultDetail(), logCount, event.getAnalysisCond(), event.getStatus(), event.getError());
		}
	}

	public BoxLogCollector(MonitorConfiguration configuration) {
		super(configuration);
		// Replaces the inherited logger so messages from this collector are tagged with this
		// class.
		logger = LogManager.getLogger(BoxLogCollector.class);
	}

	@Override
	protected List<MonitorHandler> createEventHandler() {
		// Exactly one handler is registered, so every event passed to handleEvent goes only
		// through BoxLogEventHandler.
		List<MonitorHandler> eventHandlers = new ArrayList<>();
		MonitorHandler eventHandler = new BoxLogEventHandler();
		eventHandlers.add(eventHandler);
		return eventHandlers;
	}

	@Override
	protected ActionRecord processQuery() {
		try {
			HttpConfiguration metricsConfig = (HttpConfiguration)monitorConfig.getCollection();
			MonitoringParamMgmtVO monParam = metricsConfig.getMonitoringParams();

			// set timeout
			int timeout = monParam.getTimeout() == null ? 3 : monParam.getTimeout();
			// An unset timeout defaults to 3 seconds, so 3 becomes 3000 ms; the same value serves
			// as both the connect and the read timeout.
			timeout = timeout * 1000; // It will be converted into millisecond by *1000

			MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
			List<JSONObject> paramList = monitorModParam.getMonItemParams();

			UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);
			// collectBoxLogs throws MetricsException when the interval has not elapsed or the
			// window is empty; that case is caught below and reported as OK with no value.
			MetricsResult response = collectBoxLogs(metricsMonParam, timeout, timeout);

			// Absolute path of the temp file holding one JSON row per event; it stays null when
			// collection failed.
			String boxDataTempFilePath = response.getResultValue();

			ModValueObject valueObject1 = new ModValueObject();
			valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
			valueObject1.setSndName("value");
			valueObject1.setValueType(1);
			valueObject1.setDisplayUsed("1");

			valueObject1.setValue(boxDataTempFilePath);

			// Add object
			List<ModValueObject> valueList = Lists.<ModValueObject>newArrayList();
			valueList.add(valueObject1);

			StatusAlert statusAlertWrapper = new StatusAlert(MonitorStatus.OK, "");

			// Check data
			if (!(response.isSuccess() && !valueList.isEmpty())) {
				// Error occurs
				alertType = "2";
				// On failure the value list is withheld and the response error becomes the
				// decision reason further down.
				statusAlertWrapper.setStatus(MonitorStatus.FAIL);
			} else {
				// Check alert
				if (StringUtils.isNotEmpty(boxDataTempFilePath)) {
					// The scan only reads the file. It is deleted later by emitEventsFromFile
					// during processLogging.
					this.scanFileForAlerts(boxDataTempFilePath, statusAlertWrapper);
				}
				// The run's monitoring time is recorded as the last execution time only on the
				// success path.
				syncDataService.updateLastExecTime(monitorConfig.getCollection().getCollectId(), monitorConfig.getMonitoringDatetime(), "");
			}

			// Set member
			ActionRecord value = new ActionRecord(statusAlertWrapper.getStatus());
			// With a null value, processLogging returns before emitting row events.
			value.setValue((statusAlertWrapper.getStatus() == MonitorStatus.FAIL) ? null : valueList);
			value.setAlertRowContent(statusAlertWrapper.getAlertRowContent());
			value.setDecisionReason((statusAlertWrapper.getStatus() == MonitorStatus.FAIL) ? response.getErrorMessage() : "");
			value.markMonitorEndNow();

			return value;

		} catch (MetricsException e) {
			// Skip conditions are logged at info level and end as OK with a null value, so no row
			// events follow.
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", msg=" + e.getMessage());
			// Create parameter and result
			ActionRecord value = new ActionRecord(MonitorStatus.OK);
			value.setValue(null);
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();

			return value;
		} catch (Exception e) {
			// Any other error ends as FAIL, and processLogging then takes its acquire-failure
			// branch.
			logger.error("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", msg=" + e.getMessage());
			// Create parameter and result
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			value.setValue(null);
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();

			return value;
		}
	}

	/**
	 * Reads the temp file line by line and stops at the first row that matches an analysis
	 * condition. The warning check runs before the caution check, so a row that matches both
	 * counts as a warning with alertType "2"; a caution sets "1". If no row matches, the wrapper
	 * keeps its OK status. A read error is logged and leaves the status unchanged.
	 */
	private void scanFileForAlerts(String dataTempFilePath, StatusAlert wrapper) {
		String row;
		
		try (
			FileInputStream fin = new FileInputStream(new File(dataTempFilePath));
			InputStreamReader in = new InputStreamReader(fin, StandardCharsets.UTF_8);
			BufferedReader reader = new BufferedReader(in, 80 * 1024);		
			) {
				row = null;
				boolean analysisCheck = true;

				// The flag ends the loop on the first match; reaching the end of the file ends it
				// through the break below.
				while(analysisCheck) {
					row = reader.readLine();
					if (row != null) {

						// 監視分析
						if (this.checkWarning(row + "")) {
							// Set Warning
							wrapper.setStatus(MonitorStatus.WARNING);
							wrapper.setAlertRowContent(row + "");
							alertType = "2";
							analysisCheck = false;

						} else if (this.checkCaution(row + "")) {
							// Set Caution
							wrapper.setStatus(MonitorStatus.CAUTION);
							wrapper.setAlertRowContent(row + "");
							alertType = "1";
							analysisCheck = false;

						}						
					} else {
						break;
					}
				}
			}	catch (Exception e) {
				logger.error(e.getMessage(), e);
		}
	}


	/**
	 * Date pair built from copies of the given dates, so later changes to the caller's Date
	 * objects do not alter the range.
	 */
	static class DateRange {

		private Date start;

		private Date end;

		public DateRange(Date startDate, Date endDate) {
			this.start = new Date(startDate.getTime());
			this.end = new Date(endDate.getTime());
		}

		public Date getStart() {
			return start;
		}

		public Date getEnd() {
			return end;
		}
	}

	/**
	 * Clamps the start to no earlier than midnight seven days before the end day. Example: with
	 * the end on day D at 10:15, a start of D-10 08:00 becomes D-7 00:00:00 (startSec 0). A start
	 * of D-2 08:00 is kept and moved forward one second to D-2 08:00:01, past the previous
	 * collection end. A null start also gives D-7 00:00:00. Returns null when the start lies after
	 * the end or a parse fails.
	 */
	protected DateRange buildDateRange(Date startDateTimeObj, Date endDateTimeObj) {

		DateRange datePair = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Start time from 0:00 or real time
		int startSec = 1;

		try {
			Date tempStartTimeObj = startDateTimeObj;
			Date tempEndTimeObj = endDateTimeObj;

			Date sevenDaysAgoEndDate = DateUtil.getDayAgoDate(tempEndTimeObj, 7);	
			// Formatting and parsing with a date-only pattern cuts the time to midnight in the
			// default time zone.
			sevenDaysAgoEndDate = dateFormat.parse(dateFormat.format(sevenDaysAgoEndDate));

			if (tempStartTimeObj != null) {
				if (dateFormat.parse(dateFormat.format(tempStartTimeObj)).before(sevenDaysAgoEndDate)) {
					tempStartTimeObj.setTime(sevenDaysAgoEndDate.getTime());
					startSec = 0;
				}
			} else {
				tempStartTimeObj = sevenDaysAgoEndDate;
				startSec = 0;
			}

			// A start later than the end leaves datePair null, and the caller treats that as a
			// skip.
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
	 * Fetches the Box admin logs since the last collect end time into a
	 * temporary file and returns its path.
	 */
	protected MetricsResult collectBoxLogs(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {

		// Runs the interval check, builds the window, fetches into the temp file and returns the
		// path. Skips are rethrown as MetricsException, and other errors come back as an
		// unsuccessful result.
		Integer collectId = monitorConfig.getCollection().getCollectId();
		
		MetricsResult metricsResponse = new MetricsResult();
		metricsResponse.setSuccess(true);

		// Temp file for the data rows, may become large.
		File boxDataTempFile = createTempFile("box", "logs");

		List<String> dataArray = new ArrayList<>();
		String errMessage;
		// A missing or non-numeric interval becomes 0 seconds, which lets any time pass the period
		// check.
		int monitorIntervalSec = NumberUtils.toInt(monitorConfig.getCollection().getMonitorInterval());
		int logCount = 0;

		try (FileOutputStream boxDataOutput = new FileOutputStream(boxDataTempFile);
			BufferedWriter boxDataWriter = new BufferedWriter(new OutputStreamWriter(boxDataOutput, StandardCharsets.UTF_8))) {
			
			LastExecTimeObject lastExecTime = metricsMonParam.getLastExecTimeOrNew();

			// The period check runs only when the flag is "1". Example: last execution 10:00 and
			// interval 300 give a check time of 10:05, so a run at 10:03 is skipped.
			if(lastExecTime.getIntvUpdFlg().equals("1")) {
				// Check process period
				Date checkDate = DateUtil.getDayAfterSecond(lastExecTime.getLxtDate(), monitorIntervalSec);
				if(monitorConfig.getMonitoringDatetime().before(checkDate)) {
					errMessage = "skip collecting log cause it was not enough period(of time).";
					throw new MetricsException(errMessage);
				}
			} 

			// The previous run's last event time is the window start; a null start gives the
			// seven-day window in buildDateRange.
			Date startDateTimeObj = lastExecTime.getLastCollectEndTime();
			Date endDateTimeObj = monitorConfig.getMonitoringDatetime();

			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + collectId + ", status=begin, start_date=" + startDateTimeObj + ", end_date=" + endDateTimeObj);
			
			// TimeZone
			timeZone = metricsMonParam.getTimeRangeEnd();

			// Build start and end date
			DateRange datePair = buildDateRange(startDateTimeObj, endDateTimeObj);

			// A null window means the start is after the end.
			if(datePair == null) {
				errMessage = "skip collecting log cause it was not enough period(of time). it maybe by reboot or changed interval.";
				logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + collectId + ", err=" + errMessage);
				throw new MetricsException(errMessage);
			}

			// Returns the sum of the chunk_size values from every page that was read.
			logCount = this.fetchBoxLogs(metricsMonParam, datePair, connectTimeout, connectRequestTimeout, boxDataWriter);

			// After this, when events arrived, the creation time of the last event read becomes
			// the next run's start, which buildDateRange then moves forward by one second.
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + collectId + ", LogCount=" + logCount + ", status=completed");

			// We have file with temp data
			metricsResponse.setResultValue(boxDataTempFile.getAbsolutePath());

			// Save lxtime, when got some rows and success
			if (metricsResponse.isSuccess() && logCount > 0) {

				// Update with last event time
				syncDataService.updateLastCollectEndTime(collectId, DateUtil.formatDate(lastEventTime, "yyyy-MM-dd HH:mm:ss"));

			}

		} catch (MetricsException e) {
			// Leave this
			FileUtils.deleteQuietly(boxDataTempFile);
			// A skip leaves success true, so the finally block would keep the file; it is deleted
			// here before rethrowing to processQuery.
			throw e;
			
		} catch (Exception e) {
			// Unexpected errors become an unsuccessful result with a localized prefix, and the
			// finally block removes the partial file.
			errMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");			
			errMessage = errMessage + " -> " + e.getMessage();
			logger.error(e.getMessage(), e);

			metricsResponse.setSuccess(false);
			metricsResponse.setErrorMessage(errMessage);
			return metricsResponse;

		} finally {
			// This block deletes the temp file only on failure. A MetricsException leaves success
			// set to true, so its file is deleted in the catch above instead.
			if (!metricsResponse.isSuccess()) {
				// The file may not exist yet if opening the output stream failed.
				if (null != boxDataTempFile && boxDataTempFile.exists()) {
					FileUtils.deleteQuietly(boxDataTempFile);
				}
			}
		}

		// On success the caller gets the path and owns the file from here on.
		return metricsResponse;
	}

	/**
	 * Opens a client-credentials Box connection for the configured subject, applies the timeouts
	 * and an optional authenticated HTTP proxy, then requests admin_logs pages between the two UTC
	 * times. Each page's entries are written to the file at once. The loop ends when a page
	 * reports chunk_size 0 or less, or when lastEventTime reaches the end of the range. The token
	 * is refreshed every 1,800,000 ms (30 × 60 × 1000).
	 */
	private int fetchBoxLogs(UrlMetricsParameter metricsMonParam, DateRange datePair, int connectTimeout, int connectRequestTimeout, BufferedWriter boxDataWriter) throws Exception {
		ZoneId zoneId = ZoneId.of("UTC");

		// Get Authentication info from metricsMonParam
		String clientID = (String) metricsMonParam.getOauthInfo().get("client_id");
		String clientSecret = (String) metricsMonParam.getOauthInfo().get("client_secret");
		String boxSubjectId = (String) metricsMonParam.getOauthInfo().get("box_subject_id");

		String position = "";
		int chunkSize = 0;
		int logCount = 0;

		// Initialize last authentication time
		long refrashStartTime = System.currentTimeMillis();
		// Authentication refresh interval (30 minutes)
		long refrashTime = 1800000;
		// Both ends are rendered in UTC; the X pattern prints a zero offset as "Z".
		String startTime = DateUtil.formatTimeZoneDate(datePair.getStart(), "yyyy-MM-dd'T'HH:mm:ssX", zoneId.getId());
		String endTime = DateUtil.formatTimeZoneDate(datePair.getEnd(), "yyyy-MM-dd'T'HH:mm:ssX", zoneId.getId());

		// Set authentication of OAuth
		BoxCCGAPIConnection api = BoxCCGAPIConnection.applicationServiceAccountConnection(clientID, clientSecret, boxSubjectId);

		// Set timeout
		api.setConnectTimeout(connectTimeout);
		// Both values arrive in milliseconds from processQuery.
		api.setReadTimeout(connectRequestTimeout);

		// Set proxy if used
		if (metricsMonParam.isProxyRequired()) {
			// The proxy host and port come from the monitoring parameters, with basic credentials
			// added on demand below.
			Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(metricsMonParam.getProxyServerIp(), metricsMonParam.getProxyServerPort()));
			api.setProxy(proxy);

			api.setProxyAuthenticator(new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					// If the failed request already carried Proxy-Authorization, the credentials
					// were rejected; throwing stops OkHttp from retrying the same credentials
					// again and again.
					if (response.request().header("Proxy-Authorization") != null) {
						// Request failure
						throw new IOException("[BOX]Proxy authentication failed.");
					}

					String credential = Credentials.basic(metricsMonParam.getProxyId(), metricsMonParam.getProxyPassword());
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				}
			});
		}

		// Get stream_type is admin_logs
		if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
			// Each page returns at most 500 events, and the time bounds stay fixed across pages.
			String urlString = "https://api.Box.com/2.0/events?stream_type=admin_logs&limit=500&created_after="
					+ startTime + "&created_before=" + endTime;

			// lastEventTime is null before the first page, so at least one request is made
			// whenever it starts null.
			while (true) {
				// Continue until the last event time reaches the end of the range
				if (lastEventTime == null) {
					
				} else if (datePair.getEnd().after(lastEventTime)) {

				} else {
					break;
				}
				
				List<String> dataArray = Lists.newArrayList();

				// Set url with next_stream_position parameter
				StringBuilder urlBuilder = new StringBuilder(urlString);

				if (!StringUtils.isEmpty(position)) {
					// Each next request resumes from the position returned by the previous page.
					urlBuilder.append("&stream_position=" + position);
				}

				// Check authentication expired, if after thirty minutes, call refresh
				long currentTime = System.currentTimeMillis();
				// The refresh is checked before each request, so a long paging run keeps a valid
				// token.
				if ((currentTime - refrashStartTime) >= refrashTime) {
					api.refresh();
					refrashStartTime = currentTime;
				}

				URL url = new URL(urlBuilder.toString());
				BoxJSONRequest apiRequest = new BoxJSONRequest(api, url, "GET");

				try (BoxJSONResponse response = apiRequest.send();) {

					JsonObject responseJSON = response.getJsonObject();

					// A missing chunk_size field makes this call throw, which fails the whole
					// collection.
					chunkSize = responseJSON.get("chunk_size").asInt();

					if (chunkSize <= 0) {
						break;
					}

					JsonArray entries = responseJSON.get("entries").asArray();
					JsonValue nextStreamPosition = responseJSON.get("next_stream_position");

					// The position may come back as a JSON string or a number; a number keeps its
					// JSON text form.
					position = nextStreamPosition.isString() ? nextStreamPosition.asString() : nextStreamPosition.toString();
					logCount += chunkSize;
					// parseEntries also moves lastEventTime forward, which drives the loop exit
					// check above.
					this.parseEntries(dataArray, entries, zoneId);
					// Write the data
					writeRows(boxDataWriter, dataArray);
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return logCount;
	}

	/**
	 * For each object entry, converts created_at to UTC and parses it into lastEventTime, then
	 * keeps the raw JSON text. lastEventTime therefore ends as the time of the last entry in the
	 * page.
	 */
	private void parseEntries(List<String> dataArray, JsonArray entries, ZoneId zoneId) throws Exception {
		for (JsonValue entry : entries) {
			JsonObject js = entry.asObject();
			if (js != null) {
					String time = js.get("created_at").asString();
					String convertTime = DateUtil.convertDateOffsetByZoneId(time, zoneId,
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					lastEventTime = DateUtil.stringToDate(convertTime,
							"yyyy-MM-dd'T'HH:mm:ss.SSSX");
					// Keep the raw entry
					dataArray.add(js.toString());
			}
		}
	}

	/**
	 * Writes each row on its own line and flushes once per page, so each page is on disk before
	 * the next request.
	 */
	private void writeRows(BufferedWriter boxDataWriter, List<String> dataArray) throws IOException {
			if(dataArray == null || dataArray.isEmpty()) {
				return;
			}
			for(int i = 0; i < dataArray.size(); i++) {
				String row = (String)dataArray.get(i).toString();
      			boxDataWriter.write(row);
			  	boxDataWriter.newLine(); // We add newline...
			}		
			boxDataWriter.flush();
	}

	/**
	 * Emits a single failure event when acquisition failed or its status is unknown. Otherwise it
	 * emits one event per stored row, followed by a summary event with the row count. All events
	 * are dated with the monitoring time shifted by the collected time zone.
	 */
	@Override
	public void processLogging(ActionResult result) {
		ActionRecord value = result.getAction();
		
		// Module Id
		int collectId = monitorConfig.getCollection().getCollectId();
		String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
		String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		JSONArray observeArray = new JSONArray();
		final List<String> retryValList = Lists.newArrayList();
		final List<MonitorStatus> retryStatusList = Lists.newArrayList();

		MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
		// timeZone is the value stored by collectBoxLogs during this run's collection.
		Date overwriteMonitorDate = DateUtil.convertDateByTimeZoneOffset(monitorConfig.getMonitoringDatetime(), timeZone, "yyyy-MM-dd HH:mm:ss");
		
		// Acquire failed or unknown
		if (!(currentAcquireStatus != MonitorStatus.FAIL && currentAcquireStatus != null)) {
			// The failure event reports the current alert status, with the decision reason as its
			// error text.
			String message = "status=" + currentAlertStatus.getValue();

			MonitorResult event = createEvent(currentAcquireStatus, value.getMonitorStart(),
					value.getMonitorEnd(), message, "", value.getDecisionReason(), retryValList, retryStatusList);

			event.setMonitorDate(overwriteMonitorDate);
			
			// The failure event goes to MonitorLogWriter directly as well as through the handlers.
			MonitorLogWriter.getInstance().writeEvent(event);
			handleEvent(eventHandlers, event);
			
			return;
		}
			
		// Get analysis parameter and value
		AbstractMonitor.AnalysisParams analysisObj = this.getAnalysisValueAndCondition(analyType);
		
		List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();
		// A null value means a skip or a failure, so no row or summary events are produced.
		if (valueList == null) {
			return;
		}
		
		String boxDataTempFilePath = null;		
		// The first value with display flag "1" carries the temp file path set in processQuery.
		for(ModValueObject obj : valueList) {
			if(obj.getDisplayUsed().equals("1")) {
				// temp file location
				boxDataTempFilePath = obj.getValue();
				break;
			}
		}

		String error = "";
		int rowCount = 0;
		
		if(StringUtils.isNotEmpty(boxDataTempFilePath)) {
			// Emits the row events and deletes the file; the count includes every line read.
			rowCount = this.emitEventsFromFile(boxDataTempFilePath, currentAlertStatus, value, retryValList, retryStatusList, analysisObj, observeArray);
		}
		
		// Example: 42 rows give the message {"count":42} and the value "42".
		String msg = "{\"count\":" + rowCount + "}";		
		String val = rowCount + "";
			
		logger.info("bsid=" + monitorConfig.getCollection().getCollectId() + ", box count:" + val);
		
		MonitorResult event = createEvent(value.getStatus(), value.getMonitorStart(),
		value.getMonitorEnd(), msg, val, error, retryValList, retryStatusList);

		event.setMonitorModuleId(monModId);
		event.setObserved(observeArray.toJSONString());
		event.setAnalysis(analysisObj.getConditionArray().toJSONString());
		// BoxLogEventHandler reads this count back through NumberUtils.toInt.
		event.setReserved(rowCount + "");
		event.setMonitorDate(overwriteMonitorDate);

		handleEvent(eventHandlers, event);
	}
	
	
	/**
	 * Reads the temp file with an 8000 KB buffer and counts every line, but builds events only for
	 * rows other than "{}". Each event is written as a collect record and then through
	 * saveRowEvent. The file is deleted in the finally block whether reading succeeds or fails.
	 */
	private int emitEventsFromFile(String boxDataTempFilePath, MonitorStatus currentAlertStatus, ActionRecord value, 
		final List<String> retryValList, final List<MonitorStatus> retryStatusList, AbstractMonitor.AnalysisParams analysisObj, JSONArray observeArray) {
			
		String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
		String error = "";
		MonitorResult event;
		int rowCount = 0;
		
		try (
			FileInputStream fin = new FileInputStream(new File(boxDataTempFilePath));
			InputStreamReader in = new InputStreamReader(fin, StandardCharsets.UTF_8);
			BufferedReader reader = new BufferedReader(in, 8000 * 1024);		
			) {
				String row = null;
				
				while(true) {
					row = reader.readLine();
					
					if (row != null) {
						rowCount++;
						String message = row;
						// Skip empty objects
						if (!row.equals("{}")) {
							event = createEvent(currentAlertStatus, value.getMonitorStart(),
							value.getMonitorEnd(), message, row, error, retryValList, retryStatusList);

							event.setMonitorModuleId(monModId);
							event.setObserved(observeArray.toJSONString());
							event.setAnalysis(analysisObj.getConditionArray().toJSONString());
							// The collect record takes the event's monitor date before
							// saveRowEvent replaces it with the row's creation time.
							CollectRecord collectEventItem = new CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());
							collectEventItem.setStartTime(event.getMonitorDate());
							collectEventItem.setEndTime(event.getMonitorDate());
							CollectLogWriter.getInstance().writeEvent(collectEventItem);
							this.saveRowEvent(event, row);
						}
					} else {
						break;
					}
				}
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
		
			} finally {
				FileUtils.deleteQuietly(new File(boxDataTempFilePath));
			}
			
		return rowCount;
	}
	
	/**
	 * Sets the event's monitor date from the row's created_at, converted with the collected time
	 * zone. If parsing or conversion fails, it logs a warning, keeps the earlier date and still
	 * writes the event.
	 */
	private void saveRowEvent(MonitorResult event, String row) {
		
		JSONObject rowObj = null;

		try {
			rowObj = (JSONObject) jsonParser3.parse(row);
			String time = rowObj.get("created_at").toString();
			// Convert to proper timezone
			String creationTime = DateUtil.convertDateOffset(time, timeZone, "yyyy-MM-dd HH:mm:ss");
			// Use the event's creation time as monitor date
			event.setMonitorDate(DateUtil.stringToDate(creationTime, "yyyy-MM-dd HH:mm:ss"));
		} catch (Exception e) {
			if (rowObj != null) {
				logger.warn(e.getMessage() + ", row => " + rowObj.toString());
			} else {
				logger.warn(e.getMessage());
			}
		
		}


		MonitorLogWriter.getInstance().writeEvent(event);		
	}

	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
		String collectName = this.getCollectName();

		// Create a new alert object
		AlertRecord alertObject = this.createAlertObject(result);

		// Clear alert values
        alertObject.setAlertValue("");
        alertObject.setAlertValueForDisplay("");

		Map<String, String> messageMap = this.buildMessageMap(collectName);

		// Raise an alert, if required
		this.commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);

		// Copies the error message of the result once the alert handling is done.
		this.setErrorMessage(result);
	}

	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
		String collectName = this.getCollectName();

		// Create a new alert object
		AlertRecord alertObject = this.createAlertObject(result);

		MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();

		if (currentAlertStatus == MonitorStatus.OK) {
			alertObject.setAlertValue("");
            alertObject.setAlertValueForDisplay("");
		}

		Map<String, String> messageMap = this.buildMessageMap(collectName);

		// Raise an alert, if required
		this.commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, this.alertWarningDecisionStat, messageMap);

		this.setErrorMessage(result);
	}
	
	/**
	 * Create a temporal file
	 *
	 * @param prefix - file name prefix
	 * @param suffix - file suffix
	 * @return temporal file
	 */
	protected File createTempFile(String prefix, String suffix) {
		// Locking on the class serializes directory creation between collectors. The random UUID
		// keeps file names distinct, in the form box-<uuid>-logs. Only the path is created here;
		// the file itself appears when collectBoxLogs opens its output stream.
		synchronized (BoxLogCollector.class) {
			File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp");
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			String tmpDirName = tmpDir.getAbsolutePath();
			return new File(tmpDirName, prefix + "-" + UUID.randomUUID().toString() + "-" + suffix);
		}
	}
}
