/*
 * Gathers wireless-client statistics from a controller's REST interface. It logs in with
 * "user:password" from parameter 0 on the port in parameter 2, takes the sid from the login reply
 * and runs "show clients". The text output is split into a total count and counts per ESSID and
 * per access point, and the JsonPath expression in parameter 4 picks the monitored value from that
 * map. The result is returned as a code value and a displayed value, with status set by
 * checkWarning and checkCaution for each row. Any exception gives a FAIL record, and the finally
 * block updates the last execution time.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.collect.Lists;
import com.jayway.jsonpath.JsonPath;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ArbMetricsAction extends MetricsCollector {	
	/**
	 * Six colon-separated hex pairs in any case. Only lines containing one are treated as client
	 * rows.
	 */
	private static final Pattern MAC_PATTERN = Pattern.compile("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}");

	// Matches the total count line, e.g. "Number of Clients   : 6"
	private static final Pattern CLIENT_COUNT_PATTERN = Pattern.compile("Number of Clients\\s+: *(\\d+)");
	
	// 提取关键字段的空格分割位置
    private static final Pattern SPACES_PATTERN = Pattern.compile("\\s{2,}");
	
	public ArbMetricsAction(MonitorConfiguration configuration) {
		super(configuration);
		logger = LogManager.getLogger(ArbMetricsAction.class);
	}	
		
	/**
	 * Fixed parameter positions are used: 0 holds credentials, 2 the port and 4 the JsonPath
	 * expression applied to the client summary.
	 */
	@Override
	protected ActionRecord processQuery() {
		String SID_JSON_PATH = "$['sid']";
		String COMMAND_JSON_PATH = "$['Command output']";
		String resultToString = "";

		int MON_ITEM_PARAM_AUTH = 0;
		int MON_ITEM_PARAM_PORT = 2;

		String URL_SCHEME = "https";
		String URL_PATH_SHOW_CMD = "/rest/show-cmd";
		String URL_PATH_LOGIN = "/rest/login";
		String URL_PARAM_IAP_IP_ADDR = "iap_ip_addr";
		String URL_PARAM_CMD = "cmd";
		String URL_PARAM_SID = "sid";
		String URL_CMD_SHOW_CLIENTS = "show clients";
		List<String> CLIENT_TABLE_COLUMN_ESSID_NAME_List = Arrays.asList("ESSID", "Network","SSID");
		List<String> CLIENT_TABLE_COLUMN_AP_NAME_LIST = Arrays.asList("Access Point");
			
		try {
			HttpConfiguration metricsConfig = (HttpConfiguration) monitorConfig.getCollection();
			MonitoringParamMgmtVO monParam = metricsConfig.getMonitoringParams();
			// The timeout is in seconds and defaults to 3. It is converted to milliseconds and
			// passed as both timeout arguments of requestMetrics.
			int timeout = monParam.getTimeout() == null ? 3 : monParam.getTimeout();
			timeout = timeout * 1000;
			MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);
			List<JSONObject> paramList = monitorModParam.getMonItemParams();			
			UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);
			String ipAddress = monitorModParam.getIpAddress();
			String arubaPort = paramList.get(MON_ITEM_PARAM_PORT).get("mon_para_value").toString();
			
			String[] auth = ((String) paramList.get(MON_ITEM_PARAM_AUTH).get("mon_para_value")).split(":");
			// auth[0] is sent as user and auth[1] as passwd. A value without a colon is rejected
			// before any request is made.
			if (auth.length < 2) {throw new IllegalArgumentException("auth info format error");}

			//URL only support https
			String loginUrl = new StringBuilder(URL_SCHEME).append("://").append(ipAddress).append(":").append(arubaPort)
					.append(URL_PATH_LOGIN).toString();
			metricsMonParam.setUrl(loginUrl);
			// The login reply is read with $['sid'], so getResultValue returns the session id.
			metricsMonParam.setJsonPath(SID_JSON_PATH);
			JSONObject loginBody = new JSONObject();
			loginBody.put("user", auth[0]);	//username
			loginBody.put("passwd", auth[1]);	//password
			metricsMonParam.setOptionBody(loginBody.toJSONString());
			MetricsResult response = requestMetrics(metricsMonParam, timeout, timeout);	//login

			// If login fails, resultToString stays empty and response still holds the login
			// failure, which leads to FAIL below.
			if (response.isSuccess()) {
				String sid = response.getResultValue();
				// The command URL reuses the login host and port and passes the session id as the
				// sid query parameter.
				String showClientUrl = new StringBuilder(URL_SCHEME).append("://").append(ipAddress).append(":").append(arubaPort)
						.append(URL_PATH_SHOW_CMD)
						.append("?").append(URL_PARAM_IAP_IP_ADDR).append("=").append(ipAddress)
						.append("&").append(URL_PARAM_CMD).append("=").append(URL_CMD_SHOW_CLIENTS)	//show clients
						.append("&").append(URL_PARAM_SID).append("=").append(sid).toString();
				metricsMonParam.setUrl(showClientUrl);
				//no body for the command request
				metricsMonParam.setOptionBody("");
				metricsMonParam.setJsonPath(COMMAND_JSON_PATH);
				// This response replaces the login response, so its code is the one reported
				// below.
				response = requestMetrics(metricsMonParam, timeout, timeout);	//show clients
				
				//Handle the client list 
			    String[] lines = response.getResultValue().replace("\r\n", "\n").split("\n");
			    
		        List<String> clientLines = new ArrayList<>();	//store client lines
		        
		        String header = "";	//store table header line
		        
		        // The header is a line holding one ESSID column variant and "Access Point". If
		        // several lines match, the last one is used.
		        for (String line : lines) {
		            if (MAC_PATTERN.matcher(line).find()) {
		            	//store client records with MAC address;
		            	//Lines that don't contain MAC addresses are excluded (e.g., Number of Client xx).
		                clientLines.add(line);
		            } else if (CLIENT_TABLE_COLUMN_ESSID_NAME_List.stream().anyMatch(line::contains) && CLIENT_TABLE_COLUMN_AP_NAME_LIST.stream().anyMatch(line::contains)) {
		                header = line;
		            }
		        }
		        
		        // Extract the number of clients from a string
		        Matcher clientMatcher = CLIENT_COUNT_PATTERN.matcher(response.getResultValue());
		        // Stays "0" when no "Number of Clients : n" line appears.
		        String totalClients = "0";
		        if (clientMatcher.find()) {
		            totalClients = clientMatcher.group(1);  
		        }
		        
		        // Statistical client aggregation
		        Map<String, Integer> essidCount = new HashMap<>();
		        Map<String, Integer> apCount = new HashMap<>();
		        
		        // -1 until one of the column name variants is found in the header
		        int essidStart = -1;
		        int apStart = -1;

		        // iterate over possible ESSID column names to find if exists and get its start index
		        for (String essidName : CLIENT_TABLE_COLUMN_ESSID_NAME_List) {
		            // Variants are tried in list order. "ESSID" comes before "SSID", so a header
		            // with "ESSID" gives that column's start rather than the "SSID" inside it.
		            essidStart = header.indexOf(essidName);
		            if(essidStart != -1) {
		                break;
		            }
		        }
		        // iterate over possible ACCESS POINT column names to find if exists and get its start index
		        for (String apName : CLIENT_TABLE_COLUMN_AP_NAME_LIST) {
		            apStart = header.indexOf(apName);
		            if(apStart != -1) {
		                break;
		            }
		        }

		        // Extract essid and AP columns for aggregation
		        for (String line : clientLines) {	//row = line in clientLines
		            // If either column is missing from the header, no client line is counted and
		            // both maps stay empty.
		            if(essidStart != -1 && apStart != -1) {
		                Matcher spacesMatcher = SPACES_PATTERN.matcher(line);
		                // Use spacesMatcher to match text after essidStart, find the position of the next two+ spaces.
		                if(spacesMatcher.find(essidStart)) {
		                    String essid = line.substring(essidStart, spacesMatcher.start());
		                    if(!essid.isEmpty()) {
		                        essidCount.put(essid, essidCount.getOrDefault(essid, 0) + 1);
		                    }
		                }
		                // Similarly, obtain the ACCESS POINT part
		                if(spacesMatcher.find(apStart)) {
		                    String ap = line.substring(apStart, spacesMatcher.start());
		                    if(!ap.isEmpty()) {
		                        apCount.put(ap, apCount.getOrDefault(ap, 0) + 1);
		                    }
		                }
		            }
		        }		        
		        //Create Map for Json Path parse
		        Map<String, Object> clientResult = new HashMap<>();
		        // These keys are what the parameter-4 expression must address, for example $['By
		        // ESSID'] returns the per-ESSID map.
		        clientResult.put("Number of Client", totalClients);
		        clientResult.put("By ESSID", essidCount);
		        clientResult.put("By Access Point", apCount);
		        
		        try {
					Object arubaFinalResult = JsonPath.parse(clientResult)
							.read(paramList.get(4).get("mon_para_value").toString());
					resultToString = arubaFinalResult.toString();
				} catch (Exception e) {
					// Puts the failing expression in the message. The outer catch turns it into a
					// FAIL record.
					throw new Exception("[" + paramList.get(4).get("mon_para_value").toString() + "]=> " + e.getMessage());
				}
			}
			
			// The code value has displayUsed "0". The value object below has "1", so
			// MetricsLogMonitor takes that one as the observed value.
			ModValueObject valueObject1 = new ModValueObject();
			valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.code"));
			valueObject1.setSndName("code");
			valueObject1.setValueType(2);
			valueObject1.setDisplayUsed("0");
			valueObject1.setValue(response.getCode()+"");
			

			ModValueObject valueObject2 = new ModValueObject();
			valueObject2.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
			valueObject2.setSndName("value");
			valueObject2.setValueType(1);
			valueObject2.setDisplayUsed("1");
			valueObject2.setValue(resultToString);
			
			List<ModValueObject> valueList = Lists.newArrayList();
			valueList.add(valueObject1);
			valueList.add(valueObject2);
			
			MonitorStatus status = MonitorStatus.OK;
			
			// Two values were just added, so only response success decides this branch.
			if (response.isSuccess() && valueList.size() > 0) {
				String gottaValue = resultToString;
				// When the result is not parsed as a JSON array, the whole string is checked as a
				// single row.
				JSONArray rows = parseJsonArray(gottaValue);
				if(rows == null) {
					rows = new JSONArray();
					rows.add(gottaValue);
				}
					
				for (Object row : rows) {
					// A warning row skips its caution check. Once any row has matched the warning
					// check, later caution matches do not lower status or alertType.
					if (checkWarning(new StringBuilder().append(row).toString())) {
						status = MonitorStatus.WARNING;
						alertType = "2";
						continue; 
					}
					if (status != MonitorStatus.WARNING && checkCaution(new StringBuilder().append(row).toString())) {
						status = MonitorStatus.CAUTION;  
						alertType = "1";
					} 
				}
			} else {
				// A failed login or command request gives FAIL with alert type "2", and the
				// response's error message becomes the decision reason.
				alertType = "2";
				status = MonitorStatus.FAIL;
			}
			
			ActionRecord value = new ActionRecord(status);
			value.setValue(valueList);
			value.setDecisionReason(status == MonitorStatus.FAIL ? response.getErrorMessage() : "");
			value.markMonitorEndNow();
			return value;
		} catch (Exception e) {
			logger.error(e.getMessage());    
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			value.setValue(null); 
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();
			return value;
		} finally {
			// Runs on success and on exception, so the last execution time is updated either way.
			syncDataService.updateLastExecTimeAndResetLastExecKey(monitorConfig.getCollection().getCollectId(), monitorConfig.getMonitoringDatetime());
		}
	}
}
