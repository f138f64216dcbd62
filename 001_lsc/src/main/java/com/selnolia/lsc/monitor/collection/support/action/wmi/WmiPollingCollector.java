/*
 * Runs one polling cycle that queries WMI for disk usage or disk IO on a monitored host and turns
 * the result into a monitor status, log events and alert mail data. processQuery loads the module
 * parameters, which sets monModId, and then calls executeQuery. executeQuery picks a transport by
 * platform and settings: an HTTP assist service, a native WMI object, a generated VBScript run by
 * cscript, or the wmic command. Every transport returns a JSONObject with string "result" and
 * "error" keys and, on success, a "rows" array. The DK05 or IO02 builder then reduces those rows
 * to a ModValueObject list that the logging and alerting methods read back.
 */
package com.selnolia.lsc.monitor.collection.support.action.wmi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.WmiParamConfiguration;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.wmi.WmiCollector;
import com.selnolia.lsc.monitor.func.wmi.WmiErrorParser;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import com.selnolia.lsc.monitor.func.wmi.WmiAssistRequest;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.https.RestClient;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.HostNameUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import renlavel.WmiQueryObject;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * wmiからデータを取得するモニタリングのサービスクラス
 */
public class WmiPollingCollector extends AbstractMonitor {

	/**
	 * ロガー
	 */
	protected static final Logger logger = LogManager.getLogger(WmiPollingCollector.class);

	/** 監視モジュールID */
	protected String monModId = null;
	/** ローカルモードのスクリプトファイル */
	protected File localScriptFile = new File(ApplicationConfigUtil.getHomeDirectory() + "/template/wmm-local.script");
	/** リモードモードのスクリプトファイル */
	protected File remoteScriptFile = new File(ApplicationConfigUtil.getHomeDirectory() + "/template/wmm-remote.script");
	/** httpClient  Wmi Assist用 */
	private RestClient httpClient = new RestClient();

	/**
	 * Scriptの実行結果キャプチャ.
	 *
	 */
	class ScriptOutputCapture extends LogOutputStream {
		
		/**
		 * Starts at -1 and keeps that value until setExitCode runs, so a capture whose process
		 * never completed never reads as success.
		 */
		private int exitCode = -1;
		
		/**
		 * Turns true once the marker line has been seen, and never turns back, so the capture
		 * splits into exactly one pre-JSON part and one JSON part.
		 */
		private boolean jsonStarted = false;
		
		
		/**
		 * 実行プロセスのExit Codeを取得します。
		 * @return exitCode
		 */
		public int getExitCode() {
			return exitCode;
		}
		
		/**
		 * 実行プロセスのExit Codeを設定します。JSON出力が空の場合は-1とします。
		 * @param exitCode 実行プロセスのExit Code
		 */
		public void setExitCode(int exitCode) {
			// An exit code of 0 with no JSON text is downgraded to -1. For example, a script that
			// exits 0 but never prints the marker gives getExitCode() == -1, and queryWmiScript
			// then treats the run as failed.
			this.exitCode = exitCode;
			if (this.exitCode == 0) {
				if (StringUtils.isEmpty(getJsonText())) {
					this.exitCode = -1;
				}
			}
			
		}

		/**
		 * Holds every line up to and including the marker line, joined by single spaces;
		 * WmiErrorParser reads it when the script fails.
		 */
		private final StringBuffer preJsonBuffer = new StringBuffer();
		
		/**
		 * Holds the lines after the marker joined with no separator, so multi-line script output
		 * becomes one string for the JSON parser.
		 */
		private final StringBuffer jsonBuffer = new StringBuffer();
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void processLine(String line, int level) {
			// LogOutputStream calls this once per output line. Lines go to the pre-JSON buffer
			// until the marker line has been stored there, and every later line goes to the JSON
			// buffer.
			if (! jsonStarted) {
				preJsonBuffer.append(line).append(" ");
				if (line.contains("<---JSON_START_POINT---->")) {
					jsonStarted = true;
				}
				return;
			}
			jsonBuffer.append(line);
		}
		
		/**
		 * Returns the accumulated JSON lines; setExitCode also uses it to check for empty output.
		 */
		public String getJsonText() {
			return jsonBuffer.toString();
		}
		
		public String getPreJsonText() {
			return preJsonBuffer.toString();
		}
		
		
		
		/**
		 * Expects the JSON text to be a top-level array. Empty text or a non-array top level makes
		 * this throw ParseException or ClassCastException, which queryWmiScript turns into a
		 * "false" result.
		 */
		public JSONArray parseJsonRows() throws ParseException {
			JSONParser p = new JSONParser();
			return (JSONArray)p.parse(getJsonText());
		}
	}

	/**
	 * 引数付きのコンストラクター. このコンストラクタで監視設定を受け取ります.
	 *
	 * @param configuration
	 *            監視設定
	 */
	public WmiPollingCollector(MonitorConfiguration configuration) {
		// The configuration goes to the superclass before commonWatchInitial runs, so that
		// initialisation can read monitorConfig.
		super(configuration);
		commonWatchInitial(configuration);
	}

