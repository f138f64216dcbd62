package com.selnolia.lsc.web.col;
import com.box.sdk.BoxCCGAPIConnection;
import com.box.sdk.BoxJSONRequest;
import com.box.sdk.BoxJSONResponse;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsResult;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves the collect-setting screens: connection tests for Box and Google Workspace, and updates
 * to monitoring settings. The test endpoints wrap their outcome under "svcResult" with result,
 * message and resultContents.
 */
@Controller
public class CollectController extends BaseController {
	private Logger logger = org.apache.logging.log4j.LogManager.getLogger(CollectController.class);

	private String lineSep = System.getProperty("line.separator");

	/**
	 * Builds the monitoring-parameter VO from Base64-encoded JSON request parameters, then writes
	 * the parameters, alert conditions and alert emails. Some collect types also update the name
	 * or the monitor interval. It returns status "s" or "f", a message and the collect id.
	 */
	private Map<String, Object> commonMonitoringUpdateNetStare(String reqCollectType, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {

		Integer collectId = this.getParamInteger(req, "collect_id", null);
		String analysisType = "";
		int cautionCount = 0;
		int warningCount = 0;
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();
		// One timestamp is shared by the email rows and the parameter VO, so both carry the same
		// modification time.
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		try {
			// get parameters
			JSONObject paramJsonObj = new JSONObject();
			String jsonString = this.getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");

			org.json.simple.parser.JSONParser jParser = new org.json.simple.parser.JSONParser();
			paramJsonObj = (JSONObject)jParser.parse(jsonString);
			mailAddressList = (JSONArray)jParser.parse(mailAddr);
			analysisType = (String)paramJsonObj.get("analysisType");
			// A numeric or boolean JSON value fails the String cast and is handled by the catch
			// below. NumberUtils.toInt turns a null or unparsable string into 0.
			cautionCount = NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
			// A list absent from the JSON stays the empty array created above.
			if (paramJsonObj.containsKey("defChgWatchItemList"))
				defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			if (paramJsonObj.containsKey("chgMonModParamList"))
				chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			if (paramJsonObj.containsKey("siteObjectList"))
				siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
			if (paramJsonObj.containsKey("matchObjectList"))
				matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
		} catch(Exception e) {
			// Any parse or cast failure returns before anything is written. This model carries no
			// collectId.
			logger.error(e.getMessage(), e);

			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, modDate);

		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setCollectId(collectId);
		// Display name, IP, action and timeout are looked up by key in the default watch-item
		// list, while the changed parameter list is stored whole as a JSON string.
		mpmVo.setCollectDispNameMod(MonParamJson.getParamValue(defChgWatchItemList, "watch_name"));
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setModDate(modDate);

		String status = "f";
		String message = "";

		List<AlertConditionMgmtVO> alertConditionList = null;
		// For URL checks, analysisType from the JSON is overridden. ETM gives "1" and empties the
		// match list; any other watch type gives "2" and empties the site list. Either way, only
		// one kind of condition reaches getAlertConditionList.
		if (reqCollectType.equals("URL")) {
			String urlwatchType = this.getParamString(req, "url_watch_type", "");
			if (urlwatchType.equals("ETM")) {
				analysisType = "1";
				matchObjectList = new JSONArray();
			} else {
				analysisType = "2";
				siteObjectList = new JSONArray();
			}
			alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		} else {
			alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		}
		mpmVo.setAnalysisType(analysisType);

		// The three updates are chained: each runs only when the one before returned 0, so a
		// nonzero result skips the later ones and leaves status "f". The name and interval updates
		// further down run whatever status ends up as.
		if(collectMgmtService.updateCollectMonitoringParam(mpmVo) == 0) {
			if(collectMgmtService.updateCollectAlertCondition(collectId, alertConditionList) == 0) {
				if(collectMgmtService.updateCollectAlertEmail(collectId, alertEmailList) == 0) {
					status = "s";
				}
			}
		}

		if (reqCollectType.equals("MTC")) {
			collectMgmtService.updateCollectName(collectId, mpmVo.getCollectDispNameMod());
		}

		// 설정값에서 모니터링 주기 재설정
		if (reqCollectType.equals("OFA")) {
			JSONObject param = (JSONObject)chgMonModParamList.get(1);
			// The minutes value comes from entry 1 of chgMonModParamList and is stored in seconds.
			// For example, "5" gives 300; a missing or non-numeric value falls back to 60, giving
			// 3600. This call sits outside the try, so a list with fewer than two entries throws
			// out of the method.
			int monitorIntervalSec = NumberUtils.toInt((String)param.get("mon_para_value"), 60) * 60;
			collectMgmtService.updateCollectMonitorInterval(collectId, Integer.toString(monitorIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");
		}

		if (reqCollectType.equals("ACL")) {
			collectMgmtService.updateCollectName(collectId, mpmVo.getCollectDispNameMod());

			// 설정값에서 모니터링 주기 재설정
			JSONObject param = (JSONObject)chgMonModParamList.get(4);
			// For ACL the minutes come from entry 4, so the list needs at least five entries. "10"
			// gives 600 seconds.
			int monitorIntervalSec = NumberUtils.toInt((String)param.get("mon_para_value"), 60) * 60;
			collectMgmtService.updateCollectMonitorInterval(collectId, Integer.toString(monitorIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");

		}

		// 설정값에서 모니터링 주기 재설정
		if (reqCollectType.equals("BOX") || reqCollectType.equals("GWA") || reqCollectType.equals("TAC") || reqCollectType.equals("CTO")) {
			// BOX, GWA, TAC and CTO share the OFA rule: the minutes come from entry 1 and are
			// multiplied by 60.
			JSONObject param = (JSONObject)chgMonModParamList.get(1);
			int monitorIntervalSec = NumberUtils.toInt((String)param.get("mon_para_value"), 60) * 60;
			collectMgmtService.updateCollectMonitorInterval(collectId, Integer.toString(monitorIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");
		}
		
		// On success the message stays empty.
		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		model.put("collectId", collectId);
		return model;
	}


	//Box 테스트
	protected UrlMetricsParameter getBoxParameter(HttpServletRequest req, HttpServletResponse resp, MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		// The list is positional. param2 is not read: its slot carries the fixed type "BOX"
		// instead.
		String param1 = this.getParamBase64DecodedString(req, "param1", "");
		String param3 = this.getParamBase64DecodedString(req, "param3", "");
		String param4 = this.getParamBase64DecodedString(req, "param4", "");
		String param5 = this.getParamBase64DecodedString(req, "param5", "");
		String param6 = this.getParamBase64DecodedString(req, "param6", "");
		String param7 = this.getParamBase64DecodedString(req, "param7", "");
		String param8 = this.getParamBase64DecodedString(req, "param8", "");

		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "BOX"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));


		UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);

		return metricsMonParam;
	}

	/**
	 * BOX 테스트
	 */
	@RequestMapping("/col/selectBoxResult.do")
	@ResponseBody
	public Map<String, Object> selectBoxResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = this.getParamString(req, "device_ip", "");

		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> result = Maps.newHashMap();

		logger.info("[TEST] : "+deviceIp+"(box), start.");
		String message = "";

		try {

			// 10,000 ms, that is 10 seconds, used as both the connect timeout and the read
			// timeout.
			int timeout = 1000*10;
			CollectionConfiguration col = new HttpConfiguration();
			col.setCollectType("BOX");
			MonitorConfiguration monitorConfig = new MonitorConfiguration();
			monitorConfig.setCollection(col);
			UrlMetricsParameter metricsMonParam = getBoxParameter(req, resp, monitorConfig);

			MetricsResult resonse = getBoxLog (deviceIp, metricsMonParam, timeout, timeout);

			if (resonse.isSuccess()) {
				message = "> Retrieving data succeeded!";
				message += lineSep;
				message += lineSep;
				message += "> ResponseData : ";
				message += lineSep;
				message += resonse.getResultValue();

				result.put("result", true);
				result.put("message", message);
				result.put("resultContents", resonse.getResultValue());

			} else {

				result.put("result", false);
				message = "> Retrieving data failed!";
				message += lineSep;
				message += lineSep;
				message += "> Error : ";
				message += lineSep;
				message += resonse.getErrorMessage();
				result.put("message", message);
				result.put("resultContents", "");
			}

		} catch (Exception e) {	
			// This path sets no resultContents, unlike the success and failure branches above.
			logger.error("[TEST] : "+deviceIp+", error : "+e.getMessage());
			result.put("result", false);
			message = "> Retrieve data from box failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage(); 
			result.put("message", message);
		}

		model.put("svcResult", result);
		return model;
	}

	/**
	 * Tests Box access with a client-credentials grant built from the OAuth info. It sends a
	 * single GET for one admin_logs event. Only HTTP 200 counts as success; any other code yields
	 * "--> message=ng". An exception is returned as a failure whose message is the localized fail
	 * title, then " -> ", then the exception text. It is not propagated.
	 */
	protected MetricsResult getBoxLog(String deviceIp, UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
	    MetricsResult metricsResponse = new MetricsResult();
    
		String clientID = (String)metricsMonParam.getOauthInfo().get("client_id");
		String clientSecret = (String)metricsMonParam.getOauthInfo().get("client_secret");
		String boxSubjectId = (String)metricsMonParam.getOauthInfo().get("box_subject_id");
	
		try {
            BoxCCGAPIConnection api;
            try {
                api = BoxCCGAPIConnection.applicationServiceAccountConnection(clientID, clientSecret, boxSubjectId);
                // Timeouts are set on both the connection and the request, so both the token call
                // and the events call are bounded.
                api.setConnectTimeout(connectTimeout);
                api.setReadTimeout(connectRequestTimeout);
                if (metricsMonParam.isProxyRequired()) {
        
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(metricsMonParam.getProxyServerIp() , metricsMonParam.getProxyServerPort()) ) ;  
                    api.setProxy(proxy) ;    
                    api.setProxyAuthenticator( new Authenticator() {
                        public Request authenticate(Route route, Response response) throws IOException {
                            // A Proxy-Authorization header on the rejected request means these
                            // credentials were already refused. Throwing here stops OkHttp from
                            // retrying with the same credentials again and again.
                            if (response.request().header("Proxy-Authorization") != null) 
                                throw new IOException("[BOX]Proxy authentication failed.");
                            
                            String credential = Credentials.basic( metricsMonParam.getProxyId() , metricsMonParam.getProxyPassword() ) ; 
                            return response.request().newBuilder().header( "Proxy-Authorization" , credential).build();
                        }
                    });
   
                }
    
                String urlString = "https://api.Box.com/2.0/events?stream_type=admin_logs&limit=1";
                URL url = new URL(urlString);
                BoxJSONRequest apiRequest = new BoxJSONRequest(api, url, "GET");
                apiRequest.setConnectTimeout(connectTimeout);
                apiRequest.setReadTimeout(connectRequestTimeout);
                
                // The response is closed on every path through this block.
                try (BoxJSONResponse response = apiRequest.send();) {
                    if (response.getResponseCode() == 200) {
                        metricsResponse.setSuccess(true);    	
                        metricsResponse.setResultValue("--> message=ok");    	        
                    } else {
                        metricsResponse.setSuccess(false);    					
                        metricsResponse.setErrorMessage("--> message=ng");   
                    }
                } catch (Exception e) {
                    throw e;
                }
    
	        } catch (Exception e) {
                String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
                errorMsg += " -> " + e.getMessage();
                logger.error(e.getMessage(), e);
                metricsResponse.setSuccess(false);    					
                metricsResponse.setErrorMessage(errorMsg);
	        }	    	
	
	    } catch (Throwable t) {
	        throw t;
	    }
	    return metricsResponse;
	}

	//Google Workspace 테스트
	protected UrlMetricsParameter getGwaParameter(HttpServletRequest req, MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		// The list has the same positional layout as the Box one, with "GWA" fixed in the second
		// slot.
		String param1 = this.getParamBase64DecodedString(req, "param1", "");
		String param3 = this.getParamBase64DecodedString(req, "param3", "");
		String param4 = this.getParamBase64DecodedString(req, "param4", "");
		String param5 = this.getParamBase64DecodedString(req, "param5", "");
		String param6 = this.getParamBase64DecodedString(req, "param6", "");
		String param7 = this.getParamBase64DecodedString(req, "param7", "");
		String param8 = this.getParamBase64DecodedString(req, "param8", "");

		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "GWA"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));


		return new UrlMetricsParameter(monitorConfig, paramList);
	}

