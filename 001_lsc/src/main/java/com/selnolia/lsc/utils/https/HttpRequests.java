/*
 * Builds Apache HttpClient requests from a UrlMetricsParameter: createRequest picks GET or POST,
 * then applyRequest adds the body and the header lines. In the body, [LXT...] placeholders are
 * replaced with times taken from the last-execution record.
 */
package com.selnolia.lsc.utils.https;

import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.utils.date.LocalTimeFormatter;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpRequests {
    private static final Logger logger = LogManager.getLogger(HttpRequests.class);

    private HttpRequests(){}

	private static String replaceLxt(String input, LastExecTimeObject lxtObj){
		try {
			// Matches '[LXT' up to the first ']', for example '[LXT]' in {"from":"[LXT]"}, and
			// passes each whole match to LocalTimeFormatter.replaceTimeParameter. Any exception
			// returns the original input, so the body is either fully converted or left unchanged.
			String regex = "\\[LXT[^\\]]*\\]";

			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(input);

			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String matchedString = matcher.group();
				String replacement = LocalTimeFormatter.replaceTimeParameter(matchedString, lxtObj);

				matcher.appendReplacement(result, replacement);
			}
			matcher.appendTail(result);
			return result.toString();
		} catch(Exception e1){
			logger.error(input);
			logger.error("LXT convert error=" + e1.getMessage(), e1);
			return input;
		}
	}

	/**
	 * The request must come from createRequest: a non-empty optionBody makes it an HttpPost, which
	 * the cast relies on. JSON Content-Type is set before setHeaders runs, so a configured
	 * Content-Type header replaces it.
	 */
	public static void setBody(HttpRequestBase httpRequest, UrlMetricsParameter metricsMonParam) {
		if(!StringUtils.isEmpty(metricsMonParam.getOptionBody())){
			try {
				LastExecTimeObject lxtObj = metricsMonParam.getLastExecTime();
				String bodyStr = HttpRequests.replaceLxt(metricsMonParam.getOptionBody(), lxtObj);
				StringEntity entity = new StringEntity(bodyStr, "application/json", "UTF-8");
				((HttpPost) httpRequest).setEntity(entity);
				httpRequest.setHeader("Content-Type","application/json");
			} catch (UnsupportedEncodingException e1) {
				logger.error("HttpPost set body failure. error=" + e1.getMessage(), e1);
			}
		}
	}

	public static void setHeaders(HttpRequestBase httpRequest, UrlMetricsParameter metricsMonParam) {
		if(!StringUtils.isEmpty(metricsMonParam.getOptionHeader())){
			for(String header : metricsMonParam.getOptionHeader().split("\n")){
				// Splits on the first colon only, so 'Authorization: Bearer a:b' keeps 'Bearer
				// a:b'. Lines without a colon are skipped, trim removes a trailing carriage
				// return, and setHeader lets a later duplicate name win.
				String[] parts = header.split(":", 2);
				if (parts.length == 2) {
					httpRequest.setHeader(parts[0].trim(), parts[1].trim());
				}
			}
		}
	}

	public static void applyRequest(HttpRequestBase httpRequest, UrlMetricsParameter metricsMonParam) {
		HttpRequests.setBody(httpRequest, metricsMonParam);
		HttpRequests.setHeaders(httpRequest, metricsMonParam);
	}

	public static HttpRequestBase createRequest(UrlMetricsParameter metricsMonParam) throws Exception {
		HttpRequestBase httpRequest=null;
		// isEmpty is also true for null, so a missing body gives a GET.
		if(StringUtils.isEmpty(metricsMonParam.getOptionBody())){
			httpRequest = new HttpGet(metricsMonParam.getUrl());
		}else{
			httpRequest = new HttpPost(metricsMonParam.getUrl());
		}
		return httpRequest;
	}
}
