/*
 * Turns the result of one SNMP polling run into log events and alert records. Plugin values come
 * in as display-coded entries, and buildResponseResult sorts them into an SnmpAlertData holder.
 * processLogging reads the current acquire and alert status for the collect id, then picks either
 * a failure event or a value event. The two alerting methods build an AlertRecord with
 * createAlertObject, a title with getCollectNameEx and mail texts with getMessageMap. They pass
 * these to the inherited common alert process and then call setErrorMessage. All methods read the
 * inherited monitorConfig, and createAlertObject also uses the inherited alertType and
 * alertCondVal.
 */
package com.selnolia.lsc.monitor.collection.support.action.snmp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor.AnalysisParams;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.SnmpConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.util.ObjectUtils;

/**
 * 
 * SNMPアクションオブジェクト
 *
 */
public class SnmpPollingAction extends SnmpCollectionSupport {

	/** Logger7 ログユーティリティクラス */
	protected static final Logger logger7 = LogManager.getLogger(SnmpPollingAction.class);

	/**
	 * コンストラクタ
	 */
	public SnmpPollingAction(MonitorConfiguration configuration) {
		super(configuration);
		// Runs the inherited watch setup with the same configuration once the superclass
		// constructor has finished.
		commonWatchInitial(configuration);
	}

	/**
	 * 監視対象ホストのIPアドレスを取得する。
	 * 
	 * @return 監視対象ホストのIPアドレス
	 */
	@Override
	protected String getTargetIp() {
		// 監視対象ホストのIPアドレスを取得する。
		String ipAddress = monitorConfig.getCollection().getMonitoringParams().getIpAddress();
		return ipAddress;
	}

	/**
	 * Maps a raw value through monitoring item parameter "8", a comma-separated list of
	 * "replacement:match" pairs. The match ignores case, the first matching pair wins, and a pair
	 * that does not split into exactly two parts is skipped. For example, with "1:up,2:down" and
	 * defVal "DOWN", the second pair matches and "2" is returned. An empty parameter, or no match,
	 * returns defVal unchanged.
	 */
	@Override
	protected String replaceValueWithParamSetting(String defVal) {

		String paraVal = MonParamJson.getParamValue(
			monitorConfig.getCollection().getMonitoringParams().getMonItemParam(), "8");
		if (paraVal.isEmpty()) {
			return defVal;
		}

		String replacedValue = defVal;

		String[] array = paraVal.split(",");
		for (int i = 0; i < array.length; i++) {
			String[] split = array[i].split(":");
			if (split.length == 2 && defVal.equalsIgnoreCase(split[1])) {
				replacedValue = split[0];
				break;
			}
		}

		return replacedValue;
	}

	/**
	 * レスポンス結果JSONオブジェクト構築
	 * @param result アクション結果
	 */
	private SnmpAlertData buildResponseResult(ActionResult result) {
		// Sorts plugin values by their display code into the holder that the logging and alerting
		// paths share. The error text is taken from the decision reason even when the action has
		// no value.
		ActionRecord value = result.getAction();
		SnmpAlertData responseResultObject = new SnmpAlertData();
		if (value.getValue() != null) {
			int resultCount = 0;
			List<ModValueObject> list = ((ModPluginResponseObject) value.getValue()).getValues();
			// Code "1" values fill the observe value, the extended value and the raw value in
			// order, and a fourth or later one only goes to the JSON array. Code "3" sets the
			// output message and "2" sets the sum; a later entry with the same code overwrites the
			// earlier one. Codes "4" and "0" are dropped. Example: [1:"10", 2:"30", 1:"20"] gives
			// observe "10", sum "30", extended "20" and two JSON entries.
			for (ModValueObject obj : list) {
				if (obj.getDisplayUsed().equals("1")) {
					if (++resultCount == 1) { // 一個目のデータの場合、監視値に入れる
						responseResultObject.setObserveValue(obj.getValue());
					} else if (resultCount == 2) { // 二個目のデータの場合、拡張用に入れる
						responseResultObject.setExtendedObserveValue(obj.getValue());
					} else if (resultCount == 3) { // 三個目のデータの場合、監視値Rawに入れる
						responseResultObject.setObserveValueRaw(obj.getValue());
					}
				} else if (obj.getDisplayUsed().equals("3")) {
					responseResultObject.setOutputMessage(obj.getValue());
					continue;
				} else if (obj.getDisplayUsed().equals("2")) { // 監視値加算値
					responseResultObject.setObserveValueSum(obj.getValue());
					continue;
				} else if (obj.getDisplayUsed().equals("4") || obj.getDisplayUsed().equals("0")) {
					continue;
				}
				// Code "1" entries and any code not listed above reach this point and are added as
				// {n, v, t} entries to the observed array.
				JSONObject jObject = new JSONObject();
				jObject.put("n", obj.getSndName());
				jObject.put("v", obj.getValue());
				jObject.put("t", String.valueOf(obj.getValueType()));
				responseResultObject.getJsonArray().add(jObject);
			}
		}
		responseResultObject.setError(result.getAction().getDecisionReason());
		return responseResultObject;
	}

