/*
 * Runs a registered plugin module's script in a Rhino engine and wraps the value the script leaves
 * in its response global into a PluginResult. runScript joins three texts in a fixed order: a
 * cached header module, then the plugin script with its {MON_ITEM_PARAM::n::VAR} placeholders
 * replaced by escaped parameter values, then helper functions followed by a cached extra function
 * module. Subclasses change the replacement and helper steps by overriding replaceParams and
 * buildHelperScript. Module texts are read from the classpath and shared by all instances through
 * a static cache.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.google.common.collect.Maps;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpNoSuchObjectException;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.utils.MonParamFinder;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.io.File;
import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.javascript.Context;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.ResourceUtils;

/**
 * PluginModule의 스크립트를 동작시킨다.
 * 
 */
public class ScriptMonitor {
	
	protected static Logger logger = LogManager.getLogger(ScriptMonitor.class);

	final protected static String lineSeparator = System.getProperty("line.separator");
	protected static ScriptEngineManager engineManager = new ScriptEngineManager();
	
	/**
	 * Shared across threads and instances; keys are module file names and values are their text.
	 */
	protected static Map<String,String> moduleCache = Maps.newConcurrentMap();
	
	/**
	 * Each monitor instance has its own engine, so globals set by one run stay on that engine for
	 * later runs.
	 */
	protected ScriptEngine engine = null;
	
