/*
 * A timer task that on each run reads the environment variables and handles two alert channels,
 * SNMP and HTTP, each enabled only when its option equals "1". For an enabled channel, it asks
 * ResourceMonitor for the memory, CPU and disk buzzer states and sends one alert for each that
 * returns true. A disabled channel has its buzzer state cleared instead. The boolean argument
 * selects the channel (true for SNMP, false for HTTP), and the index string selects the settings
 * set: "01" for CPU, "02" for memory and "03" for disk.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.monitor.func.snmp.SetData;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.utils.https.HttpFetcher;
import com.selnolia.lsc.utils.https.HttpResult;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuzzerAlertTask extends TimerTask {
	private Logger logger = LogManager.getLogger(BuzzerAlertTask.class);
    private EnvironmentMgmtService envService = new EnvironmentMgmtService();

    @Override
    public void run() {
        Map<String, String> var = envService.selectVariables();
        String buzzerHttpAlertOpt = var.get("buzzer_http_alert_opt");
        String buzzerSnmpAlertOpt = var.get("buzzer_snmp_alert_opt");

        // SNMP
        if (buzzerSnmpAlertOpt != null && buzzerSnmpAlertOpt.equals("1")) {
            // The same resource is queried separately for each channel, so SNMP and HTTP keep
            // independent buzzer state.
            if (ResourceMonitor.takeMemBuzzer(true)) {
                sendSnmpAlert("02", var);
            }
            if (ResourceMonitor.takeCpuBuzzer(true)) {
                sendSnmpAlert("01", var);
            }
            if (ResourceMonitor.takeDiskBuzzer(true)) {
                sendSnmpAlert("03", var);
            }
        } else {
            // Disabled SNMP alerting clears the SNMP-side buzzers through clearBuzzers(true).
            ResourceMonitor.clearBuzzers(true);
        }

        // HTTP
        if (buzzerHttpAlertOpt != null && buzzerHttpAlertOpt.equals("1")) {
            if (ResourceMonitor.takeMemBuzzer(false)) {
                sendHttpAlert("02", var);
            }
            if (ResourceMonitor.takeCpuBuzzer(false)) {
                sendHttpAlert("01", var);
            }
            if (ResourceMonitor.takeDiskBuzzer(false)) {
                sendHttpAlert("03", var);
            }
        } else {
            ResourceMonitor.clearBuzzers(false);
        }
    }

    /**
     * Sends an SNMP set over UDP to collect_snmp_port (default 161). Every setting but the version is required; a missing
     * one only logs a warning.
     */
    private void sendSnmpAlert(String idxNum, Map<String, String> var) {
        // Setting names combine a prefix with the index, so a memory alert reads buzzer_ip02,
        // buzzer_oid02 and so on.
        String ver = var.get("buzzer_ver" + idxNum);
        String community = var.get("buzzer_community" + idxNum);
        String ip = var.get("buzzer_ip" + idxNum);
        String oid = var.get("buzzer_oid" + idxNum);
        String type = var.get("buzzer_type" + idxNum);
        String value = var.get("buzzer_value" + idxNum);

        if (StringUtils.isEmpty(community) ||
			StringUtils.isEmpty(ip) ||
			StringUtils.isEmpty(oid) ||
			StringUtils.isEmpty(type) ||
			StringUtils.isEmpty(value)) {
        	
        	logger.warn("cannot exec snmpset by empty/invalid setting(buzzer" + idxNum + ")");
        	return;
        }

        try {
        	// A missing or non-numeric version becomes 0 through NumberUtils.toInt.
        	SnmpUtil snmpUtil = new SnmpUtil("UDP", NumberUtils.toInt(ver, 0), null);
        	snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
			SetData r = snmpUtil.snmpset(ip, ApplicationConfigUtil.getIntValue("collect_snmp_port", 161), community, oid, type, value);
			// A failed set is logged at info level with the SNMP error status and text; only
			// exceptions reach the error log.
			if (r.isSuccess() == false) {
				String message = "errorCode=" + r.getErrorStatus() + ", " + "errorMessage=" + r.getErrorStatusText();
				logger.info(message);
				return;
			}
			String message = "message=" + r.getResponse();
			logger.info(message);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sends a request to the URL in buzzer_urlNN. Any status other than 200 is logged at error
     * level with the status code and message, a 200 is logged at info level, and an empty URL only
     * logs a warning.
     */
    private void sendHttpAlert(String idxNum, Map<String, String> var) {
        String url = var.get("buzzer_url" + idxNum);
        if (StringUtils.isEmpty(url)) {
        	logger.warn("cannot exec http by empty/invalid setting(buzzer" + idxNum + ")");
        	return;
        }
        
        try {
        	HttpResult response = HttpFetcher.fetch(url);
            if (response.getStatusCode() != 200) {
            	String message = "url=" + url + ", code=" + response.getStatusCode() + ", msg=" + response.getResMessage();
            	logger.error(message);
            	return;
            } 
            String message = "url=" + url + ", code=" + response.getStatusCode() + ", msg=" + response.getResMessage();
			logger.info(message);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