	/**
	 * ログ出力用のイベントを生成して発行する
	 * @param result アクション結果
	 */
	@Override
	public void processLogging(ActionResult result) {
		ActionRecord actionValue = result.getAction();

		// The collect id selects the status manager that holds the latest acquire and alert
		// statuses for this collection.
		int collectId = this.monitorConfig.getCollection().getCollectId();
		String monModId = this.monitorConfig.getCollection().getMonitoringParams().getMonModId();
		String analyType = this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType();

		MonitorResult event;

		List<ActionRecord> retryValList = Lists.newArrayList();
		SnmpAlertData responseResultObject = buildResponseResult(result);
		retryValList = result.getRecords();
		AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);

		// 監視ステータスを取得する。
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId)
			.getCurrentStatus();
		MonitorStatus alertStatus = MonitorCollector.getStatusManager(collectId)
			.getCurrentAlertStatus();

		// 取得値異常の場合
		if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
			// [ステータス（status=xxx）]のメッセージを作成する。
			String message = new StringBuilder("status=").append(alertStatus.getValue()).toString();
			event = createEvent2(alertStatus, actionValue.getMonitorStart(),
				actionValue.getMonitorEnd(), responseResultObject.getMessage(), "", "",
				responseResultObject.getError(), retryValList, monModId,
				responseResultObject.getJsonArray(), analysisObj.getConditionArray(),
				analysisObj.getConditionText(), message);
			handleEvent(eventHandlers, event);

		} else {

			ModPluginResponseObject response = (ModPluginResponseObject) result.getAction()
				.getValue();
			// When there are no response values, no event is sent and only an info line is logged.
			if (response.getValues() != null && response.getValues().size() != 0) {
				// If a code "2" sum exists, it replaces the observe value, so the event value and
				// the message both show the sum. For example, sum "30" gives
				// "status=<alertStatus>, value=30". This branch appends alertStatus itself,
				// whereas the failure branch appends getValue().
				if (!responseResultObject.getObserveValueSum().isEmpty()) {
					// ログ出力向け監視値加算値設定
					responseResultObject.setObserveValue(responseResultObject.getObserveValueSum());
					responseResultObject.setMessage(new StringBuilder("status=").append(alertStatus)
						.append(", value=").append(responseResultObject.getObserveValueSum())
						.toString());
				} else {
					responseResultObject.setMessage(new StringBuilder("status=").append(alertStatus)
						.append(", value=").append(responseResultObject.getObserveValue())
						.toString());
				}
				// パラメータ出力があった場合
				if (!StringUtils.isEmpty(responseResultObject.getOutputMessage())) {
					// [ステータス（status=xxx）]のメッセージを作成する。
					responseResultObject
						.setOutputMessage(new StringBuilder("status=").append(alertStatus)
							.append(", ")
							.append(responseResultObject.getOutputMessage())
							.toString());
				}

				// {}は除去
				responseResultObject.setMessage(responseResultObject.getMessage().replaceAll(
					"\\{|\\}", ""));

				// The extended value travels as the event's result note, and all retry records
				// from the result are attached.
				event = createEvent2(alertStatus, actionValue.getMonitorStart(),
					actionValue.getMonitorEnd(), responseResultObject.getMessage(),
					responseResultObject.getObserveValue(),
					responseResultObject.getExtendedObserveValue(),
					responseResultObject.getError(), result.getRecords(), monModId,
					responseResultObject.getJsonArray(), analysisObj.getConditionArray(),
					analysisObj.getConditionText(), responseResultObject.getOutputMessage());
				handleEvent(eventHandlers, event);
			} else {
				logger7.info(GlobalMessageSourceAccessor.instance().getMessage(
					"lsc.common.no_data_found"));
			}
		}
	}

	/**
	 * Builds the common alert event, then adds the SNMP fields: value2 becomes the result note and
	 * both JSON arrays are stored as strings. Both arrays must therefore be non-null.
	 */
	protected MonitorResult createEvent2(MonitorStatus status, Date realMonitorStartDate,
			Date realMonitorEndDate, String message, String value, String value2, String error,
			List<ActionRecord> retryValList, String monModId, JSONArray observeArray,
			JSONArray analyArray, String analysisCond, String outputMessage) {
		MonitorResult event;
		event = createAlertEvent(status, realMonitorStartDate, realMonitorEndDate, message, value,
			error, retryValList);
		// SNMP
		event.setResultNote(value2);
		event.setMonitorModuleId(monModId);
		event.setObserved(observeArray.toJSONString());
		event.setAnalysis(analyArray.toJSONString());
		event.setAnalysisCond(analysisCond);
		event.setOutputMessage(outputMessage);

		return event;
	}

	/**
	 * 取得値異常アラートのイベント発行
	 * @param acquireStatusManager 取得値異常ステータス管理
	 * @param result アクション結果
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager,
			ActionResult result) {

		// Steps run in a fixed order. The display title, alert record and message texts are
		// prepared first, the inherited acquire-alert process consumes them, and setErrorMessage
		// runs last.
		String collectNameEx = getCollectNameEx();
		SnmpAlertData responseResultObject = buildResponseResult(result);
		AlertRecord alertObject = createAlertObject(result, responseResultObject);
		Map<String, String> messageMap = getMessageMap();
		commonAcquireAlertProcess(collectNameEx, alertObject, acquireStatusManager, messageMap);
		setErrorMessage(result);
	}

	/**
	 * 監視結果異常アラートのイベント発行
	 * @param monitorStatusManager 監視結果異常ステータス管理
	 * @param result アクション結果
	 */
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager,
			ActionResult result) {

		// Uses the same steps as the acquire alert, but the inherited monitor-alert process also
		// receives the inherited alertWarningDecisionStat.
		String collectNameEx = getCollectNameEx();
		SnmpAlertData responseResultObject = buildResponseResult(result);
		AlertRecord alertObject = createAlertObject(result, responseResultObject);
		Map<String, String> messageMap = getMessageMap();
		commonMonitorAlertProcess(collectNameEx, alertObject, monitorStatusManager,
			alertWarningDecisionStat, messageMap);
		setErrorMessage(result);
	}

	/**
	 * Builds the display title from the device's sysObjectId, the collect type, the collect name,
	 * the module name with its target, the default locale and the module version.
	 */
	private String getCollectNameEx() {

		SnmpConfiguration pollingConfig = (SnmpConfiguration) monitorConfig.getCollection();
		String collectName = pollingConfig.getCollectName();
		String moduleName = getModuleName(pollingConfig);
		String moduleVersion = pollingConfig.getMonitoringParams().getVersion();
		String collectNameEx = CollectDisplayUtil.getCollectTitle(
			monitorConfig.getDevice().getSysObjectId(), pollingConfig.getCollectType(), "",
			collectName, moduleName, pollingConfig.getTarget(), Locale.getDefault(), moduleVersion);
		return collectNameEx;
	}

	/**
	 * Fills an AlertRecord from the device, the collection settings and the action result. It
	 * computes the same display title as getCollectNameEx.
	 */
	private AlertRecord createAlertObject(ActionResult result,
			SnmpAlertData responseResultObject) {
		SnmpConfiguration pollingConfig = (SnmpConfiguration) monitorConfig.getCollection();
		String deviceId = monitorConfig.getDevice().getDeviceId().toString();
		String deviceName = monitorConfig.getDeviceName();
		String collectId = pollingConfig.getCollectId().toString();
		String collectName = pollingConfig.getCollectName();
		String collectType = pollingConfig.getCollectType();
		String moduleName = getModuleName(pollingConfig);
		String moduleVersion = pollingConfig.getMonitoringParams().getVersion();
		String collectNameEx = CollectDisplayUtil.getCollectTitle(
			monitorConfig.getDevice().getSysObjectId(), pollingConfig.getCollectType(), "",
			collectName, moduleName, pollingConfig.getTarget(), Locale.getDefault(), moduleVersion);
		MonitorStatus acquireValueStatus = result.getAction().getStatus();
		ModPluginResponseObject response = (ModPluginResponseObject) result.getAction()
			.getValue();

		String alertValue = "";
		AlertRecord alertObject = new AlertRecord();

		// The alert value is the first code "2" entry, or the first entry of any code if there is
		// none. For example, values [1:"10", 2:"30"] give "30", and [1:"10"] gives "10". When the
		// response is null or empty, no display value is set.
		if (response != null && response.getValues().size() > 0) {
			for (ModValueObject mvo : response.getValues()) {
				if (mvo.getDisplayUsed().equals("2")) {
					alertValue = mvo.getValue();
					break;
				}
			}
			if (alertValue.isEmpty()) {
				ModValueObject mvo = response.getValues().get(0);
				alertValue = mvo.getValue();
			}
			alertObject.setAlertValue(alertValue);

			// 表示用の取得値をセットする。
			String valueEx = CollectDisplayUtil.formatDisplayValue(collectType, collectName,
				alertValue, 1L, acquireValueStatus, Locale.getDefault());
			alertObject.setAlertValueForDisplay(valueEx);
		}

		// 取得値ログをセットする。（内容は、種類により異なるが、全部をセットするので空文字でもOK)
		String log = responseResultObject.getObserveValueSum();
		if (log.isEmpty()) {
			log = responseResultObject.getObserveValue();
		}
		if (!StringUtils.isEmpty(responseResultObject.getOutputMessage())) {
			log = responseResultObject.getOutputMessage();
		}
		if (log.isEmpty()) {
			log = "";
		}
		// 値をセットする。
		if (acquireValueStatus == MonitorStatus.FAIL) {
			alertValue = "";
		}

		// The alert date is the action's creation time in "yyyy-MM-dd HH:mm:ss" form.
		alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(),
			"yyyy-MM-dd HH:mm:ss")); // アラート更新日時

		alertObject.setDeviceInfoLocalId(deviceId);
		alertObject.setBasicSettingLocalId(collectId);
		alertObject.setDeviceName(deviceName);
		alertObject.setCollectName(collectNameEx);
		alertObject.setAlertType(alertType);
		// This second set overwrites the value set inside the response branch, so the FAIL
		// clearing above takes effect.
		alertObject.setAlertValue(alertValue);
		alertObject.setAlertInfo(result.getAction().getDecisionReason());
		alertObject.setAnalysisValue(alertCondVal);
		// New records start with alert flag 0.
		alertObject.setAlertFlg(0);
		alertObject.setLog(log);
		return alertObject;
	}

	/**
	 * Resolves the warning, caution and recovery mail titles and bodies with device name and
	 * module name as arguments. It also resolves the two decision-reason texts, which take no
	 * arguments. All texts are returned under the fixed keys passed to the common alert processes.
	 */
	private Map<String, String> getMessageMap() {
		SnmpConfiguration pollingConfig = (SnmpConfiguration) monitorConfig.getCollection();

		String deviceName = monitorConfig.getDeviceName();
		String moduleName = getModuleName(pollingConfig);
		String[] args = { deviceName, moduleName };
		String warningTitle = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.collect.support.snmp.polling.warning.mail_title", args);
		String warningMessage = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.collect.support.snmp.polling.warning.mail_message", args);
		String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.collect.support.snmp.polling.caution.mail_title", args);
		String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.collect.support.snmp.polling.caution.mail_message", args);
		String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.collect.support.snmp.polling.recovery.mail_title", args);
		String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.collect.support.snmp.polling.recovery.mail_message", args);
		String reasonWarning = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.status.decision.reason.warning");
		String reasonCaution = GlobalMessageSourceAccessor.instance().getMessage(
			"lsc.monitor.status.decision.reason.caution");
		Map<String, String> messageMap = Maps.newHashMap();
		messageMap.put("warningTitle", warningTitle);
		messageMap.put("warningMessage", warningMessage);
		messageMap.put("cautionTitle", cautionTitle);
		messageMap.put("cautionMessage", cautionMessage);
		messageMap.put("recoveryTitle", recoveryTitle);
		messageMap.put("recoveryMessage", recoveryMessage);
		messageMap.put("reasonWarning", reasonWarning);
		messageMap.put("reasonCaution", reasonCaution);
		return messageMap;
	}

	/**
	 * Appends the target in parentheses when ModuleTargetUtil returns a non-empty one. For
	 * example, "CPU" with target "eth0" gives "CPU (eth0)". With a target present, a null display
	 * name is rendered as "null" by String.valueOf.
	 */
	private String getModuleName(SnmpConfiguration pollingConfig) {
		MonitoringParamMgmtVO monParam = pollingConfig.getMonitoringParams();
		String moduleName = monParam.getCollectDispNameMod();

		String target = ModuleTargetUtil.getTarget(monParam);
		if (!ObjectUtils.isEmpty(target)) {
			moduleName = new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")")
				.toString();
		}
		return moduleName;
	}
}
