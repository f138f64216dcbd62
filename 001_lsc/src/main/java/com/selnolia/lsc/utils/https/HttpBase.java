/*
 * Holds the one-time HTTPS setup that the HTTP client classes share.
 */
package com.selnolia.lsc.utils.https;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the HTTP(S) clients (PacificApi, HttpFetcher).
 */
public class HttpBase {
	private static Logger logger = LogManager.getLogger(HttpBase.class);

	/**
	 * https 초기화: HTTPS connections use the JVM's TLS context and its trust store
	 * (javax.net.ssl.trustStore when set), loaded once before the first task runs.
	 */
	public static synchronized void init() {
		try {
			// The default socket factory is JVM-wide, so every HttpsURLConnection created
			// afterwards uses it. A failure to build the default SSLContext is only logged, and
			// the previous factory stays in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
