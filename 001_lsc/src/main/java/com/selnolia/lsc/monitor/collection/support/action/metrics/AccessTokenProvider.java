/*
 * Fetches bearer tokens from a configured token endpoint and caches them so that repeated
 * collections for the same device and parameter set reuse one token. The cache is static, shared
 * by all instances, and is built by the first constructor call. getAccessToken first looks up a
 * key digested from the key prefix and the parameter hash. On a miss it POSTs a form or JSON body,
 * reads the token and its lifetime from the response, and stores the token with ten minutes taken
 * off that lifetime. getCacheItem checks each entry's own expiry time, and invalidate removes an
 * entry so the next call fetches a new token.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import com.selnolia.lsc.utils.encrypt.DigestUtil;

public class AccessTokenProvider {
	protected static final Logger logger = LogManager.getLogger(AccessTokenProvider.class);
	/**
	 * Stays null until the first AccessTokenProvider is constructed, so the static methods'
	 * callers need at least one instance first.
	 */
	protected static Cache<Object, CachedToken> cache = null;
	
	/**
	 * Holds a token plus its lifetime in seconds, counted from createdAt, which is set when the
	 * item is created.
	 */
	static class CachedToken {
		private String accessToken = "";
		private long expiresIn = 3600;
		
		private Date createdAt = new Date();
		
		public String getAccessToken() {
			return accessToken;
		}
		
		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
		
		/**
		 * For example, expiresIn 3000 gives an expiry 3,000,000 ms after createdAt.
		 */
		public Date getExpiryTime() {
			return new Date(createdAt.getTime() + expiresIn * 1000);
		}

		public void setExpiresIn(long expiresIn) {
			this.expiresIn = expiresIn;
		}		
	}
	
	public AccessTokenProvider() {
		// Locking on the class stops concurrent constructors from building two caches. Guava also
		// drops entries one hour after writing, whatever the token lifetime, and keeps at most
		// 1000 of them.
		synchronized(AccessTokenProvider.class) {
			if(cache == null) {
				cache = CacheBuilder.newBuilder().
						expireAfterWrite(1, TimeUnit.HOURS).maximumSize(1000).build();			
			}
		}
	}
	
	public String getAccessToken(CloseableHttpClient httpClient, int deviceId, UrlMetricsParameter metricsMonParam) {
		// The int id becomes the string prefix, so both overloads read and write the same cache
		// keys.
		return getAccessToken(httpClient, deviceId+"", metricsMonParam);		
	}
	
	public String getAccessToken(CloseableHttpClient httpClient, String keyPrefix, UrlMetricsParameter metricsMonParam) {
		// A live cached token is returned without any network call.
		String accessToken = getCachedToken(keyPrefix, metricsMonParam);
		if(accessToken != null) {
			return accessToken;
		}
		
		JSONObject oauthInfo = metricsMonParam.getOauthInfo();
		String access_token_url = (String) oauthInfo.get("token_url");		
		String basic_usr = (String) oauthInfo.get("basic_usr");
		String basic_pwd = (String) oauthInfo.get("basic_pwd");
		
		String encodedCredentials = "";
		// The Basic Authorization header is added only when a user name is configured.
		if (!StringUtils.isEmpty(basic_usr)) {			
			String auth = basic_usr + ":" + basic_pwd; 
			byte[] encodedAuth = Base64.encodeBase64( auth.getBytes()); 
			encodedCredentials = new String(encodedAuth);   
		}

		// 0: form-data 1: json
		String req_type = (String) oauthInfo.get("req_type");
		JSONArray paramArray = (JSONArray) oauthInfo.get("param_array");
		String json_data = (String) oauthInfo.get("json_data");
		
		RestTemplate restTemplate = createRestTemplate(httpClient);

		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));			
		if(!StringUtils.isEmpty(encodedCredentials)) {
			headers.add("Authorization", "Basic "+encodedCredentials);
		}
		
		HttpEntity<?> request = null;
		// "0" sends the non-empty name/value pairs of param_array as a form. Any other value sends
		// json_data unchanged as a JSON body.
		if (req_type.equals("0")) {
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			LinkedMultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			for(int i = 0; i<paramArray.size();i++){
				JSONObject param = (JSONObject) paramArray.get(i);
				String name = (String) param.get("name");
				String value = (String) param.get("value");
				// Pairs with an empty or missing name or value are left out of the form.
				if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
					params.add(name, value);
				}
			}
			request = new HttpEntity<>(params, headers);
		}else{
			headers.setContentType(MediaType.APPLICATION_JSON);
			request = new HttpEntity<>(json_data, headers);
		}
		
		try {
			ResponseEntity<String> response = restTemplate.exchange(
					access_token_url, HttpMethod.POST, request, String.class);
			logger.debug("Access Token Response received");
			JSONParser parser = new JSONParser();
			// Keys are matched case-insensitively and tried in order: access_token, then
			// accessToken, then token with a warning.
			CaseInsensitiveMap<String, Object> res = new CaseInsensitiveMap<>( (JSONObject) parser.parse(response.getBody()));
			if (res.containsKey("access_token")) {
				accessToken = (String)res.get("access_token");
			} else if (res.containsKey("accessToken")) {
				accessToken = (String)res.get("accessToken"); 
			} else {
				accessToken = (String)res.get("token");
				logger.warn("No access_token or accessToken in token response");  
			}
			
			long expiresIn = 3600; 
			if(res.containsKey("expires_in")) {
				// The value goes through String.valueOf, so a JSON number and a numeric string
				// parse alike.
				expiresIn = Long.valueOf(String.valueOf(res.get("expires_in"))); 
			} else if (res.containsKey("expiresIn")) {
				expiresIn = Long.valueOf(String.valueOf(res.get("expiresIn")));
			} else {
				logger.warn("No expires_in or expiresIn in token response");
			}			
			long tenMinutes = 600;
			// Ten minutes is taken from longer lifetimes so a token is renewed before the server
			// rejects it: 3600 becomes 3000, while 500 stays 500.
			if(expiresIn > tenMinutes) {
				expiresIn -= tenMinutes;	//minus 10m
			}
			// A lifetime of zero or less is not cached, but the token is still returned for this
			// call.
			if(expiresIn > 0) {
				CachedToken cacheItem = new CachedToken();
				cacheItem.setAccessToken(accessToken);
				cacheItem.setExpiresIn(expiresIn);
				cacheToken(keyPrefix, metricsMonParam.computeHash(), cacheItem);
			}
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
			accessToken = null;
		}
		return accessToken; 
	
	}
	
	protected RestTemplate createRestTemplate(CloseableHttpClient httpClient) {
		// The request factory uses the caller's client, with a 2 s connect timeout and a 10 s read
		// timeout.
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();	
		httpRequestFactory.setConnectTimeout(2000);
		httpRequestFactory.setReadTimeout(10000);
		httpRequestFactory.setHttpClient(httpClient); 
		return new RestTemplate(httpRequestFactory);
	}
	
	/**
	 * Any failure while building the key or reading the cache is logged and treated as a cache
	 * miss.
	 */
	protected String getCachedToken(String keyPrefix, UrlMetricsParameter metricsMonParam) {
		try {
			String key = DigestUtil.digest(keyPrefix+metricsMonParam.computeHash());
			CachedToken cacheItem = getCacheItem(key);
			if(cacheItem == null) { return null; }
			
			String accessToken = cacheItem.getAccessToken();
			return accessToken;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	public void invalidateToken(int deviceId, UrlMetricsParameter metricsMonParam) {
		invalidate(deviceId+"", metricsMonParam);
	}
	
	/**
	 * Uses the same digested key as getCachedToken and cacheToken, so the next getAccessToken goes
	 * to the token endpoint.
	 */
	public void invalidate(String keyPrefix, UrlMetricsParameter metricsMonParam) {
		try {
			String key = DigestUtil.digest(keyPrefix+metricsMonParam.computeHash());
			cache.invalidate(key);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	protected void cacheToken(String keyPrefix, String hash, CachedToken cacheItem) {
		String key = DigestUtil.digest(keyPrefix + hash);
		logger.debug("key="+key);
		cache.put(key, cacheItem);
	}
	
	protected CachedToken getCacheItem(String key) {
		// The hour-long cache expiry can outlive the token, so the token's own expiry time is
		// checked as well and an expired token counts as absent.
		CachedToken cacheItem = cache.getIfPresent(key);
		if (cacheItem != null) {
	        Date now = new Date();
	        if (cacheItem.getExpiryTime().getTime() > now.getTime()) {
	            return cacheItem;
	        } else {
	            return null;
	        }
		}
		
		return null;
	}
	
}
