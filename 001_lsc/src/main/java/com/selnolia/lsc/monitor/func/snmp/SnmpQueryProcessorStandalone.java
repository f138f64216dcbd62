/*
 * Turns one SNMP polling request into a PluginResult. Five fixed OIDs under the 1.3.6.1.4.1.9999
 * prefix are answered directly from snmpInterfaceManager's interface status, counter and bps
 * metrics. Any other OID goes to the JavaScript plugin registered for the device's sysObjectId,
 * run through the Rhino engine. The plugin's value list becomes the response, narrowed to one
 * named entry when the OID option value is set. With no plugin, or when the plugin fails and an
 * OID is given, the request falls back to querySnmpGeneneral.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin.JSPluginEngine_Rhino;
import com.selnolia.lsc.monitor.plugin.JSPluginQueryResult;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpQueryProcessorStandalone extends SnmpQueryProcessorBase {
    protected static final Logger logger = LogManager.getLogger(SnmpQueryProcessorStandalone.class);

    @Override
    public PluginResult querySnmp(String sysObjectId, SnmpMonitoringConfig snmpPollingConfig,
                    MonitorParamConfig monitorModParam)
                    throws Exception {

        String oidString = snmpPollingConfig.getOidString();
        String targetName = snmpPollingConfig.getOidOptValue();
        PluginResult response = new PluginResult();

        // Only these five exact OIDs are handled here. Any other OID under the same prefix falls
        // through to the plugin lookup below.
        if (oidString.startsWith("1.3.6.1.4.1.9999")) {
            if (oidString.equals("1.3.6.1.4.1.9999.100.0.4.0")) {
                // メトリクス（インターフェース状態）をsnmpgetで取得
                response.setOperationType(SnmpOperationType.snmpget);
                response.setResponse(snmpInterfaceManager.snmpgetIfStatus(snmpPollingConfig));
                response.setSuccess(true);
                return response;
            } else if (oidString.equals("1.3.6.1.4.1.9999.100.0.4.1")) {
                // メトリクス（受信カウンタ）をsnmpgetで取得
                response.setOperationType(SnmpOperationType.snmpget);
                response.setResponse(snmpInterfaceManager.snmpgetIfInCounter(snmpPollingConfig));
                response.setSuccess(true);
                return response;
            } else if (oidString.equals("1.3.6.1.4.1.9999.100.0.4.2")) {
                // メトリクス（受信bps）をsnmpgetで取得
                response.setOperationType(SnmpOperationType.snmpget);
                response.setResponse(snmpInterfaceManager.snmpgetIfInBps(snmpPollingConfig));
                response.setSuccess(true);
                return response;
            } else if (oidString.equals("1.3.6.1.4.1.9999.100.0.5.1")) {
                // メトリクス（送信カウンタ）をsnmpgetで取得
                response.setOperationType(SnmpOperationType.snmpget);
                response.setResponse(snmpInterfaceManager.snmpgetIfOutCounter(snmpPollingConfig));
                response.setSuccess(true);
                return response;
            } else if (oidString.equals("1.3.6.1.4.1.9999.100.0.5.2")) {
                // メトリクス（送信bps）をsnmpgetで取得
                response.setOperationType(SnmpOperationType.snmpget);
                response.setResponse(snmpInterfaceManager.snmpgetIfOutBps(snmpPollingConfig));
                response.setSuccess(true);
                return response;
            }
        }

        // plugin
        PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

        if (scannedpluginObject != null) {
            JSPluginEngine_Rhino pluginEngine = new JSPluginEngine_Rhino(snmpPollingConfig);
            // The engine is built from the polling config and queried with the device's
            // sysObjectId and the OID, so the plugin sees both the target settings and the
            // requested OID.
            JSPluginQueryResult result = pluginEngine.getResponse(sysObjectId, oidString);

            if (!result.isResult()) {
                // プラグイン実行エラー
                logger.debug(result.getErrorMessage());
                // oidString was already dereferenced above, so it is not null here. Any non-empty
                // OID falls back to the general query; only an empty OID reaches the failure
                // response below.
                if (!StringUtils.isEmpty(snmpPollingConfig.getOidString())) {
                    // プラグイン実行エラーの場合はOID指定のみあるようであれば汎用クエリ実行
                    return querySnmpGeneneral(snmpPollingConfig);
                }

                // エラー
                response.setSuccess(false);
                response.setErrorMessage(result.getErrorMessage());
                // 独自のエラー時には例外を出さない
                response.setResponse((ModPluginResponseObject) null);
                return response;
            }

            // The loop keeps at most one entry: the first whose "name" equals targetName, ignoring
            // case. If none match, the result is a success with an empty value list. The operation
            // type is forced to snmpget whatever type the plugin reported.
            if (targetName != null && !targetName.isEmpty()) {
                // プラグインから取得したValueListにtargetNameがあるかチェックする
                List<Map<String, String>> resultList = Lists.newArrayList();
                for (Map<String, String> resultItem : result.getResultList()) {
                    String name = resultItem.get("name");
                    if (targetName.equalsIgnoreCase(name)) {
                        resultList.add(resultItem);
                        break;
                    }
                }
                response.setOperationType(SnmpOperationType.snmpget);

                ModPluginResponseObject queryResponse = new ModPluginResponseObject();

                for (Map<String, String> queryResult : resultList) {
                    ModValueObject resultObject = new ModValueObject();
                    resultObject.setName(queryResult.get("name"));
                    resultObject.setValue(queryResult.get("value"));
                    // valueType is parsed as an int, and a missing or non-numeric value becomes 0.
                    // For example, "1" gives 1, while "abc" or null gives 0.
                    resultObject.setValueType(NumberUtils.toInt(queryResult.get("valueType"), 0));
                    queryResponse.addValue(resultObject);
                }
                response.setSuccess(true);
                // 成功結果をセット
                response.setResponse(queryResponse);
                return response;
            } else {

                // プラグインのsnmpTypeを取得
                response.setOperationType(result.getSnmpType());

                ModPluginResponseObject queryResponse = new ModPluginResponseObject();
                // プラグインから帰ってきたValueListをセット
                for (Map<String, String> queryResult : result.getResultList()) {
                    ModValueObject resultObject = new ModValueObject();
                    resultObject.setValue(queryResult.get("value"));
                    resultObject.setValueType(NumberUtils.toInt(queryResult.get("valueType"), 0));
                    queryResponse.addValue(resultObject);
                }
                response.setSuccess(true);
                // 成功結果をセット
                response.setResponse(queryResponse);
                return response;
            }
        } else {
            // No plugin is registered for this sysObjectId, so the general OID query runs.
            return querySnmpGeneneral(snmpPollingConfig);
        }
    }

}
