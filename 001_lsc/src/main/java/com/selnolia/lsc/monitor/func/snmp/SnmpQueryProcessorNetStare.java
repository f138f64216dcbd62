/*
 * Runs an SNMP query for a monitoring module. A module registered in PluginRegistry runs through
 * SnmpScriptPlugin. The base class's general OID walk is used when no plugin is registered, or
 * when the plugin fails and an OID is configured.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.PluginRegistry;
import com.selnolia.lsc.monitor.plugin2.PluginModule2;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.SnmpScriptPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpQueryProcessorNetStare extends SnmpQueryProcessorBase {

    protected static final Logger logger = LogManager.getLogger(SnmpQueryProcessorNetStare.class);

    @Override
    public PluginResult querySnmp(String sysObjectId, SnmpMonitoringConfig snmpPollingConfig
            , MonitorParamConfig monitorModParam) throws Exception {

        String monModId = monitorModParam.getMonModId();
        PluginModule2 scannedpluginObject = PluginRegistry.getPlugin(monModId);

        // 모니터링 플러그인으로 등록되지 않으면 범용 snmp query를 수행한다.
        if (scannedpluginObject != null) {
            SnmpScriptPlugin pluginEngine = new SnmpScriptPlugin(snmpPollingConfig, monitorModParam);
            PluginResult response = pluginEngine.execute();
            // A failed plugin run is only logged at debug level. StringUtils.isEmpty treats null
            // and empty alike, so either case returns the plugin's failed result.
            if (!response.isSuccess()) {
                logger.debug(response.getErrorMessage());
                // 에러가 발생되더라도  oid로 쿼리 가능하다면 snmp query를 수행한다.
                if (!StringUtils.isEmpty(snmpPollingConfig.getOidString())) {
                    // May throw SnmpNoSuchObjectException when the OID is not registered, and that
                    // exception propagates to the caller.
                    return querySnmpGeneneral(snmpPollingConfig);
                } else {
                    return response;
                }
            } else {
                return response;
            }
        } else {
            return querySnmpGeneneral(snmpPollingConfig);
        }
    }

}
