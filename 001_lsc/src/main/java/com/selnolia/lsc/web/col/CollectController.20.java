package com.selnolia.lsc.web.col;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.reports.Reports;
import com.google.api.services.reports.model.Activities;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsResult;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController {
    private Logger logger = LogManager.getLogger(CollectController.class);
    private String lineSep = System.getProperty("line.separator");

	private static final Pattern MAC_PATTERN = Pattern.compile("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}");
    private static final Pattern CLIENT_PATTERN = Pattern.compile("Number of Clients\\s+: *(\\d+)");
    private static final Pattern SPACES_PATTERN = Pattern.compile("\\s{2,}");

    /**
     * Checks access to the Google Workspace activity logs of the given application.
     * Returns an empty string on success, otherwise the error message.
     */
    private String getGwaLogDataMessage(UrlMetricsParameter metricsMonParam,
            String contentType, int connectTimeout, int connectRequestTimeout)
    {
        Reports service = null;
        String message = "";

        String principal = (String) metricsMonParam.getOauthInfo().get("principal");
        String serviceAccountKey = (String) metricsMonParam.getOauthInfo().get("service_account_key");

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(serviceAccountKey.getBytes()))
        {
            HttpTransport httpTransport = new ApacheHttpTransport(new URProxyHttpClient().createClient(metricsMonParam, connectTimeout, connectRequestTimeout));

            // Service account credentials delegated to the principal
            GoogleCredentials credentials = GoogleCredentials.fromStream(inputStream)
                    .createScoped(
                            Collections.singleton("https://www.googleapis.com/auth/admin.reports.audit.readonly")
                    )
                    .createDelegated(principal);

            // Create a request adapter for the Credential object
            HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credentials);

            // Initialize an HttpRequestInitializer instance
            HttpRequestInitializer requestInitializer = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                    request.setConnectTimeout(connectTimeout);
                    request.setReadTimeout(connectRequestTimeout);
                    credentialsAdapter.initialize(request);
                }
            };

            JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            
            service =
                    new Reports.Builder(httpTransport, jsonFactory, requestInitializer)
                            .setApplicationName("Google Workspace Logs:" + contentType).build();

            // Request a single activity of all users to check that the logs can be read
            Reports.Activities.List request = service.activities().list("all", contentType).setMaxResults(1);
            Activities result = request.execute();

            httpTransport.shutdown();

            if (result == null)
                message = "result is null";
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            message = ex.getMessage();
        }

        return message;
    }
    
    /**
     * Logs in to an Aruba device, runs "show clients" and returns the client counts
     * per ESSID and per access point.
     */
    @RequestMapping(value = "/col/selectArubaResult.do")
    public @ResponseBody Map<String, Object> selectArubaResult(
    		HttpServletRequest req,
    		HttpServletResponse resp) {
    	
    	String deviceIp = getParamString(req, "device_ip", "");
    	String proxyInfo = getParamBase64DecodedString(req, "proxy_info", "");
    	String arubaPath = getParamBase64DecodedString(req, "aruba_path", "");
    	String optBody = getParamString(req, "opt_body", "");
    	String arubaPort = getParamString(req, "aruba_port", "");
    	
    	final String URL_SCHEME = "https";
    	final String URL_PATH_SHOW_CMD = "/rest/show-cmd";
    	final String URL_PATH_LOGIN = "/rest/login";

    	final String URL_PARAM_IAP_IP_ADDR = "iap_ip_addr";
    	final String URL_PARAM_CMD = "cmd";
    	final String URL_PARAM_SID = "sid";

    	final String URL_CMD_SHOW_CLIENTS = "show clients";
    
    	// JSONPath
    	final String SID_JSON_PATH = "$['sid']";
    	final String COMMAND_JSON_PATH = "$['Command output']";

		final List<String> CLIENT_TABLE_COLUMN_ESSID_NAME_LIST = Arrays.asList("ESSID", "Network", "SSID");
		final List<String> CLIENT_TABLE_COLUMN_AP_NAME_LIST = Arrays.asList("Access Point");

    	Map<String, Object> model = new HashMap<String, Object>();    	
		Map<String, Object> result = Maps.newHashMap();

		logger.info("[TEST] : " + deviceIp + ", start.");

		try {
			int timeout = 10000;
		    // 0. 모니터 파라미터 객체 생성
		    List<JSONObject> paramList = Lists.newArrayList();
	        String loginUrl = URL_SCHEME + "://" + deviceIp + ":" + arubaPort + URL_PATH_LOGIN;
		    paramList.add(createJSONObject("mon_para_value", loginUrl));
		    paramList.add(createJSONObject("mon_para_value", "MTR"));
		    paramList.add(createJSONObject("mon_para_value", ""));
		    paramList.add(createJSONObject("mon_para_value", proxyInfo));
		    paramList.add(createJSONObject("mon_para_value", ""));
		    paramList.add(createJSONObject("mon_para_value", ""));
    		paramList.add(createJSONObject("mon_para_value", ":" + optBody));
		    paramList.add(createJSONObject("mon_para_value", ""));

		    UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(null, paramList);
		    metricsMonParam.setJsonPath(SID_JSON_PATH);
	    
		    // 1. 로그인 (sid 발급) 메트릭 실행
		    MetricsResult response = this.getMetrics(deviceIp, metricsMonParam, timeout, timeout);

	    	if (response.isSuccess()) {
	            String sid = response.getResultValue();

	            // 2. 데이터 조회 (show clients)
	            String url = URL_SCHEME + "://" + deviceIp + ":" + arubaPort + URL_PATH_SHOW_CMD
	            		   + "?" + URL_PARAM_IAP_IP_ADDR + "=" + deviceIp + "&" + URL_PARAM_CMD + "=" + URL_CMD_SHOW_CLIENTS + "&" + URL_PARAM_SID + "=" + sid;      
	            metricsMonParam.setUrl(url);
	            metricsMonParam.setOptionBody("");
	            metricsMonParam.setJsonPath(COMMAND_JSON_PATH);      
	            response = this.getMetrics(deviceIp, metricsMonParam, timeout, timeout);
	            if (response.isSuccess()) {

					// 1. 응답 데이터 준비
					String rawData = response.getResultValue().replace("\r\n", "\\\\n").replace("\n", "\\\\n");
					String[] lines = rawData.split("\\\\n");

					String clientTableHeaderData = "";
					List<String> clientDataList = new ArrayList<>();

					// 2. 클라이언트 데이터 라인 분리
					for (String line : lines) {
						if (MAC_PATTERN.matcher(line).find()) 
							clientDataList.add(line);						
						else if (CLIENT_TABLE_COLUMN_ESSID_NAME_LIST.stream().anyMatch(line::contains) &&
								 CLIENT_TABLE_COLUMN_AP_NAME_LIST.stream().anyMatch(line::contains))
							clientTableHeaderData = line;						
					}

					// 3. 클라이언트 수 추출
					Matcher clientMatcher = CLIENT_PATTERN.matcher(response.getResultValue());
					String clientCount = "0";

					if (clientMatcher.find()) 
						clientCount = clientMatcher.group(1);

					// 4. 컬럼 위치 파악
					Map<String, Integer> essidDataCounter = new HashMap<>(), apNameDataCounter = new HashMap<>();
					int essidColumnStartIndex = -1, apNameColumnStartIndex = -1;

					for (String column : CLIENT_TABLE_COLUMN_ESSID_NAME_LIST) {
						essidColumnStartIndex = clientTableHeaderData.indexOf(column);
						if (essidColumnStartIndex != -1) {
							break;
						}
					}

					for (String column : CLIENT_TABLE_COLUMN_AP_NAME_LIST) {
						apNameColumnStartIndex = clientTableHeaderData.indexOf(column);
						if (apNameColumnStartIndex != -1) {
							break;
						}
					}

					// 5. 컬럼별 데이터 카운팅
					for (String clientData : clientDataList) {

						if (essidColumnStartIndex == -1 || apNameColumnStartIndex == -1)
							continue;

						Matcher matcher = SPACES_PATTERN.matcher(clientData);

						if (matcher.find(essidColumnStartIndex)) {
							String essidData = clientData.substring(essidColumnStartIndex, matcher.start());
							if (!essidData.isEmpty())
								essidDataCounter.put(essidData, essidDataCounter.getOrDefault(essidData, 0) + 1);							
						}

						if (matcher.find(apNameColumnStartIndex)) {
							String apNameData = clientData.substring(apNameColumnStartIndex, matcher.start());
							if (!apNameData.isEmpty())
								apNameDataCounter.put(apNameData, apNameDataCounter.getOrDefault(apNameData, 0) + 1);
						}
					}

					// 6. 결과 JSON 구성
					Map<String, Object> arubaAssembleResult = new HashMap<>();
					Object arubaFinalResult;

					arubaAssembleResult.put("Number of Client", clientCount);
					arubaAssembleResult.put("By ESSID", essidDataCounter);
					arubaAssembleResult.put("By Access Point", apNameDataCounter);

					// JSON 문자열로 변환
					ObjectMapper objectMapper = new ObjectMapper();
					arubaFinalResult = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(arubaAssembleResult);

					if (!StringUtils.isEmpty(arubaPath)) {
						try {
							ReadContext context = JsonPath.parse(arubaAssembleResult);
							arubaFinalResult = context.read(arubaPath);
						} catch(Exception e2) {
							throw new Exception("[" + arubaPath + "]=> " + e2.getMessage());
						}
					}

					String message = "> Retrieving data succeeded!";
					message += lineSep;
					message += lineSep;
					message += "> ResponseData : ";
					message += lineSep;
					message += arubaFinalResult;

					result.put("result", true);
					result.put("message", message);
					result.put("resultContents", arubaFinalResult);
	            } else {
	            	result.put("result", false);

	            	String message = "> Retrieving data failed!";
	            	message += lineSep;
	            	message += lineSep;
	            	message += "> Error : ";
	            	message += lineSep;
	            	message += response.getErrorMessage();

	            	result.put("message", message);
	            	result.put("resultContents", "");
	            }
	        } else {
	            result.put("result", false);

	            String message = "> Retrieving data failed!";
	            message += lineSep;
	            message += lineSep;
	            message += "> Error : ";
	            message += lineSep;
	            message += "Login failed";

	            result.put("message", message);
	            result.put("resultContents", "");
	        }
			} catch (Exception e) {
				logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());

				result.put("result", false);

				String message = "> Retrieving data failed!";
				message += lineSep;
				message += "> Error : " + e.getMessage();

				result.put("message", message);
			}
		model.put("svcResult", result);
		return model;
	}
	
    /**
	 * 메트릭 실행을 위한 파라미터 정보 반환
	 * 
	 * @param req 요청정보
	 * @param monitorConfig 모니터 컨피그
	 * @return UrlMetricsParameter
	 * @throws UnsupportedEncodingException
	 */
	protected UrlMetricsParameter getTacParameter(
			HttpServletRequest req,
			MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		
		String param1 = getParamBase64DecodedString(req, "param1", "");
		String param3 = getParamBase64DecodedString(req, "param3", "");
		String param4 = getParamBase64DecodedString(req, "param4", "");
		String param5 = getParamBase64DecodedString(req, "param5", "");
		String param6 = getParamBase64DecodedString(req, "param6", "");
		String param7 = getParamBase64DecodedString(req, "param7", "");
		String param8 = getParamBase64DecodedString(req, "param8", "");
		
		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "TAC"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));
		
		return new UrlMetricsParameter(monitorConfig, paramList);
	}
	
	/**
	 * 모니터 엔진에서 Apex Central 메트릭 체크 결과 데이터 반환
	 * 
	 * @param req 요청정보
	 * @param resp 응답정보
	 * @return 템플릿 데이터가 표현된 Map
	 */
	@RequestMapping(value = "/col/selectTacResult.do")
	public @ResponseBody Map<String, Object> selectTacResult(
			HttpServletRequest req,
			HttpServletResponse resp) {
		
		String deviceIp = getParamString(req, "device_ip", "");
		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[TEST] : " + deviceIp + "(Apex Central), start.");
		
		try {
			int timeout = 10000;
			
			CollectionConfiguration col = new HttpConfiguration();
			col.setCollectType("TAC");
			
			MonitorConfiguration monitorConfig = new MonitorConfiguration();
			monitorConfig.setCollection(col);
			
			// 메트릭을 위한 파라미터 설정
			UrlMetricsParameter metricsMonParam = getTacParameter(req, monitorConfig);
			
			// Apex Central 메트릭 체크
	    	MetricsResult resonse = getTacLog(metricsMonParam, timeout, timeout);
	    	
	    	if (resonse.isSuccess()) {
	            String message = "> Retrieving data succeeded!";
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
	            
	            String message = "> Retrieving data failed!";
	            message += lineSep;
	            message += lineSep;
	            message += "> Error : ";
	            message += lineSep;
	            message += resonse.getErrorMessage();
	            
	            result.put("message", message);
	            result.put("resultContents", "");
	        }
		} catch (UnsupportedEncodingException e) {
			logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());
			
			result.put("result", false);
			
			String message = "> Retrieve data from Apex Central failed!";
            message += lineSep;
            message += "> Error : " + e.getMessage();
            
            result.put("message", message);
		}

		model.put("svcResult", result);
		return model;
	}
	
	/**
	 * Apex Central 메트릭 체크 결과를 반환
	 * 
	 * @param metricsMonParam UrlMetricsParameter
	 * @param connectTimeout 커넥션 타임아웃
	 * @param connectRequestTimeout 커넥션풀에서 커넥션을 가져오는 타임아웃
	 * @return MetricsResult
	 */
	protected MetricsResult getTacLog(UrlMetricsParameter metricsMonParam,
									  int connectTimeout,
									  int connectRequestTimeout) {
		MetricsResult metricsResponse = new MetricsResult();
		StringBuilder responseData = new StringBuilder();
		
		try {
			int failCount = 0;
			String[] tacLogTypes = metricsMonParam.getContentTypes();

            for (String tacLogType : tacLogTypes) {
                String errMessage = getTacLogDataMessage(metricsMonParam, tacLogType, connectTimeout, connectRequestTimeout);
                if (StringUtils.isNotEmpty(errMessage)) {
                    responseData.append("LogType=" + tacLogType).append(lineSep).append("--> message=" + errMessage).append(lineSep);
                    failCount++;
                } else {
                    responseData.append("LogType=" + tacLogType).append(lineSep).append("--> message=OK").append(lineSep);
                }
            }
            if (failCount > 0) {
                metricsResponse.setSuccess(false);
                metricsResponse.setErrorMessage(responseData.toString());
            } else {
                metricsResponse.setSuccess(true);
                metricsResponse.setResultValue(responseData.toString());
            }
		} catch (Exception e) {
			String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
			message += " -> " + e.getMessage();
			logger.error(e.getMessage(), e);
			metricsResponse.setSuccess(false);
			metricsResponse.setErrorMessage(message);
		}
		
		return metricsResponse;
	}
	
	/**
	 * Apex Central 에서 전달받은 로그의 결과를 메시지로 반환
	 * 
	 * @param metricsMonParam UrlMetricsParameter
	 * @param logType 로그 타입
	 * @param connectTimeout 커넥션 타임아웃
	 * @param connectRequestTimeout 커넥션풀에서 커넥션을 가져오는 타임아웃
	 * @return 메시지 정보
	 */
	private String getTacLogDataMessage(UrlMetricsParameter metricsMonParam,
			                            String logType,
			                            int connectTimeout, 
			                            int connectRequestTimeout) {
		final String API_PATH_TEMPLATE = "/WebApp/api/v1/Logs/";
		final String OUTPUT_FORMAT = "CEF";
        String message = "";
		URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
		
		try {
			String serverBaseUrl = (String) metricsMonParam.getOauthInfo().get("server_base_url");
			String applicationId = (String) metricsMonParam.getOauthInfo().get("application_id");
			String apiKey = (String) metricsMonParam.getOauthInfo().get("api_key");

			CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);
			
			String apiPath = API_PATH_TEMPLATE + logType;
			long sinceTime = Instant.now().minusSeconds(300).getEpochSecond();
			String query = "?output_format=" + OUTPUT_FORMAT + "&page_token=0&since_time=" + sinceTime;
			
			String rawUrl = apiPath + query;
			String token = createJwtToken(applicationId, apiKey, "GET", rawUrl, "", "");

			String url = serverBaseUrl + rawUrl;
	    	HttpGet get = new HttpGet(url);
	    	RequestConfig.Builder requestConfig = RequestConfig.custom();

			requestConfig.setConnectTimeout(connectTimeout);
			requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
			requestConfig.setCircularRedirectsAllowed(false);

            if (connectRequestTimeout > 0)
	    		requestConfig.setSocketTimeout(connectRequestTimeout);
	    	
	    	get.setConfig(requestConfig.build());
			get.setHeader("Authorization", "Bearer " + token);
			get.setHeader("Content-Type", "application/json;charset=utf-8");

            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int code = response.getStatusLine().getStatusCode();

                if (code != HttpStatus.SC_OK)
                    message = "Apex API error. code=" + code;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                message = "Apex API error. " + e.getMessage();
            } finally {
                IOUtils.closeQuietly(httpClient);
            }
		} catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
            message = "Apex API error. " + e.getMessage();
		}
		
		return message;
	}
}
