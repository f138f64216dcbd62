/*
 * Runs one HTTP GET check of a configured URL per monitoring cycle and turns its outcome into a
 * status, a log event and alerts. processQuery reads the monitor type from the configured
 * parameters and dispatches to one of five checks: response code, change since the last stored
 * page, change from the stored original, elapsed time, or regex match. Each check fetches through
 * getUrlMonitorResponse and its retry loop, then processQuery maps the EQUAL, DIFF or numeric
 * result to OK, CAUTION, WARNING or FAIL. The resulting ActionRecord carries a fixed five-item
 * value list, which processLogging and the two alerting methods read back by position or send
 * name. Page snapshots are stored and compared through urlContMgmtService, keyed by collect id.
 */
package com.selnolia.lsc.monitor.collection.support.action.http;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.url.service.UrlContMgmtService;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor.AnalysisParams;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.HttpRequestConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatusTransitionManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.encode.TextDecoder;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Monitors a single URL for one collection setting. Inherited fields such as alertConditions,
 * alertType, alertCondVal and eventHandlers are read or written by the methods below.
 */
public class UR01MontoringActionSupport extends AbstractMonitor {

	protected static final Logger logger = LogManager.getLogger(UR01MontoringActionSupport.class);
	/** Character encoding detector */
	protected TextDecoder characterEncodingDetector = new TextDecoder();

	/**
	 * Looks up the latest stored snapshot and the original snapshot for a collect id, and stores
	 * new snapshots; it is created per monitor instance, not passed in.
	 */
	protected final UrlContMgmtService urlContMgmtService = new UrlContMgmtService();

	/** registration reason */
	protected int alertSubType = -1; // 登録理由

	/**
	 * Passes the configuration to the base class and then to the inherited commonWatchInitial; no
	 * URL-specific state is built here, because each query rebuilds its parameters from the
	 * configuration.
	 */
	public UR01MontoringActionSupport(MonitorConfiguration monitorConfig) {
		super(monitorConfig);
		commonWatchInitial(monitorConfig);
	}

	@Override
	protected String getTargetIp() {
		String ipAddress = monitorConfig.getDeviceIp();

		return ipAddress;
	}

	@Override
	protected List<MonitorHandler> createEventHandler() {
		List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
		MonitorHandler eventHandler = new LoggingMonitorHandler();
		eventHandlers.add(eventHandler);
		return eventHandlers;
	}

