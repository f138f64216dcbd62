/*
 * Pings the address held in the collection's monitoring parameters up to a configured retry count,
 * then grades the reply's round-trip time against warning and caution thresholds.
 * processQueriesByPattern drives processQuery and leaves the average RTT and packet-loss
 * percentage in fields that processLogging writes into the observed JSON, so logging depends on a
 * prior query run. Both alerting methods build the same collect name, alert record and message
 * map, hand them to inherited common alert processes, then call setErrorMessage.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PingMonitorAction extends PingActionSupport {
	private final Logger logger = LogManager.getLogger(PingMonitorAction.class);

	private String alertExtra = StringUtils.EMPTY;

	/**
	 * Set to 2 for WARNING or 1 for CAUTION by processQueriesByPattern and copied into every alert
	 * record; runs ending OK or FAIL leave the earlier value in place.
	 */
	private String alertLevelCode = StringUtils.EMPTY;

	/**
	 * Passed as the threshold argument to commonMonitorAlertProcess.
	 */
	private int alertThreshold = 3;

	/**
	 * Declared as Integer so a FAIL run can set it to null, which processLogging writes as an
	 * empty average.
	 */
	private Integer rttSum = 0;

	private Integer packetLossPercent = 0;

	public PingMonitorAction(final MonitorConfiguration monitorConfig) {
		super(monitorConfig);

		// 監視の共通初期化処理
		commonWatchInitial(monitorConfig);
	}

	/**
	 * 機器に対して、 Ping 監視を実行する。<br />
	 * 設定されたリトライ回数までリトライさせるようにする。<br />
	 * 最初にPing 自体が成功すれば、リトライをやめる。<br />
	 * <p>
	 * 返却する {@code ActionRecord} は、最初に成功したときのデータ。成功しなかった場合は、最後のデータが格納される。
	 * <p>
	 * 平均RTT は成功したPing の値から、PacketLoss は失敗した試行の割合から算出する。閾値のチェックは、最後のデータのRTT で行う。
	 * <p>
	 * {@code ActionRecord} のステータスは閾値で比較した結果。Ping の結果そのもので判断したステータスは、
	 * {@link #getLastActionValue()}
	 * で取得ができる。<br />
	 */
	@Override
	protected ActionRecord processQueriesByPattern() {
		MonitoringParamMgmtVO monParam = monitorConfig.getCollection().getMonitoringParams();

		// A missing timeout falls back to 3.
		pingTimeout = (monParam.getTimeout() == null) ? 3 : monParam.getTimeout().intValue();

		// JSON の文字列から出てきた値は、デフォルトが返るようにしている
		int retryCount = NumberUtils.toInt(
				MonParamJson.getParamValueOrDefault(monParam.getMonItemParam(), "1", "1"));
		// The parsed count is written back into the configuration, and every processQuery call
		// pings with defaultRetryCount of 1.
		monitorConfig.setRetryCount(retryCount);
		defaultRetryCount = 1;

		int pingTryCount = 0;
		int succCount = 0;
		int failCount = 0;

		// 平均RTT は毎回集計し直す
		rttSum = 0;

		ActionRecord value;
		ActionRecord succValue = null;
		ActionRecord failValue = null;
		// The loop stops at the first successful reply, so at most one RTT is summed and succCount
		// is 0 or 1, making the average below equal to that RTT.
		for (int i = 0; i < retryCount; i++) {
			value = processQuery();
			pingTryCount++;
			IcmpPingResponse result = (IcmpPingResponse) value.getValue();
			if (result.getSuccessFlag()) {
				rttSum = (int) (rttSum + result.getRtt());
				succValue = value;
				// 成功したらこの先の試行は不要なので抜ける。
				succCount++;
				break;
			} else {
				failValue = value;
				failCount++;
			}
		}

		// 履歴保存用に保持しておくレコードの格納
		retryValueList.clear();
		// Only one record is kept as history: the successful one, or else the last failure.
		if (succValue != null) {
			retryValueList.add(succValue);
		} else {
			retryValueList.add(failValue);
		}

		if (succCount > 0) {
			rttSum = rttSum / succCount;
		}

		// Loss is the share of failed tries, truncated to an integer: two failures then a success
		// give 100 × 2 / 3 = 66.67, stored as 66, and three failures give 100.
		packetLossPercent = (int) (100 * ((double) failCount / (double) (pingTryCount * 1.0d)));

		value = getLastActionValue();
		IcmpPingResponse result = (IcmpPingResponse) value.getValue();
		String decisionReason = StringUtils.EMPTY;
		MonitorStatus representiveStatus = MonitorStatus.OK;
		// A FAIL record skips the thresholds. Otherwise warning is checked first, so an RTT
		// meeting both thresholds is WARNING, and one meeting neither stays OK.
		if (value.getStatus() == MonitorStatus.FAIL) {
			representiveStatus = MonitorStatus.FAIL;
		} else {
			String checkVal = String.valueOf(result.getRtt());
			if (super.checkWarning(checkVal)) {
				representiveStatus = MonitorStatus.WARNING;
				alertLevelCode = "2";
			} else if (super.checkCaution(checkVal)) {
				representiveStatus = MonitorStatus.CAUTION;
				alertLevelCode = "1";
			}
		}

		// ステータス判定理由の登録
		if (representiveStatus == MonitorStatus.WARNING) {
			decisionReason = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.monitor.status.decision.reason.warning");
		} else if (representiveStatus == MonitorStatus.CAUTION) {
			decisionReason = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.monitor.status.decision.reason.caution");
		} else if (representiveStatus == MonitorStatus.FAIL) {
			decisionReason = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.monitor.status.decision.reason.error");
			// Clearing the average records that no RTT was measured in this run.
			rttSum = null;
		}

		// The returned record holds the threshold status and the new reason, while the record from
		// getLastActionValue keeps the plain ping status.
		ActionRecord resultValue = new ActionRecord(representiveStatus);
		resultValue.copyFrom(value);
		resultValue.setDecisionReason(decisionReason);

		return resultValue;
	}

	/**
	 * Ping を実行する。
	 */
	@Override
	protected ActionRecord processQuery() {

		try {
			MonitoringParamMgmtVO monParam = monitorConfig.getCollection().getMonitoringParams();

			// defaultRetryCount is 1 once processQueriesByPattern has run, and the retry loop
			// lives in that method.
			IcmpPingResponse response =
					ping(monitorConfig.getCollection().getCollectId(), monParam.getIpAddress(), pingTimeout,
							defaultRetryCount);
			String decisionReason = StringUtils.EMPTY;
			if (response.getSuccessFlag() == false) {
				decisionReason = response.getErrorMessage();
			}

			MonitorStatus status =
					response.getSuccessFlag() ? MonitorStatus.OK : MonitorStatus.FAIL;

			ActionRecord value = new ActionRecord(status);
			value.setValue(response);
			value.setDecisionReason(decisionReason);
			// The end time is stamped here and in the catch block, so every record has a monitor
			// end for logging.
			value.markMonitorEndNow();

			return value;
		} catch (Exception e) {
			logger.error(e.getMessage());

			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			// A FAIL record still carries an IcmpPingResponse, so the casts in
			// processQueriesByPattern and processLogging find a response object.
			value.setValue(new IcmpPingResponse());
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();

			return value;
		}
	}

	/**
	 * 監視結果のログ出力用イベントを生成して処理する。<br />
	 * <p>
	 * 注意点：ステータスは、Ping の結果ではなく、閾値との比較にかかる結果になる。
	 */
	@Override
	public void processLogging(ActionResult result) {
		ActionRecord value = result.getAction();
		IcmpPingResponse response = (IcmpPingResponse) value.getValue();
		int collectId = monitorConfig.getCollection().getCollectId();
		String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
		String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		String observeValue = String.valueOf(response.getRtt());

		// The observed JSON holds two entries keyed n, v and t: the average RTT, empty when rttSum
		// is null, and the packet-loss percentage, each with t set to "1".
		JSONArray observeArray = new JSONArray();
		JSONObject obj;
		obj = new JSONObject();
		obj.put("n", GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.module.ping.avg.rtt"));
		obj.put("v", rttSum == null ? "" : rttSum);
		obj.put("t", String.valueOf(1));
		observeArray.add(obj);

		obj = new JSONObject();
		obj.put("n", GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.module.ping.packet.loss"));
		obj.put("v", packetLossPercent);
		obj.put("t", String.valueOf(1));

		observeArray.add(obj);

		String error = StringUtils.EMPTY;
		String pingMessage = IcmpPingUtil.formatResponse(response);
		// When the formatted reply contains "Error: ", the first seven characters, the length of
		// that prefix, are dropped.
		if (pingMessage.indexOf("Error: ") >= 0) {
			pingMessage = pingMessage.substring(7);
		}

		// On a failed reply the formatted text becomes the error, and both the message and the
		// observed value are blanked.
		if (response.getSuccessFlag() == false) {
			error = pingMessage;
			pingMessage = StringUtils.EMPTY;
			// 障害時は、ping の取得値の結果は出力しない。
			observeValue = StringUtils.EMPTY;
		}

		// 収集しきい値の値をDB に保存する。
		AbstractMonitor.AnalysisParams analysisObj = super.getAnalysisValueAndCondition(analyType);

		if (!pingMessage.isEmpty()) {
			pingMessage = ", value=" + pingMessage;
		}

		// The logged status is the collection's current alert status from its status manager, not
		// this record's status.
		MonitorStatus currentAlertStatus =
				MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
		// For example, a success under WARNING gives "status=WARNING, value=" plus the formatted
		// reply, while a failure gives only the status part.
		pingMessage = "status=" + currentAlertStatus + pingMessage;

		// Both branches fill an empty error with the record's decision reason, so on a successful
		// reply the logged error is that reason.
		if (error.isEmpty()
				&& (currentAlertStatus == MonitorStatus.CAUTION || currentAlertStatus == MonitorStatus.WARNING)) {
			error = result.getAction().getDecisionReason();
		} else if (error.isEmpty()) {
			error = result.getAction().getDecisionReason();
		}

		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();
		// The single retry entry is "1" for a successful reply and "0" for a failed one.
		String rp = response.getSuccessFlag() ? "1" : "0";
		retryValList.add(rp);
		retryStatusList.add(value.getStatus());

		MonitorResult event =
				createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(),
						pingMessage, observeValue, error, retryValList, retryStatusList);
		// Module id, observed JSON and the analysis conditions from getAnalysisValueAndCondition
		// are added after createEvent builds the event.
		event.setMonitorModuleId(monModId);
		event.setObserved(observeArray.toJSONString());
		event.setAnalysis(analysisObj.getConditionArray().toJSONString());
		event.setAnalysisCond(analysisObj.getConditionText());

		super.handleEvent(eventHandlers, event);
	}

	/**
	 * 画面表示用のメッセージを用意してから、アラートを実行する。
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
		String collectName = getCollectName();
		AlertRecord alertObject = buildAlertObject(result);
		Map<String, String> messageMap = buildAlertMessageMap();

		// 障害状態変更を取得処理から行う
		commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);

		// setErrorMessage runs only after the common alert process has handled the record.
		setErrorMessage(result);
	}

	/**
	 * 画面表示用のメッセージを用意してから、アラートを実行する。
	 * <p>
	 * Ping でのアラートは、設定された閾値に関するアラート。
	 * Ping の取得処理に関してのアラートは別に {@link #processAcquireAlerting(AcquireStatusManager, ActionResult)} で処理される。
	 */
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
		String collectName = getCollectName();
		AlertRecord alertObject = buildAlertObject(result);
		Map<String, String> messageMap = buildAlertMessageMap();

		commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertThreshold, messageMap);

		setErrorMessage(result);
	}

	/**
	 * 画面表示用の収集項目のタイトルを生成する
	 *
	 * @return 画面表示用の収集項目タイトル
	 */
	private String getCollectName() {
		String moduleName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		String collectType = monitorConfig.getCollection().getCollectType();

		String collectName =
				CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(), collectType,
						StringUtils.EMPTY, StringUtils.EMPTY, moduleName, StringUtils.EMPTY,
						Locale.getDefault(), moduleVersion);

		return collectName;
	}

	/**
	 * アラート情報を生成する。
	 */
	private AlertRecord buildAlertObject(ActionResult result) {
		String deviceName = monitorConfig.getDeviceName();
		String moduleName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		String collectType = monitorConfig.getCollection().getCollectType();
		String deviceId = monitorConfig.getDevice().getDeviceId().toString();
		String collectId = monitorConfig.getCollection().getCollectId().toString();
		// This version comes from the monitoring parameters, while getCollectName passes the
		// inherited moduleVersion field.
		String moduleVersion = monitorConfig.getCollection().getMonitoringParams().getVersion();

		String collectName =
				CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(), collectType,
						StringUtils.EMPTY, StringUtils.EMPTY, moduleName, StringUtils.EMPTY,
						Locale.getDefault(), moduleVersion);

		IcmpPingResponse response = (IcmpPingResponse) result.getAction().getValue();
		AlertRecord alertObject = new AlertRecord();
		alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(),
				"yyyy-MM-dd HH:mm:ss"));
		alertObject.setDeviceInfoLocalId(deviceId);
		alertObject.setBasicSettingLocalId(collectId);
		alertObject.setDeviceName(deviceName);
		alertObject.setCollectName(collectName);
		alertObject.setAlertType(alertLevelCode);
		alertObject.setAlertValue(String.valueOf(response.getRtt()));
		alertObject.setAlertValueForDisplay("RTT : " + response.getRtt());
		alertObject.setAlertInfo(result.getAction().getDecisionReason());
		alertObject.setAnalysisValue(String.valueOf(alertExtra));
		alertObject.setAlertFlg(0);
		alertObject.setLog(StringUtils.EMPTY);

		// A FAIL record has no usable RTT, so both alert value fields are blanked after being
		// filled.
		if (result.getAction().getStatus() == MonitorStatus.FAIL) {
			alertObject.setAlertValue(StringUtils.EMPTY);
			alertObject.setAlertValueForDisplay(StringUtils.EMPTY);
		}

		return alertObject;
	}

	/**
	 * ping 監視用の Alert Message 用Map 作成用
	 */
	private Map<String, String> buildAlertMessageMap() {
		String deviceName = monitorConfig.getDeviceName();
		String moduleName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

		// The message arguments are the device name and the module display name, not the collect
		// title built elsewhere.
		String[] alertMessageParam = new String[] { deviceName, moduleName };
		String warningTitle =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.polling.warning.mail_title",
						alertMessageParam);
		String warningMessage =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.polling.warning.mail_message",
						alertMessageParam);
		String cautionTitle =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.polling.caution.mail_title",
						alertMessageParam);
		String cautionMessage =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.polling.caution.mail_message",
						alertMessageParam);
		String recoveryTitle =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.polling.recovery.mail_title",
						alertMessageParam);
		String recoveryMessage =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.polling.recovery.mail_message",
						alertMessageParam);

		String reasonWarning =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.status.decision.reason.warning");
		String reasonCaution =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.status.decision.reason.caution");

		String recoveryAlertInfo =
				GlobalMessageSourceAccessor.instance().getMessage(
						"lsc.monitor.collect.support.ping.alert.label.recovery.alert_info_fail",
						alertMessageParam);

		Map<String, String> messageMap = Maps.newHashMap();
		messageMap.put("warningTitle", warningTitle);
		messageMap.put("warningMessage", warningMessage);

		messageMap.put("cautionTitle", cautionTitle);
		messageMap.put("cautionMessage", cautionMessage);

		messageMap.put("recoveryTitle", recoveryTitle);
		messageMap.put("recoveryMessage", recoveryMessage);

		messageMap.put("reasonWarning", reasonWarning);
		messageMap.put("reasonCaution", reasonCaution);
		messageMap.put("recoveryAlertInfo", recoveryAlertInfo);

		return messageMap;
	}
}