	/**
	 * Google Workspace 테스트
	 */
	@RequestMapping("/col/selectGwaResult.do")
	@ResponseBody
	public Map<String, Object> selectGwaResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = this.getParamString(req, "device_ip", "");

		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> result = Maps.newHashMap();

		logger.info("[TEST] : "+deviceIp+"(Google Workspace), start.");
		String message = "";

		try {

			int timeout = 1000*10;
			CollectionConfiguration col = new HttpConfiguration();
			col.setCollectType("GWA");

			MonitorConfiguration monitorConfig = new MonitorConfiguration();
			monitorConfig.setCollection(col);
			UrlMetricsParameter metricsMonParam = getGwaParameter(req, monitorConfig);

			MetricsResult resonse = getGwaLog(metricsMonParam, timeout, timeout);

			if (resonse.isSuccess()) {
				message = "> Retrieving data succeeded!";
				message += lineSep;
				message += lineSep;
				message += "> ResponseData : ";
				message += lineSep;
				message += resonse.getResultValue();

				result.put("result", true);
				result.put("message", message);
				result.put("resultContents", resonse.getResultValue());

			} else {

				result.put("result", false);
				message = "> Retrieving data failed!";
				message += lineSep;
				message += lineSep;
				message += "> Error : ";
				message += lineSep;
				message += resonse.getErrorMessage();
				result.put("message", message);
				result.put("resultContents", "");
			}

		} catch (Exception e) {	
			logger.error("[TEST] : "+deviceIp+", error : "+e.getMessage());
			result.put("result", false);
			message = "> Retrieve data from Google Workspace failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage(); 
			result.put("message", message);
		}

