package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.action.metrics.AccessTokenProvider;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsResult;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

    /**
     * Office365 API 테스트
     */
    @RequestMapping("/col/selectOffice365Result.do")
    public @ResponseBody Map<String, Object> selectOffice365Result(HttpServletRequest req, HttpServletResponse resp) {
        String deviceIp = this.getParamString(req, "device_ip", "");

        Map<String, Object> model = new HashMap<String, Object>();
        Map<String, Object> result = Maps.newHashMap();

        logger.info("[TEST] : " + deviceIp + "(office365), start.");

        try {
            int timeout = 10000;
            CollectionConfiguration col = new HttpConfiguration();
            col.setCollectType("OFA");
            MonitorConfiguration monitorConfig = new MonitorConfiguration();
            monitorConfig.setCollection(col);

            UrlMetricsParameter metricsMonParam = getOffice365Parameter(req, resp, monitorConfig);
            MetricsResult resonse = this.getOffice365Log(deviceIp, metricsMonParam, timeout, timeout);
            if (resonse.isSuccess() == true) {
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

        } catch(Exception e) {
            logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());

            result.put("result", false);

            String message = "> Retrieve data from office365 failed!";
            message += lineSep;
            message += "> Error : " + e.getMessage();

            result.put("message", message);
        }

        model.put("svcResult", result);

        return model;
    }

    /**
     * office365 audit log 조회
     * @param deviceIp - 장비ip
     * @param metricsMonParam - User 접속 정보
     * @param connectTimeout - http timeout
     * @param connectRequestTimeout - http request timeout
     */
    protected MetricsResult getOffice365Log(String deviceIp, UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
        MetricsResult metricsResponse = new MetricsResult();

        // 현재 UTC 로 고정
        ZoneId zoneId = ZoneId.of("UTC");

        JSONParser parser = new JSONParser();
        StringBuilder responseData = new StringBuilder();
        AccessTokenProvider clientCredentials = new AccessTokenProvider();

        URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
        CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);

        try {
            String startTime = DateUtil.formatTimeZoneDate(DateUtil.getHourAgoDate(new Date(), 1), "yyyy-MM-dd'T'HH:mm:ss", zoneId.getId());
            String endTime = DateUtil.formatTimeZoneDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss", zoneId.getId());
            String tenantGuid = (String)metricsMonParam.getOauthInfo().get("tenant_guid");
            int failCount = 0;
            for (String office365ContentType : metricsMonParam.getContentTypes()) {
                String url = "https://manage.office.com/api/v1.0/"
                        + tenantGuid
                        + "/activity/feed/subscriptions/content?"
                        + "contentType=" + office365ContentType
                        + "&PublisherIdentifier=" + UUID.randomUUID().toString()
                        + "&startTime=" + startTime
                        + "&endTime=" + endTime;

                HttpGet get = new HttpGet(url);
                RequestConfig.Builder requestConfig = RequestConfig.custom();
                requestConfig.setConnectTimeout(connectTimeout);
                requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
                if (connectRequestTimeout > 0) {
                    requestConfig.setSocketTimeout(connectRequestTimeout);
                }
                get.setConfig(requestConfig.build());
                logger.info("testOffice365, url=" + get.getURI().toString());

                String accessToken = clientCredentials.getAccessToken(httpClient, deviceIp, metricsMonParam);

                get.setHeader("Authorization", "Bearer " + accessToken);

                CloseableHttpResponse response = httpClient.execute(get);
                try {
                    HttpEntity entity = response.getEntity();
                    int code = response.getStatusLine().getStatusCode();
                    metricsResponse.setCode(code);
                    Object auditUrlObject = parser.parse(EntityUtils.toString(entity, "UTF-8"));

                    if (auditUrlObject == null) {
                        failCount++;
                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", message=result is null")
                                            .append(lineSep);
                        continue;
                    }

                    if (auditUrlObject instanceof org.json.simple.JSONArray) {
                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", message=ok")
                                            .append(lineSep);
                    } else if (auditUrlObject instanceof JSONObject) {
                        failCount++;

                        // Error Handling Logic
                        JSONObject error = (JSONObject)((JSONObject)auditUrlObject).get("error");
                        String errorCode = "";
                        String errorMessage = "";
                        if (error != null) {
                            errorCode = (String)error.get("code");
                            errorMessage = (String)error.get("message");
                        }

                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", error=" + errorCode + ", message=" + errorMessage)
                                            .append(lineSep);
                    } else {
                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", error=" + auditUrlObject.toString())
                                            .append(lineSep);
                    }

                } catch (Exception e) {
                    failCount++;

                    logger.error(url);
                    logger.error(e.getMessage(), e);

                    metricsResponse.setSuccess(false);
                    metricsResponse.setErrorMessage(e.getMessage());
                } finally {
                    response.close();
                }

                if (failCount > 0) {
                    metricsResponse.setSuccess(false);
                    metricsResponse.setErrorMessage(responseData.toString());
                } else {
                    metricsResponse.setSuccess(true);
                    metricsResponse.setResultValue(responseData.toString());
                }
            }

        } catch(Exception e) {
            String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
            errorMsg += " -> " + e.getMessage();
            logger.error(e.getMessage(), e);

            metricsResponse.setSuccess(false);
            metricsResponse.setErrorMessage(errorMsg);

        } finally {
            if(httpClient != null) {
                try {
                    httpClient.close();
                } catch(IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            clientCredentials.invalidate(deviceIp, metricsMonParam);
        }

        return metricsResponse;
    }

    /**
     * METRICS API 테스트
     */
    @RequestMapping("/col/selectMetricsResult.do")
    public @ResponseBody Map<String, Object> selectMetricsResult(HttpServletRequest req, HttpServletResponse resp) {

        String deviceIp = this.getParamString(req, "device_ip", "");
        String metrics_url = this.getParamBase64DecodedString(req, "metrics_url", "");
        String auth_type = getParamString(req, "rdo_metrics_login", "");
        String metrics_login_user = getParamString(req, "metrics_login_user", "");
        String metrics_login_password = getParamBase64DecodedString(req, "metrics_login_password", "");
        String metrics_oauth_token_url = getParamBase64DecodedString(req, "metrics_oauth_token_url", "");
        String metrics_oauth_basic_user = getParamString(req, "metrics_oauth_basic_user", "");
        String metrics_oauth_basic_password = getParamBase64DecodedString(req, "metrics_oauth_basic_password", "");
        String metric_oauth_req_type = getParamString(req, "metric_oauth_req_type", "");
        String metrics_oauth_param_name1 = getParamString(req, "metrics_oauth_param_name1", "");
        String metrics_oauth_param_name2 = getParamString(req, "metrics_oauth_param_name2", "");
        String metrics_oauth_param_name3 = getParamString(req, "metrics_oauth_param_name3", "");
        String metrics_oauth_param_name4 = getParamString(req, "metrics_oauth_param_name4", "");
        String metrics_oauth_param_val1 = getParamBase64DecodedString(req, "metrics_oauth_param_val1", "");
        String metrics_oauth_param_val2 = getParamBase64DecodedString(req, "metrics_oauth_param_val2", "");
        String metrics_oauth_param_val3 = getParamBase64DecodedString(req, "metrics_oauth_param_val3", "");
        String metrics_oauth_param_val4 = getParamBase64DecodedString(req, "metrics_oauth_param_val4", "");
        String metric_oauth_req_json_data = getParamBase64DecodedString(req, "metric_oauth_req_json_data", "");
        String rdo_proxy_login = getParamString(req, "rdo_proxy_login", "");
        String param_proxy_ip = getParamString(req, "param_proxy_ip", "");
        String param_proxy_port = getParamString(req, "param_proxy_port", "");
        String param_proxy_id = getParamString(req, "param_proxy_id", "");
        String param_proxy_password = getParamBase64DecodedString(req, "param_proxy_password", "");
        String metrics_path = getParamBase64DecodedString(req, "metrics_path", "");

        //LXT
        String lxt_type = getParamString(req, "lxt_type", "0");
        String lxt_path = getParamBase64DecodedString(req, "lxt_path", "");

        //User Command
        String opt_header = getParamString(req, "opt_header", "");
        String opt_body = getParamString(req, "opt_body","");

        //CONVERT AUTH PARAM
        String r_auth_info = null;

        if(auth_type.equals("1")) {r_auth_info = metrics_login_user + ":" + metrics_login_password + ":" + auth_type + ":"
                + Base64.encodeBase64String("{}".getBytes());}

        if(auth_type.equals("2")) {
            JSONObject oauth_authentication = new JSONObject();
            oauth_authentication.put("auth_type",auth_type);
            oauth_authentication.put("token_url",metrics_oauth_token_url);
            oauth_authentication.put("basic_usr",metrics_oauth_basic_user);
            oauth_authentication.put("basic_pwd",metrics_oauth_basic_password);
            oauth_authentication.put("req_type",metric_oauth_req_type);
            org.json.simple.JSONArray param_array = new org.json.simple.JSONArray();
            JSONObject param = new JSONObject();
            param.put("name",metrics_oauth_param_name1);
            param.put("value",metrics_oauth_param_val1);
            param_array.add(param);
            param = new JSONObject();
            param.put("name",metrics_oauth_param_name2);
            param.put("value",metrics_oauth_param_val2);
            param_array.add(param);
            param = new JSONObject();
            param.put("name",metrics_oauth_param_name3);
            param.put("value",metrics_oauth_param_val3);
            param_array.add(param);
            param = new JSONObject();
            param.put("name",metrics_oauth_param_name4);
            param.put("value",metrics_oauth_param_val4);
            param_array.add(param);
            oauth_authentication.put("param_array",param_array);
            oauth_authentication.put("json_data",metric_oauth_req_json_data);
            r_auth_info = ":" + ":" + auth_type + ":" + Base64.encodeBase64String(oauth_authentication.toJSONString().getBytes());
        }

        if(auth_type.equals("0")) {r_auth_info = ":" + ":" + auth_type + ":" + Base64.encodeBase64String("{}".getBytes());}

        //CONVERT PROXY PARAM
        String r_proxy_info = null;
        if(rdo_proxy_login.equals("1")) {
            r_proxy_info = param_proxy_ip + ":" + param_proxy_port;
            if(StringUtils.isEmpty(param_proxy_id) == false) {
                r_proxy_info += ":" + param_proxy_id + ":" + param_proxy_password;
            }
        }

        Map<String, Object> model = new HashMap<String, Object>();
        Map<String, Object> result = Maps.newHashMap();

        logger.info("[TEST] : " + deviceIp + "(" + metrics_url + "), start.");

        try {
            if(StringUtils.isEmpty(metrics_url)) {
                throw new Exception("REST API is empty!");
            }

            int timeout = 10000;
            List<JSONObject> paramList = Lists.newArrayList();
            paramList.add(createJSONObject("mon_para_value", metrics_url));
            paramList.add(createJSONObject("mon_para_value", "MTR"));
            paramList.add(createJSONObject("mon_para_value", r_auth_info));
            paramList.add(createJSONObject("mon_para_value", r_proxy_info));
            paramList.add(createJSONObject("mon_para_value", metrics_path));
            paramList.add(createJSONObject("mon_para_value", lxt_type + "|" + lxt_path));
            paramList.add(createJSONObject("mon_para_value", opt_header + ":" + opt_body));
            paramList.add(createJSONObject("mon_para_value", ""));

            UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(null, paramList);
            MetricsResult resonse = getMetrics(deviceIp, metricsMonParam, timeout, timeout);
            if (resonse.isSuccess() == true) {

                String message = "> Retrieving data succeeded!";
                message += lineSep;
                message += lineSep;
                message += "> ResponseData : ";
                message += lineSep;
                message += resonse.getResultValue();

                result.put("result", true);
                result.put("message", message );
                result.put("resultContents", resonse.getResultValue());

            } else {
                result.put("result", false);

                String message = "> Retrieving data failed!";
                message += lineSep;
                message += lineSep;
                message += "> Error : ";
                message += lineSep;
                message += resonse.getErrorMessage();

                result.put("message", message );
                result.put("resultContents", "");
            }

        } catch(Exception e) {
            logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());

            result.put("result", false);

            String message = "> Retrieve data from " + metrics_url + " failed!";
            message += lineSep;
            message += "> Error : " + e.getMessage();

            result.put("message", message );
        }

        model.put("svcResult", result);

        return model;
    }

    private JSONObject createJSONObject(String field, String value) {
        JSONObject jo = new JSONObject();
        jo.put(field, value);

        return jo;
    }
}
