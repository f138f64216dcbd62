/*
 * Runs plugin JavaScript for one device through the Rhino script engine and turns the script's
 * response object into a JSPluginQueryResult. The script comes either from a file (the two test
 * methods) or from the plugin module registered under the device's sysObjectId and an OID
 * (getResponse). getResponse_internal appends helper functions that return the device's SNMP
 * settings. parseJScript then replaces {S::oid} and {L::oid} placeholders with live SNMP query
 * results, the engine evaluates the text, and the global variable response is read back.
 * buildSnmpResult marks each value as numeric or not, and the SnmpMonitoringConfig given to the
 * constructor supplies every connection setting.
 */
package com.selnolia.lsc.monitor.plugin;

import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpNoSuchObjectException;
import com.selnolia.lsc.monitor.func.snmp.SnmpOperationType;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.SnmpV3Option;
import com.selnolia.lsc.monitor.plugin.helper.PluginResponseObject;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSPluginEngine_Rhino {
	private static Logger logger = LogManager.getLogger(JSPluginEngine_Rhino.class);
	/**
	 * The manager is static and shared, but each instance asks it for its own engine in the
	 * constructor.
	 */
	private static ScriptEngineManager mgr = new ScriptEngineManager();
	private ScriptEngine engine = null;
	private SnmpMonitoringConfig snmpPollingConfig = new SnmpMonitoringConfig();
	

	public JSPluginEngine_Rhino(SnmpMonitoringConfig snmpPollingConfig) {
		this.snmpPollingConfig = snmpPollingConfig;
		// getEngineByName returns null when no engine named "rhino" is available, and each later
		// eval then fails inside getResponse_internal's catch, giving a null response.
		engine = mgr.getEngineByName("rhino");
	}

	public JSPluginQueryResult testPluginModule(String scriptPath, String sysObjectId) throws IOException {
		// These labels are fixed, and only the script file's text is run, with sysObjectId handed
		// to it through _getDetectType.
		String oid_title = "TestTitle";
		String oid = "test_oid";
		
		JSPluginQueryResult result = new JSPluginQueryResult();
		result.setResult(false);
		
		String script = FileUtils.readFileToString(new File(scriptPath));
		PluginResponseObject object = getResponse_internal(oid, oid_title, sysObjectId, script);
		
		if(object !=null){
			return buildSnmpResult(object);
		}else{
			result.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error"));
		}
		
		return result;
	}
	
	/**
	 * Same flow as testPluginModule, except the caller chooses the OID passed to the script.
	 */
	public JSPluginQueryResult testCollectPluginModule(String scriptPath, String sysObjectId, String oid) throws IOException {
		String oid_title = "TestTitle";
		
		JSPluginQueryResult result = new JSPluginQueryResult();
		result.setResult(false);
		
		String script = FileUtils.readFileToString(new File(scriptPath));
		PluginResponseObject object = getResponse_internal(oid, oid_title, sysObjectId, script);
		
		if(object !=null){
			return buildSnmpResult(object);
		}else{
			result.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error"));
		}
		
		return result;
	}

	public JSPluginQueryResult getResponse(String sysObjectId, String oid) {
		
		// A missing sysObjectId, including the literal text "null", is replaced by the key under
		// which the fallback plugin is registered.
		if(sysObjectId == null || sysObjectId.isEmpty() || sysObjectId.equalsIgnoreCase("null")) {
			sysObjectId = "0.0.0.0.0.0.0.0.0.0.0.0";
		}
		
		JSPluginQueryResult result = new JSPluginQueryResult();
		result.setResult(false);
		
		
		// Unknown devices also use the fallback plugin, so the next check fails only when no
		// fallback plugin was loaded, which gives the "No plugin exist!" message.
		if(!PluginManager.containSysObjectId(sysObjectId)){
			sysObjectId = "0.0.0.0.0.0.0.0.0.0.0.0";
		}
		
		if(PluginManager.containSysObjectId(sysObjectId)){
			PluginObject pluginObject = PluginManager.getPlugin(sysObjectId);
			// Modules are keyed by the oid field from the plugin descriptor, so the OID must match
			// that text exactly.
			if(pluginObject.getPluginModules().containsKey(oid)){
				PluginModule moduleInfo = pluginObject.getPluginModules().get(oid);
				String script = moduleInfo.getScript();
				String oidTitle = moduleInfo.getOidTitle();
				PluginResponseObject response = getResponse_internal(oid, oidTitle, sysObjectId, script);
				if( response!=null ){
					return buildSnmpResult(response);
				}else{
					result.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error"));
				}
			}else{
				result.setErrorMessage("No plugin module exist! (" + sysObjectId + ":" + oid + ") ");
			}
		}else{
			result.setErrorMessage("No plugin exist! (" + sysObjectId + ") ");
		}

		return result;
	}
	
	protected JSPluginQueryResult buildSnmpResult(PluginResponseObject response){
		JSPluginQueryResult result = new JSPluginQueryResult();
		
		if(response == null) {
			return null;
		}
		
		// A resultType of "list" in any letter case is treated as a walk and every row is marked.
		// Any other value is treated as a single get, whose result map must be non-null.
		if(response.getResultType().equalsIgnoreCase("list")){
			result.setSnmpType(SnmpOperationType.snmpwalk);
			List<Map<String, String>> list = response.getResultObjectList();
			for (Map<String, String> resObj : list) {
				String value = resObj.get("value");
				// The row maps from the response are modified in place before they are added.
				resObj.put("valueType", getValueType(value));
				result.addResult(resObj);
			}
			result.setResult(true);
		}else{
			Map<String, String> resObj = response.getResultObject();
			String value = resObj.get("value");
			resObj.put("valueType", getValueType(value));
			result.setSnmpType(SnmpOperationType.snmpget);
			result.addResult(resObj);
			result.setResult(true);
		}
		
		return result;
	}

	/**
	 * Returns "0" when commons-lang accepts the text as a number, such as "42" or "3.5", and "1"
	 * otherwise, including for null or "up".
	 */
	protected String getValueType(String value) {
		if (NumberUtils.isNumber(value) ) {
			return "0";
		}
		return "1";
	}
	
	/**
	 * Escapes quotes, backslashes and control characters so the value can sit inside a
	 * single-quoted JavaScript string; a null value becomes the text null.
	 */
	private static String jsLiteral(Object value) {
		return StringEscapeUtils.escapeEcmaScript(String.valueOf(value));
	}
	
	protected PluginResponseObject getResponse_internal(
			String oidString, 
			String oidTitle, 
			String detectedType,
			String pluginScript) 
					{
		
		String script = "";

		try {
			
			// The helpers are appended after the plugin text so the script can call them by name.
			// Each returns a string, so an SNMP version of 2 arrives in the script as '2'.
			pluginScript += "\r\n" + 
					"function _getCollectId() { " + 
					"return '" + jsLiteral(this.snmpPollingConfig.getCollectId()) + "'; " +
					"} " + 
					"function _getIpAddress() {" + 
					" return '" + jsLiteral(this.snmpPollingConfig.getIpAddress()) + "'; " +
					"} " + 
					"function _getCommunity() {" + 
					" return '" + jsLiteral(this.snmpPollingConfig.getCommunity()) + "'; " +
					"} " + 
					"function _getSnmpVersion() {" +
					" return '" + jsLiteral(this.snmpPollingConfig.getSnmpVersion()) + "'; " +
					"} " +
					"function _getSnmpSecurityLevel() {" +
					" return '" + jsLiteral(this.snmpPollingConfig.getSnmpSecurityLevel()) + "'; " +
					"} " +
					"function _getSnmpUserId() { " +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpUserId()) + "'; " +
					"}" +
					"function _getSnmpAuthProtocol() {" +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpAuthProtocol()) + "'; " +
					"}" +
					"function _getSnmpAuthPassword() {" +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpAuthPassword()) + "'; " +
					"}" +
					"function _getSnmpPrivProtocol() {" +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpPrivProtocol()) + "'; " +
					"}" +
					"function _getSnmpPrivPassword() {" +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpPrivPassword()) + "'; " +
					"}" +
					"function _getSnmpContextname() {" +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpContextname()) + "'; " +
					"}" +
					"function _getSnmpEngineid() {" +
					"\treturn '" + jsLiteral(this.snmpPollingConfig.getSnmpEngineid()) + "'; " +
					"}" +
					"function _getTargetName() {" + 
					" return '" + jsLiteral(this.snmpPollingConfig.getOidOptValue()) + "'; " +
					"} " + 
					"function _getOidString() {" + 
					" return '" + jsLiteral(this.snmpPollingConfig.getOidString()) + "'; " +
					"} " + 
					"function _getDetectType() {" +
					" return '" + jsLiteral(detectedType) + "'; " +
					"} " +
					"";
			
			// Placeholders are resolved before evaluation, so all SNMP queries run first, and a
			// failed query stops the run before any script code executes.
			script = parseJScript(pluginScript);
			
			engine.eval(script);

			// The script must assign a PluginResponseObject to the global response. If it never
			// does, null comes back; a value of another type raises ClassCastException, which the
			// generic catch turns into null.
			PluginResponseObject response = (PluginResponseObject) engine.get("response");

			return response;
			
		} catch(SnmpNoSuchObjectException e) {
			logger.error(e.getMessage(), e);
			return null;
		} catch (Exception e) {
			// the script itself is not logged: it embeds the community and SNMPv3 passwords
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Reads the file as UTF-8 and resolves its placeholders like the String overload.
	 */
	public String parseJScript (File jsFile) throws Exception{
		String script = FileUtils.readFileToString(jsFile, "UTF-8");
		return parseJScript(script);
	}
	
	/**
	 * Each {S::oid} becomes a quoted string from an SNMP get, and each {L::oid} becomes a
	 * JavaScript array of objects with oid and value from a walk, all sent to the configured
	 * address and community. For example, if the get returns sw01, {S::1.3.6.1.2.1.1.5.0} becomes
	 * 'sw01'.
	 */
	public String parseJScript (String script) throws Exception{
		
		String ipAddress = this.snmpPollingConfig.getIpAddress();
		String protocol = this.snmpPollingConfig.getProtocol();
		String community = this.snmpPollingConfig.getCommunity();
		int version = this.snmpPollingConfig.getSnmpVersion();
		
		SnmpV3Option v3Opt = snmpPollingConfig.getSnmpV3Option();
		SnmpUtil snmpUtil = new SnmpUtil(protocol, version, v3Opt);
		// Every get and walk issued for this script uses the default query timeout.
		snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
		
		Map<String,String> replaceMap = new HashMap<String,String>();
		
		// match {S::1.0.1} or {L::1.1.1}
		Pattern pattern = Pattern.compile("(\\{S::[\\d.]+\\})|(\\{L::[\\d.]+\\})");
		Matcher matcher = pattern.matcher(script);
		
		while(matcher.find()){
			String typeOidGroup = matcher.group();
			// Removing the braces and splitting on :: turns "{L::1.3.6}" into type L and OID
			// 1.3.6. The pattern admits only digits and dots in the OID.
			String typeOid = typeOidGroup.replaceAll("\\{|\\}", "");
			String[] tmp = typeOid.split("::");
			String type = tmp[0];
			String oid = tmp[1];
			// The port is read from application config on every match and defaults to 161.
			int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
			String value = "";
			if(type.equals("L")){
				List<String> valueList = new ArrayList<String>();
				List<QueryData> rList = snmpUtil.snmpwalk(ipAddress, port, community, oid);
				for(QueryData r : rList){
					String v = r.getValue();
					v = v.replaceAll(":\\\\", ":/"); // fix to backslash problem
					// Each walk row becomes an object literal with string fields oid and value,
					// which the script reads as .oid and .value on each array element.
					String o = "{oid: '"+jsLiteral(r.getOid())+"' , value : '"+jsLiteral(v)+"' }";
					valueList.add(o);
				}
				value = "[" + JoinUtil.joinEnclosed(valueList, ",", "") + "]";
			}else{
				QueryData r = snmpUtil.snmpget(ipAddress, port, community, oid);
				String v = r.getValue();
				value = "'" + jsLiteral(v) + "'";
			}
			// Repeated placeholders share one key, so each repeat is queried again but only
			// overwrites the same entry.
			replaceMap.put(typeOidGroup, value);
		}
		
		Iterator<String> it = replaceMap.keySet().iterator();
		while(it.hasNext()){
			String oldValue = it.next();
			String newValue =  replaceMap.get(oldValue);
			// String.replace substitutes every occurrence, so each distinct placeholder is
			// replaced throughout the script in one step.
			script = script.replace(oldValue, newValue);
		}
		
		return script;
	}

}