		model.put("svcResult", result);
		return model;
	}

	/**
	 * Runs one check per content type and adds two report lines for each, in the form
	 * "ContentType=<type>" followed by "--> message=OK" or the error text. A single failure marks
	 * the whole result failed and puts the full report in the error message. An empty content-type
	 * array gives success with an empty report. An exception from any type stops the loop and
	 * replaces the report with the localized failure text.
	 */
	protected MetricsResult getGwaLog(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
        MetricsResult metricsResponse = new MetricsResult(); 
        
        StringBuilder responseData = new StringBuilder();
        
        try {
            int failCount = 0;
            String[] gwaContentTypes = metricsMonParam.getContentTypes();
            
            for (String gwaContentType : gwaContentTypes) {
                String errMessage = getGwaLogDataMessage(metricsMonParam, gwaContentType, connectTimeout, connectRequestTimeout);
                
                // A non-empty string from getGwaLogDataMessage means that content type failed; an
                // empty one means it passed.
                if (StringUtils.isNotEmpty(errMessage)) {						
                    responseData.append("ContentType=" + gwaContentType).append(lineSep).append("--> message=" +errMessage).append(lineSep);
                    failCount++;
                } else {
                    responseData.append("ContentType=" + gwaContentType).append(lineSep).append("--> message=OK").append(lineSep);							
                }
            }
            
            if (failCount > 0) {
                metricsResponse.setSuccess(false);    			

                metricsResponse.setErrorMessage(responseData.toString());
            } else {
                metricsResponse.setSuccess(true);
                metricsResponse.setResultValue(responseData.toString());							    			
            }
            
            return metricsResponse;    		
        } catch (Exception e) {
            String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
            errorMsg += " -> " + e.getMessage();
            logger.error(e.getMessage(), e);
            metricsResponse.setSuccess(false);    					
            metricsResponse.setErrorMessage(errorMsg);
        }
        return metricsResponse;
	}

}
