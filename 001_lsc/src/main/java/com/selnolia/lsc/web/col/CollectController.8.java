package com.selnolia.lsc.web.col;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.action.metrics.AccessTokenProvider;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.monitor.collection.support.action.ping.NativeBridgePool;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.cloudwatch.AwsCloudWatchClient;
import com.selnolia.lsc.monitor.func.icmp.ping.PingExecutor;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceAssistClient;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.icmp4j.platform.NativeBridge;
import org.icmp4j.util.PlatformUtil;
import org.icmp4j.util.StringUtil;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController {

	private Logger logger = LogManager.getLogger(CollectController.class);
	private String lineSep = System.getProperty("line.separator");
	
	@RequestMapping("/col/selectPingResult.do")
	public @ResponseBody Map<String, Object> selectPingResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = getParamString(req, "device_ip", "");
		int timeout = 10;
		try {
			timeout = getParamInteger(req, "timeout", 10);
		} catch (NumberFormatException numberFormatException) {
			timeout = 10;
		}
		if (timeout <= 0) {
			timeout = 10;
		} else if (timeout > 9999) {
			timeout = 9999;
		}
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();

        StringBuilder sb = new StringBuilder();

        int osFamilyCode = PlatformUtil.getOsFamilyCode();
        IcmpPingResponse response = null;

        try{
            // 1: Windows family
            if (osFamilyCode == 1) {
            	if(AssistService.getInstance().isComponentEnabled(AssistService.Component.PING)) {
            		
					int pingCount = 1;

            		PingExecutor pingUtils = new PingExecutor();
					response = pingUtils.pingViaAssist(0, deviceIp, timeout, pingCount);
            		
            	}else if(WmiSettings.enabled) {
					int pingCount = 1;
            		
            		PingExecutor pingUtils = new PingExecutor();
					response = pingUtils.pingViaPinger(deviceIp, timeout, pingCount);
            		
            	} else {
           			IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
    	            request.setHost(deviceIp);
    				request.setTimeout(timeout * 1000L);
    
    				NativeBridge nativeBridge = NativeBridgePool.getInstance().borrowBridge();
    				if (nativeBridge == null) {
    					logger.warn("Native bridge is null. try one more time!");
    					Thread.sleep(3000L);
    					nativeBridge = NativeBridgePool.getInstance().borrowBridge();
    				}
    				response = nativeBridge.executePingRequest(request);
    				NativeBridgePool.getInstance().returnBridge(nativeBridge);
            	}
            } else {

        		PingExecutor pingUtils = new PingExecutor();
				response = pingUtils.pingOnce(deviceIp, timeout);
            }

			sb.append("> " + IcmpPingUtil.formatResponse(response));
			sb.append(lineSep);
	        result.put("result", response.getSuccessFlag());
            result.put("message", sb.toString());
            result.put("duration", response.getDuration());
            model.put("pingResult", result);
        }catch (Exception e){

    		String error = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ping.trace.test.fail.msg", req.getLocale());
        	error += StringUtil.getNewLine();
        	error += " Error=" + e.getMessage();
            result.put("result", false);
            result.put("message", error);
            result.put("duration", "");
            model.put("pingResult", result);
        	logger.error(e.getMessage(), e);
        }

        return model;
	}
	
	@RequestMapping("/col/getTraceResult.do")
	public @ResponseBody Map<String, Object> getTraceResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = getParamString(req, "device_ip", "");
		int timeoutSec = 10;
		try {
			timeoutSec = getParamInteger(req, "timeout", 10);
		} catch (NumberFormatException numberFormatException) {
			timeoutSec = 10;
		}
		if (timeoutSec <= 0) {
			timeoutSec = 10;
		} else if (timeoutSec > 9999) {
			timeoutSec = 9999;
		}
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();

        int maxHop = 24;
        try {

    		String traceLog = "";
    		if(AssistService.getInstance().isComponentEnabled(AssistService.Component.TRACE)) {

        		TraceAssistClient traceUtil = new TraceAssistClient();
        		traceLog = traceUtil.requestTraceFromAssist(deviceIp, timeoutSec, maxHop);
    			
        	} else {
        		TraceRouteRunner tracer = new TraceRouteRunner();
        		traceLog = tracer.traceRoute(deviceIp, maxHop, timeoutSec);
        	}
    		
    		result.put("result", true);
            result.put("message", traceLog);
            model.put("traceResult", result);
        }catch (Exception e){

    		String error = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ping.trace.test.fail.msg", req.getLocale());
        	error += StringUtil.getNewLine();
        	error += " Error=" + e.getMessage();
            result.put("result", false);
            result.put("message", error);
            model.put("traceResult", result);

        	logger.error(e.getMessage(), e);
        }

        return model;
	}
	
	@RequestMapping("/col/selectServiceResult.do")
	public @ResponseBody Map<String, Object> selectServiceResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = getParamString(req, "device_ip", "");
		String collectType = getParamString(req, "collect_type", "");
		Integer port = getParamInteger(req, "port", 0);

        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();

		String collectTypeName = CollectTypeConstants.getCollectTypeName(collectType, req.getLocale());
		
		logger.info("[TEST] : " + deviceIp + "(" + port + "), start.");
        Socket socket = null;
        try{
        	int timeout = 5000;
            socket = new Socket();
            socket.connect(new InetSocketAddress(deviceIp, port), timeout);
            socket.close();
        	logger.info("[TEST] : " + deviceIp + "(" + port + "), end.");
			String message = "> Connection to " + deviceIp + " " + port + " port [" + collectTypeName + "] succeeded!";
        	message += lineSep;
        	message += "> Port Open Check End Host=[" + deviceIp + "] Port=" + port + "[" + collectTypeName + "] ==> OK";
            result.put("result", true);
            result.put("message", message);
        }catch (IOException e){

        	logger.info("[TEST] : " + deviceIp + "(" + port + "), error : " + e.getMessage());
            result.put("result", false);
			String message = "> Connection to " + deviceIp + " " + port + " port [" + collectTypeName + "] failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage();
        	message += lineSep;
        	message += "> Port Open Check End Host=[" + deviceIp + "] Port=" + port + "[" + collectTypeName + "] ==> NG";
            result.put("message", message);

        }finally{
        	if(socket != null){
            	try{
                    socket.close();
            	}catch(IOException e){
                	logger.error(e.getMessage(), e);
            	}
        	}
        }
        model.put("svcResult", result);
        return model;
	}
	
	@RequestMapping("/col/selectCloudWatchDimensionData.do")
	public @ResponseBody Map<String, Object> selectCloudWatchDimensionData(HttpServletRequest req, HttpServletResponse resp) {

		String namespace = getParamString(req, "namespace", "");
		String metricname = getParamString(req, "metricname", "");
		String profile = getParamString(req, "profile", "");
		String proxySetting = getParamString(req, "proxySetting", "");
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[dimension] : metricname=" + metricname + ", metricname=" + metricname + ", profile=" + profile + ", start.");
        
        try{

        	AwsCloudWatchClient process = new AwsCloudWatchClient();
			List<Map<String, Object>> data = process.listMetrics(namespace, metricname, profile, proxySetting);
			
            result.put("dimensions", data);
            result.put("result", true);
    	
        }catch (Exception e){
        	
        	logger.error("[dimension] : metricname=" + metricname + ", metricname=" + metricname + ", profile=" + profile + ", error : " + e.getMessage());
            result.put("result", false);
			String message = "> Retrieve data from metricname[" + metricname + "] failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage();
            result.put("message", message);

        }
        model.put("data", result);
        return model;
	}
	
	@RequestMapping("/col/selectCloudWatchResult.do")
	public @ResponseBody Map<String, Object> selectCloudWatchResult(HttpServletRequest req, HttpServletResponse resp) {

		String namespace = getParamString(req, "namespace", "");
		String metricname = getParamString(req, "metricname", "");
		String dimensions = getParamString(req, "dimensions", "");
		String profile = getParamString(req, "profile", "");
		String statistics = getParamString(req, "statistics", "");
		String proxySetting = getParamString(req, "proxySetting", "");
		String period = "300";
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[TEST] : namespace=" + namespace + ", profile=" + profile + " aws cloudWatch start.");
        
        try{
        	
			String datePattern = "yyyy-MM-dd'T'HH:mm:ss+09:00";
			
			Date endTime = new Date();
			Date startTime = DateUtil.getSecondAgoDate(endTime, 300);
			
			String startDateTime = DateUtil.formatTimeZoneDate(startTime, datePattern, ZoneId.systemDefault().getId());
			String endDateTime = DateUtil.formatTimeZoneDate(endTime, datePattern, ZoneId.systemDefault().getId());
        	
        	AwsCloudWatchClient watchProcessor = new AwsCloudWatchClient();
			CaseInsensitiveMap watchResponse = watchProcessor.getMetricStatistics(namespace, metricname, profile, dimensions, statistics, startDateTime, endDateTime, period, proxySetting);
			
			String message = "> aws cloudwatch succeeded!";
        	message += lineSep;
        	message += "> get-metric-statistics ==> OK";
        	message += lineSep;
        	message += watchResponse;

            result.put("result", true);
            result.put("message", message);
    	
        }catch (Exception e){

        	logger.error("[TEST] : namespace=" + namespace + ", profile=" + profile + " get-metric-statistics, error : " + e.getMessage());
            result.put("result", false);
			String message = "> aws cloudwatch failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage();
            result.put("message", message);
        }
        model.put("svcResult", result);
        return model;
	}
	
	protected UrlMetricsParameter getOffice365Parameter(HttpServletRequest req, HttpServletResponse resp, MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		
		String param1 = getParamBase64DecodedString(req, "param1", "");
		String param3 = getParamBase64DecodedString(req, "param3", "");
		String param4 = getParamBase64DecodedString(req, "param4", "");
		String param5 = getParamBase64DecodedString(req, "param5", "");
		String param6 = getParamBase64DecodedString(req, "param6", "");
		String param7 = getParamBase64DecodedString(req, "param7", "");
		String param8 = getParamBase64DecodedString(req, "param8", "");
		
		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "OFA"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));

		UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);
		return metricsMonParam;
	}
	
	@RequestMapping("/col/enableOffice365Subscription.do")
	public @ResponseBody Map<String, Object> enableOffice365Contents(HttpServletRequest req, HttpServletResponse resp) {
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[TEST] : enableOffice365Subscription, start.");
        
        try{
        	
        	int timeout = 10 * 1000;
        	
    		CollectionConfiguration col = new HttpConfiguration();
    		col.setCollectType("OFA");
    		MonitorConfiguration monitorConfig = new MonitorConfiguration();
    		monitorConfig.setCollection(col);
    		
    		UrlMetricsParameter metricsMonParam = getOffice365Parameter(req, resp, monitorConfig);
    		String tenantGuid = (String) metricsMonParam.getOauthInfo().get("tenant_guid");
    		
    		AccessTokenProvider clientCredentials = new AccessTokenProvider();
    		URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
    		CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, timeout, timeout);
    		
    		String accessToken = clientCredentials.getAccessToken(httpClient, -1, metricsMonParam);
    		
    		String[] office365ContentTypes = metricsMonParam.getContentTypes();
    		enableContentsSubscription(monitorConfig, tenantGuid, office365ContentTypes, accessToken, httpClient, timeout, timeout);
    		
        	result.put("result", true);
    	
        }catch (Exception e1){
        	
        	logger.error("[TEST] : enableOffice365Subscription, error : " + e1.getMessage());
            result.put("result", false);
            String message = getMessages("lsc.title.monitor.office365.enable.subscription.failed", req.getLocale()) + " - " + e1.getMessage();
            result.put("message", message);
        }
        model.put("svcResult", result);
        return model;
	}
	
	protected JSONArray getResponseOrException(String responseDataStr) throws Exception {
		
		JSONArray content = null;
		
		JSONParser parser = new JSONParser();
        Object resObj = parser.parse(responseDataStr);        
        
        if (resObj instanceof JSONArray) {
        	content = (JSONArray) resObj;
        } else if (resObj instanceof JSONObject) {
        	JSONObject jsonObj = (JSONObject) resObj;
    		JSONObject error = (JSONObject) jsonObj.get("error");
    		String code = (String) error.get("code");
    		String message = (String) error.get("message");
    		logger.error("code=" + code + ", message=" +  message);
    		throw new Exception(message);
        } else {
        	throw new Exception(responseDataStr);
        }
        
        return content;
	}
	
	protected void enableContentsSubscription(MonitorConfiguration monitorConfig, String tenantGuid, String[] office365ContentTypes, String accessToken, CloseableHttpClient httpClient, int connectTimeout, int connectRequestTimeout) throws Exception {
		
		String responseDataStr = null;
		
		String url;
		HttpGet get;
		
		CloseableHttpResponse response;
		HttpEntity entity;
		
		RequestConfig.Builder requestConfig;
		
		JSONArray contentObjectList = null;
		
		url = "https://manage.office.com/api/v1.0/" + tenantGuid + "/activity/feed/subscriptions/list";

		get = new HttpGet(url);
		
		requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(connectTimeout);
		requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
		if (connectRequestTimeout > 0) {
			requestConfig.setSocketTimeout(connectRequestTimeout);
		}
		get.setConfig(requestConfig.build());

		logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", url=" + get.getURI().toString());
		
		get.setHeader("Authorization", "Bearer " + accessToken);
		
		try ( CloseableHttpResponse response0 = httpClient.execute(get) ) {
			response = response0;
			
			entity = response.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", statusLine=" + response.getStatusLine());

			int code = response.getStatusLine().getStatusCode();
			responseDataStr = EntityUtils.toString(entity, "UTF-8");
			logger.info("subscr res=" + responseDataStr);
			
			contentObjectList = getResponseOrException(responseDataStr);
			
			if (contentObjectList != null) {
				logger.info("subscr list code=" + code + ", content-types=" + contentObjectList.toJSONString());
			} else {
				logger.warn("subscr list code=" + code + ", content-types=null");
			}
		}
		
		HttpPost post;
		
		JSONObject content;
		
		String contentType;
		String status;
		
		boolean enabled;
		
		for (String office365ContentType : office365ContentTypes) {
			
			enabled = false;
			
			if (contentObjectList != null) {
				for (int i=0; i<contentObjectList.size(); i++) {
					content = (JSONObject) contentObjectList.get(i);
					
					contentType = (String) content.get("contentType");
					status = (String) content.get("status");
					
					if ((contentType.equalsIgnoreCase(office365ContentType)) && (status.equalsIgnoreCase("enabled"))) {
						enabled = true;
						break;
					}
				}
			}
			
			// Start a subscription for each content type not yet enabled
			if (!enabled) {
				url = "https://manage.office.com/api/v1.0/" + tenantGuid + "/activity/feed/subscriptions/start?" + "contentType=" + office365ContentType;
				post = new HttpPost(url);
				post.setURI(new URI(url));
				post.setConfig(requestConfig.build());

				post.setHeader("Authorization", "Bearer " + accessToken);
				
				try ( CloseableHttpResponse response0 = httpClient.execute(post) ) {
					response = response0;
					
					entity = response.getEntity();
					
					int code = response.getStatusLine().getStatusCode();
					String res = EntityUtils.toString(entity, "UTF-8");
					
					if (code == 200) {
						logger.info("enable contentType=" + office365ContentType + ", code=" + code + ", res=" + res);
					} else {
						logger.warn("enable contentType=" + office365ContentType + ", code=" + code + ", res=" + res);
					}
				}
			}
		}
	}
}
