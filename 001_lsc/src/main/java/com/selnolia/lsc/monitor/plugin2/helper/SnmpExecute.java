/*
 * Runs one SNMP collection for a numeric collect id and returns its values as text. It loads the
 * SNMP monitoring record and the monitoring parameter record through the shared
 * `CollectMgmtService`. From these it builds a `SnmpMonitoringConfig` and a `MonitorParamConfig`,
 * then runs `SnmpScriptPlugin` with them. The response values are flattened into a comma-separated
 * list of "type:value" items. Null is returned when the input is empty, either record is missing,
 * or the plugin throws.
 */
package com.selnolia.lsc.monitor.plugin2.helper;

import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.SnmpScriptPlugin;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SNMP機器精査　API呼出し実装クラス
 */
public class SnmpExecute {

	private static final Logger logger = LogManager.getLogger(SnmpExecute.class);
	/**
	 * One service instance is shared by all calls to the static method.
	 */
	private static CollectMgmtService collectMgmtService = new CollectMgmtService();

	/**
	 * 機器精査実施する
	 *
	 * @param collectInfo 回収識別Id文字列
	 * @return result 「型:値」をカンマ区切りで連結した回収結果。対象が無い場合や失敗時は null
	 * @throws Exception
	 */
	public static String getExecuteData(String collectInfo) throws Exception {
		if(collectInfo.isEmpty()) {
			return null;
		}

		// `NumberUtils.toInt` yields 0 for text that is not a number, so the lookup runs with id 0
		// rather than failing.
		Integer collectId = NumberUtils.toInt(collectInfo);

		// SNMP監視設定の登録値取得
		SnmpMonitoringMgmtVO snmpMonitoring = collectMgmtService.selectSnmpMonitoring(collectId);
		if (snmpMonitoring == null) {
			// 回収対象が無い場合は回収処理を実行しない
			return null;
		}

		// 監視パラメータの登録値取得
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		// Both records are required. A blank or non-numeric SNMP level or version defaults to 1,
		// and a blank or non-numeric auth or privacy protocol defaults to 0.
		if (mpmVo != null) {
			//SNMPPolling プラグイン設定
			SnmpMonitoringConfig snmpPollingConfig = new SnmpMonitoringConfig();

			// 回収識別Id
			snmpPollingConfig.setCollectId(snmpMonitoring.getCollectId());
			// ホスト名
			snmpPollingConfig.setTarget(snmpMonitoring.getTarget());
			// コミュニティ名
			snmpPollingConfig.setCommunity(snmpMonitoring.getCommunity());
			// IPアドレス
			snmpPollingConfig.setIpAddress(mpmVo.getIpAddress());
			// SNMPセキュリティレベル
			snmpPollingConfig.setSnmpSecurityLevel(NumberUtils.toInt(snmpMonitoring.getSnmpLevel(), 1));
			// SNMPバージョン
			snmpPollingConfig.setSnmpVersion(NumberUtils.toInt(snmpMonitoring.getSnmpVersion(), 1));
			// SNMPV3  ユーザID
			snmpPollingConfig.setSnmpUserId(snmpMonitoring.getSnmpUserId());
			// SNMPV3  認証プロトコル
			snmpPollingConfig.setSnmpAuthProtocol(NumberUtils.toInt(snmpMonitoring.getpAuthProtocol(), 0));
			// SNMPV3  認証パスワード
			snmpPollingConfig.setSnmpAuthPassword(snmpMonitoring.getpAuthPassword());
			// SNMPV3  プライバシープロトコル
			snmpPollingConfig.setSnmpPrivProtocol(NumberUtils.toInt(snmpMonitoring.getSnmpPrivProtocol(), 0));
			// SNMPV3  プライバシーパスワード
			snmpPollingConfig.setSnmpPrivPassword(snmpMonitoring.getSnmpPrivPassword());
			// SNMP コンテキスト名
			snmpPollingConfig.setSnmpContextname(snmpMonitoring.getSnmpContextname());
			// SNMP エンジンID
			snmpPollingConfig.setSnmpEngineid(snmpMonitoring.getSnmpEngined());

			// プロトコル
			snmpPollingConfig.setProtocol(snmpMonitoring.getProtocol());
			// OID追加設定
			snmpPollingConfig.setOidOptValue(snmpMonitoring.getOidOptValue());
			// プラグイン共通設定
			MonitorParamConfig monitorModParam = new MonitorParamConfig(mpmVo);

			// 回収処理実行
			SnmpScriptPlugin engine = new SnmpScriptPlugin(snmpPollingConfig, monitorModParam);

			// Exceptions from the plugin are logged and swallowed, so the method then falls
			// through to return null.
			try {
				String result = "";
				PluginResult response = engine.execute();
				for (ModValueObject val : response.getResponse().getValues()) {
					logger.debug("name : " + val.getName() + ", value : " + val.getValue() + ", type : " + val.getValueType());

					// The comma goes in before every item except the first; for example, two
					// values give "A:1,B:2".
					if (!result.isEmpty()) {
						result += ",";
					}
					// 回収結果
					result += val.getValueType() + ":" + val.getValue();
				}
				// A response with no values returns "" rather than null.
				return result;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return null;
	}

}