	/**
	 * Produces one ActionRecord per poll. The status is FAIL when the query fails or yields no
	 * values, WARNING or CAUTION when the check value passes those thresholds, and OK otherwise.
	 * Any exception becomes a FAIL record whose reason is the exception message and whose value is
	 * null.
	 */
	@Override
	protected ActionRecord processQuery() {
	
		try {
			// The collection is cast to WmiParamConfiguration, so this monitor must only be built
			// with a WMI collection configuration.
			WmiParamConfiguration pollingConfig = (WmiParamConfiguration)monitorConfig.getCollection();
			// Module parameters are looked up by collect ID on every poll, so changes made in the
			// database take effect on the next cycle.
			MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(pollingConfig.getCollectId());
			MonitorParamConfig monitorModParam = null;
			if (vo != null) {
				monitorModParam = new MonitorParamConfig(vo);
				// 取り出したパラメータをConfigurationにセット
				pollingConfig.loadParams(monitorModParam);
				// Sets the field that executeQuery and buildAlertInfo dispatch on. It has to
				// happen before executeQuery, and it is only updated when a parameter row exists.
				monModId = monitorModParam.getMonModId();
			}
			
			// For DK05 or IO02 the response holds "valueList" after this call; on failure it holds
			// only "result" and "error".
			JSONObject response = executeQuery(pollingConfig, monitorModParam);
			
			// Every transport stores "result" as the string "true" or "false"; a missing key here
			// throws and falls through to the catch block.
			boolean resultFlg = ((String) response.get("result")).equals("true");
			String errorMessage = (String) response.get("error");
			
			List<ModValueObject> valueList = Lists.newArrayList();
			if (resultFlg) {
				valueList = (List<ModValueObject>) response.get("valueList");
			}
			
			String decisionReason = "";

			MonitorStatus representiveStatus = MonitorStatus.OK;

			// ステータス判定
			if (resultFlg && valueList.isEmpty() == false) {
				// Module value "4" is preferred for the threshold check, and value "1" is used
				// only when "4" is empty.
				String checkValue = getModuleValue("4", valueList);
				if (checkValue.isEmpty()) {
					checkValue = getModuleValue("1", valueList);
				}

				// Warning is tested before caution, so a value that passes both thresholds is
				// reported as WARNING.
				if (checkWarning(checkValue)) {
					representiveStatus = MonitorStatus.WARNING;
					decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.warning");
				} else if (checkCaution(checkValue)) {
					pollingConfig.getCollectName();
					representiveStatus = MonitorStatus.CAUTION;
					decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.caution");
				}
			} else {
				// Covers both a failed query and a successful query with an empty value list. The
				// transport's error text is the reason, with a generic query-error message when
				// that text is empty.
				representiveStatus = MonitorStatus.FAIL;
				decisionReason = errorMessage;
				if (StringUtils.isEmpty(decisionReason)) {
					decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error");
				}
			}
				
			// markMonitorEndNow runs last, so the recorded end time includes the query and the
			// status decision.
			ActionRecord value = new ActionRecord(representiveStatus);
			value.setValue(valueList);
			value.setDecisionReason(decisionReason);
			value.markMonitorEndNow();
			return value;

		} catch (Exception e) {
			// Only the message is logged, without a stack trace; the same message becomes the FAIL
			// record's decision reason.
			logger.error(e.getMessage());
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			value.setDecisionReason(e.getMessage());
			value.setValue(null);
			value.markMonitorEndNow();
			return value;
		}
	}

	/**
	 *
	 * 監視結果をロギングします。
	 *
	 * @param result
	 *            監視モジュール実行結果
	 *
	 */
	@Override
	public void processLogging(ActionResult result) {

		// The latest ActionRecord supplies the values and times. The status manager for this
		// collect ID decides whether a failure event or a success event with observed values is
		// emitted.
		ActionRecord actionValue = result.getAction();
		// ロギング
		int collectId = monitorConfig.getCollection().getCollectId();

		// Get monModId
		String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();

		// Get Analysis Value
		String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		// The analysis conditions are loaded for every call but are attached only to success
		// events below.
		AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);

		// The acquire status selects the failure or success branch; the alert status is what gets
		// written into the event message.
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
		MonitorStatus alertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();

		JSONArray observeArray = new JSONArray();

		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();

