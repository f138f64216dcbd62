/*
 * Prepares a plugin script for execution against one SNMP target. replaceParams runs the SNMP
 * queries that the script's placeholders ask for and swaps each placeholder for a JSON array of
 * results. buildHelperScript writes JavaScript accessor functions that expose the target's
 * connection settings. Both read snmpConfig, which the two-argument constructor sets, while
 * monitorParam supplies the parameter list and the timeout in seconds.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpNoSuchObjectException;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtilFactory;
import com.selnolia.lsc.monitor.func.snmp.SnmpV3Option;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.MonParamFinder;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpScriptPlugin extends ScriptMonitor {

	protected static Logger logger = LogManager.getLogger(SnmpScriptPlugin.class);

	public SnmpScriptPlugin(MonitorParamConfig monitorParam) {
		super(monitorParam);
	}
	
	public SnmpScriptPlugin(SnmpMonitoringConfig snmpPollingConfig, MonitorParamConfig monitorParam) {
		this(monitorParam);
		this.snmpConfig = snmpPollingConfig;
	}

	/**
	 * One SnmpUtil serves every SNMP placeholder in the script; it is built from the version, the
	 * v3 options and the timeout (5 seconds becomes 5000 ms), plus the configured retry count.
	 * Both helper calls only collect placeholder-to-value pairs from the unchanged text, and the
	 * script itself changes once, in the substitution below.
	 */
	@Override
	protected String replaceParams(String script) throws Exception {
		String ipAddress = snmpConfig.getIpAddress();
		String community = snmpConfig.getCommunity();
		
		int version = snmpConfig.getSnmpVersion();
		SnmpV3Option v3Opt = snmpConfig.getSnmpV3Option();
		
		List<MonParam> monParams = monitorParam.buildMergedParams();
		int timeoutMs = monitorParam.getTimeout() * 1000;
		SnmpUtil snmpUtil = SnmpUtilFactory.createSnmpUtility(version, v3Opt, timeoutMs);
		snmpUtil.setRetry(snmpConfig.getRetry());

		Map<String, String> replaceMap = new HashMap<>();

		replaceSnmpParams(snmpUtil, ipAddress, community, replaceMap, script, monParams);
		replaceMonItemParams(replaceMap, script, monParams);

		if (!replaceMap.isEmpty()) {
			List<String> keys = new ArrayList<>(replaceMap.keySet());
			// Longest keys go first because regex alternation takes the first alternative that
			// matches at a position. If one key were a prefix of another, the shorter one would
			// otherwise win and leave the tail of the longer placeholder in the text.
			keys.sort((a, b) -> b.length() - a.length());
			StringBuilder keyPattern = new StringBuilder();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				if (keyPattern.length() > 0) {
					keyPattern.append('|');
				}
				keyPattern.append(Pattern.quote(it.next()));
			}

			// Substitute all placeholders in one pass so inserted values are not scanned again
			Matcher keyMatcher = Pattern.compile(keyPattern.toString()).matcher(script);
			StringBuffer replaced = new StringBuffer();
			while (keyMatcher.find()) {
				String newValue = replaceMap.get(keyMatcher.group());
				// quoteReplacement stops dollar signs and backslashes in query results from being
				// read as group references.
				keyMatcher.appendReplacement(replaced, Matcher.quoteReplacement(newValue));
			}
			keyMatcher.appendTail(replaced);
			script = replaced.toString();
		}
	
		return script;
	}
	
	/**
	 * The timeout is the default constant when monitorParam is null, otherwise the configured
	 * seconds times 1000. Each accessor returns its value as a single-quoted JavaScript string, so
	 * the script sees the timeout as text such as '5000', and the numeric version and timeout are
	 * written without escaping. Functions from getExtraFuncModule are appended after the fixed
	 * ones.
	 */
	@Override
	protected String buildHelperScript() {

		long timeoutMs = SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS;
		if(monitorParam != null) {
			timeoutMs = monitorParam.getTimeout() * 1000;
		}
		
		String helperScript = new StringBuilder(lineSeparator)
				.append("function _getCollectId() { return '").append(jsEscape(snmpConfig.getCollectId())).append("'; }")
				.append(lineSeparator)
				.append("function _getIpAddress() { return '").append(jsEscape(snmpConfig.getIpAddress())).append("'; }")
				.append(lineSeparator)
				.append("function _getCommunity() { return '").append(jsEscape(snmpConfig.getCommunity())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpVersion() { return '").append(snmpConfig.getSnmpVersion()).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpSecurityLevel() { return '").append(jsEscape(snmpConfig.getSnmpSecurityLevel())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpUserId() { return '").append(jsEscape(snmpConfig.getSnmpUserId())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpAuthProtocol() { return '").append(jsEscape(snmpConfig.getSnmpAuthProtocol())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpAuthPassword() { return '").append(jsEscape(snmpConfig.getSnmpAuthPassword())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpPrivProtocol() { return '").append(jsEscape(snmpConfig.getSnmpPrivProtocol())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpPrivPassword() { return '").append(jsEscape(snmpConfig.getSnmpPrivPassword())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpContextname() { return '").append(jsEscape(snmpConfig.getSnmpContextname())).append("'; }")
				.append(lineSeparator)
				.append("function _getSnmpEngineid() { return '").append(jsEscape(snmpConfig.getSnmpEngineid())).append("'; }")
				.append(lineSeparator)
				.append("function _getTargetName() { return '").append(jsEscape(snmpConfig.getOidOptValue())).append("'; } ")
				.append(lineSeparator)
				.append("function _getTimeout() { return '").append(timeoutMs).append("'; } ")
				.append(lineSeparator)
				.append("function _getOidString() { return '").append(jsEscape(snmpConfig.getOidString())).append("'; } ")
				.append(lineSeparator)
				.append(getExtraFuncModule()).toString();
				
				
		return helperScript;
	}

	/**
	 * String.valueOf turns null into the text null. Escaping quotes, backslashes and line breaks
	 * keeps a value from ending the single-quoted literal it is placed in.
	 */
	private static String jsEscape(Object value) {
		return StringEscapeUtils.escapeJavaScript(String.valueOf(value));
	}

	/**
	 * Matches placeholders like {MON_ITEM_PARAM::3::SNMP} or {MON_ITEM_PARAM::3.4::SNMPGET}, where
	 * the middle part is a single-digit parameter id optionally followed by a single-digit suffix
	 * id. Results are stored in replaceMap under the full placeholder text, so a repeated
	 * placeholder is queried each time it appears and the last result is kept.
	 */
	private void replaceSnmpParams(SnmpUtil snmpUtil, String ipAddress, String community,
			Map<String, String> replaceMap, String script, List<MonParam> monParams) throws Exception {
		Pattern pattern = Pattern.compile("(\\{MON_ITEM_PARAM::([\\d.]|[0-9]{1}.[0-9]{1})::SNMP(GET)?\\})");
		Matcher matcher = pattern.matcher(script);
		while (matcher.find()) {

			String modParamGroup = matcher.group();
			// remove unwanted characters and split into tokens
			String typeOidGroup2 = modParamGroup.replaceAll("\\{|\\}", "");
			// For {MON_ITEM_PARAM::3.4::SNMPGET}, removing the braces and splitting gives
			// MON_ITEM_PARAM, 3.4 and SNMPGET, so tmp[1] holds the ids and tmp[2] the operation.
			String[] tmp = typeOidGroup2.split("::");
			String monParamTag = tmp[1];
			String snmpTag = tmp[2];

			int monParamId = 0;
			// -1 marks no suffix, and a suffix is applied only when its id is greater than zero.
			int monParamIdOpt = -1;

			if (monParamTag.contains(".")) {
				String[] paramTmp = monParamTag.split("\\.");
				monParamId = NumberUtils.toInt(paramTmp[0]);
				monParamIdOpt = NumberUtils.toInt(paramTmp[1]);
			} else {
				monParamId = NumberUtils.toInt(monParamTag);
			}

			int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
			
			String value = "";
			MonParam monParam = MonParamFinder.findMonParam(monParams, monParamId);
			if(monParam == null) {
				// A parameter id that is not in the merged list aborts the whole replacement with
				// an exception.
				throw new RuntimeException("");
			}
			String oid = monParam.getValue();
			// OID specified.
			if (!oid.isEmpty()) {
				// Check for any oid suffix
				if (monParamIdOpt > 0) {
					MonParam monParamSuffic = MonParamFinder.findMonParam(monParams, monParamIdOpt);
					if (monParamSuffic != null) {
						String oidSuffic = monParamSuffic.getValue();
						if (StringUtils.isNotEmpty(oidSuffic)) {
							if (oid.endsWith(".") && !oidSuffic.startsWith(".")) {
								oid += oidSuffic;
							} else if (oid.endsWith(".") && oidSuffic.startsWith(".")) {
								oidSuffic = oidSuffic.substring(1);
								oid += oidSuffic;
							} else if (!oid.endsWith(".") && !oidSuffic.startsWith(".")) {
								oid += "." + oidSuffic;
							} else if (!oid.endsWith(".") && oidSuffic.startsWith(".")) {
								oid += oidSuffic;
							}
						}
					}
				}

				List<String> valueList = new ArrayList<>();

				List<QueryData> queryResultList;
				// SNMPGET selects snmpgetOnErrorWalk, and a bare SNMP tag selects
				// snmpwalkOnErrorGet. An empty result list raises SnmpNoSuchObjectException naming
				// the queried OID.
				if ("SNMPGET".equals(snmpTag)) {
					queryResultList = snmpUtil.snmpgetOnErrorWalk(ipAddress, port, community, oid);
				} else {
					queryResultList = snmpUtil.snmpwalkOnErrorGet(ipAddress, port, community, oid);
				}

				if (queryResultList.isEmpty()) {
					throw new SnmpNoSuchObjectException(oid);
				}

				ObjectMapper mapper = new ObjectMapper();
				for (QueryData queryData : queryResultList) {
					// Replace a backslash following a colon with a forward slash
					String text = queryData.getValue();
					// A value such as C:\Windows becomes C:/Windows, and the change is written
					// back into the QueryData before Jackson serializes it.
					text = text.replaceAll(":\\\\", ":/");
					queryData.setValue(text);

					String jsonString = mapper.writeValueAsString(queryData);
					valueList.add(jsonString);
				}

				// Each serialized QueryData becomes one comma-separated element inside brackets.
				// An empty OID skips the query and substitutes an empty array.
				value = "[" + JoinUtil.joinEnclosed(valueList, ",", "") + "]";
			} else {
				value = "[]";
			}

			replaceMap.put(modParamGroup, value);
		}
	}
}
