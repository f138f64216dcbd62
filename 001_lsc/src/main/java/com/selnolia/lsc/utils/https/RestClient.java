/*
 * Sends JSON requests through Spring's RestTemplate and returns the response body as a Map,
 * turning every failure into a ResponseEntity instead of throwing. All instances share one pooled
 * HttpClient factory, built lazily on first use. Each exchange call builds a new RestTemplate on
 * that factory and reapplies the calling instance's timeouts.
 */
package com.selnolia.lsc.utils.https;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class RestClient {

	/**
	 * Timeouts are in milliseconds: by default 5 seconds to connect and 10 minutes to read.
	 */
	protected int connectTimeout = 5000;
	protected int readTimeout = 600000;

	/**
	 * Shared by every instance and created once in getRequestFactory.
	 */
	static protected HttpComponentsClientHttpRequestFactory requestFactory=null;

	public RestClient(int cTimeout, int rTimeout) {
		connectTimeout = cTimeout;
		readTimeout = rTimeout;
	}

	public RestClient() {
	}

	protected RestTemplate createRestTemplate() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		HttpComponentsClientHttpRequestFactory factory = RestClient.getRequestFactory();
		// The factory is shared, so these values replace those set by any earlier instance and
		// apply to every template using it. The wait for a pooled connection is ten times the read
		// timeout, 6,000,000 ms with the defaults.
		factory.setConnectionRequestTimeout(readTimeout*10);
		factory.setConnectTimeout(connectTimeout);
		factory.setReadTimeout(readTimeout);
		RestTemplate restTemplate = new RestTemplate(factory);
		// Forces the response Content-Type to JSON, so the Map converter parses the body as JSON
		// whatever header the server sent.
		restTemplate.getInterceptors().add((request, body, execution) -> {
			ClientHttpResponse response = execution.execute(request, body);
			response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
			return response;
		});
		return restTemplate;
	}

	/**
	 * synchronized stops concurrent first calls from each building a pool; every later call
	 * returns the same factory.
	 */
	protected synchronized static HttpComponentsClientHttpRequestFactory getRequestFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		if (requestFactory == null) {
			requestFactory = buildRequestFactory();
		}
		return requestFactory;
	}

	protected static HttpComponentsClientHttpRequestFactory buildRequestFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		// Pool size comes from the monitor_thread setting and falls back to 100 when that is
		// absent or not a number. The per-route limit equals the total, so one host may use the
		// whole pool.
		int maxTotal = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread"), 100);
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

		// 標準の証明書検証とホスト名検証を使用
		SSLContext sslContext = new SSLContextBuilder().build();
		httpClientBuilder.setSSLContext(sslContext);
		SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
			sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		// コネクションプール設定
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
			.<ConnectionSocketFactory> create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", sslSocketFactory)
			.build();
		PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(
			socketFactoryRegistry);
		connMgr.setDefaultMaxPerRoute(maxTotal);
		connMgr.setMaxTotal(maxTotal);
		httpClientBuilder.setConnectionManager(connMgr);

		//　遊休コネクションの定期削除
		HttpClient httpClient = httpClientBuilder
			.evictIdleConnections(60, TimeUnit.SECONDS).evictExpiredConnections().build();
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		requestFactory.setHttpClient(httpClient);
		return requestFactory;
	}
	protected <T> HttpEntity<String> buildEntity(T request, HttpHeaders headers)
	throws JsonProcessingException, SecurityException {
		String requestBody = "";
		// A null request gives an empty body instead of the JSON text 'null'.
		if (request != null) {
			requestBody = toJson(request);
		}
		HttpEntity<String> entity = new HttpEntity<String>(requestBody, headers);

		return entity;
	}
	protected <T> String toJson(T request)
	throws JsonProcessingException, SecurityException {
		ObjectMapper mapper = new ObjectMapper();
		String requestBody = mapper.writeValueAsString(request);

		return requestBody;
	}
	public <T> ResponseEntity<Map> exchange(String endPoint,T request,HttpHeaders headers,HttpMethod method){
		try {
			RestTemplate restTemplate = createRestTemplate();
			HttpEntity<String> entity = buildEntity(request, headers);
			// Building a URL first rejects a malformed endpoint, which the general catch turns
			// into a BAD_REQUEST result.
			URL url = new URL(endPoint);
			UriComponents uri = UriComponentsBuilder.fromHttpUrl(url.toString()).build(false);

			ResponseEntity<Map> response = restTemplate.exchange(uri.toString(),
					method,
					entity,
					Map.class);
			return response;

		} catch (HttpClientErrorException e) {
			// HttpClientErrorException covers 4xx and is a subclass of HttpStatusCodeException, so
			// it must be caught first. Both handlers return a map with status and message, under
			// the server's status.
			Map<String,Object> result = Maps.newHashMap();
			result.put("status", e.getStatusCode());
			result.put("message", e.getMessage());
			return new ResponseEntity<Map>(result, e.getStatusCode());//エラーレスポンスだった場合
		} catch (HttpStatusCodeException e) {
			Map<String,Object> result = Maps.newHashMap();
			result.put("status", e.getStatusCode());
			result.put("message", e.getMessage());
			return new ResponseEntity<Map>(result, e.getStatusCode());//2xx以外のレスポンスだった場合
		} catch (Exception e) {
			// Any other failure, such as a connection error, puts INTERNAL_SERVER_ERROR in the map
			// but sets BAD_REQUEST as the entity status.
			Map<String,Object> result = Maps.newHashMap();
			result.put("status", HttpStatus.INTERNAL_SERVER_ERROR);
			result.put("message", e.getMessage());
			return new ResponseEntity<Map>(result, HttpStatus.BAD_REQUEST);//デフォルト
		}
	}
}