		// 取得失敗の場合
		if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
			// ロギング
			String message = "status=" + alertStatus.getValue();
			// Failure events carry no observed value, and the decision reason goes in the error
			// field. The retry lists are still empty at this point.
			MonitorResult event = createEvent(currentAcquireStatus, actionValue.getMonitorStart(), actionValue.getMonitorEnd(), message, "", actionValue.getDecisionReason(),
					retryValList, retryStatusList);
			handleEvent(eventHandlers, event);

		} else {
			// 取得成功の場合
			String observeValue = "";
			// Values 2 and 3 go into the result note and extra fields of the event, while the
			// first display value is the main observed value.
			String observeValue2 = "";
			String observeValue3 = "";
			String displayMessage = "";
			String error = "";
			if (actionValue.getValue() != null) {
				
				// 観測値一覧(schema)
				int resultCount = 0;

				// Every value goes into the observed JSON array as n (sndName), v (value) and t
				// (type). Only the first three values with displayUsed "1" fill the three display
				// slots, in list order.
				List<ModValueObject> list = (List<ModValueObject>) actionValue.getValue();
				for (ModValueObject obj : list) {
					JSONObject jObject = new JSONObject();
					jObject.put("n", obj.getSndName());
					jObject.put("v", obj.getValue());
					jObject.put("t", String.valueOf(obj.getValueType()));
					observeArray.add(jObject);
					// For DK05 only the usage percent has "1"; for IO02 the total, read and write
					// rates do, so they fill slots 1 to 3 in that order.
					if (obj.getDisplayUsed().equals("1")) {
						resultCount++;
						if (resultCount == 1) {
							// 表示項目1
							observeValue = obj.getValue();
						} else if (resultCount == 2) {
							// 表示項目2
							observeValue2 = obj.getValue();
						} else if (resultCount == 3) {
							// 表示項目3
							observeValue3 = obj.getValue();
						}
					}
					// A "3" value replaces the default message text. If several values have "3",
					// the last one wins.
					if (obj.getDisplayUsed().equals("3")) {
						// アラートメッセージ以外の情報をアラートメッセージでにセット
						displayMessage = obj.getValue();
					}
				}
			}
			
			// Assumes getValue() is non-null on this branch, since the list is iterated when no
			// display message was found.
			List<ModValueObject> valueList = (List<ModValueObject>) actionValue.getValue();
			// The message always starts with "status=", so every appended pair gets a ", "
			// separator. Example: "status=1, Usage=45.14".
			String message = "status=" + alertStatus.getValue();
			// With no "3" value, each displayUsed "1" value is appended as name=value. Otherwise
			// the display message follows the status as-is.
			if (StringUtils.isEmpty(displayMessage)) {
				for (ModValueObject v : valueList) {
					if (v.getDisplayUsed().equals("1")) {
						if (!message.isEmpty()) {
							message += ", ";
						}
						message += v.getName() + "=" + v.getValue();
					}
				}
			} else {
				message += ", " + displayMessage;
			}
			// The decision reason goes into the error field only when the alert status differs
			// from OK; an OK event has an empty error.
			if (alertStatus.getValue() != MonitorStatus.OK.getValue()) {
				if (!StringUtils.isEmpty(actionValue.getDecisionReason())) {
					error = actionValue.getDecisionReason();
				}
			}
			// Each retry record adds its first value, or "" when it has none, plus its status. The
			// two lists stay index-aligned.
			List<ActionRecord> retryList = result.getRecords();
			for (ActionRecord v : retryList) {
				List<ModValueObject> rp = (List<ModValueObject>) v.getValue();
				if (rp == null || rp.size() == 0) {
					retryValList.add("");
				} else {
					retryValList.add(rp.get(0).getValue());
				}
				
				retryStatusList.add(v.getStatus());
			}
			// The event's status is the alert status, not the acquire status, so logged severity
			// follows the alerting state.
			MonitorResult event = createEvent(alertStatus, actionValue.getMonitorStart(), actionValue.getMonitorEnd(), message, observeValue, error, retryValList, retryStatusList);
			event.setResultNote(observeValue2);
			event.setResultExtra(observeValue3);
			event.setMonitorModuleId(monModId);
			// The observed array and the analysis conditions are stored as JSON strings.
			event.setObserved(observeArray.toJSONString());
			event.setAnalysis(analysisObj.getConditionArray().toJSONString());
			event.setAnalysisCond(analysisObj.getConditionText());
			
			handleEvent(eventHandlers, event);

		}
	}

	/**
	 * 取得失敗状態である場合にアラート判定とアラーティングを行います.
	 *
	 * @param acquireStatusManager
	 *            取得アラートステータス管理
	 * @param result
	 *            監視モジュール実行結果
	 *
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {

		// Called when the collection is in the acquire-failure state. The alert record and mail
		// texts are built fresh, and the shared acquire alert process decides whether to send
		// them.
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

		AlertRecord alertObject = buildAlertInfo(result);

		Map<String, String> messageMap = buildMailMessages();

		commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
		
		// setErrorMessage runs after the alert process, so the alert is built from the record as
		// it was before this call.
		setErrorMessage(result);
	}

	/**
	 * 監視状態となった場合にアラート判定とアラーティングを行います.
	 *
	 * @param monitorStatusManager
	 *            監視アラートステータス管理
	 * @param result
	 *            監視モジュール実行結果
	 *
	 */
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {

		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

		AlertRecord alertObject = buildAlertInfo(result);

		Map<String, String> messageMap = buildMailMessages();

		// Unlike the acquire variant, this also passes alertWarningDecisionStat to the shared
		// monitor alert process.
		commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap);

		setErrorMessage(result);

	}

	/**
	 * イベント生成.
	 *
	 * @return {@code MonitorHandler} インスタンス
	 */
	@Override
	protected List<MonitorHandler> createEventHandler() {
		// A single logging handler is registered; processLogging hands this list to handleEvent
		// for every event.
		List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
		MonitorHandler eventHandler = new LoggingMonitorHandler();
		eventHandlers.add(eventHandler);
		return eventHandlers;
	}

	// ================================================================
	//   Query Methods
	// ================================================================
	/**
	 * Query処理
	 * @param pollingConfig wmi polling config
	 * @param monitorModParam monitor parameter
	 * @return response
	 * @throws Exception exception
	*/
	private JSONObject executeQuery(WmiParamConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		
		// Chooses one transport and then post-processes its rows by monModId. A transport-level
		// "false" result returns early, skipping the module builders.
		JSONObject response = null;
		
		// On non-Windows hosts the wmic command is always used.
		if (Platform.WINDOWS) {
			if (AssistService.getInstance().isComponentEnabled(AssistService.Component.WMM)) {
				response = queryWmiAssist(pollingConfig, monitorModParam);
			} else {
				// WMI DLLで使う場合
				boolean useWmiDll = WmiSettings.enabled;
				// A wmi_mode of 0 (the default) lets WmiSettings.enabled choose between the DLL
				// and the script. Any other value forces the script path.
				int wmiLegacy = ApplicationConfigUtil.getIntValue("wmi_mode", 0);
				if (wmiLegacy == 0) {
					if (WmiSettings.enabled) {
						useWmiDll = true;
					} else {
						useWmiDll = false;
					}
				} else {
					useWmiDll = false;
				}
				
				if (useWmiDll) {
					response = queryWmiDll(pollingConfig, monitorModParam);
				} else {
					response = queryWmiScript(pollingConfig, monitorModParam);
				}
			}
		} else {
			response = queryWmicCommand(pollingConfig, monitorModParam);
		}
		
		// The assist path builds "result" as "" + successFlg, so a missing flag gives the string
		// "null". That is not "false", so it continues to the module builders.
		String result = (String) response.get("result");
		if (result.equals("false")) {
			return response;
		}
		
		// Only DK05 (disk usage) and IO02 (disk IO) are handled; any other module ID throws, and
		// processQuery turns that into FAIL.
		if (this.monModId.equalsIgnoreCase("DK05")) {
			// build disk usage values
			return buildDiskUsageValues(pollingConfig, response);
		} else if (this.monModId.equalsIgnoreCase("IO02")) {
			// build disk IO values
			return buildDiskIoValues(pollingConfig, response);
		} else {
			throw new Exception("Not Support monModId=" + this.monModId);
		}
	}
	
	/**
	 * ディスク使用量の取得
	 * @param pollingConfig wmi polling config
	 * @param response query response
	 * @return response
	*/
	private JSONObject buildDiskUsageValues(WmiParamConfiguration pollingConfig, JSONObject response) {
		
		// Picks the first row whose DeviceID, with colons removed, equals the target ignoring
		// case. For example, target "c" matches DeviceID "C:". No match sets "result" to "false"
		// with a "not exist" error.
		String targetDriveLetter = pollingConfig.getTarget();
		// "DK05" : ディスク使用率
		JSONObject diskInfo = null;
		JSONArray rows = (JSONArray) response.get("rows");
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = (JSONObject) rows.get(i);
			// "DeviceID" = "C:"
			String deviceId = (String) row.get("DeviceID");
			// replaceAll takes a regex, but ":" has no special meaning, so every colon is removed.
			deviceId = deviceId.replaceAll(":", "");
			if (targetDriveLetter.equalsIgnoreCase(deviceId)) {
				diskInfo = row;
				break;
			}
		}
		
		if (diskInfo == null) {
			response.put("result", "false");
			response.put("error", "Disk(" + targetDriveLetter + ") not exist");
		} else {
			List<ModValueObject> valueList = Lists.newArrayList();
			// "DeviceID": "C:",
			// "FreeSpace": "35342036992",
			// "Name": "C:",
			// "Size": "64420360192",
			// "VolumeName": "Windows2008"
			// measure
			String name = (String) diskInfo.get("Name");
			String freeSpace = String.valueOf(diskInfo.get("FreeSpace"));
			String size = String.valueOf(diskInfo.get("Size"));
			String volumeName = (String) diskInfo.get("VolumeName");
			
			// FreeSpace and Size must be whole numbers that fit in a long; otherwise Long.valueOf
			// throws and the poll fails. A Size of 0 makes divide throw ArithmeticException, which
			// also ends as FAIL.
			BigDecimal fs = BigDecimal.valueOf(Long.valueOf(freeSpace));
			BigDecimal ds = BigDecimal.valueOf(Long.valueOf(size));
			BigDecimal us = ds.subtract(fs);
			// The used ratio is rounded to 4 decimals before the ×100 and 2-decimal scale.
			// Example: free 35342036992, size 64420360192 gives used 29078323200, ratio 0.4514,
			// then 45.14.
			BigDecimal usage = us.divide(ds, 4, BigDecimal.ROUND_HALF_UP);
			usage = usage.multiply(BigDecimal.valueOf(100L));
			usage = usage.setScale(2, BigDecimal.ROUND_HALF_UP);
			
			// Six values are produced: name, free, size, usage percent (the only one with
			// displayUsed "1"), and two alert copies (dp, dt) of the percent and the raw size.
			ModValueObject valueObject1  = new ModValueObject();
			valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.name"));
			valueObject1.setSndName("name");
			valueObject1.setValueType(2);
			valueObject1.setDisplayUsed("0");
			valueObject1.setValue(name);
			
			ModValueObject valueObject2 = new ModValueObject();
			valueObject2.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.free"));
			valueObject2.setSndName("free");
			valueObject2.setValueType(1);
			valueObject2.setDisplayUsed("0");
			valueObject2.setValue(freeSpace);
			
			ModValueObject valueObject3 = new ModValueObject();
			valueObject3.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.size"));
			valueObject3.setSndName("size");
			valueObject3.setValueType(1);
			valueObject3.setDisplayUsed("0");
			valueObject3.setValue(size);
			
			ModValueObject valueObject4 = new ModValueObject();
			valueObject4.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.value"));
			valueObject4.setSndName("value");
			valueObject4.setValueType(1);
			valueObject4.setDisplayUsed("1");
			valueObject4.setValue(usage.toString());
			
			// ALERT 用
			ModValueObject valueObject5 = new ModValueObject();
			valueObject5.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.disk.usage.percent"));
			valueObject5.setSndName("dp");
			valueObject5.setValueType(1);
			valueObject5.setDisplayUsed("0");
			valueObject5.setValue(usage.toString());
			
			// ALERT 用
			ModValueObject valueObject6 = new ModValueObject();
			valueObject6.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.disk.total.raw"));
			valueObject6.setSndName("dt");
			valueObject6.setValueType(1);
			valueObject6.setDisplayUsed("0");
			valueObject6.setValue(size);
			
			// Order matters: processLogging fills display slots in list order, and buildAlertInfo
			// walks the list in this order.
			valueList.add(valueObject1);
			valueList.add(valueObject2);
			valueList.add(valueObject3);
			valueList.add(valueObject4);
			valueList.add(valueObject5);
			valueList.add(valueObject6);
			
			response.put("diskInfo", diskInfo);
			response.put("valueList", valueList);
			
		}
		
		return response;
	}
	
	
	/**
	 * ディスクIOの取得
	 * @param pollingConfig wmi polling config
	 * @param response query response
	 * @return response
	*/
	private JSONObject buildDiskIoValues(WmiParamConfiguration pollingConfig, JSONObject response) {
		
		// Picks the first row whose Name contains the target string. The match is case-sensitive
		// and a substring, so for example "3" matches "HarddiskVolume3".
		String targetDriveLetter = pollingConfig.getTarget();
		// "IO02" : ディスクIO
		JSONObject diskInfo = null;
		JSONArray rows = (JSONArray) response.get("rows");
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = (JSONObject) rows.get(i);
			// "Name" = "HarddiskVolume3"
			String diskName = (String) row.get("Name");
			// No match sets "result" to "false" and adds the same "not exist" error as the disk
			// usage path.
			if (diskName.contains(targetDriveLetter)) {
				diskInfo = row;
				break;
			}
		}
		
		if (diskInfo == null) {
			response.put("result", "false");
			response.put("error", "Disk(" + targetDriveLetter + ") not exist");
		} else {
			List<ModValueObject> valueList = Lists.newArrayList();
			// "Name": "HarddiskVolume2",
			// "DiskBytesPersec": "500000000",
			// "DiskReadBytesPersec": "500000000",
			// "DiskWriteBytesPersec": "500000000",
			// measure
			String name = (String) diskInfo.get("Name");
			String diskBytesPersec = String.valueOf(diskInfo.get("DiskBytesPersec"));
			String diskReadBytesPersec = String.valueOf(diskInfo.get("DiskReadBytesPersec"));
			String diskWriteBytesPersec = String.valueOf(diskInfo.get("DiskWriteBytesPersec"));
			
			// Example: 500, 300, 200 gives "total(bytes/sec)=500, read=300, write=200". The rates
			// are copied as text, with no numeric parsing.
			String outputMessage = "total(bytes/sec)=" + diskBytesPersec + ", read=" + diskReadBytesPersec + ", write=" + diskWriteBytesPersec;
			
			ModValueObject valueObject1  = new ModValueObject();
			valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.name"));
			valueObject1.setSndName("name");
			valueObject1.setValueType(2);
			valueObject1.setDisplayUsed("0");
			valueObject1.setValue(name);
			
			ModValueObject valueObject2 = new ModValueObject();
			valueObject2.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.byte.per.sec"));
			valueObject2.setSndName("io");
			valueObject2.setValueType(1);
			valueObject2.setDisplayUsed("1");
			valueObject2.setValue(diskBytesPersec);
			
			ModValueObject valueObject3 = new ModValueObject();
			valueObject3.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.readbyte.per.sec"));
			valueObject3.setSndName("rio");
			valueObject3.setValueType(1);
			valueObject3.setDisplayUsed("1");
			valueObject3.setValue(diskReadBytesPersec);
			
			ModValueObject valueObject4 = new ModValueObject();
			valueObject4.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.writebyte.per.sec"));
			valueObject4.setSndName("wio");
			valueObject4.setValueType(1);
			valueObject4.setDisplayUsed("1");
			valueObject4.setValue(diskWriteBytesPersec);
			
			// displayUsed "3" makes processLogging use this text as the message. buildAlertInfo
			// finds it by the name "outpmessage", not by sndName.
			ModValueObject valueObject5 = new ModValueObject();
			valueObject5.setName("outpmessage");
			valueObject5.setSndName("wio");
			valueObject5.setValueType(2);
			valueObject5.setDisplayUsed("3");
			valueObject5.setValue(outputMessage);
			
			valueList.add(valueObject1);
			valueList.add(valueObject2);
			valueList.add(valueObject3);
			valueList.add(valueObject4);
			valueList.add(valueObject5);
			
			response.put("diskInfo", diskInfo);
			response.put("valueList", valueList);
		}
		
		return response;
	}
	
	// ================================================================
	//   Query Methods
	// ================================================================
	/**
	 * script使ってWQLクエリーの実行
	 * @param pollingConfig wmi polling config
	 * @param monitorModParam monitor parameter
	 * @return response
	 * @throws Exception exception
	*/
	private JSONObject queryWmiScript(WmiParamConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		
		JSONObject response = new JSONObject();
		
		Date dtStart = new Date();
		try {
			logger.info("ip=" + monitorConfig.getDeviceIp() + ", wql-start");
			// param3 holds the WQL. An exit value of 0 is passed as the expected value, so any
			// other exit makes the executor throw and land in the catch.
			ScriptOutputCapture result = runWqlScript(monitorConfig.getCollection().getCollectId(), pollingConfig.getParam3(), 0);
			// A non-zero or -1 exit (including exit 0 with no JSON) turns the pre-marker output
			// into an error message via WmiErrorParser.
			if (result.getExitCode() != 0) {
				throw new RuntimeException(WmiErrorParser.parseErrorMessage(result.getPreJsonText()));
			}
			JSONArray data = result.parseJsonRows();

			response.put("result", "true");
			response.put("error", "");
			response.put("rows", data);
			response.put("count", data.size());
			Date dtCurrent = new Date();
			logger.info("ip=" + monitorConfig.getDeviceIp() + ", wql-time=" + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)" );
		} catch (Exception e) {
			// Every failure, including a JSON parse error, becomes a "false" response, so this
			// method does not pass exceptions on to executeQuery.
			response.put("result", "false");
			response.put("error", e.getMessage());
			logger.error("ip=" + monitorConfig.getDeviceIp() + ", error=" + e.getMessage());
		} finally {
			// Logs the elapsed time on both the success and the failure path.
			Date dtCurrent = new Date();
			logger.info("ip=" + monitorConfig.getDeviceIp() + ", wql-run-time : " + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)" );
		}

		return response;
	}
	
	/**
	 * WMI Assist経由でWQLクエリーの実行
	 * @param pollingConfig wmi polling config
	 * @param monitorModParam monitor parameter
	 * @return response
	 * @throws Exception exception
	 */
	private JSONObject queryWmiAssist(WmiParamConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		
		try {
			// Parameter mapping shared by all transports: param0 is the domain, param1 the user,
			// param2 the password and param3 the WQL. The IP comes from the monitoring parameters.
			WmiAssistRequest request = new WmiAssistRequest();
			request.setCollectId(pollingConfig.getCollectId());
			request.setUserId(pollingConfig.getParam1());
			request.setUserPassword(pollingConfig.getParam2());
			request.setDomain(pollingConfig.getParam0());
			request.setServerIp(pollingConfig.getMonitoringParams().getIpAddress());
			request.setWql(pollingConfig.getParam3());
			
			// Posts JSON to the assist service's /mon/wmm endpoint.
			String endPoint = String.format("%s/mon/wmm", AssistService.getInstance().getServiceUrl());
			HttpHeaders headers = new HttpHeaders();
			MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
			headers.setContentType(mediaType);
			ResponseEntity<Map> response = httpClient.exchange(endPoint, request, headers, HttpMethod.POST);
			if (response.getStatusCode() == HttpStatus.OK) {
				
				logger.debug("cid=" + pollingConfig.getCollectId() + ",endPoint=wmm , sc=" + response.getStatusCode());
				
				// parse json response 
				// successFlgをresultに、messageをerrorにコピー
				String responseStr = new JSONObject((Map)response.getBody()).toString();
				JSONParser parser = new JSONParser();
				JSONObject wmmResponse = (JSONObject) parser.parse(responseStr);
				// The assist reply is mapped onto this class's response contract: successFlg
				// becomes "result" as a string, and message becomes "error".
				wmmResponse.put("result", "" + wmmResponse.get("successFlg"));
				wmmResponse.put("error", wmmResponse.get("message"));
				return wmmResponse;
				
			} else {
				// Any other status becomes a "false" result carrying the body's message field.
				String message = (String)((Map)(response.getBody())).get("message");
				
				JSONObject wmmResponse = new JSONObject();
				wmmResponse.put("result", "false");
				wmmResponse.put("error", message);
				
				logger.error("cid=" + pollingConfig.getCollectId() + ",endPoint=wmm , sc=" + response.getStatusCode() + ", message=" + message);
				
				return wmmResponse;
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("cid=" + pollingConfig.getCollectId() + ",endPoint=wmm , error=" + e.getClass() + ", message=" + e.getMessage());
			// Exceptions are rethrown after logging, so a transport error here becomes a FAIL
			// record in processQuery, not a "false" response.
			throw e;
		}
	}
	
	
	/**
	 * WMI DLL経由でWQLクエリーの実行
	 * @param pollingConfig wmi polling config
	 * @param monitorModParam monitor parameter
	 * @return response
	 * @throws Exception exception
	 */
	private JSONObject queryWmiDll(WmiParamConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		// The native query object takes domain, IP, user and password in that order. Its JSON text
		// is returned unchanged, so it must already carry "result", "error" and "rows".
		WmiQueryObject wmiQuery = new WmiQueryObject(pollingConfig.getParam0(), pollingConfig.getMonitoringParams().getIpAddress(), pollingConfig.getParam1(), pollingConfig.getParam2());
		String responseStr = wmiQuery.RunQuery(pollingConfig.getParam3());
		JSONParser parser = new JSONParser();
		JSONObject response = (JSONObject) parser.parse(responseStr);

		return response;
	}
	
	/**
	 * wmic 直接呼び出して WQLクエリーの実行(linux用）
	 * @param pollingConfig wmi polling config
	 * @param monitorModParam monitor parameter
	 * @return response
	 * @throws Exception exception
	*/

	private JSONObject queryWmicCommand(WmiParamConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		String wql = pollingConfig.getParam3();
		String domain = pollingConfig.getParam0();
		// The wmic -U value takes the form domain/user%password, or user%password when no domain
		// is set.
		if (StringUtils.isEmpty(domain)) {
			domain = "";
		} else {
			domain = domain + "/";
		}
		// An argument array is used, not a single string, so the WQL and the credentials reach
		// wmic as single arguments without shell splitting.
		String[] command =
				{
						"wmic",
						"-U", domain + pollingConfig.getParam1() + "%" + pollingConfig.getParam2(),
						"//" + pollingConfig.getMonitoringParams().getIpAddress(),
						wql
				};
		// The password is written as **** in the debug log.
		logger.debug("wmic -U " + domain + pollingConfig.getParam1() + "%" + "****" + " //" + pollingConfig.getMonitoringParams().getIpAddress() + " " + wql);
		JSONObject response = runWmicCommand(command);
		return response;
	}
	
	
	
	/**
	 * Wmicの実行
	 * @param command to run
	 * @return wmic response
	 * @throws Exception exception
	*/
	protected JSONObject runWmicCommand(String[] command) throws Exception {
		
		// Parses wmic's pipe-delimited output into JSON rows. The first non-empty line is skipped,
		// the second gives the column names, and the rest are data rows that may span several
		// lines.
		JSONObject response = new JSONObject();
		BufferedReader stdInput = null;
		Process p = null;
		boolean isWmiClass = true;
		boolean isHeader = true;   
		List<String> columnNames = null;
		int matchDelimiterCount = 0;
		int aggregateDelimiterCount = 0;
		int exitCode = 0;
		try {
			JSONArray rows = new JSONArray();
			// Passing envp means the child gets only this one variable instead of inheriting the
			// JVM's environment.
			String[] envp = {"PATH=$PATH:/bin:/usr/bin"};
			p = Runtime.getRuntime().exec(command, envp);
			stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			
			StrBuilder dataBuffer = new StrBuilder();
			String line;
			while ((line = stdInput.readLine()) != null) {
				if(line.isEmpty()){continue;}
				// Empty lines are skipped before this check, so "first line" means the first
				// non-empty line.
				if (isWmiClass) {
					isWmiClass = false;
					continue;  // 先頭行はスキップ
				}
				if (isHeader) {
					isHeader = false;
					// The -1 limit keeps trailing empty columns. For example, "A|B|" gives three
					// names and an expected delimiter count of 2.
					columnNames = Arrays.asList(line.split("\\|", -1));
					matchDelimiterCount = columnNames.size() - 1;
					continue;
				}
				
				// In case of breaking into row data
				int delimiterCount = StringUtils.countMatches(line, "|");
				aggregateDelimiterCount += delimiterCount;
				
				// Example with header "DeviceID|FreeSpace|Size" (2 delimiters): "C:|12" adds 1 and
				// is buffered; "3|456" brings the total to 2, so the joined text is parsed as one
				// row.
				if (matchDelimiterCount != aggregateDelimiterCount) {
					dataBuffer.appendln(line);
					continue;
				}
				
				dataBuffer.append(line);
				String fullRowData = dataBuffer.toString();
				// The counter and buffer are reset only after a full row, so the next row starts
				// from zero.
				aggregateDelimiterCount = 0;
				dataBuffer.clear();
				
				
				// A value containing "|" gives more columns than the header; such rows are logged
				// and skipped below.
				List<String> columnDatus = Arrays.asList(fullRowData.split("\\|", -1));
				
				JSONObject row = new JSONObject();
				// Skipping a mismatched row drops only that row; the rest of the output is still
				// read.
				if (columnNames.size() != columnDatus.size()) {
					logger.warn("Broken data colsize=" + columnNames.size() + ", datasize=" + columnDatus.size() + ", row=" + fullRowData);
					continue;
				}
				for (int i = 0 ; i < columnNames.size() ; i++) {
					String columnData = columnDatus.get(i);
					if (columnData != null) {
						// wmic's NULL text becomes an empty string, and every value is stored as a
						// string.
						if (columnData.equalsIgnoreCase("NULL")) {
							columnData = "";
						}
					}
					row.put(columnNames.get(i), "" + columnData);
				}
				rows.add(row);
			}
			
			logger.info("readCount = " + rows.size());
			response.put("result", "true");
			response.put("error", "");
			response.put("rows", rows);
			response.put("count", rows.size());
			
			// The streams are closed after all output has been read, then the code optionally
			// waits for exit and destroys the process.
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.getInputStream().close();

			// With use_p_waitfor other than 1, exitCode stays 0, so the exit-code check below
			// never fails the call.
			int useProcessWaitFor = ApplicationConfigUtil.getIntValue("use_p_waitfor", 1); // 1: use
			if (useProcessWaitFor == 1) {
				exitCode = p.waitFor();
			}

			p.destroy();
			
		} catch (ExecuteException e) {
			logger.error(e.getMessage());
			response.put("result", "false");
			response.put("error", e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
			response.put("result", "false");
			response.put("error", e.getMessage());
		} finally {
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {
				}
			}
			if (p!=null) {
				p.destroy();
			}
		}
		
		// A non-zero exit overrides the "true" result, even if rows were parsed.
		if (exitCode != 0) {
			String error = "wmic call error. exitCode=" + exitCode ;
			logger.error(error);
			response.put("result", "false");
			response.put("error", error);
		}

		return response;
	}

	// ================================================================
	//   Utility Methods
	// ================================================================
	
	/**
	 * アラートメール用の情報を組み立てる
	 * @param result  result
	 * @return  Alert Object
	 */
	private AlertRecord buildAlertInfo(ActionResult result) {

		// Get Params
		String deviceName  = monitorConfig.getDeviceName();
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		String deviceId = monitorConfig.getDevice().getDeviceId().toString();
		String collectId = monitorConfig.getCollection().getCollectId().toString();
		AlertRecord alertObject = new AlertRecord();
		
		// Get Alert Value set
		String alertValue = "";
		
		// The alert value is built from the latest value list. It stays empty when the list is
		// null or empty.
		List<ModValueObject> list = (List<ModValueObject>) result.getAction().getValue();
	    if (list != null && list.size() > 0) {
	        // For IO02 the alert value is the disk name pair plus the IO summary text, for example
	        // "<name label>=HarddiskVolume3, total(bytes/sec)=500, read=300, write=200".
	        if (this.monModId.equalsIgnoreCase("IO02")) {
	    			for (ModValueObject mo : list) {
	                	if (mo.getSndName().equals("name")) {
	                		if (!alertValue.isEmpty()) {
	                			alertValue += ", ";
	                		}
	                		alertValue += mo.getName() + "=" + mo.getValue();
	                    }

	                	if (mo.getName().equals("outpmessage")) {
	                    	if (!alertValue.isEmpty()) {
	                			alertValue += ", ";
	                		}
	                		alertValue += mo.getValue();
	                	}
	                }
	            } else {
	    			// For other modules only the name and value entries are used, giving for
	    			// example "<name label>=C:, <usage label>=45.14". The dp and dt copies are
	    			// left out.
	    			for (ModValueObject mo : list) {
	                    if (mo.getSndName().equals("name") || mo.getSndName().equals("value")) {
	                    	if (!alertValue.isEmpty()) {
	                			alertValue += ", ";
	                		}
	                		alertValue += mo.getName() + "=" + mo.getValue();
	                    }
	                }
	            }
	    }
		
		// Create Alert
		alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
		alertObject.setDeviceInfoLocalId(deviceId);
		alertObject.setBasicSettingLocalId(collectId);
		
		alertObject.setDeviceName(deviceName);
		alertObject.setCollectName(collectName);
		alertObject.setAlertType(alertType);

		alertObject.setAlertValue(alertValue);
		alertObject.setAlertInfo(result.getAction().getDecisionReason());
		alertObject.setAnalysisValue(alertCondVal);
		// The alert flag starts at 0, and the record carries the fixed log text "log".
		alertObject.setAlertFlg(0);
		alertObject.setLog("log");
		return alertObject;
	}
	
	/**
	 * アラートメール用の文章
	 * @return メッセージマップ
	 */
	private Map<String, String> buildMailMessages() {
		
		// Get Params
		String deviceName  = monitorConfig.getDeviceName();
		// The device name and collect display name become arguments {0} and {1} in every mail
		// title and message.
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		
		// Messages using %1, %2
		String[] args = new String[] {deviceName, collectName};
		
		// Resource Bundle Message (args)
		String warningTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmm.polling.warning.mail_title", args);
		String warningMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmm.polling.warning.mail_message", args);

		// Caution
		String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmm.polling.caution.mail_title", args);
		String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmm.polling.caution.mail_message", args);

		// Recovery
		String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmm.polling.recovery.mail_title", args);
		String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmm.polling.recovery.mail_message", args);
				
		// Set Message
		Map<String, String> messageMap = Maps.newHashMap();
		messageMap.put("warningTitle", warningTitle);
		messageMap.put("warningMessage", warningMessage );
		messageMap.put("cautionTitle", cautionTitle );
		messageMap.put("cautionMessage", cautionMessage);
		messageMap.put("recoveryTitle", recoveryTitle);
		messageMap.put("recoveryMessage", recoveryMessage);
		// The reason entries are empty strings, so the shared alert process gets no
		// module-specific reason text.
		messageMap.put("reasonWarning", "");
		messageMap.put("reasonCaution", "");
		
		return messageMap;
		
	}
	
	/**
	 * スクリプトの組み立て
	 * @param wmiQueryStr wql query string
	 * @return script
	*/
	private String buildScript(String wmiQueryStr)  {
		// The template files are used only when both exist; otherwise the script is built in code.
		if (localScriptFile.exists() && remoteScriptFile.exists()) {
			return buildEmbeddedScript(wmiQueryStr);
		}
		return buildGeneratedScript(wmiQueryStr);
	}
	
	/**
	 * 埋め込み済みのスクリプト取得
	 * @param wmiQueryStr wql query string
	 * @return script
	*/
	private String buildEmbeddedScript(String wmiQueryStr) { 
		WmiParamConfiguration pollingConfig = (WmiParamConfiguration)monitorConfig.getCollection();
		String userId = pollingConfig.getParam1();
		String userPassword = pollingConfig.getParam2();
		String domain = pollingConfig.getParam0();
		String serverIp = monitorConfig.getDeviceIp();
		
		String domainUser = "";
		if ((domain != null) && (domain.isEmpty() == false)) {
			domainUser = domain + "\\" +  userId;
		} else {
			domainUser =  userId;
		}
		
		boolean isLocal = false;
		if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(userPassword) && StringUtils.isEmpty(domain)) {
			isLocal = true;
		} else if ((serverIp.equals("127.0.0.1")) || (serverIp.equals(".")) || (serverIp.equals(HostNameUtil.getHostAddress()))) {
			isLocal = true;
		} else {
			isLocal = false;
		}
		String scriptTemplate = "";
		try {
			if (isLocal) {
				scriptTemplate = FileUtils.readFileToString(localScriptFile, "UTF-8");
			} else {
				scriptTemplate = FileUtils.readFileToString(remoteScriptFile, "UTF-8");
				// Each value is escaped for a VBScript string literal. A null value makes
				// String.replace throw NullPointerException, which the catch below turns into the
				// generated-script fallback.
				scriptTemplate = scriptTemplate.replace("[##__SERVER_IP__##]", escapeVbsString(serverIp));
				scriptTemplate = scriptTemplate.replace("[##__USER_ID__##]", escapeVbsString(domainUser));
				scriptTemplate = scriptTemplate.replace("[##__USER_PASSWORD__##]", escapeVbsString(userPassword));
			}
			// The WQL placeholder is filled for both templates, after the connection placeholders.
			scriptTemplate = scriptTemplate.replace("[##__WQL__##]", escapeVbsString(wmiQueryStr));
			return scriptTemplate;
		} catch (Exception e) {
			logger.warn("try to embedded script caused by " + e.getMessage());
			// Any read or substitution failure falls back to the in-code script, so a damaged
			// template does not stop polling.
			return buildGeneratedScript(wmiQueryStr); // スクリプトをソースコード上で組み立てて使用
		}
		
	}
	
	/**
	 * スクリプトの組み立て
	 * @param wmiQueryStr wql query string
	 * @return script
	 */
	private String buildGeneratedScript(String wmiQueryStr) {
		
		WmiParamConfiguration pollingConfig = (WmiParamConfiguration)monitorConfig.getCollection();
		String userId = pollingConfig.getParam1();
		String userPassword = pollingConfig.getParam2();
		String domain = pollingConfig.getParam0();
		
		
		String serverIp = monitorConfig.getDeviceIp();
		
		String createObjStatement = "";
		
		// Uses the same local-or-remote decision as buildEmbeddedScript, so both script sources
		// connect the same way.
		if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(userPassword) && StringUtils.isEmpty(domain)) {
			createObjStatement = buildLocalConnectStatement();
		} else if ((serverIp.equals("127.0.0.1")) || (serverIp.equals(".")) || (serverIp.equals(HostNameUtil.getHostAddress()))) {
			createObjStatement = buildLocalConnectStatement();
		} else {
			createObjStatement = buildConnectStatement(domain, serverIp, userId, userPassword);
		}
		
		StringBuffer vbs = new StringBuffer();
		vbs.append(createObjStatement);
		vbs.append("Const wbemFlagReturnImmediately = 16").append("\r\n");
		vbs.append("Const wbemFlagForwardOnly = 32").append("\r\n");
		vbs.append("Dim strData").append("\r\n");
		vbs.append("Dim curCount").append("\r\n"); 
		vbs.append("curCount = 0").append("\r\n");
		// The query flags request a forward-only result that returns immediately, and the WQL is
		// escaped into the string literal.
		vbs.append("Set colItems = objService.ExecQuery(\"" + escapeVbsString(wmiQueryStr) + "\",, wbemFlagReturnImmediately + wbemFlagForwardOnly) ").append("\r\n");
		// The marker must match the text ScriptOutputCapture checks for; everything printed after
		// it is treated as JSON.
		vbs.append("wscript.echo ").append("\"<---JSON_START_POINT---->\"").append("\r\n");
		vbs.append("wscript.echo \"[\" ").append("\r\n");
		vbs.append("For Each objItem in colItems ").append("\r\n");
		vbs.append("\tWscript.Echo \"{\" & VBCrLf ").append("\r\n");
		vbs.append("\t\tFor Each oProp In objItem.Properties_").append("\r\n");
		// Each property is echoed as "Name":"Value", with quotes written as doubled quotes in
		// VBScript. Values themselves are not JSON-escaped.
		vbs.append("\t\t\tWscript.Echo \"\"\"\" & oProp.Name & \"\"\":\"\"\"  & oProp.Value  & \"\"\",\" ").append("\r\n");
		vbs.append("\t\tNext").append("\r\n");
		vbs.append("\tWscript.Echo \"},\" & VBCrLf").append("\r\n");
		vbs.append("Next").append("\r\n");
		vbs.append("wscript.echo  \"] \" ").append("\r\n");
		return vbs.toString();
	}

	/**
	 * 検索スクリプトの組み立て 
	 * @param domain ドメイン
	 * @param serverIp サーバーIP
	 * @param userName ユーザー名
	 * @param userPassword ユーザーパスワード
	 * @return 接続スクリプト構文
	 */
	protected String buildConnectStatement(String domain, String serverIp, String userName, String userPassword) {
		
		String domainUser = "";
		if ((domain != null) && (domain.isEmpty() == false)) {
			domainUser = domain + "\\" + userName;
		} else {
			domainUser = userName;
		}
		
		StringBuffer vbs = new StringBuffer();
		vbs.append("Set objLocator = CreateObject(\"WbemScripting.SWbemLocator\") ").append("\r\n");
		// Connects to root\cimv2 on the remote host with the escaped server, user and password.
		vbs.append("Set objService = objLocator.ConnectServer(\"" + escapeVbsString(serverIp) + "\", \"root\\cimv2\", \"" + escapeVbsString(domainUser) + "\" , \"" + escapeVbsString(userPassword) + "\") ").append("\r\n");
		vbs.append("objService.Security_.ImpersonationLevel = 3 ").append("\r\n");
		vbs.append("objService.Security_.AuthenticationLevel  = 6 ").append("\r\n");
		return vbs.toString();
	}
	
	/**
	 * ローカル接続用のスクリプト構文の組み立て
	 * @return 接続スクリプト構文
	 */
	protected String buildLocalConnectStatement() {
		
		// A local connection to "." in root\cimv2 passes no credentials.
		String vbs = "Set objLocator = CreateObject(\"WbemScripting.SWbemLocator\")\r\n";
		vbs += "Set objService = objLocator.ConnectServer(\".\", \"root\\cimv2\")\r\n";
		return vbs;
	}
	
	/**
	 * VBScriptの文字列リテラル内に埋め込む値を変換する
	 * @param value 値
	 * @return 文字列リテラル内に記述する値
	 */
	private static String escapeVbsString(String value) {
		if (value == null) {
			return null;
		}
		// Quotes are doubled, and CR or LF close the literal and join vbCr or vbLf. For example,
		// a"b becomes a""b and "x\ny" becomes x" & vbLf & "y.
		return value.replace("\"", "\"\"")
				.replace("\r", "\" & vbCr & \"")
				.replace("\n", "\" & vbLf & \"");
	}
	
	/**
	 * WQLクエリを実行する
	 *
	 * @param collectId 収集ID
	 * @param wql wmi query 文
	 * @param exitValue 正常扱う値
	 * @return スクリプト実行結果
	 * @throws Exception 実行時エラーが発生した場合
	 */
	private ScriptOutputCapture runWqlScript(int collectId, String wql, int exitValue) throws Exception {
		
		ScriptOutputCapture result = new ScriptOutputCapture();
		
		// The file name is the collect ID, a random UUID and the suffix, so concurrent polls for
		// the same ID do not collide.
		File resultFile = createTempFile("" + collectId, "script.vbs");
		writeFile(resultFile.getAbsolutePath(), buildScript(wql));
		try {
			// cscript is started through cmd.exe, with the script path added as a separate
			// argument.
			String cmd = "cmd.exe /C cscript.exe";
			CommandLine commandLine = CommandLine.parse(cmd);
			commandLine.addArgument(resultFile.getAbsolutePath());
			DefaultExecutor executor = new DefaultExecutor();
			// Only this exit value counts as success; any other makes execute throw
			// ExecuteException.
			executor.setExitValue(exitValue);
			// PumpStreamHandler with one stream sends both stdout and stderr into the capture, so
			// error text can appear before the marker.
			executor.setStreamHandler(new PumpStreamHandler(result));
			// setExitCode runs only when execute returns normally, and it applies the empty-JSON
			// downgrade to -1.
			result.setExitCode(executor.execute(commandLine));
			return result;
		} finally {
			// The script holds credentials and is deleted whether execution succeeds or throws.
			resultFile.delete();
		}
		
	}
	
	/**
	 * 一時ファイルを生成する. <br>
	 *
	 * @param prefix ファイル接頭辞文字列
	 * @param suffix ファイル接尾辞文字列
	 * @return 一時ファイル
	 */
	protected File createTempFile(final String prefix, final String suffix) {
		File tempFile;
		// Locking on one shared class object serialises directory creation across threads; the
		// file itself is only named here, not created.
		synchronized (WmiCollector.class) {
			File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp");
			if (tmpDir.exists() == false) {
				tmpDir.mkdirs();
			}
			String tmpDirName = tmpDir.getAbsolutePath();
			// The UUID in the middle makes every name unique for the same prefix and suffix.
			tempFile = new File(tmpDirName, prefix + "-" + UUID.randomUUID().toString() + "-" + suffix);
		}
		return tempFile;
	}
	
	
	/**
	 * データ保存.
	 *
	 * @param filename ファイル名
	 * @param data 保存データ
	 * @throws Exception システムエラーが発生した場合
	 */
	private void writeFile(final String filename, final String data) throws Exception {
		// FileWriter writes with the platform default charset, which cscript then reads.
		FileWriter output = new FileWriter(filename);
		output.write(data);
		output.flush();
		output.close();
		output = null;
	}

}