	@Override
	protected ActionRecord processQuery() {
		try {
			HttpRequestConfiguration actionConfig = (HttpRequestConfiguration) monitorConfig.getCollection();
			// Contains monitoring conditions
			MonitoringParamMgmtVO monParam = actionConfig.getMonitoringParams();
			// A missing timeout defaults to 3 seconds; for example null becomes 3 and then 3000
			// ms, which is passed to the chosen check as both the connect timeout and the request
			// timeout.
			int timeout = monParam.getTimeout() == null ? 3 : monParam.getTimeout(); // Second
			timeout = timeout * 1000; // Milli Second
			MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
			List<JSONObject> paramList = monitorModParam.getMonItemParams();
			// Built from the item parameter list; it supplies the URL, monitor type, basic auth
			// data, monitor parameter value and generation count used below.
			UrlMonitorParameter urlMonParam = new UrlMonitorParameter(paramList);

			// Used as is only when the monitor type is unknown; each known type replaces it with
			// the result of its check method.
			UrlMonitorResponse response = new UrlMonitorResponse();
			// Default label; the ACK branch sets the same key again, and the other branches
			// replace it.
			String resultItemName = GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.code"); // 対象URL応答情報
			// 応答コード
			if (urlMonParam.getMonitorType().equals("ACK")) {
				resultItemName = GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.code"); // 応答コード
				response = UR01_MONITOR_TYPE_ACK(urlMonParam, timeout, timeout);
			}
			// 改ざん監視
			else if (urlMonParam.getMonitorType().equals("CHG")) {
				resultItemName = GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.result"); // 判定結果
				response = UR01_MONITOR_TYPE_COMPARE_WITH_BEFORE_PAGE(urlMonParam, timeout, timeout);
			}
			// 改ざん監視
			else if (urlMonParam.getMonitorType().equals("ORG")) {
				resultItemName = GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.result"); // 判定結果
				response = UR01_MONITOR_TYPE_COMPARE_WITH_ORG_PAGE(urlMonParam, timeout, timeout);
			}
			// レスポンス時間
			else if (urlMonParam.getMonitorType().equals("ETM")) {
				resultItemName = GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.time"); // 所要時間
				response = UR01_MONITOR_TYPE_ELAPSE_TIME(urlMonParam, timeout, timeout);
			}
			// Grep文字列監視
			else if (urlMonParam.getMonitorType().equals("PTN")) {
				resultItemName = GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.result"); // 判定結果
				response = UR01_MONITOR_TYPE_GREP_MATCH(urlMonParam, timeout, timeout);
			}
			// Invalid monitor type.
			else {
				// An unsupported type is reported as a failed fetch, so it becomes FAIL below,
				// with this text as the decision reason.
				response.setSuccess(false);
				response.setErrorMessage("Not support monitor type : " + urlMonParam.getMonitorType());
			}

			// retry情報をログに出力する
			loggingRetryInfo(response, urlMonParam);

			// レスポンス情報格納用ValueObject
			// 応答コード or 判定結果 or 所要時間
			ModValueObject valueObject1 = new ModValueObject();
			// Must stay at index 0 of the value list: createAlertObject uses it as the alert
			// value, and processLogging takes index 0 of each retry record's list as that retry's
			// value.
			valueObject1.setName(resultItemName);
			valueObject1.setSndName("code"); // fix
			valueObject1.setValueType(2); // fix
			valueObject1.setDisplayUsed("1"); // fix
			valueObject1.setValue(response.getResultValue());
			// ヘッダーとコンテンツも設定
			ModValueObject valueObject2 = new ModValueObject();
			valueObject2.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.header")); // レスポンスヘッダー
			valueObject2.setSndName("header"); // fix
			valueObject2.setValueType(2); // fix
			valueObject2.setDisplayUsed("1"); // fix
			valueObject2.setValue(response.getHeader());

			ModValueObject valueObject3 = new ModValueObject();
			valueObject3.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.datasize")); // レスポンスデータサイズ
			valueObject3.setSndName("datasize"); // fix
			valueObject3.setValueType(1); // fix
			valueObject3.setDisplayUsed("1"); // fix
			// The data size is the character count of the decoded body, not a byte count, and it
			// is the only item typed 1.
			valueObject3.setValue(String.valueOf(response.getContentLength()));

			ModValueObject valueObject4 = new ModValueObject();
			valueObject4.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.content")); // コンテンツ
			valueObject4.setSndName("content"); // fix
			valueObject4.setValueType(2); // fix
			valueObject4.setDisplayUsed("0"); // fix
			// The page body is kept for the alert detail list, but processLogging leaves it out of
			// the event message.
			valueObject4.setValue(response.getContent());

			// URLも設定
			ModValueObject valueObject5 = new ModValueObject();
			valueObject5.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.url.url")); // URL
			valueObject5.setSndName("url"); // fix
			valueObject5.setValueType(2); // fix
			valueObject5.setDisplayUsed("0"); // fix
			valueObject5.setValue(urlMonParam.getUrl());

			// Order matters: the three items flagged "1" (result, header, data size) become, in
			// that order, the event's observed value, result note and result extra in
			// processLogging. Content and URL are flagged "0" and appear only in the observed JSON
			// array.
			List<ModValueObject> valueList = Lists.newArrayList();
			valueList.add(valueObject1);
			valueList.add(valueObject2);
			valueList.add(valueObject3);
			valueList.add(valueObject4);
			valueList.add(valueObject5);

			// The status stays OK unless a branch below raises it; alertType is written only on
			// the paths that raise the status.
			MonitorStatus status = MonitorStatus.OK; // Default is OK, set later.
			if (response.isSuccess()) {
				String gottaValue = response.getResultValue();
				// Judgement is done by condtions given by users.
				// "Success" means getting data is success.
				if (gottaValue.equals("EQUAL")) {
					// EQUAL and DIFF come from the compare and grep checks. With no user
					// conditions, EQUAL keeps OK, and sub type 10 is recorded when the
					// collection's previous alert status was not OK.
					if (alertConditions == null || alertConditions.size() == 0) {

						MonitorStatusTransitionManager monitorStatusTransitionManager = MonitorCollector
								.getStatusManager(monitorConfig.getCollection().getCollectId());
						// Looks up the shared status manager for this collect id and reads its
						// current alert status.
						MonitorStatus previousAlertStatus = monitorStatusTransitionManager.getCurrentAlertStatus();
						if (previousAlertStatus != MonitorStatus.OK) {
							// When previous status is not "OK", then record alert message.
							alertSubType = 10;
						}
					} else {
						// Must follow user conditions.
						if (checkWarning(gottaValue)) {
							status = MonitorStatus.WARNING;
							alertType = "2"; // 2:Warning, 1:Caution
						} else if (checkCaution(gottaValue)) {
							status = MonitorStatus.CAUTION;
							alertType = "1"; // 2:Warning, 1:Caution
						}
					}
				} else if (gottaValue.equals("DIFF")) {
					// With no user conditions, DIFF alone makes the result a Warning with sub type
					// 9; with conditions, DIFF is tested like any other value.
					if (alertConditions == null || alertConditions.size() == 0) {
						status = MonitorStatus.WARNING;
						alertType = "2"; // 2:Warning, 1:Caution
						alertSubType = 9;
					} else {
						// Must follow user conditions.
						if (checkWarning(gottaValue)) {
							status = MonitorStatus.WARNING;
							alertType = "2"; // 2:Warning, 1:Caution
						} else if (checkCaution(gottaValue)) {
							status = MonitorStatus.CAUTION;
							alertType = "1"; // 2:Warning, 1:Caution
						}
					}
				} else {
					// Values other than EQUAL and DIFF, such as a response code or elapsed
					// milliseconds, go through the inherited checks. Warning is tested first, so a
					// value that meets both thresholds is a Warning, not a Caution.
					if (checkWarning(gottaValue)) {
						status = MonitorStatus.WARNING;
						alertType = "2"; // 2:Warning, 1:Caution
					} else if (checkCaution(gottaValue)) {
						status = MonitorStatus.CAUTION;
						alertType = "1"; // 2:Warning, 1:Caution
					}
				}
			} else {
				// Failure as error/fail.
				alertType = "2"; // 2:Warning, 1:Caution. alertType 2 (Warning)
				// status should be FAIL
				status = MonitorStatus.FAIL;
			}
			// When device is not acquired, then it must be "FAIL" status.
			ActionRecord value = new ActionRecord(status);
			value.setValue(valueList);
			// The decision reason carries the error text only for FAIL; DIFF results also set an
			// error message in the response, but it is not copied here.
			value.setDecisionReason((status == MonitorStatus.FAIL) ? response.getErrorMessage() : "");
			value.markMonitorEndNow();
			return value;
		} catch (Exception e) {
			String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
			errorMsg = errorMsg + " -> " + getSafeErrorMessage(e);
			logger.error(e.getMessage(), e);
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			// A null value list makes createAlertObject and getModeValue fall back to empty
			// values.
			value.setValue((Object) null);
			value.setDecisionReason(errorMsg);
			value.markMonitorEndNow();
			return value;
		}
	}

	/*
	 * Create and handle the event after collecting data by processQuery.
	 */
	@Override
	public void processLogging(ActionResult result) {
		ActionRecord value = result.getAction();
		int collectId = monitorConfig.getCollection().getCollectId();
		String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();

		/* Supplemental Info */
		JSONArray observeArray = new JSONArray();
		String observeValue = "";
		String observeValue2 = "";
		String observeValue3 = "";

		/* Condition Info */
		String message;

		/* Retry Info */
		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();

		/* Error Info */
		String error = "";

		MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
		if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
			message = "status=" + currentAlertStatus.getValue();
			error = value.getDecisionReason();
			MonitorResult event = createEvent(currentAcquireStatus, value.getMonitorStart(), value.getMonitorEnd(),
					message, observeValue, error, retryValList, retryStatusList);
			handleEvent(eventHandlers, event);
		} else { // Otherwise, obtaining data 'SUCCESS' case.
			if (result.getAction().getValue() != null) {
				@SuppressWarnings("unchecked")
				List<ModValueObject> list = (List<ModValueObject>) result.getAction().getValue();
				int resultCount = 0;
				// Each item becomes a JSON object with keys n (send name), v (value) and t (value
				// type as text); all five items are included, content too.
				for (ModValueObject obj : list) {
					// Supplemental Info
					JSONObject jObject = new JSONObject();
					jObject.put("n", obj.getSndName());
					jObject.put("v", obj.getValue());
					jObject.put("t", String.valueOf(obj.getValueType()));
					observeArray.add(jObject);
					if (obj.getDisplayUsed().equals("1")) {
						resultCount++;
						// With the list from processQuery, the result value goes to observeValue,
						// the header to observeValue2 and the data size to observeValue3; a fourth
						// displayed item would be ignored.
						if (resultCount == 1) {
							observeValue = obj.getValue();
						} else if (resultCount == 2) {
							observeValue2 = obj.getValue();
						} else if (resultCount == 3) {
							observeValue3 = obj.getValue();
						}
					}
				}
			}

			// The analysis conditions come from the inherited getAnalysisValueAndCondition for the
			// configured analysis type; only its condition array is used, as the event's analysis
			// JSON.
			AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);
			@SuppressWarnings("unchecked")
			List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();

