/*
 * A process-wide singleton that picks which of two configured sync URLs callers use. Callers
 * report each HTTP response code through recordResponseCode. testConnection probes the alternate
 * URL's /login.do and sets switchPending on a 200. getActiveUrl switches to the alternate only
 * while a switch is pending. From the secondary URL a successful probe is enough to switch back,
 * while leaving the primary URL also needs three counted failures. A switch therefore needs
 * testConnection to have succeeded since the last switch.
 */
package com.selnolia.lsc.service.pacific;

import com.selnolia.lsc.utils.proxy.ProxyHttpClientFactory;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncUrlManager {
	private final static Logger logger = LoggerFactory.getLogger(SyncUrlManager.class);
	/**
	 * Decoded in the constructor into the prefix that normalizeUrl strips.
	 */
	private final String encodedPrefix = "3C6D616769633E";
	private int failureCount = 0;
	private boolean switchPending = false;
	private String prefix = "";
	private String primaryUrl = "";
	private String secondaryUrl = "";
	/**
	 * The initializer only sees the empty string; the constructor sets the real value.
	 */
	private String activeUrl = primaryUrl;
	
	private static SyncUrlManager instance = null;
	public static synchronized SyncUrlManager getInstance() {
		if (instance == null) {
			instance = new SyncUrlManager();
		}
		return instance;
	}
	
	private SyncUrlManager() {
		// Must run before normalizeUrl, which compares against prefix.
		prefix = new String(Hex.decode(encodedPrefix));

		primaryUrl = normalizeUrl(ApplicationConfigUtil.getConfigValue("sync_up_url"));
		activeUrl = primaryUrl;
		
		secondaryUrl = normalizeUrl(ApplicationConfigUtil.getConfigValue("sync_up_url_secondary"));
		// With no secondary configured, both URLs are the same and every switch lands on the same
		// address.
		if (StringUtils.isEmpty(secondaryUrl)) {
			secondaryUrl = primaryUrl;
		}
	}
	
	private String normalizeUrl(String urlString) {
		if (urlString == null) {
			return urlString;
		}
		
		try {
			if (urlString.startsWith(prefix) == true) {
				urlString = urlString.replace(prefix, "");
			} else {
				URL url = new URL(urlString);
				if (url.getProtocol().equalsIgnoreCase("http")) {
					urlString = urlString.replace("http://", "https://");
				}
			}
		} catch (MalformedURLException e) {
			urlString = ("https://").concat(urlString);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			urlString = null;
		}

		return urlString;
	}
	
	public void testConnection() {
		ProxyHttpClientFactory proxyHttpClient = new ProxyHttpClientFactory();
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		
		try {
			// Five-second limits are also set on the request itself below.
			httpClient = proxyHttpClient.createHttpClient(5000, 5000);
			// Probes the URL a switch would move to, not the URL currently in use.
			String connTestUrl = chooseUrl();

			HttpPost httpPost = new HttpPost(connTestUrl + "/login.do");

			RequestConfig.Builder requestConfig = RequestConfig.custom();
			requestConfig.setConnectTimeout(5000);
			requestConfig.setConnectionRequestTimeout(5000);
			requestConfig.setSocketTimeout(5000);
			httpPost.setConfig(requestConfig.build());

			httpResponse = httpClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) { // 200
				switchPending = true;
			} else {
				switchPending = false;
			}
			return;
		} catch (Exception e) {
			switchPending = false;
			return;
		} finally {
			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException ex) {
				}
			}
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * A 200 resets the count; any other code adds one, capped at 3, so the count stays at 3 until
	 * the next success.
	 */
	public void recordResponseCode(int responseCode) {
		if (responseCode == HttpStatus.SC_OK) {
			failureCount = 0;
		} else {
			if (failureCount <  3) {
				failureCount ++;
			}
		}
	}
	
	public String getActiveUrl() {
		if (activeUrl.equals(secondaryUrl) && switchPending == true) {
			activeUrl = chooseUrl();
			switchPending = false;
		} else if (failureCount == 3 && switchPending == true) {
			activeUrl = chooseUrl();
			switchPending = false;
		}
		
		return activeUrl;
	}
	
	/**
	 * Returns the alternate of the active URL: anything other than the primary (including the
	 * secondary) maps to the primary, and the primary or null maps to the secondary.
	 */
	private String chooseUrl() {
		if (activeUrl != null && !activeUrl.equals(primaryUrl)) {
			return primaryUrl;
		}
		return secondaryUrl;
	}
}
