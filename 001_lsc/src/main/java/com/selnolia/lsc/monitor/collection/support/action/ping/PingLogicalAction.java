/*
 * Pings one device and retries until a reply succeeds. A failed reply is graded CAUTION or WARNING
 * from the collection's recently logged statuses. processQueriesByPattern drives processQuery,
 * which wraps performPing and resolveStatus. Each attempt goes into the inherited retryValueList,
 * which processLogging later reads for per-try TTL values and the first error.
 * processAcquireAlerting mails only when the status crosses between OK and not OK, and threshold
 * alerting does nothing.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;

public class PingLogicalAction extends PingActionSupport {
	private final Logger logger = LogManager.getLogger(PingLogicalAction.class);

	private int maxTries = 4;

	public PingLogicalAction(final MonitorConfiguration monitorConfig) {
		super(monitorConfig);
	}

	/**
	 * 機器に対して、 Ping 監視を実行する。<br />
	 * 設定された回数まで最大リトライさせるようにする。<br />
	 * 最初にping 自体が成功すれば、リトライをやめる。<br />
	 * <p>
	 * 返却する {@code ActionRecord} は、最初に成功したときのデータ。成功しなかった場合は、最後のデータが格納される。
	 * <p>
	 * リトライした履歴は保持しておく。Ping の結果が、1つでも成功すれば、このあとのすべての試行は不要。
	 */
	@Override
	protected ActionRecord processQueriesByPattern() {
		// These values are set again on every run, so performPing always pings with a timeout of 3
		// here, whatever the field held before.
		maxTries = 1;
		pingTimeout = 3;

		// Clearing first limits the history to this run's attempts, and processLogging reports
		// each entry as one retry value.
		retryValueList.clear();

		ActionRecord value;
		// A retry count of zero or less runs no attempt and leaves the history empty. The loop
		// stops at the first OK record, so the last entry added is that OK record, or the final
		// failure when none succeeded.
		for (int i = 0; i < monitorConfig.getRetryCount(); i++) {
			value = processQuery();
			retryValueList.add(value);
			// 1回でも成功すれば、すべて処理を終了する。
			if (value.getStatus() == MonitorStatus.OK) {
				break;
			}
		}

		return getLastActionValue();
	}

	/**
	 * Ping を実行し、最終的なステータスを返却する。
	 */
	@Override
	protected ActionRecord processQuery() {

		try {
			ActionRecord value = performPing();
			return value;
		} catch (Exception e) {
			// An exception becomes a FAIL record with an empty IcmpPingResponse, so the casts in
			// processLogging still find a response object.
			logger.error(e.getMessage());
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			value.setValue(new IcmpPingResponse());
			value.setDecisionReason(e.getMessage());
			return value;
		}
	}

	private ActionRecord performPing() {
		IcmpPingResponse response =
				ping(monitorConfig.getCollection().getCollectId(), monitorConfig.getDeviceIp(), pingTimeout);
		String decisionReason = StringUtils.EMPTY;
		if (response.getSuccessFlag() == false) {
			decisionReason = response.getErrorMessage();
		}

		MonitorStatus logicalStatus;
		// A failed reply comes out as CAUTION or WARNING here, never FAIL; FAIL arises only from
		// the exception path in processQuery.
		logicalStatus = resolveStatus(response);

		ActionRecord value = new ActionRecord(logicalStatus);
		value.setValue(response);
		value.setDecisionReason(decisionReason);

		return value;
	}

	/**
	 * 記録されている過去のログ履歴を確認して、現在のステータスが論理的にどういう状態かを判定する。<br />
	 * メソッドは、成功、失敗に関係なく通り、ステータスのみを返す。
	 */
	private MonitorStatus resolveStatus(IcmpPingResponse response) {
		MonitorStatus logStatus = MonitorStatus.OK;

		if (response.getSuccessFlag() == false) {
			logStatus = MonitorStatus.WARNING;

			// Reads the collection's latest logged statuses with a limit of 3 and counts how many
			// non-OK entries come before the first OK one, in list order.
			List<CacheItem> logList =
					LogStatusCache.instance().selectCollectLastLogList(
							monitorConfig.getCollection().getCollectId(), 3);

			int continuousDeadCount = 0;

			for (CacheItem vo : logList) {
				MonitorStatus prevStatus = MonitorStatus.fromInteger(vo.getLogStatus());
				if (prevStatus == MonitorStatus.OK) {
					break;
				}

				continuousDeadCount++;
			}

			// No leading failures, as with an empty list or an OK first entry, gives CAUTION, and
			// one or more gives WARNING; for example WARNING then OK counts 1 and yields WARNING.
			if (continuousDeadCount == 0) {
				logStatus = MonitorStatus.CAUTION;
				return logStatus;
			}

			if (continuousDeadCount >= 1) {
				logStatus = MonitorStatus.WARNING;
			}
		} else {
			logStatus = MonitorStatus.OK;
		}

		return logStatus;
	}

	/**
	 * ping 監視は、設定された閾値との比較アラートは存在しない。
	 */
	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
	}

	/**
	 * Ping のアラートは、成功からのエラー(死亡アラート)と、その逆の2パターン（回復アラート）だけアラートを実行する。
	 */
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
		// A mail_alert_opt of 0 turns ping mails off, and an absent setting defaults to 1, which
		// keeps them on.
		int mail_alert_opt =
				envMgmtService.getInteger("mail_alert_opt", 1);
		// メールアラートの設定をチェック
		if (mail_alert_opt == 0) {
			return;
		}

		// 設定に関する情報を持ってくる
		String deviceName = monitorConfig.getDeviceName();
		String collectType = monitorConfig.getCollection().getCollectType();
		Integer collectId = monitorConfig.getCollection().getCollectId();

		String moduleName = StringUtils.EMPTY;
		String collectName =
				CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(), collectType,
						StringUtils.EMPTY, StringUtils.EMPTY, moduleName, StringUtils.EMPTY,
						Locale.getDefault(), moduleVersion);

		String[] alertMessageParam = new String[] { monitorConfig.getDeviceName(), collectName };

		String alertDate = DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss");
		AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertDate);
		mailVo.setCollectId(collectId);
		mailVo.setCollectName(collectName);
		mailVo.setDeviceName(deviceName);
		mailVo.setDeviceIp(monitorConfig.getDeviceIp());
		mailVo.setAcquireJudgeCount(monitorConfig.getCollection());

		// Mail goes out only on a change: non-OK after OK sends the failure mail with event type
		// 2, and OK after a known non-OK sends the recovery mail with type 9. A null previous
		// status, staying OK or staying non-OK sends nothing.
		MonitorStatus previousStatus = acquireStatusManager.getPreviousStatus();
		MonitorStatus currentStatus = result.getAction().getStatus();

		if (currentStatus != MonitorStatus.OK) {
			if (previousStatus == MonitorStatus.OK) {
				// 死活障害
				String subject =
						GlobalMessageSourceAccessor.instance().getMessage(
								"lsc.monitor.collect.support.ping.polling.error.mail_title",
								alertMessageParam);
				String message =
						GlobalMessageSourceAccessor.instance().getMessage(
								"lsc.monitor.collect.support.ping.polling.error.mail_message",
								alertMessageParam);

				mailVo.setAlertMailEventType("2");
				mailVo.setAlertMailEventDetailType(1);
				mailVo.setSubject(subject);
				mailVo.setMessage(message);
				mailVo.setAlertRecovery(false);

				MailSender.syncAlertStatus(mailVo);
			}
		} else {
			if (previousStatus != null && previousStatus != MonitorStatus.OK) {
				// 回復通知
				String subject =
						GlobalMessageSourceAccessor.instance().getMessage(
								"lsc.monitor.collect.support.ping.polling.recovery.mail_title",
								alertMessageParam);
				String message =
						GlobalMessageSourceAccessor.instance().getMessage(
								"lsc.monitor.collect.support.ping.polling.recovery.mail_message",
								alertMessageParam);

				mailVo.setAlertMailEventType("9");
				mailVo.setAlertMailEventDetailType(2);
				mailVo.setSubject(subject);
				mailVo.setMessage(message);
				mailVo.setAlertRecovery(true);

				MailSender.syncAlertStatus(mailVo);
			}
		}
	}

	@Override
	public void processLogging(ActionResult result) {
		ActionRecord value = result.getAction();
		IcmpPingResponse response = (IcmpPingResponse) value.getValue();

		MonitorStatus status = result.getAction().getStatus();

		// Each retry record adds its reply's TTL as a string and its status, in attempt order.
		List<ActionRecord> retryList = result.getRecords();
		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();
		for (ActionRecord v : retryList) {
			String rp =
					String.valueOf(((IcmpPingResponse) v.getValue()).getTtl());
			retryValList.add(rp);
			retryStatusList.add(v.getStatus());
		}

		String error = value.getDecisionReason();
		String pingMessage = StringUtils.EMPTY;

		if (response.getSuccessFlag()) {
			pingMessage = IcmpPingUtil.formatResponse(response);
		}

		// Ping が失敗した場合、エラーメッセージはリトライ履歴の最初の値を使用する。
		if (!response.getSuccessFlag() && retryList != null && retryList.size() > 0) {
			error = retryList.get(0).getDecisionReason();
		}

		String observeValue = StringUtils.EMPTY;
		// Only a FAIL status blanks the observed value, so CAUTION and WARNING records still log
		// their reply's RTT.
		if (status == MonitorStatus.FAIL) {
			// 障害時は、ping の取得値の結果は出力しない。
			observeValue = StringUtils.EMPTY;
		} else {
			observeValue = String.valueOf(response.getRtt());
		}

		MonitorResult event =
				createEvent(status, value.getMonitorStart(), value.getMonitorEnd(), pingMessage,
						observeValue, error, retryValList, retryStatusList);
		super.handleEvent(eventHandlers, event);
	}
}
