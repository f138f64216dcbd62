package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.action.metrics.AccessTokenProvider;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsResult;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.JsonPathAggregator;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.https.HttpRequests;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

@Controller
public class CollectController extends BaseController {

	private Logger logger = LogManager.getLogger(CollectController.class);

	/**
	 * Fetches one metric over HTTP and never throws. Any failure, including a bad JSONPath, ends
	 * as success false with the exception message. The client is built per call and closed here.
	 */
	protected MetricsResult getMetrics(String deviceIp,UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {

		
		String contentMetrics = null;
		MetricsResult metricsResponse = new MetricsResult();
		
		URProxyHttpClient proxyHttpClient= new URProxyHttpClient();		
		CloseableHttpClient httpClient =proxyHttpClient.createClient(metricsMonParam, connectTimeout,connectRequestTimeout);
	
		
		
		try {
			
			HttpRequestBase httpRequest = HttpRequests.createRequest(metricsMonParam);

			logger.info("metrics - " + httpRequest.getURI().toString());
			
			RequestConfig.Builder requestConfig = RequestConfig.custom();
			requestConfig.setConnectTimeout(connectTimeout);
			requestConfig.setConnectionRequestTimeout(connectRequestTimeout);

			// The socket read timeout reuses the connection-request timeout, and only when it is
			// positive; otherwise the builder's default socket timeout stays.
			if (connectRequestTimeout > 0) {
				requestConfig.setSocketTimeout(connectRequestTimeout);
			}

			httpRequest.setConfig(requestConfig.build());


		
			
			// A null auth type throws here and ends as a failed result. Values other than "1" and
			// "2" send no Authorization header.
			if( metricsMonParam.getAuthType().equals("1") ){
				
				
				String auth =metricsMonParam.getBasicAuthId() +":" +metricsMonParam.getBasicAuthPassword();
				// For id "user" and password "pw", the header is "Basic dXNlcjpwdw==".
				byte[] encodedAuth = Base64.encodeBase64( auth.getBytes());
				String authHeader = "Basic " + new String( encodedAuth );
				httpRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
					

				
			}else if ( metricsMonParam.getAuthType().equals("2")){//oauth
				
				JSONObject oauthInfo =  metricsMonParam.getOauthInfo();;
				
				// Without OAuth settings, the request is still sent, just with no Authorization
				// header.
				if (oauthInfo == null) {
					logger.warn("oauth setup was none!");
				}else {
					
					AccessTokenProvider  clientCredentials= new AccessTokenProvider();
					
					// The token is fetched with the same client, so it shares this call's proxy
					// and timeouts.
					String accessToken = clientCredentials.getAccessToken(httpClient,deviceIp,metricsMonParam);
					
					httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken );
					
				}
				

			}
			
			HttpRequests.applyRequest(httpRequest, metricsMonParam);
			
			CloseableHttpResponse response = httpClient.execute(httpRequest);
			
			try {
				HttpEntity entity = response.getEntity();

				int code = response.getStatusLine().getStatusCode();
				// The entity is read once, as UTF-8, before the type check. Everything after this
				// works on this string.
				contentMetrics = EntityUtils.toString(entity, "UTF-8");

				// Without a Content-Type header, getOrDefault yields a non-XML type, so the body
				// is kept as is. Only "application/xml", in any case, is turned into JSON.
				ContentType contentType = ContentType.getOrDefault(entity);
				String mimeType = contentType.getMimeType();

				if (mimeType.equalsIgnoreCase("application/xml")) {

					contentMetrics = XML.toJSONObject(contentMetrics).toString();
				}

			
				String jsonPath = metricsMonParam.getJsonPath();
				String lxtPath = metricsMonParam.getLxtParam();

				if (!StringUtils.isEmpty(jsonPath)) {

					try {
							
						
						DocumentContext jdoc = JsonPath.parse(contentMetrics);
						Object dataObject =null;
						
						if(JsonPathAggregator.hasSliceAggregation(jsonPath)){	
							
							dataObject= JsonPathAggregator.readAggregated(jdoc, jsonPath);	
							
						}else{
						
							dataObject = jdoc.read(jsonPath);

						}

						// Concatenation turns a null match into "null" and a list into its
						// toString text.
						metricsResponse.setResultValue(dataObject + "");
												
					} catch (Exception e) {
						logger.error("JsonPath処理エラー。JSONPath: " + jsonPath + ", エラー: " + e.getMessage(),e);
						// Rethrown with the path as a prefix, so the outer catch records a message
						// like "[$.cpu]=> ..." as the error message.
						throw new Exception("[" + jsonPath + "]=> " + e.getMessage());
					}
					


					// The lxt path is read only when a JSONPath is also set. If it is absent from
					// the document, only a warning is logged and the call still succeeds; any
					// other error fails the whole call.
					if ((!StringUtils.isEmpty(lxtPath))) {
						
						try {
							
							Object lxtObject =JsonPath.parse(contentMetrics).read(lxtPath);			
							metricsResponse.setLxtValue(lxtObject + "");
														
						} catch (PathNotFoundException e) {
							
							logger.warn(e.getMessage());
							
						} catch (Exception e) {
							throw new Exception("[" + lxtPath + "]=> " + e.getMessage());
						}
						
							
					}

					

				} else {

					// With no JSONPath, the whole body is the result, already converted to JSON if
					// it was XML.
					metricsResponse.setResultValue(contentMetrics);
				}

				// Success means the request finished and any paths resolved; HTTP error statuses
				// still count as success and are reported only through the code.
				metricsResponse.setCode(code);
				metricsResponse.setSuccess(true);
			} finally {
				response.close();
			}
						
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			metricsResponse.setSuccess(false);
			metricsResponse.setErrorMessage(e.getMessage());
		} finally {

			if (httpClient != null) {

				try {
					httpClient.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}

	

		return metricsResponse;
	}

	/**
	 * SNMP監視・サービスの登録
	 * @param vo
	 * @param mpmVo
	 * @param svcVo
	 * @param alertEmailList
	 * @param alertConditionList
	 * @return
	 */
	private boolean registerSnmpMonitoringService(DeviceMgmtVO vo, MonitoringParamMgmtVO mpmVo, SnmpMonitoringMgmtVO svcVo, List<AlertEmailVO> alertEmailList, List<AlertConditionMgmtVO> alertConditionList){
		
		Integer groupId = vo.getGroupId();
		Integer deviceId = vo.getDeviceId();
		String protocol = "UDP";
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		String deviceIp = groupDeviceMgmtService.selectDevice(deviceId).getDeviceIp();
		svcVo.setGroupId(groupId);
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(deviceIp);
		svcVo.setDeviceId(deviceId);
		svcVo.setDeviceName(groupDeviceMgmtService.selectDevice(deviceId).getDeviceName());
		svcVo.setSysObjectId(vo.getSysObjectId());
		svcVo.setProtocol(protocol);
		svcVo.setOid("");
		svcVo.setOidOptValue("");
		
		svcVo.setModDate(regDate);
		svcVo.setRegDate(regDate);
		svcVo.setAlertConditionList(alertConditionList);

		boolean result = false;
		// The service methods signal success with 0. The monitoring row must be inserted first,
		// because it fills in the collectId that the parameter and e-mail rows are keyed on.
		if (collectMgmtService.insertSnmpMonitoring(svcVo) == 0 && svcVo.getCollectId() != null) {
			mpmVo.setCollectId(svcVo.getCollectId());
			if (collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0 && 
			    collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * SNMP監視・サービスの登録
	 * @param dev
	 * @param collectName
	 * @param community
	 * @param oid
	 * @param oidOpt
	 * @param alertConditionList
	 * @return
	 */
	private boolean registerSnmpMonitoringService(DeviceMgmtVO dev, String collectName, String community, String oid,
			String oidOpt, List<AlertConditionMgmtVO> alertConditionList) {

		String protocol = "UDP";
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
		svcVo.setGroupId(dev.getGroupId());
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(dev.getDeviceIp());
		svcVo.setDeviceId(dev.getDeviceId());
		svcVo.setDeviceName(dev.getDeviceName());
		svcVo.setSysObjectId(dev.getSysObjectId());
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setProtocol(protocol);
		svcVo.setTarget(oidOpt);
		svcVo.setCollectName(collectName);
		svcVo.setOid(oid);
		svcVo.setOidOptValue(oidOpt);
		svcVo.setModDate(regDate);
		svcVo.setRegDate(regDate);
		svcVo.setAlertConditionList(alertConditionList);

		boolean result = false;
		if (collectMgmtService.insertSnmpMonitoring(svcVo) == 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * For each comma-separated time already reached today, this ensures one history row exists. It
	 * inserts a row with an empty file name and status "Y", and never duplicates an existing row.
	 */
	private void updateFileCollectionHistory(Integer collectId, int intvType, int dayOfWeek, int dayOfMonth, String timeListStr) {
		List<String> timeList = Arrays.asList(timeListStr.split(","));
		String targetFile = "";
		String targetDate = "";
		String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
		String currentHourmin = DateUtil.getCurrentDate("HHmm");
		String currentHour = DateUtil.getCurrentDate("HH");
		for (String time : timeList) {
			time = time.replaceAll(":", "");
			// For interval type 3, the listed value is prefixed with the current hour. At 14:xx,
			// "30" becomes "1430".
			if (intvType == 3) {
				time = currentHour + time;
			}
			targetDate = FileNameUtil.buildScheduledName(intvType, dayOfWeek, dayOfMonth, currentDate, time);
			// A null name means the schedule does not fall on today, so that time is skipped.
			if (targetDate != null) {
				String currentDateTime = currentDate + currentHourmin;
				// Plain string comparison matches time order only while targetDate has the same
				// yyyyMMddHHmm layout.
				if (currentDateTime.compareTo(targetDate) >= 0) {
					targetFile = "";
					FileCollectHistoryVO fch = FileCollectHistoryService.instance().selectHistory(collectId, targetDate);
					if (fch == null) {
						FileCollectHistoryVO vo = new FileCollectHistoryVO();
						vo.setCollectId(collectId);
						vo.setFileName(targetFile);
						vo.setTargetDate(targetDate);
						vo.setStatus("Y");
						vo.setRegDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));
						FileCollectHistoryService.instance().insertHistory(vo);
					}
				}
			}
		}
	}

	/**
	 * 自動判別アプリの連携設定取得apiを呼び出す
	 * @param deviceId
	 * @return
	 */
	protected Map<String,Object> getRepSetForAutoJudgeDev(int deviceId) {
		Map<String, Object> result = Maps.newHashMap();
		result.put("status", "f");

		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		
		Map<String, String> headerParams = Maps.newHashMap();
		Map<String,String> requestParams = Maps.newHashMap();
		requestParams.put("deviceMakerId", String.valueOf(device.getDeviceMakerId()));
		requestParams.put("deviceCodeId", String.valueOf(device.getDeviceCodeId()));
		requestParams.put("deviceOsId", String.valueOf(device.getDeviceOsId()));
		// A zero maker, code or OS id marks a device as not auto-judged. The call returns "f" with
		// a message and never contacts the API.
		if(device.getDeviceMakerId() == 0 || device.getDeviceCodeId() == 0 || device.getDeviceOsId() == 0) {
			result.put("message", "tihs device is not auto judge device.");
			return result;
		}
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("idUlpApp");
		returnFields.add("idRepApp");
		
		PacificApi connection = new PacificApi();
		connection.setConnectTimeout( 60000 );
		connection.setReadTimeout( 30000 );
		PacificResult response = connection.getAutoDiscern(headerParams, requestParams, returnFields);
		if(!response.isSuccess()) {
			logger.error("getReportSetting ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
		} else {
			logger.info("getReportSetting ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
			result.put("idUlpApp", response.getField("idUlpApp"));
			result.put("idRepApp", response.getField("idRepApp"));
			result.put("status", "s");
		}

		return result;
	}

	/**
	 * Returns a status map marked as successful.
	 * @param deviceId
	 * @return
	 */
	protected Map<String,Object> sendRepSetForAutoJudgeApp(String deviceId) {
		Map<String, Object> result = Maps.newHashMap();
		result.put("status", "f");

		result.put("status", "s");
		
		return result;
	}

	/**
	 * set information of repSetting and Basic.
	 * @param deviceId
	 * @param collectId
	 * @param idUlpApp
	 * @param idRepApp
	 * @return
	 */
	protected Map<String,Object> setRepSetForAutoJudgeDev(int deviceId,int collectId, String idUlpApp, String idRepApp) {
		Map<String, Object> result = Maps.newHashMap();
		result.put("status", "f");

		Map<String, String> headerParams = Maps.newHashMap();
		Map<String, String> requestParams = Maps.newHashMap();
		requestParams.put("deviceInfoLocalId", String.valueOf(deviceId));
		requestParams.put("basicSettingLocalId", String.valueOf(collectId));
		requestParams.put("idUlpApp", idUlpApp);
		requestParams.put("idRepApp", idRepApp);
		
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		if(device.getDeviceMakerId() == 0 || device.getDeviceCodeId() == 0 || device.getDeviceOsId() == 0) {
			result.put("message", "tihs device is not auto judge device.");
			return result;
		}
		PacificApi connection = new PacificApi();
		connection.setConnectTimeout( 60000 );
		connection.setReadTimeout( 30000 );

		PacificResult response = connection.setAutoDiscern(headerParams, requestParams);
		if(!response.isSuccess()) {
			logger.error("sendReportSetting ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
		} else {
			logger.info("sendReportSetting ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
			result.put("status", "s");
		}
		
		return result;
	}

	/**
	 * 機器監視・監視設定の削除
	 * @param collectId
	 * @return
	 */
	private String watchItemMonitoringRemove(Integer collectId, Locale locale, boolean flush) throws IOException {
		String result = "f";
		int ml = collectMgmtService.removeCollectMonitoringParam(collectId);
		
		// Collect data is removed only when the parameters were removed first, with 0 meaning
		// success. Otherwise "f" is returned.
		if (ml == 0) {
			result = removeCollect(collectId, flush);

		}
		return result;
	}
	
	/**
	 * Each entry is "use:address", so "1:a@b" gives use "1" and address "a@b". Null and empty
	 * entries are skipped, and an entry without a colon throws.
	 */
	private List<AlertEmailVO> getAlertEmailList(JSONArray mailAddressList, String nowDate) {
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		if (mailAddressList != null && mailAddressList.size() > 0) {
			for (int i = 0; i < mailAddressList.size(); i++) {
				String address = (String) mailAddressList.get(i);
				if (address == null || address.equals("")) {
					continue;
				}
				String arry[] = address.split(":");
				AlertEmailVO aeVo = new AlertEmailVO();
				aeVo.setCollectId(null);
				aeVo.setMailUse(arry[0]);
				aeVo.setMailAddress(arry[1]);
				aeVo.setRegDate(nowDate);
				aeVo.setModDate(nowDate);
				alertEmailList.add(aeVo);
			}
		}
		return alertEmailList;
	}

	/**
	 * Type "1" builds threshold conditions and type "2" builds pattern conditions. Any other type
	 * gives an empty list.
	 */
	private List<AlertConditionMgmtVO> getAlertConditionList(String analysisType, JSONArray siteObjectList, JSONArray matchObjectList) {

		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

		if (analysisType.equals("1")) {
			int priority = 1;
			for (int i = 0; i < siteObjectList.size(); i++) {
				JSONObject jObject = (JSONObject) siteObjectList.get(i);
				try {
					// Missing keys become the text "null".
					String month = jObject.get("month") + "";
					String week = jObject.get("week") + "";
					String day = jObject.get("day") + "";
					String hour = jObject.get("hour") + "";
					String limitUp = jObject.get("limitUp") + "";
					String limitDown = jObject.get("limitDown") + "";
					String detectCount = jObject.get("detectCount") + "";
					String detectType = jObject.get("detectType") + "";

					// An upper limit gives operator "1" and a lower limit gives operator "3".
					// Empty, "null" or negative limits add no condition.
					if (!limitUp.equals("") && NumberUtils.toLong(limitUp, 0) >= 0 && !limitUp.equals("null")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType(detectType);
						cond.setOperator("1");
						cond.setCondValue(limitUp);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectCount);
						// Both conditions of one entry share a group, while priority runs across
						// the whole list. Two entries with both limits give groups 1,1,2,2 and
						// priorities 1 to 4.
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
					if (!limitDown.equals("") && NumberUtils.toLong(limitDown, 0) >= 0 && !limitDown.equals("null")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType(detectType);
						cond.setOperator("3");
						cond.setCondValue(limitDown);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectCount);
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else if (analysisType.equals("2")) {
			int priority = 1;
			for (int i = 0; i < matchObjectList.size(); i++) {
				JSONObject jObject = (JSONObject) matchObjectList.get(i);
				try {
					String month = jObject.get("month") + "";
					String week = jObject.get("week") + "";
					String day = jObject.get("day") + "";
					String hour = jObject.get("hour") + "";
					String rexp = jObject.get("rexp") + "";
					String matchType = jObject.get("matchType") + "";
					String detectCautionCount = jObject.get("detectCautionCount") + "";
					String detectWarningCount = jObject.get("detectWarningCount") + "";

					// An empty count suppresses that level. Each entry can yield a caution
					// condition, a warning condition, or both.
					if (!detectCautionCount.equals("")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1"); // 1:注意 2:警告
						cond.setOperator(matchType);
						cond.setCondValue(rexp);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectCautionCount);
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
					if (!detectWarningCount.equals("")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("2"); // 1:注意 2:警告
						cond.setOperator(matchType);
						cond.setCondValue(rexp);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectWarningCount);
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return alertConditionList;
	}

	
}
