/*
 * Runs a plugin script like ScriptMonitor, but before evaluation it also replaces
 * {MON_ITEM_PARAM::n::PORT} placeholders with a JavaScript array literal. That literal summarises
 * TCP connect attempts against the monitored host. replaceParams gathers port placeholders and
 * then VAR placeholders into one map before editing the script, so each distinct placeholder is
 * scanned or resolved once however often it occurs. The ports come from the matching parameter's
 * value.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.utils.MonParamFinder;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ModulePlugin의 스크립트를 동작시킨다.
 * 
 *
 */
public class PortMonitor extends ScriptMonitor{
	
	protected static final Logger portLogger = LogManager.getLogger(PortMonitor.class);

	/**
	 * Used only to add the collect id and display name to failure log lines.
	 */
	protected ServiceConfiguration pollingConfig = null;
	
	public PortMonitor(MonitorParamConfig monitorModParam,ServiceConfiguration pollingConfig){
		super(monitorModParam);
		
		this.pollingConfig =pollingConfig;

	}
	
	
	/**
	 * 스크립트내 플러그인 변수를 치환한다.
	 * @throws Exception 
	 */
	@Override
	protected String replaceParams(String script) throws Exception{
		List<MonParam> monParams = monitorParam.buildMergedParams();
		
		// The timeout setting is multiplied by 1000 for the connect timeout, so 3 gives 3000 ms;
		// zero or a negative value falls back to 5000 ms.
		int timeoutMs = monitorParam.getTimeout()*1000;
		if(timeoutMs <=0 ){
			timeoutMs = 5000; //5초 default timeout.
		}
		String ipAddress = monitorParam.getIpAddress(); 

				
		Map<String, String> replaceMap = new HashMap<String,String>();
		
		
		replacePortParams(replaceMap, script, monParams, timeoutMs,ipAddress);
		replaceMonItemParams(replaceMap, script,monParams);
				
		
		// 치환될 플러그인 변수를 치환함.
		for(String oldValue : replaceMap.keySet()) {
            String newValue = replaceMap.get(oldValue);
            script = script.replace(oldValue, newValue);
        }
		
		return script;
	}
	
	/**
	 * MON_ITEM_PARAM PORT 변수를 포트 스캔 결과로 치환한다.
	 * @throws Exception 
	 */
	private void replacePortParams(Map<String, String> replaceMap, String script, List<MonParam> monParams, int timeoutMs, String ipAddress) throws Exception{
		
		// Matches exactly one character between the separators, a digit or a dot, so only ids 0 to
		// 9 can be written; a dot parses to id 0.
		String engineStr = "(\\{MON_ITEM_PARAM::([\\d.])::PORT})";
		
		final Pattern pattern = Pattern.compile(engineStr);
		Matcher matcher = pattern.matcher(script);
		
		while( matcher.find() ) {
            String modParamGroup = matcher.group();
            String portGroup = modParamGroup.replaceAll("\\{|\\}", "");
            
            String[] tmp = portGroup.split("::");
            int monParamId = NumberUtils.toInt(tmp[1]);
                        
            MonParam monParam = MonParamFinder.findMonParam(monParams,monParamId);
            // An unknown id aborts the whole replacement with an exception, which runScript logs
            // before returning null.
            if( monParam == null){
            	throw new RuntimeException("");
            }
            
            String value = scanPorts(monParam, timeoutMs,ipAddress);
            replaceMap.put(modParamGroup, value); 
		}
	}
	
	/**
	 * Port 범위를 스캔한다.
	 * @param monParam
	 * @return JSON
	 * 
	 * 입력
	 * 1-10,20-45
	 * 
	 * 출력
	 * [{total:36,systemError:0,roresError:0}]
	 * @throws Exception 
	 */
	private String scanPorts(MonParam monParam, int timeoutMs, String ipAddress) throws Exception{
		
        // Worked example: "1-10,20-45" tries ports 1 to 10 and 20 to 45, giving a total of 36.
        int portCount = 0;
        int errorSystemCount = 0;
        int errorNoResponseCount = 0;
        String value = "";
        
        // A null or empty value produces "[]" without any connection attempt.
        if(monParam.getValue() != null && !monParam.getValue().equals("")){
			String[] list = monParam.getValue().split(",");
			
			for( String ports : list){
				String[] array = ports.trim().split("-");
				
				int beginPort = NumberUtils.toInt(array[0]);
				int endPort = 0;

				if(array.length==2){
					endPort = NumberUtils.toInt(array[1]);
				}

				// A single port such as "80" leaves endPort at 0, and "50-40" has its end below
				// its start; in both cases the do-while tries only the first port, once.
				do {
					try(Socket socket = new Socket()){
						// Counted before connecting, so total includes failed attempts.
						portCount++;
						socket.connect(new InetSocketAddress(ipAddress, beginPort), timeoutMs);
					} 
					catch (Exception e)					
					{
						portLogger.error("modId={}, collectId={}, collectDispNameMod={},port={},message={}",
								monitorParam.getMonModId(),
								String.valueOf(pollingConfig.getCollectId()),
								String.valueOf(pollingConfig.getMonitoringParams().getCollectDispNameMod()),
								beginPort,
								e.getMessage(),
								e);
						

						// Order matters: every exception tested here is an IOException, so the
						// specific kinds must be checked before the IOException branch. Timeouts,
						// bind, no-route and unreachable errors abort the scan. A ConnectException
						// counts as roresError and any other I/O failure as systemError.
						if(e instanceof SocketTimeoutException){
							throw e;
						}
						else if(e instanceof BindException){
							throw e;
						}
						else if(e instanceof NoRouteToHostException){
							throw e;
						}
						else if(e instanceof PortUnreachableException){
							throw e;
						}
						else if(e instanceof ConnectException){
							errorNoResponseCount++;
						}
						else if (e instanceof IOException) {
							errorSystemCount++;
						}
						else{
							throw e;
						}
					}
				} while (++beginPort <= endPort);
			}
			
			
			value = new StringBuilder()				
				.append("[{total:")
				.append(portCount)
				.append(",systemError:")
				.append(errorSystemCount)
				.append(",roresError:")
				.append(errorNoResponseCount)
				.append("}]")
				.toString();
			
        }
        else{
        	value = "[]";
        }

		return value;
		
	}
	
	
	

	
	/**
	 * helper 스크립트를 생성한다.
	 */
	@Override
	protected String buildHelperScript(){
		
		// Unlike the base helper, this defines no _getCollectId, _getIpAddress or _getTimeout
		// functions for port scripts.
		String helperScript =
			lineSeparator
		        + getExtraFuncModule()
				;

		return helperScript;
	}
	
}
