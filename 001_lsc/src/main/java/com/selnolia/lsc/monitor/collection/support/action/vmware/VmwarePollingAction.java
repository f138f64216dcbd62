/*
 * Polls a VMware target through the plugin module registered as "VM01", grades the returned value
 * against warning and caution thresholds, and sends the outcome to logging and alerting.
 * processQueriesByPattern runs processQuery retryCount times and appends each ActionRecord to the
 * inherited retryValueList. processQuery loads the module parameters, calls executePlugin, and
 * sets the record status and the shared alertType field. processLogging turns the records into a
 * MonitorResult event. The two alerting methods build the same AlertRecord and message map, then
 * hand them to the base class's common alert processing.
 */
package com.selnolia.lsc.monitor.collection.support.action.vmware;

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
import com.selnolia.lsc.monitor.configuration.ScriptConfiguration;
import com.selnolia.lsc.monitor.plugin2.PluginModule2;
import com.selnolia.lsc.monitor.plugin2.PluginRegistry;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.PluginRunner;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * VMWare polling調査
 */
public class VmwarePollingAction extends AbstractMonitor {

	protected static final Logger logger = LogManager.getLogger(VmwarePollingAction.class);

	/** 調査リトライ回数 */
	protected int retryCount = 1;
	/**
	 * Positions in the plugin's value list that buildAlertObject reads. The first entry holds the
	 * raw value and the third holds the formatted display value.
	 */
	protected final int firstIndex = 0;
	protected final int secondIndex = 1;
	protected final int thirdIndex = 2;

	/**
	 * 受け取った設定情報からインスタンスを生成します
	 * @param configuration 調査設定
	 */
	public VmwarePollingAction(MonitorConfiguration configuration) {
		// The base constructor runs first, as Java requires, so the common watch setup can use the
		// configuration it stored.
		super(configuration);

		// 共通watch初期設定
		commonWatchInitial(configuration);
	}

	/**
	 * 外部プラグインの実行を行います
	 * @param targetIp 取得対象IP
	 * @param pollingConfig polling監視設定
	 * @param monitorModParam モニタモジュール設定(タイムアウト時間取得用)
	 * @return 取得結果
	 * @throws Exception
	 */
	public PluginResult executePlugin(String targetIp, ScriptConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		// The timer covers both the module lookup and the plugin run. Any run that ends at or past
		// timeoutSec is reported as a failure, even if the plugin itself succeeded.
		int timeoutSec = monitorModParam.getTimeout();
		Date tmStart = new Date();
		PluginResult response = new PluginResult();
		String monModId = monitorModParam.getMonModId();
		// The lookup always uses "VM01". The configured id is upper-cased only for the comparison,
		// so "vm01" also matches and is passed through unchanged.
		if (!monModId.toUpperCase().equals("VM01")) {
			monModId = "VM01";
		}
		PluginModule2 scannedpluginObject = PluginRegistry.getPlugin(monModId);
		if (scannedpluginObject!= null) {
			// 上記を実行する
			PluginRunner pluginEngine = new PluginRunner(monitorModParam);
		    response = pluginEngine.execute();
		    if (!response.isSuccess()) {
		    	// A failed run is logged only at debug level, and the response goes back to the
		    	// caller unchanged.
		    	logger.debug(response.getErrorMessage());
		    }
		} else {
			// 指定されたモジュールはない
			response.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.no.exist.module"));
		}
		Date tmEnd = new Date();
		// For example, with a 30-second timeout, a run that takes 31 seconds gets the timeout
		// message and has success set to false.
		if(this.isTimeout(tmStart , tmEnd , timeoutSec)) {
    		logger.debug("collect_id=" + pollingConfig.getCollectId() + " timeout");
    		response.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.timeout"));
    		response.setSuccess(false);
    	}

		return response;
	}