	protected SnmpMonitoringConfig snmpConfig = null;
	protected MonitorParamConfig monitorParam = null;
		

	
	public ScriptMonitor(MonitorParamConfig monitorModParam){
		
		this.monitorParam = monitorModParam;
		engine =  engineManager.getEngineByName("rhino");
	}
		
	
	/**
	 * 미리 등록된 PluginModule를 동작시킨다.
	 */
	public PluginResult execute(){
		PluginResult result = new PluginResult();
		// Starts as a failed result, so both error branches return success false with only a
		// message set.
		result.setSuccess(false);
		if(PluginRegistry.hasPlugin(monitorParam.getMonModId())){
			
			PluginModule2 pluginObject = PluginRegistry.getPlugin(monitorParam.getMonModId());			
			String script = pluginObject.getScript();

			ModPluginResponseObject response = runScript(script);					
			
			// A null response covers every failure that runScript catches, and also a script that
			// never sets response.
			if(response!=null){
				return buildResult(response);
			}
			else{
				result.setErrorMessage( GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error"));
				return result;	
			}
		}else{
			result.setErrorMessage("No plugin exist! ("+monitorParam.getMonModId()+") ");
			return result;
		}
	}
	
	
	protected PluginResult buildResult(ModPluginResponseObject response){
		PluginResult result = new PluginResult();		
		result.setResponse( response);
		result.setSuccess(true);
		return result;
	}
	
	
	
	/**
	 * 플러그인의 수행을 처리한다.
	 * @return 스크립트가 설정한 response 객체, 실패 시 null
	 */
	protected ModPluginResponseObject runScript( String pluginScript){
		String script ="";

		Context cx = Context.enter();
		try {
			// Level -1 makes Rhino interpret the script instead of compiling it to Java classes.
			cx.setOptimizationLevel(-1);

			script += getHeaderModule();
			script += replaceParams( pluginScript );
			// The helper functions come after the plugin code, but as function declarations they
			// are hoisted by JavaScript, so the plugin can call them.
			script += buildHelperScript();
			
			
			engine.eval(script );
			// A response of any other type makes this cast throw ClassCastException, which the
			// final catch handles by returning null.
			ModPluginResponseObject response = (ModPluginResponseObject) engine.get("response");
			return response;
			
			
		} catch(SnmpNoSuchObjectException e){
			logger.error(new StringBuilder()
				.append("SnmpNoSuchObject : ")
				.append(e.getMessage())
				.toString());
			return null;
		} catch (ScriptException e) {
			logger.error(new StringBuilder()
					.append("ScriptException : ")
					.append(e.getMessage())
					.toString());			
		return null;
		} catch(ConcurrentModificationException e){
			logger.error(
				new StringBuilder()
					.append("ConcurrentModificationException : ")
					.append(e.getMessage())
					.toString(),
				e);
							
			return null;
		}
		catch(Exception e){
			// An exception without a message is logged as the object itself, so its class name
			// still appears.
			if( e.getMessage() == null ||
					e.getMessage().isEmpty()){
				logger.error(e);
			}
			else{
				logger.error(e.getMessage());                        
			}
			return null;
		}finally {
			Context.exit();
		}
	}
	
	/**
	 * 스크립트내 플러그인 변수를 치환한다.
	 * @throws Exception 
	 */
	protected String replaceParams(String script) throws Exception{
		List<MonParam> monParams = monitorParam.buildMergedParams();
		String ipAddress = monitorParam.getIpAddress();
		
		Map<String, String> replaceMap = new HashMap<String,String>();
		
		
		replaceMonItemParams(replaceMap, script, monParams);
				
		
		// 치환될 플러그인 변수를 치환함.
		for(String oldValue : replaceMap.keySet()) {
            String newValue = replaceMap.get(oldValue);
            script = script.replace(oldValue, newValue);
        }
		
		return script;
	}
	
	/**
	 * helper 스크립트를 생성한다.
	 */
	protected String buildHelperScript(){
		// The collect id and timeout are written as JavaScript strings, so _getTimeout returns
		// '5', not 5. Only the IP address is escaped, and a null address becomes the text 'null'.
		String helperScript =
			lineSeparator
				+ "function _getCollectId() { return '"
				+ monitorParam.getCollectId()
				+ "'; }"
		        + lineSeparator
				+ "function _getIpAddress() { return '"
		        + escapeScriptString(monitorParam.getIpAddress())
		        + "'; }"
		        + lineSeparator
		        + "function _getTimeout() { return '"
		        + monitorParam.getTimeout()
		        + "'; } "
		        + lineSeparator
		        + getExtraFuncModule();
		
		return helperScript;
	}
	
	/**
	 * MON_ITEM_PARAM 변수를 치환한다.
	 * @param replaceMap JS에서 실행할수 있도록 원본값과 변경된 결과 값을 담아야 함.
	 * @param script Module에 등록된 스크립트
	 * @param monParams 
	 */
	protected void replaceMonItemParams(Map<String, String> replaceMap, String script, List<MonParam> monParams) {

		// Only one digit is allowed between the separators, so only ids 0 to 9 can be referenced.
		final String engineStr = "(\\{MON_ITEM_PARAM::([0-9])::VAR})";

		final Pattern pattern = Pattern.compile(engineStr);
		Matcher matcher = pattern.matcher(script);
		
		while( matcher.find() ) {
            String modParamGroup = matcher.group();
            String modParamTag = modParamGroup.replaceAll("\\{|\\}", "");
            
            String[] tmp = modParamTag.split("::");
            String monParamTag = tmp[1];
            
            int monParamId = NumberUtils.toInt(monParamTag);
            
            MonParam monParam = MonParamFinder.findMonParam(monParams,monParamId);
            if( monParam == null){
            	// An id with no matching parameter throws, which stops the replacement and makes
            	// runScript return null.
            	throw new RuntimeException("");
            }
            // The value is escaped so it can sit inside a JavaScript string literal; the raw
            // placeholder text is the map key.
            // A parameter with no value is replaced by empty text.
            String paramValue = monParam.getValue() == null ? "" : monParam.getValue();
            String express = escapeScriptString(paramValue);
            
            replaceMap.put(modParamGroup, express);
        }
	}
	
	/**
	 * 스크립트 문자열 안에 들어갈 값의 특수 문자를 이스케이프한다.
	 */
	private static String escapeScriptString(String value) {
		// Escapes backslash, both quote kinds, CR, LF and U+2028/U+2029, which JavaScript treats
		// as line terminators inside string literals; for example, it's becomes it\'s.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case 0x2028: sb.append("\\u2028"); break;
				case 0x2029: sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	protected String getHeaderModule() {
		// The check and the put are separate steps, so two threads may both load the module. A
		// failed load stores empty text, which is then served without a retry.
		if( !moduleCache.containsKey("header.module")){
			
			String script = loadModule("header.module" );
			moduleCache.put("header.module", script);
		}
		return  moduleCache.get("header.module");
	}

	
	protected String getExtraFuncModule() {
		if( !moduleCache.containsKey("extra_func.module")){
			String script = loadModule("extra_func.module" );
			moduleCache.put("extra_func.module", script);
		}
		return  moduleCache.get("extra_func.module");
	}	
	
	/**
	 * 플러그인의 모듈을 읽는다.
	 */
	private String loadModule(String module ) {
		String script = "";
		String fileName = "js_module/"+module;
		try {
			// ResourceUtils.getFile needs the resource as a real file on disk, so inside a jar it
			// throws and the fallback runs.
			File jsFile = ResourceUtils.getFile( "classpath:"+fileName );
			
			script = FileUtils.readFileToString(jsFile, "UTF-8");
			
		}catch(Exception e){
			
			try {
				logger.warn("Using ClassPathResource instead of ResourceUtils" );
				// The fallback looks under a /resources/ prefix on the classpath; if it also
				// fails, the error is logged and empty text is returned.
				ClassPathResource classPathResource = new ClassPathResource("/resources/"+fileName);
				
				InputStream in = classPathResource.getInputStream();
				script = IOUtils.toString(in, "UTF-8");
			} catch (Exception e2) {
				logger.error(e2.getMessage(),e2);
			}
			
		}
		return script;
	}
}
