/*
 * Builds an Apache HttpClient with the given connect timeout and, when positive, a socket timeout.
 * When the proxy is enabled, the client also routes through it and, if a user name is set, answers
 * its authentication challenges with the stored credentials. Each call returns a new client that
 * the caller must close.
 */
package com.selnolia.lsc.utils.proxy;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ProxyHttpClientFactory extends ProxyConfigBase {

	public CloseableHttpClient createHttpClient(int connectTimeout, int requestTimeout) {

		if(settings.isEnabled()) {

			HttpHost proxy = new HttpHost(settings.getServer(), settings.getPort(), "http");

			RequestConfig.Builder configBuilder = RequestConfig.custom().setConnectTimeout(connectTimeout).setProxy(proxy);
			// A zero or negative requestTimeout leaves the library's default socket timeout in
			// place.
			if(requestTimeout > 0)
				configBuilder.setSocketTimeout(requestTimeout);

			HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			clientBuilder.setDefaultRequestConfig(configBuilder.build()).setProxy(proxy);

			// if authentication required
			if(settings.getUser() != null && !settings.getUser().isEmpty()) {

				Credentials credentials = new UsernamePasswordCredentials(settings.getUser(), settings.getPassword());
				// The scope is limited to the proxy's host and port, so these credentials are
				// matched only to challenges from the proxy.
				AuthScope authScope = new AuthScope(settings.getServer(), settings.getPort());
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
		        credsProvider.setCredentials(authScope, credentials);
		        
		        clientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
	
			CloseableHttpClient httpClient = clientBuilder.build();
			return httpClient;
		} else {

			// The same timeout rules apply as above, but without a proxy, so requests go direct.
			RequestConfig.Builder configBuilder = RequestConfig.custom().setConnectTimeout(connectTimeout);
			if(requestTimeout > 0)
				configBuilder.setSocketTimeout(requestTimeout);

			CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(configBuilder.build()).build();
			return httpClient;

		}
		
	}
}