	/**
	 * タイムアウト判定を行う
	 * @param tmStart
	 * @param tmEnd
	 * @param timeoutSec
	 * @return
	 */
	protected boolean isTimeout(Date tmStart , Date tmEnd , int timeoutSec ) {
		// Elapsed milliseconds are compared with timeoutSec × 1000 using >=, so reaching the limit
		// exactly counts as a timeout. With timeoutSec 5 and exactly 5000 ms elapsed, the result
		// is true. With timeoutSec 0, every run times out.
		long elapsedTimeMs = tmEnd.getTime() - tmStart.getTime();
		long timeoutMs = timeoutSec * 1000;
		if(elapsedTimeMs >= timeoutMs) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 設定されたリトライ回数分の調査全体を操作して、判定結果を保持します。
	 */
	@Override
	protected ActionRecord processQueriesByPattern() {

		// Each attempt's record is kept so that processLogging can list per-retry values and
		// statuses. The record returned is whichever one getLastActionValue selects.
		for (int i=0; i<retryCount; i++) {
			ActionRecord value = processQuery();

			// 調査判定の履歴を保存
			retryValueList.add(value);
		}

		return this.getLastActionValue();
	}

	/**
	 * 調査を1度行います。
	 * @return
	 */
	@Override
	protected ActionRecord processQuery() {

		// Any exception in the steps below, including a missing collection or failed plugin call,
		// becomes a FAIL record carrying the exception message.
		try {
			// 監視設定
			ScriptConfiguration pollingConfig = (ScriptConfiguration)monitorConfig.getCollection();

			// 監視対象のIPアドレス取得
			String targetIp = this.getTargetIp();

			// モニタモジュール設定
			MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(pollingConfig.getCollectId());
			// If no parameter row exists for the collect id, null is passed on to executePlugin.
			MonitorParamConfig monitorModParam = null;
			if (vo != null) {
				monitorModParam = new MonitorParamConfig(vo);
			}
			// プラグイン起動
			PluginResult response = executePlugin(targetIp, pollingConfig, monitorModParam);
			ModPluginResponseObject result = response.getResponse();
			List<ModValueObject> valueList = result.getValues();
					// The status stays OK when the selected value trips neither threshold check.
					MonitorStatus status = MonitorStatus.OK;  // とりあえずステータスは正常固定で作っておく
			// Grading happens only for a successful response with exactly three values. Any other
			// response is treated as FAIL with alertType "2".
			if (response.isSuccess() && valueList != null && valueList.size() == 3) {
				ModValueObject gottaValue = null;
				// スケジュール設定画面でのDisplay設定値をもとに、目的の実数値を決める
				for (ModValueObject val : valueList) {
					// The last entry that has display flag "1" and value type 1 wins, because a
					// later match overwrites an earlier one.
					if (val.getDisplayUsed().equals("1") && val.getValueType() == 1) {
						gottaValue = val;
					}
				}
				// 単位付き実数値を見つけたら、状態判定。

				if (checkWarning(gottaValue.getValue())) {
					// Warning is tested before caution, so a value that meets both becomes WARNING
					// with alertType "2". Caution alone gives "1". alertType is a field, and
					// buildAlertObject reads it later.
					status = MonitorStatus.WARNING;
					alertType = "2";	// warning警報
				} else if (checkCaution(gottaValue.getValue())) {
					status = MonitorStatus.CAUTION;
					alertType = "1";	// caution警報とりあえず
				}
			}
			else
			{
				// 問題個所：データ取得失敗時の処理
				alertType = "2";	// 取りあえずwarningアラートの扱い
				status = MonitorStatus.FAIL;
			}
			// 判定実施完了
			ActionRecord value = new ActionRecord(status);
			// The value list is stored even on FAIL, where it may be null. processLogging and
			// buildAlertObject both read this field.
			value.setValue( valueList );
			// The plugin's error message is used as the decision reason only for FAIL. Any other
			// status gets an empty reason.
			value.setDecisionReason( status == MonitorStatus.FAIL ? response.getErrorMessage() : "" );
			// The end time stamped here becomes the event's end time in processLogging.
			value.markMonitorEndNow();
			return value;
		}
		catch (Exception e) {
			logger.error(e.getMessage());

			// 問題個所：とりあえず、例外はすべて「FAIL」で返す
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			value.setDecisionReason(e.getMessage());
			// A null value tells later readers there is no data. buildAlertObject then leaves both
			// alert values empty.
			value.setValue((Object)null);
			value.markMonitorEndNow();
			return value;
		}
	}

	/**
	 * ロギング
	 * @param action
	 */
	@Override
	public void processLogging(ActionResult action) {

		// The alert and acquire statuses come from the status manager that MonitorCollector keeps
		// for this collect id.
		ActionRecord value = action.getAction();

		int collectId = monitorConfig.getCollection().getCollectId();
		String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
		// 分析種別取得
		String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		// 最終ステータス
		MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
		// 取得・サブ取得・判定 ステータス
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
		JSONArray observeArray = new JSONArray();
		List<String>		retryValList = Lists.newArrayList();
		List<MonitorStatus>	retryStatusList = Lists.newArrayList();

		String displayMessage = "";
		String observeValue = "";
		String observeValue2 = "";
		String observeValue3 = "";
		String error =  "";
		// When acquisition failed, the message shown is the decision reason. Otherwise the plugin
		// values are collected.
		if (currentAcquireStatus == MonitorStatus.FAIL) {
			// 取得・判定失敗のときは判定結果(エラーメッセージ)をそのまま表示
			displayMessage = action.getAction().getDecisionReason();
		} else {
			// 取得・判定成功したときは、取得データのステータスと取得値

			if (action.getAction().getValue() != null) {
				int resultCount = 0;

				List<ModValueObject> list = (List<ModValueObject>) action.getAction().getValue();
				for (ModValueObject obj : list) {
					// Each value is stored as a compact JSON object: "n" is the sub-name, "v" is
					// the value, and "t" is the value type as a string.
					JSONObject jObject = new JSONObject();
					jObject.put("n", obj.getSndName());
					jObject.put("v", obj.getValue());
					jObject.put("t", String.valueOf(obj.getValueType()));
					observeArray.add(jObject);
					// Only entries flagged "1" are counted, and they fill the three observe slots
					// in order; a fourth or later one is ignored. For example, the flags [1, 2, 1]
					// fill observeValue with the first entry and observeValue2 with the third.
					if (obj.getDisplayUsed().equals("1")) {
						// ここがNUMERIC取得用。カウンタを見ていき、何番目に表示ROLEが登録されたか把握します。
						// USEDが登録された、が前提なので、PARAMETERは自動的にカウントスルーされます。
						if (++resultCount == 1) {
							observeValue = obj.getValue();
						} else if (resultCount == 2) {
							observeValue2 = obj.getValue();
						} else if (resultCount == 3) {
							observeValue3 = obj.getValue();
						}
					}

					// An entry flagged "3" supplies the display message. If several such entries
					// exist, the last one wins.
					if (obj.getDisplayUsed().equals("3")) {
						displayMessage = obj.getValue();
					}
				}
			}
		}

		AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);

		// displayMessage項目に、設定されたすべての取得データを表記します。ただし、displayMessageがすでに値ありの場合（＝Format3が設定されている場合）は、Format3の内容のみ表示。
		List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();
		// The message always starts with the alert status, so the separator check below is always
		// true. With no display message, the result reads like "status=S, a=1, b=2".
		String message = "status=" + currentAlertStatus.getValue();
		if (StringUtils.isEmpty(displayMessage)) {
			for (ModValueObject v : valueList) {
				if (!message.isEmpty()) {
					message += ", ";
				}
				message += v.getName() + "=" + v.getValue();
			}
		} else {
			// A display message replaces the per-value listing, so only the status and that
			// message are shown.
			message += ", " + displayMessage;
		}

		List<ActionRecord> retryList = action.getRecords();
		for ( ActionRecord v : retryList ) {
			// Each retry contributes its first value, or an empty string when it has none, along
			// with its status. Both lists keep the same order as the records.
			List<ModValueObject> rp = (List<ModValueObject>)v.getValue();
			if ( rp != null && rp.size() != 0 ) {
				retryValList.add( rp.get(0).getValue() );	// 時系列データには、ロギング価値列がすべて出るようにすべき
			} else {
				retryValList.add( "" );
			}
			retryStatusList.add(v.getStatus());
		}

		// イベントオブジェクト作成
		MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(),
				message, observeValue, error, retryValList, retryStatusList );
		// The second and third display values go to the note and extra fields. The full value list
		// and the analysis conditions are stored as JSON strings.
		event.setResultNote(observeValue2);
		event.setResultExtra(observeValue3);
		event.setMonitorModuleId( monModId );
		event.setObserved(observeArray.toJSONString());
		event.setAnalysis(analysisObj.getConditionArray().toJSONString());
		// The finished event goes to each handler in eventHandlers.
		handleEvent(eventHandlers, event);
	}

	/**
	 * This uses the same alert record and message map as monitor alerting, but routes them through
	 * the acquire-status process. The error message is stored only after that process returns.
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult actionStatus) {

		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

		// アラートデータの出力
		AlertRecord alertObject = buildAlertObject(actionStatus);

		Map<String, String> messageMap = buildMessageMap();

		// 共通取得状態アラート処理
		commonAcquireAlertProcess(collectName, alertObject,
				acquireStatusManager, messageMap);


		// 直前のエラーメッセージを保持
		this.setErrorMessage(actionStatus);
	}


	/**
	 * 調査のアラート出力を行います。
	 */
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult actionStatus) {

		// Unlike the acquire path, this one also passes alertWarningDecisionStat to the common
		// process.
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

		// アラートデータの出力
		AlertRecord alertObject = buildAlertObject(actionStatus);

		Map<String, String> messageMap = buildMessageMap();

		// 共通監視アラート処理
		commonMonitorAlertProcess(collectName, alertObject,
				monitorStatusManager, alertWarningDecisionStat, messageMap);

		// 直前のエラーメッセージを保持
		this.setErrorMessage(actionStatus);
	}

	/**
	 * アラートデータの作成
	 * @param actionStatus
	 * @return
	 */
	private AlertRecord buildAlertObject(ActionResult actionStatus) {
		String deviceName = monitorConfig.getDeviceName();
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		String deviceId = monitorConfig.getDevice().getDeviceId().toString();
		String collectId = monitorConfig.getCollection().getCollectId().toString();

		AlertRecord alertObject = new AlertRecord();
		List<ModValueObject> list = (List<ModValueObject>)actionStatus.getAction().getValue();
		String resultValueString = "";
		String formattedValueString = "";
		// 3件目まで参照するため、件数が足りない場合は空文字のままとする
		if ( list != null && list.size() > thirdIndex ) {
			// The second entry is fetched but not used. Only the first (raw) and third (formatted)
			// values reach the alert.
			ModValueObject resultValue = list.get(firstIndex);
			ModValueObject unitValue = list.get(secondIndex);
			ModValueObject formattedValue = list.get(thirdIndex);
			resultValueString = resultValue.getValue();
			formattedValueString = formattedValue.getValue();
		}
		// The alert date comes from the record's creation time. alertType is whatever the most
		// recent processQuery assigned.
		alertObject.setAlertDate(DateUtil.formatDate(actionStatus.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
		alertObject.setDeviceInfoLocalId(deviceId);
		alertObject.setBasicSettingLocalId(collectId);
		alertObject.setDeviceName(deviceName);
		alertObject.setCollectName(collectName);
		alertObject.setAlertType(this.alertType);
		alertObject.setAlertValue(resultValueString);  //スケジュール画面設定による実数値
		alertObject.setAlertValueForDisplay(formattedValueString);	// スケジュール画面による表示値
		alertObject.setAlertInfo(actionStatus.getAction().getDecisionReason());  //これは判定結果のエラーメッセージを出す意味で入れたので、表示値formattedValueStringとは違う
		alertObject.setAnalysisValue(String.valueOf(this.alertCondVal));
		alertObject.setAlertFlg(0);  // とりあえず0固定
		alertObject.setLog("log"); // とりあえず「log」
		return alertObject;
	}

	/**
	 * アラートから出すメッセージ用マップの作成
	 * @return
	 */
	private Map<String, String> buildMessageMap() {
		String deviceName = monitorConfig.getDeviceName();
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		// Every mail title and body gets the same two placeholder arguments: device name first,
		// then collect name.
		String[] args = {deviceName, collectName};
		// 監視のステータスごとのメール送信キーから値取得
		String warningTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.warning.mail_title", args);
		String warningMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.warning.mail_message", args);
		String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.caution.mail_title", args);
		String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.caution.mail_message", args);
		String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.recovery.mail_title", args);
		String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.recovery.mail_message", args);
		String reasonWarning = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.warning");
		String reasonCaution = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.caution");

		// The map keys are the names the common alert processes receive. The two reason texts take
		// no arguments.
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
	 * Each call returns a new list that holds only a logging handler.
	 */
	@Override
	protected List<MonitorHandler> createEventHandler() {

		List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();

		MonitorHandler eventHandler = new LoggingMonitorHandler();
		eventHandlers.add(eventHandler);

		return eventHandlers;
	}
}