			// The message starts with the alert status and appends display name=value pairs
			// separated by a comma and a space. Values are HTML-escaped with escapeHtml4, and the
			// content item is skipped, so the page body never enters the message.
			message = "status=" + currentAlertStatus.getValue();
			for (ModValueObject v : valueList) {
				if (!message.isEmpty()) {
					message += ", ";
				}
				if (v.getSndName().equals("content")) {
					continue;
				}
				String escapedValue = StringEscapeUtils.escapeHtml4(v.getValue());
				message = message + v.getName() + "=" + escapedValue;
			}

			List<ActionRecord> retryList = result.getRecords();
			// Each earlier attempt record contributes its first value (the result value), or an
			// empty string if it has no values, paired by index with its status.
			for (ActionRecord v : retryList) {
				@SuppressWarnings("unchecked")
				List<ModValueObject> rp = (List<ModValueObject>) v.getValue();
				if (rp != null && rp.size() != 0) {
					retryValList.add(rp.get(0).getValue());
				} else {
					retryValList.add("");
				}
				retryStatusList.add(v.getStatus());
			}

			// This branch passes the alert status, whereas the failure branch above passes the
			// acquire status.
			MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(),
					message, observeValue, error, retryValList, retryStatusList);
			event.setResultNote(observeValue2);
			event.setResultExtra(observeValue3);
			event.setObserved(observeArray.toJSONString());
			event.setAnalysis(analysisObj.getConditionArray().toJSONString());
			handleEvent(eventHandlers, event);
		}

	}

	/**
	 * ACQUIRE STATUS STATE. Process ALERT for Acquire status. 監視情報取得ステータス状態により、アラート処理を行う.
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
		// Handles acquire-status alerts with sub type -1 instead of alertSubType and builds no
		// detail list; the inherited setErrorMessage then runs on the result.
		String moduleName = monitorConfig.getCollection()
				.getMonitoringParams().getCollectDispNameMod();
		String collectName = CollectDisplayUtil.getUrlDisplayName(moduleName,
				monitorConfig.getCollection().getMonitoringParams().getMonItemParam(), Locale.getDefault());

		// アラート情報を格納するオブジェクト生成
		AlertRecord alertObject = createAlertObject(result, -1);

		// 対処／復旧のメールタイトル・メール message
		Map<String, String> messageMap = createMessageMap();

		// アラート処理を行う
		commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
		setErrorMessage(result);
	}

	/**
	 * MONITOR STATE. Process ALERT for MONITOR status. 監視ステータス状態により、アラート処理を行う.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
		// Handles monitor-status alerts. Unlike the acquire path, it passes the sub type left by
		// processQuery, the inherited alertWarningDecisionStat, and a detail list built from the
		// record's URL, header and content.
		String moduleName = monitorConfig.getCollection()
				.getMonitoringParams().getCollectDispNameMod();
		String collectName = CollectDisplayUtil.getUrlDisplayName(moduleName,
				monitorConfig.getCollection().getMonitoringParams().getMonItemParam(), Locale.getDefault());

		List<ModValueObject> modValueObjectList = (List<ModValueObject>) result.getAction().getValue();
		List<Map<String, Object>> detailList = createDetailList(modValueObjectList);
		// アラート情報を格納するオブジェクト生成
		AlertRecord alertObject = createAlertObject(result, alertSubType);
		// 対処／復旧のメールタイトル・メール message
		Map<String, String> messageMap = createMessageMap();
		// アラート処理を行う
		commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap,
				detailList);
		setErrorMessage(result);
	}

	/**
	 * Returns a one-entry list holding an insertion-ordered map of url, header and content; any
	 * item that is missing becomes an empty string through getModeValue.
	 */
	private List<Map<String, Object>> createDetailList(List<ModValueObject> modValueObjectList) {
		String url = getModeValue("url", modValueObjectList); // accessedUrl
		String header = getModeValue("header", modValueObjectList); // responseHeader
		String content = getModeValue("content", modValueObjectList); // responseContent

		List<Map<String, Object>> detailList = Lists.newArrayList();
		Map<String, Object> detailItem = Maps.newLinkedHashMap();
		detailItem.put("url", url);
		detailItem.put("header", header);
		detailItem.put("content", content);
		detailList.add(detailItem);
		return detailList;
	}

	/**
	 * Builds localized mail titles and bodies for warning, caution and recovery, each formatted
	 * with the device name and the URL display name as arguments 0 and 1; the two reason entries
	 * are always blank.
	 */
	private Map<String, String> createMessageMap() {
		String deviceName = monitorConfig.getDeviceName();
		String moduleName = monitorConfig.getCollection()
				.getMonitoringParams().getCollectDispNameMod();

		String collectName = CollectDisplayUtil.getUrlDisplayName(moduleName,
				monitorConfig.getCollection().getMonitoringParams().getMonItemParam(), Locale.getDefault());

		String args[] = new String[2];
		args[0] = deviceName;
		args[1] = collectName;
		String warningTitle = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.url.polling.warning.mail_title", args);
		String warningMessage = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.url.polling.warning.mail_message", args);
		String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.url.polling.caution.mail_title", args);
		String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.url.polling.caution.mail_message", args);
		String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.url.polling.recovery.mail_title", args);
		String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.url.polling.recovery.mail_message", args);

		Map<String, String> messageMap = Maps.newHashMap();
		messageMap.put("warningTitle", warningTitle);
		messageMap.put("warningMessage", warningMessage);
		messageMap.put("cautionTitle", cautionTitle);
		messageMap.put("cautionMessage", cautionMessage);
		messageMap.put("recoveryTitle", recoveryTitle);
		messageMap.put("recoveryMessage", recoveryMessage);

		// 不要の為、常にブランク
		messageMap.put("reasonWarning", "");
		messageMap.put("reasonCaution", "");

		return messageMap;
	}

	// アラート情報を格納するオブジェクト生成
	private AlertRecord createAlertObject(ActionResult result, int alertSubType) {
		// Fills an AlertRecord from the configuration and the action record. The alert value is
		// the first item's value (a response code, elapsed time, EQUAL or DIFF), or empty when the
		// list is null or empty. The alert type is the shared alertType field as last written by
		// processQuery.
		String deviceName = monitorConfig.getDeviceName();
		String moduleName = monitorConfig.getCollection()
				.getMonitoringParams().getCollectDispNameMod();
		String deviceId = monitorConfig.getDevice().getDeviceId().toString();
		String collectId = monitorConfig.getCollection().getCollectId().toString();
		String collectName = CollectDisplayUtil.getUrlDisplayName(moduleName,
				monitorConfig.getCollection().getMonitoringParams().getMonItemParam(), Locale.getDefault());

		@SuppressWarnings("unchecked")
		List<ModValueObject> modValueObjectList = (List<ModValueObject>) result.getAction().getValue();
		getModeValue("header", modValueObjectList);
		getModeValue("content", modValueObjectList);
		String alertValue = "";
		if (modValueObjectList != null && modValueObjectList.size() > 0) {
			ModValueObject vo = modValueObjectList.get(0);
			alertValue = vo.getValue();
		}

		AlertRecord alertObject = new AlertRecord();
		alertObject
				.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
		alertObject.setDeviceInfoLocalId(deviceId);
		alertObject.setBasicSettingLocalId(collectId);
		alertObject.setDeviceName(deviceName);
		alertObject.setCollectName(collectName);
		alertObject.setAlertType(alertType); // common logic
		alertObject.setAlertSubType(alertSubType);
		alertObject.setAlertValue(alertValue);
		alertObject.setAlertValueForDisplay(alertValue);

		alertObject.setAlertInfo(result.getAction().getDecisionReason());
		alertObject.setAnalysisValue(String.valueOf(alertCondVal));
		alertObject.setAlertFlg(0);
		alertObject.setLog("");
		return alertObject;
	}

	// 指定項目値の取得
	private String getModeValue(String fieldName, List<ModValueObject> valueList) {
		// Linear search by send name that returns the first match's value; a null list or a name
		// not found gives an empty string.
		if (valueList == null) {
			return "";
		}

		for (ModValueObject v : valueList) {
			if (v.getSndName().equals(fieldName)) {
				return v.getValue();
			}
		}
		return "";
	}

	/**
	 * Converts html/xml content to text. Currently the content is returned unchanged.
	 * 
	 * @param contentHtml content as html/xml content.
	 * @return the content.
	 */
	protected String html2Text(String contentHtml) {
		// All five checks pass content through this method, so what they store and compare is the
		// decoded page markup; a subclass can override it to change that text.
		return contentHtml;
	}

	// Extracts plain text from html with jsoup.
	protected String html2Text_nsm(String contentHtml) {
		// Parses the markup with jsoup and formats it with PlainTextVisitor; null or empty input
		// gives an empty string, and the result is trimmed.
		String plainText = "";

		if (!StringUtils.isEmpty(contentHtml)) {
			Document doc = Jsoup.parse(contentHtml);
			plainText = getPlainText(doc);
		}

		return plainText.trim();
	}

	protected UrlMonitorResponse setHeaderFromResponse(UrlMonitorResponse urlResponse,
			CloseableHttpResponse closeableResponse) {
		// ステータスコード
		StatusLine statusLine = closeableResponse.getStatusLine();
		// Only the status line is stored as the header text; the header fields themselves are not
		// kept. The header size is the sum of the value lengths of all header fields, names
		// excluded: values "text/html" and "1234" give 9 + 4 = 13. The CHG check compares this
		// number with the stored one.
		urlResponse.setHeader(statusLine.toString());
		// ヘッダー情報
		int headerSize = 0;
		for (Header header : closeableResponse.getAllHeaders()) {
			if (header.getValue() != null) {
				headerSize = headerSize + header.getValue().length();
			}
		}
		urlResponse.setHeaderSize(headerSize);

		return urlResponse;
	}

	@SuppressWarnings("resource")
	protected UrlMonitorExecution getUrlMonitorResponse(UrlMonitorParameter urlMonParam, int connectTimeout,
			int connectRequestTimeout) throws Exception {
		// Makes up to http_client_retry_count attempts (default 1). On success, the returned
		// execution owns the response and the client, and callers close both with
		// try-with-resources. On final failure it carries the last exception and no client. With a
		// count of 3 and three timeouts, attempts 1, 2 and 3 run, and the result reports retry 3.
		int retryCount = ApplicationConfigUtil.getIntValue("http_client_retry_count", 1);
		int currentRetry = 1;
		URProxyHttpClient proxyHttpClient = new URProxyHttpClient();

		// Do a maximum of retryCount number of tries.
		while (true) {
			// A new client is created for every attempt, because a failed attempt closes its
			// client before the next try.
			final CloseableHttpClient httpClient = proxyHttpClient.createClient(urlMonParam, connectTimeout,
					connectRequestTimeout, ApplicationConfigUtil.getHttpUserAgent());
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			HttpGet baseGet = new HttpGet(urlMonParam.getUrl());
			RequestConfig.Builder requestConfig = RequestConfig.custom();
			requestConfig.setConnectTimeout(connectTimeout); /* connect timeout */
			requestConfig.setConnectionRequestTimeout(connectRequestTimeout); /* connect request timeout */
			// The socket timeout is set only for a positive request timeout; zero leaves the
			// client default in place.
			if (connectRequestTimeout > 0) {
				requestConfig.setSocketTimeout(connectRequestTimeout); /* socket timeout */
			}
			baseGet.setConfig(requestConfig.build());
			// The basic auth header is added before submission, so every attempt carries it.
			final HttpGet get = setBasicAuthenticationRawHTTPHeader(urlMonParam, baseGet);

			// The GET runs on the executor thread, so the caller can stop waiting at the
			// connectRequestTimeout deadline even if the connection hangs past the client's own
			// timeouts.
			Future<CloseableHttpResponse> responseFuture = executor.submit(new Callable<CloseableHttpResponse>() {
				public CloseableHttpResponse executeGet() throws Exception {
					return httpClient.execute(get);
				}

				@Override
				public CloseableHttpResponse call() throws Exception {
					return executeGet();
				}
			});

			try {
				CloseableHttpResponse closeableResponse = responseFuture.get(connectRequestTimeout,
						TimeUnit.MILLISECONDS); // If we get data normally, then return the data.
				return new UrlMonitorExecution(closeableResponse, httpClient, currentRetry);
			} catch (Exception closeableResponse) {
				// cancel(true) interrupts the worker thread if it is still running the request.
				responseFuture.cancel(true);
				// Interrupted, then stop without retrying.
				if (closeableResponse instanceof InterruptedException) {
					// An interrupt of the calling thread ends the loop at once without a retry,
					// and the interrupt flag is restored for callers.
					Thread.currentThread().interrupt();
					closeHttpClient(httpClient);
					return new UrlMonitorExecution(null, null, currentRetry, closeableResponse);
				}
				// On timeout, abort the request.
				if (closeableResponse instanceof TimeoutException) {
					// Aborting the GET stops the request the worker may still be running; the
					// exception is replaced so that the reported error text is short and fixed.
					get.abort();
					closeableResponse = new TimeoutException("Time out");
				}
				// The failed attempt's client is closed before either returning or retrying.
				closeHttpClient(httpClient);
				// With a retry count of 1, the first failure returns at once; a count of 0 or less
				// behaves the same way.
				if (currentRetry >= retryCount) {
					// Retry count is over then throw error.
					return new UrlMonitorExecution(null, null, currentRetry, closeableResponse);
				}
			} finally {
				// Also runs after a successful return. A finished task lets the wait end almost at
				// once; a task still running is forced down after connectTimeout plus 1000 ms.
				executor.shutdown();
				try {
					if (!executor.awaitTermination(connectTimeout + 1000, TimeUnit.MILLISECONDS)) {
						executor.shutdownNow();
					}
				} catch (InterruptedException closeableResponse) {
					executor.shutdownNow();
					Thread.currentThread().interrupt();
				}
			}
			// Reached only after a failed attempt that still has retries left.
			currentRetry++;
		}
	}

	protected void setRetryInfo(UrlMonitorResponse urlResponse, UrlMonitorExecution execution) {
		// Called before throwIfFailed in every check, so a failed fetch still reports how many
		// attempts it used.
		urlResponse.setCurrentRetry(execution.getCurrentRetry());
	}

	// retry時にログを出力する
	// 1回目の通信では出力しない
	protected void loggingRetryInfo(UrlMonitorResponse response, UrlMonitorParameter urlMonParam) throws Exception {
		// Logs only when more than one attempt was made; with a configured retry count of 1 the
		// fetch stops at attempt 1, so nothing is logged.
		if (response.getCurrentRetry() <= 1) {
			return;
		}

		// The maximum is read again from configuration, only for the log line.
		int maxRetryCount = ApplicationConfigUtil.getIntValue("http_client_retry_count", 1);

		// 例：収集項目ID
		int collectId = monitorConfig.getCollection().getCollectId();

		// 例：OK or NG
		String result = (response.isSuccess() == true) ? "OK" : "NG";

		// 例：URL
		String url = urlMonParam.getUrl();

		// 例：改ざん監視(原本)
		String monitorType = urlMonParam.getMonitorType();
		// logging用に名前変更
		String moduleName = "";
		// Each known monitor type maps to a fixed Japanese label; a null or unknown type gives a
		// blank name.
		if (monitorType != null) {
			switch (monitorType) {
				case "ACK":
					moduleName = "応答コード";
					break;
				case "CHG":
					moduleName = "改ざん監視(前回)";
					break;
				case "ORG":
					moduleName = "改ざん監視(原本)";
					break;
				case "ETM":
					moduleName = "レスポンスタイム監視";
					break;
				case "PTN":
					moduleName = "文書指定文字列監視";
					break;
				default:
					moduleName = "";
					break;
			}
		}

		// collectId=1, type=応答コード, retry=(1/3), result=OK, url=http://
		logger.info("collectId={}, type={}, retry=({}/{}), result={}, url={}", collectId, moduleName,
				response.getCurrentRetry(), maxRetryCount, result, url);
	}

	private void closeHttpClient(CloseableHttpClient httpClient) {
		// A null client is ignored, and an IOException on close is only logged.
		if (httpClient == null) {
			return;
		}
		try {
			httpClient.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Check HTTP response code of target URL. Method: GET ONLY.
	 */
	protected UrlMonitorResponse UR01_MONITOR_TYPE_ACK(UrlMonitorParameter urlMonParam, int connectTimeout,
			int connectRequestTimeout) {
		// Result object
		UrlMonitorResponse urlResponse = new UrlMonitorResponse();
		// Leaving the try closes the execution, which releases the response and the client.
		// throwIfFailed turns a failed fetch into an exception caught below, and the response then
		// has success false with the exception text as its error. Any HTTP status, 404 and 500
		// included, counts as a successful fetch here; the code is judged later by the user
		// conditions in processQuery.
		try (UrlMonitorExecution execution = getUrlMonitorResponse(urlMonParam, connectTimeout,
				connectRequestTimeout);) {
			setRetryInfo(urlResponse, execution);
			execution.throwIfFailed();
			CloseableHttpResponse closeableResponse = execution.getResponse();
			urlResponse = setHeaderFromResponse(urlResponse, closeableResponse);

			// Check HTTP response code.
			final HttpEntity entity = closeableResponse.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() +
					", bsic=" + monitorConfig.getCollection().getCollectId() +
					", statusLine=" + closeableResponse.getStatusLine());
			// HTTPステータスコードを取得
			int code = closeableResponse.getStatusLine().getStatusCode();

			// データを取得
			String contentHtml = getStringAsUTF8Auto(entity);

			// contentLength (length of content as characters)
			long contentLength = contentHtml.length();

			String contentText = html2Text(contentHtml);

			urlResponse.setCode(code);
			urlResponse.setContentLength(contentLength);
			urlResponse.setContent(contentText);
			urlResponse.setSuccess(true);
			urlResponse.setResultValue(String.valueOf(code));

			// GenerationCountをもとにURL・ヘッダー・コンテンツを保存
			int saveGeneration = urlMonParam.getSaveGenerationCount();
			// A snapshot is stored only when none exists yet or the content digest changed since
			// the last stored one.
			saveGeneration(saveGeneration, urlResponse);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			urlResponse.setSuccess(false);
			urlResponse.setErrorMessage(getSafeErrorMessage(e));
		}
		return urlResponse;
	}

	protected UrlMonitorResponse UR01_MONITOR_TYPE_COMPARE_WITH_BEFORE_PAGE(UrlMonitorParameter urlMonParam, int connectTimeout, int connectRequestTimeout) {
		// Result object
		UrlMonitorResponse urlResponse = new UrlMonitorResponse();
		// Compares the current page with the latest stored snapshot. If no snapshot is stored yet,
		// the result is EQUAL and this page becomes the first snapshot.
		try (UrlMonitorExecution execution = getUrlMonitorResponse(urlMonParam, connectTimeout,
				connectRequestTimeout);) {
			setRetryInfo(urlResponse, execution);
			execution.throwIfFailed();
			CloseableHttpResponse closeableResponse = execution.getResponse();
			urlResponse = setHeaderFromResponse(urlResponse, closeableResponse);

			// Check HTTP response code.
			final HttpEntity entity = closeableResponse.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() +
					", bsic=" + monitorConfig.getCollection().getCollectId() +
					", statusLine=" + closeableResponse.getStatusLine());
			// HTTPステータスコードを取得
			int code = closeableResponse.getStatusLine().getStatusCode();

			// データを取得
			String contentHtml = getStringAsUTF8Auto(entity);

			// contentLength (length of content as characters)
			long contentLength = contentHtml.length();

			String contentText = html2Text(contentHtml);

			urlResponse.setCode(code);
			urlResponse.setContentLength(contentLength);
			urlResponse.setContent(contentText);
			urlResponse.setSuccess(true);
			urlResponse.setResultValue("EQUAL");

			// 最新
			Map<String, Object> contentInfo = urlContMgmtService.selectBeforeContent(monitorConfig.getCollection()
					.getCollectId());
			if (contentInfo == null) {
				// 最新のコンテンツがまだないのなら取得OKにする
				urlResponse.setSuccess(true);
				urlResponse.setResultValue("EQUAL");
			} else {
				// If the lowercased monitor parameter contains "content", the header-size test is
				// skipped; otherwise, including when the parameter is null, the header size is
				// tested first.
				String contentDiffOpt = urlMonParam.getMonitorParamValue();
				if (contentDiffOpt != null) {
					contentDiffOpt = contentDiffOpt.toLowerCase();
				}
				long headerSize = urlResponse.getHeaderSize();
				// The stored size must come back as an Integer for this unboxing cast. Example: a
				// stored 398 against a current 412 gives DIFF, and the content digest is then not
				// computed.
				int beforeHeaderSize = (int) contentInfo.get("url_header_size");
				// URLコンテンツ 取得
				String beforeContent = (String) contentInfo.get("url_content");
				// The stored content is trimmed so it lines up with the current content, which was
				// trimmed when it was decoded.
				beforeContent = beforeContent.trim();
				// コンテンツ比較のみの場合はヘッダー比較をスキップ
				if (contentDiffOpt == null || contentDiffOpt.contains("content") == false) {
					if (headerSize != beforeHeaderSize) {
						// ヘッダーが変更されているが、WarningorCautionかは「NG条件」次第なので、ここでは設定しない
						urlResponse.setSuccess(true);
						urlResponse.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage(
								"lsc.module.url.header.size.diff")); // ヘッダーサイズが変わりました。
						urlResponse.setResultValue("DIFF");
						logger.error("setting-name=" + monitorConfig.getCollection().getCollectName() +
								", bsic=" + monitorConfig.getCollection().getCollectId() +
								", headerSize=" + headerSize + ", beforeHeaderSize=" + beforeHeaderSize);
					} else {
						// 変更なし
						urlResponse.setSuccess(true);
						urlResponse.setResultValue("EQUAL");
					}
				}

				// コンテンツ比較の場合
				if (urlResponse.getResultValue().equals("EQUAL")) {
					// 前回のをダイジェストした値
					String bfC = DigestUtil.digest(beforeContent);
					// 現在のを計算した値
					String crC = DigestUtil.digest(urlResponse.getContent());
					// Content is compared by digest, and only when the header test passed or was
					// skipped.
					if (bfC.equals(crC) == false) {
						urlResponse.setSuccess(true);
						urlResponse.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage(
								"lsc.module.url.content.diff"));
						urlResponse.setResultValue("DIFF");
						logger.error("setting-name=" + monitorConfig.getCollection().getCollectName() +
								", bsic=" + monitorConfig.getCollection().getCollectId());
					} else {
						// 一緒ならOKにする
						urlResponse.setSuccess(true);
						urlResponse.setResultValue("EQUAL");
					}
				}
			}

			// GenerationCountをもとにURL・ヘッダー・コンテンツを保存
			int saveGeneration = urlMonParam.getSaveGenerationCount();
			// On DIFF the snapshot is always stored, so even a header-only change, whose content
			// digest matches, becomes the new baseline. On EQUAL a snapshot is stored only if the
			// digest differs.
			if (urlResponse.getResultValue().equals("DIFF")) {
				// 「DIFF」の場合は結果を保存
				saveGeneration(saveGeneration, urlResponse, true);
			} else {
				saveGeneration(saveGeneration, urlResponse, false);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			urlResponse.setSuccess(false);
			urlResponse.setErrorMessage(getSafeErrorMessage(e));
		}
		return urlResponse;
	}

	protected UrlMonitorResponse UR01_MONITOR_TYPE_COMPARE_WITH_ORG_PAGE(UrlMonitorParameter urlMonParam,
			int connectTimeout, int connectRequestTimeout) {
		// Result object
		UrlMonitorResponse urlResponse = new UrlMonitorResponse();
		// Compares the current page with the stored original. Unlike CHG, a missing original
		// counts as a failed fetch rather than EQUAL, and the comparison ignores line breaks and
		// surrounding whitespace but not header size.
		try (UrlMonitorExecution execution = getUrlMonitorResponse(urlMonParam, connectTimeout,
				connectRequestTimeout);) {
			setRetryInfo(urlResponse, execution);
			execution.throwIfFailed();
			CloseableHttpResponse closeableResponse = execution.getResponse();
			urlResponse = setHeaderFromResponse(urlResponse, closeableResponse);

			// Check HTTP response code.
			final HttpEntity entity = closeableResponse.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() +
					", bsic=" + monitorConfig.getCollection().getCollectId() +
					", statusLine=" + closeableResponse.getStatusLine());
			// HTTPステータスコードを取得
			int code = closeableResponse.getStatusLine().getStatusCode();

			// データを取得
			String contentHtml = getStringAsUTF8Auto(entity);

			// contentLength (length of content as characters)
			long contentLength = contentHtml.length();

			String contentText = html2Text(contentHtml);

			urlResponse.setCode(code);
			urlResponse.setContentLength(contentLength);
			urlResponse.setContent(contentText);
			urlResponse.setSuccess(true);
			urlResponse.setResultValue("EQUAL");

			// 原本コンテンツを取得する
			Map<String, Object> contentInfo = urlContMgmtService.selectOriginalContent(monitorConfig.getCollection()
					.getCollectId());
			if (contentInfo == null) {
				// 原本のコンテンツがまだないのならエラーにする
				urlResponse.setSuccess(false);
				urlResponse.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.module.no.exist.url.orgcontent"));
				urlResponse.setResultValue("DIFF");
				logger.error("setting-name=" + monitorConfig.getCollection().getCollectName() +
						", bsic=" + monitorConfig.getCollection().getCollectId() +
						", error=" + urlResponse.getErrorMessage());
			} else {
				// The original must be stored as a string under url_content. Line breaks are
				// stripped from both sides before digesting, so a page that differs only by CRLF
				// versus LF still matches.
				String orginalContent = (String) contentInfo.get("url_content");
				// コンテンツが「改行コード」しか違いの場合の対応
				contentHtml = removeCarrageReturn(contentHtml);
				orginalContent = removeCarrageReturn(orginalContent);
				// 元のコンテンツと比較する
				if (DigestUtil.digest(orginalContent).equals(DigestUtil.digest(contentHtml)) == false) {
					urlResponse.setSuccess(true);
					urlResponse.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage(
							"lsc.module.url.content.diff"));
					urlResponse.setResultValue("DIFF");
					logger.error("setting-name=" + monitorConfig.getCollection().getCollectName() +
							", bsic=" + monitorConfig.getCollection().getCollectId());
				}
			}

			// 改ざん発生の場合　GenerationCountをもとにURL・ヘッダー・コンテンツを保存する
			if (urlResponse.getResultValue().equals("DIFF")) {
				// Only a DIFF, including the one set for a missing original, leads to a save. The
				// save is not forced, so it is skipped when the page matches the latest stored
				// snapshot.
				int saveGeneration = urlMonParam.getSaveGenerationCount();
				saveGeneration(saveGeneration, urlResponse);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			urlResponse.setSuccess(false);
			urlResponse.setErrorMessage(getSafeErrorMessage(e));
		}
		return urlResponse;
	}

	protected UrlMonitorResponse UR01_MONITOR_TYPE_ELAPSE_TIME(UrlMonitorParameter urlMonParam, int connectTimeout,
			int connectRequestTimeout) {
		// Result object
		UrlMonitorResponse urlResponse = new UrlMonitorResponse();
		// The clock starts before the fetch call, so the elapsed time includes every failed
		// attempt, client creation and executor shutdown. It stops once the response is returned,
		// before the body is read. Example: a 3000 ms timeout followed by a 250 ms successful
		// attempt reports about 3250.
		Date startTm = new Date();
		try (UrlMonitorExecution execution = getUrlMonitorResponse(urlMonParam, connectTimeout,
				connectRequestTimeout);) {
			setRetryInfo(urlResponse, execution);
			execution.throwIfFailed();
			CloseableHttpResponse closeableResponse = execution.getResponse();
			Date endTm = new Date();

			long elpasedTime = endTm.getTime() - startTm.getTime();

			urlResponse = setHeaderFromResponse(urlResponse, closeableResponse);

			// Check HTTP response code.
			final HttpEntity entity = closeableResponse.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() +
					", bsic=" + monitorConfig.getCollection().getCollectId() +
					", statusLine=" + closeableResponse.getStatusLine());
			// HTTPステータスコードを取得
			int code = closeableResponse.getStatusLine().getStatusCode();

			// データを取得
			String contentHtml = getStringAsUTF8Auto(entity);

			// contentLength (length of content as characters)
			long contentLength = contentHtml.length();

			String contentText = html2Text(contentHtml);

			urlResponse.setCode(code);
			urlResponse.setContentLength(contentLength);
			urlResponse.setContent(contentText);
			urlResponse.setSuccess(true);
			urlResponse.setResultValue(String.valueOf(elpasedTime)); // elapsed time in milliseconds

			// GenerationCountをもとにURL・ヘッダー・コンテンツを保存
			int saveGeneration = urlMonParam.getSaveGenerationCount();
			saveGeneration(saveGeneration, urlResponse);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			urlResponse.setSuccess(false);
			urlResponse.setErrorMessage(getSafeErrorMessage(e));
		}
		return urlResponse;
	}

	protected UrlMonitorResponse UR01_MONITOR_TYPE_GREP_MATCH(UrlMonitorParameter urlMonParam, int connectTimeout,
			int connectRequestTimeout) {
		// Result object
		UrlMonitorResponse urlResponse = new UrlMonitorResponse();
		// Checks whether the pattern in the monitor parameter occurs anywhere in the decoded page.
		try (UrlMonitorExecution execution = getUrlMonitorResponse(urlMonParam, connectTimeout,
				connectRequestTimeout);) {
			setRetryInfo(urlResponse, execution);
			execution.throwIfFailed();
			CloseableHttpResponse closeableResponse = execution.getResponse();
			urlResponse = setHeaderFromResponse(urlResponse, closeableResponse);

			// Check HTTP response code.
			final HttpEntity entity = closeableResponse.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() +
					", bsic=" + monitorConfig.getCollection().getCollectId() +
					", statusLine=" + closeableResponse.getStatusLine());
			// HTTPステータスコードを取得
			int code = closeableResponse.getStatusLine().getStatusCode();

			// データを取得
			String contentHtml = getStringAsUTF8Auto(entity);

			// contentLength (length of content as characters)
			long contentLength = contentHtml.length();

			String contentText = html2Text(contentHtml);

			urlResponse.setCode(code);
			urlResponse.setContentLength(contentLength);
			urlResponse.setContent(contentText);
			urlResponse.setSuccess(true);
			// patternマッチするか
			String regExp = urlMonParam.getMonitorParamValue();
			// 正規表現が入っていないなら、設定不正としてalert
			if (StringUtils.isEmpty(regExp)) {
				// An empty pattern yields DIFF with no error message, so it is judged by the DIFF
				// rules rather than treated as a failure.
				urlResponse.setSuccess(true); // 取得エラーにはしない
				urlResponse.setResultValue("DIFF");
			} else {
				// The (?i) prefix makes matching case-insensitive, and CANON_EQ treats canonically
				// equivalent Unicode forms as equal. An invalid pattern throws
				// PatternSyntaxException, which is caught below as a failed fetch. Example: the
				// pattern welcome matches "Welcome back".
				String keyword = "(?i)" + regExp;
				Pattern p = Pattern.compile(keyword, Pattern.CANON_EQ);
				// Matching runs on the decoded markup, so tag and attribute text can match as well
				// as visible text.
				Matcher m = p.matcher(contentHtml);
				if (m.find()) {
					urlResponse.setSuccess(true);
					urlResponse.setResultValue("EQUAL");
				} else {
					urlResponse.setSuccess(true); // 取得エラーにはしない
					urlResponse.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage(
							"lsc.module.url.content.mismatched"));
					urlResponse.setResultValue("DIFF");
				}
			}

			// GenerationCountをもとにURL・ヘッダー・コンテンツを保存
			int saveGeneration = urlMonParam.getSaveGenerationCount();
			saveGeneration(saveGeneration, urlResponse);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			urlResponse.setSuccess(false);
			urlResponse.setErrorMessage(getSafeErrorMessage(e));
		}
		return urlResponse;
	}

	protected void saveGeneration(int saveGeneration, UrlMonitorResponse urlResponse) {
		// Non-forced save: the page is stored only when there is no snapshot yet or the content
		// digest changed.
		saveGeneration(saveGeneration, urlResponse, false);
	}

	protected void saveGeneration(int saveGeneration, UrlMonitorResponse urlResponse, boolean saveForce) {
		// Stores the status line, content, content length and header size as a new snapshot
		// through the service, passing saveGeneration along. Errors are logged and swallowed, so a
		// storage failure does not change the check result.
		try {
			int collectId = monitorConfig.getCollection().getCollectId();
			Map<String, Object> contentInfo = urlContMgmtService.selectBeforeContent(collectId);
			if (contentInfo == null) {
				/* If no latest content exists, store it -> insert*/

				urlContMgmtService.insertAndRemoveUrlContentData(collectId, urlResponse.getHeader(),
						urlResponse.getContent(),
						urlResponse.getContentLength(), urlResponse.getHeaderSize(), saveGeneration);
			} else {
				if (saveForce) {
					// 常に保存する場合
					urlContMgmtService.insertAndRemoveUrlContentData(collectId, urlResponse.getHeader(),
							urlResponse.getContent(), urlResponse.getContentLength(), urlResponse.getHeaderSize(),
							saveGeneration);
				} else {
					// 前回取得HTMLとダイジェスト値を作成
					String beforeContent = (String) contentInfo.get("url_content");
					// The digests of the stored and current content decide whether a new snapshot
					// is needed.
					String beforeDigest = DigestUtil.digest(beforeContent);

					// 現在取得したHTMLとダイジェスト値を作成
					String currentDigest = DigestUtil.digest(urlResponse.getContent());

					// 前回取得ダイジェスト値と異なる場合、登録
					if (beforeDigest.equals(currentDigest) == false) {
						urlContMgmtService.insertAndRemoveUrlContentData(collectId, urlResponse.getHeader(),
								urlResponse.getContent(), urlResponse.getContentLength(), urlResponse.getHeaderSize(),
								saveGeneration);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to save generation", e);
		}
	}

	// ダイジェストが改行コードの違いで変わるので
	private String removeCarrageReturn(String s) {
		// Trims the string, then deletes every LF and CR: " a\r\nb\n" becomes "ab". Breaks inside
		// the text are removed, not turned into spaces, so "a\nb" and "ab" compare equal.
		s = s.trim();
		s = s.replaceAll("\\n", "");
		s = s.replaceAll("\\r", "");
		return s;
	}

	/**
	 * Format an Element to plain-text
	 * 
	 * @param element The element to format
	 * @return The formatted text
	 */
	public String getPlainText(Element element) {
		// Walks the element tree depth first, calling head on entering and tail on leaving each
		// node, and returns the text gathered by the visitor.
		PlainTextVisitor formatter = new PlainTextVisitor();
		NodeTraversor.traverse(formatter, element);
		return formatter.toString();
	}

	/**
	 * Gathers text into a buffer, adding line breaks around block tags, a bullet for list items
	 * and the absolute href after links, and wraps lines at 80 columns. column holds the length of
	 * the current output line.
	 */
	private static class PlainTextVisitor implements NodeVisitor {
		private int column = 0;
		private StringBuilder buffer;

		public PlainTextVisitor() {
			this.buffer = new StringBuilder();
		}

		/**
		 * On entering: a text node adds its text, li starts a new line with a bullet, dt adds a
		 * two-space indent, and p, h1 to h5 and tr start a new line.
		 */
		public void head(Node node, int depth) {
			String name = node.nodeName();
			if (node instanceof TextNode)
				append(((TextNode) node).text());
			else if (name.equals("li"))
				append("\n * ");
			else if (name.equals("dt"))
				append("  ");
			else if (StringUtil.in(name, new String[] { "p", "h1", "h2", "h3", "h4", "h5", "tr" }))
				append("\n");
		}

		/**
		 * On leaving: br, dd, dt, p and h1 to h5 end the line, and a link appends a space and its
		 * absolute URL in angle brackets; the URL is empty when href is missing or cannot be
		 * resolved.
		 */
		public void tail(Node node, int depth) {
			String name = node.nodeName();
			if (StringUtil.in(name, new String[] { "br", "dd", "dt", "p", "h1", "h2", "h3", "h4",
					"h5" }))
				append("\n");
			else if (name.equals("a"))
				append(String.format(" <%s>", new Object[] { node.absUrl("href") }));
		}

		// appends text to the string builder with a simple word wrap method
		private void append(String text) {
			if (text.startsWith("\n"))
				this.column = 0; // reset column pos on line break
			// A lone space is dropped at the start of the buffer or after a space or newline, so
			// whitespace-only text nodes collapse to one space.
			if (text.equals(" ")
					&& (
							(this.buffer.length() == 0)
									|| (StringUtil.in(
											this.buffer.substring(this.buffer.length() - 1),
											new String[] { " ", "\n" }))))
				return; // don't accumulate long runs of empty spaces

			// Text that would pass column 80 is split on whitespace and placed word by word.
			// Example: at column 75, "hello world" (11) overflows; "hello " would reach 81, so a
			// newline is written and the column becomes 6; "world" then brings it to 11.
			if (text.length() + this.column > 80) { // won't fit, needs to wrap
				String[] words = text.split("\\s+");
				for (int i = 0; i < words.length; i++) {
					String word = words[i];
					boolean last = i == words.length - 1;
					if (!last) // insert a space if not the last word
						word = word + " ";
					if (word.length() + this.column > 80) { // wrap and reset column
						this.buffer.append("\n").append(word);
						// After a wrap the column equals the word length, because the word starts
						// the new line.
						this.column = word.length();
					} else {
						this.buffer.append(word);
						this.column += word.length();
					}
				}
			} else {
				this.buffer.append(text);
				this.column += text.length();
			}
		}

		@Override
		public String toString() {
			return this.buffer.toString();
		}
	}

	/**
	 * Auto recognize the encoding of the HttpEntity and return a String by that
	 * encoding. Falls back to Base64 when decoding yields nothing.
	 */
	protected String getStringAsUTF8Auto(HttpEntity entity) {
		// Reads the whole entity into memory, decodes it with the detection level from
		// char.detector.decode.level (0 when unset or not a number), and trims the result. If
		// decoding throws or yields an empty string, the raw bytes are returned as Base64 text
		// instead. A null entity or any read error leaves an empty string, so callers always get a
		// non-null value.
		String contentHtml = "";
		try {
			if (entity != null && entity.getContent() != null) {
				byte[] cont = EntityUtils.toByteArray(entity);
				try {
					int decodeLevel = NumberUtils.toInt(ApplicationConfigUtil
							.getConfigValue("char.detector.decode.level"), 0);
					contentHtml = characterEncodingDetector.decode(decodeLevel, "", cont);
					contentHtml = contentHtml.trim();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

				if (StringUtils.isEmpty(contentHtml)) {
					// An empty body also reaches this line and stays empty, since the Base64 of no
					// bytes is an empty string.
					contentHtml = Base64.encodeBase64String(cont);
				}
			}
		} catch (Exception exAll) {
			logger.error(exAll.getMessage(), exAll);
		} finally {
			if (Objects.isNull(contentHtml)) {
				contentHtml = "";
			}
		}
		return contentHtml;
	}

	// setting up HttpGet for [basic_auth_required]
	protected HttpGet setBasicAuthenticationRawHTTPHeader(UrlMonitorParameter urlMonParam, HttpGet get) {
		// When the parameter asks for it, sets an Authorization header of "Basic " plus the Base64
		// of id:password, with bytes taken in the platform default charset. The same HttpGet is
		// changed in place and returned.
		if (urlMonParam.isBasicAuthRequired()) {
			String auth = urlMonParam.getBasicAuthId() + ":" + urlMonParam.getBasicAuthPassword();
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
			String authHeader = "Basic " + new String(encodedAuth);
			get.setHeader("Authorization", authHeader);
		}
		return get;
	}

	private String getSafeErrorMessage(Exception e) {
		// Falls back to the exception's simple class name when it has no message, for example
		// NullPointerException, so the error text is never null.
		return (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
	}
}
