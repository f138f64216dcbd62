/*
 * Builds Apache HttpClient instances for URL monitoring from a UrlMonitorParameter, two timeouts
 * and an optional user agent. createClient reads pool sizes and connection reuse from
 * ApplicationConfigUtil, then applies the TLS socket factory from getSSLContext, the redirect
 * policy, the timeouts, basic-auth credentials and, when configured, an HTTP proxy with its own
 * credentials. getSSLContext combines an optional client keystore, loaded by
 * createAndInitKeyManagerFactory, with either the default trust checks or accept-all checks.
 * resolveEnabledProtocols narrows the TLS versions offered.
 */
package com.selnolia.lsc.monitor.collection.support.action.http;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class URProxyHttpClient {
	protected static final Logger logger = LogManager.getLogger(URProxyHttpClient.class);
    /**
     * MAX_CONN and MAX_CONN_PER_ROUTE apply only when http_client_max_conn and
     * http_client_max_conn_per_route are absent from the configuration.
     */
    protected static final int MAX_CONN = 200;
	protected static final int MAX_CONN_PER_ROUTE = 100;
    
  public URProxyHttpClient() {}
  
  public CloseableHttpClient createClient(UrlMonitorParameter urlMonParam, int connectTimeout, int requestTimeout) {
    // A null userAgent leaves the builder's default User-Agent header in place, because blank
    // values are skipped below.
    return createClient(urlMonParam, connectTimeout, requestTimeout, null);
  }
  
  public CloseableHttpClient createClient(UrlMonitorParameter urlMonParam, int connectTimeout, int requestTimeout, String userAgent) {



	  //MAX커넥션  
	  int maxConn = ApplicationConfigUtil.getIntValue("http_client_max_conn", MAX_CONN);
	  int maxConnPerRoute = ApplicationConfigUtil.getIntValue("http_client_max_conn_per_route", MAX_CONN_PER_ROUTE);
	  //http_client_reuse_conn: 0 = false, 1(default) = true
	  int httpClientReuseConn = ApplicationConfigUtil.getIntValue("http_client_reuse_conn", 1);

	  HttpClientBuilder clientBuilder = HttpClientBuilder.create();
	  // Only the value 0 disables reuse; any other value keeps the builder's default reuse
	  // strategy.
	  if (httpClientReuseConn==0) clientBuilder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);

    // A null factory means the TLS setup failed and was logged, and the builder then keeps its own
    // default SSL socket factory.
    SSLConnectionSocketFactory sslsf = getSSLContext(urlMonParam);
    if (sslsf != null) {
      clientBuilder.setSSLSocketFactory(sslsf);
    }
    
    // Lax redirects also follow redirects of POST and DELETE requests; otherwise the overridden
    // isRedirected hands every 3xx response back to the caller unchanged.
    if (urlMonParam.isRedirectEnabled()) {
      clientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
    } else {
      clientBuilder.setRedirectStrategy(new DefaultRedirectStrategy()
      {
        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
        {
          return false;
        }
      });
    }
    
    if (StringUtils.isNotBlank(userAgent)) {
      clientBuilder.setUserAgent(userAgent);
    }
    
    RequestConfig.Builder configBuilder = RequestConfig.custom().setConnectTimeout(connectTimeout);
    // A requestTimeout of 0 or less leaves socket timeouts at the library defaults; a positive
    // value applies both per request and as the default socket SO_TIMEOUT.
    if (requestTimeout > 0) {
      configBuilder.setSocketTimeout(requestTimeout);
      SocketConfig.Builder socketConfigBuilder = SocketConfig.custom();
      socketConfigBuilder.setSoTimeout(requestTimeout);
      clientBuilder.setDefaultSocketConfig(socketConfigBuilder.build());
    }
    
    if (urlMonParam.isBasicAuthRequired())
    {
      CredentialsProvider provider = new BasicCredentialsProvider();
      UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(urlMonParam.getBasicAuthId(), urlMonParam.getBasicAuthPassword());
      provider.setCredentials(AuthScope.ANY, credentials);
      
      clientBuilder.setDefaultCredentialsProvider(provider);
    }
    
    CloseableHttpClient httpClient;
    if (!urlMonParam.isProxyRequired())
    {
      httpClient = clientBuilder.setDefaultRequestConfig(configBuilder.build())
									  	.setMaxConnTotal(maxConn)
									  	.setMaxConnPerRoute(maxConnPerRoute).build();
    }
    else
    {
      // getProxyServerPort parses the stored string, so a non-numeric port throws
      // NumberFormatException here. The proxy is set both on the request config and on the
      // builder.
      HttpHost proxy = new HttpHost(urlMonParam.getProxyServerIp(), urlMonParam.getProxyServerPort(), "http");
      configBuilder.setProxy(proxy);
      clientBuilder.setDefaultRequestConfig(configBuilder.build())
                    .setProxy(proxy);

      // This provider replaces the basic-auth one set above, which is why the basic credentials
      // are added to it again; without a proxy id, the earlier provider stays in use.
      if (!StringUtils.isEmpty(urlMonParam.getProxyId()))
      {
        Credentials credentials = new UsernamePasswordCredentials(urlMonParam.getProxyId(), urlMonParam.getProxyPassword());
        
        AuthScope authScope = new AuthScope(urlMonParam.getProxyServerIp(), urlMonParam.getProxyServerPort());

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, credentials);
        if (urlMonParam.isBasicAuthRequired()) {
          credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(urlMonParam.getBasicAuthId(), urlMonParam.getBasicAuthPassword()));
        }
        
        clientBuilder.setDefaultCredentialsProvider(credsProvider);
      }
      httpClient = clientBuilder.setMaxConnTotal(maxConn)
      							.setMaxConnPerRoute(maxConnPerRoute).build();
    }
    return httpClient;
  }
  
  /**
   * Chooses one of four setups. The first choice is with or without a client keystore, which is
   * used only when both certPath and certPassword are non-empty. The second is default trust and
   * hostname checks, or, when ignoreSSLCertError is set, checks that accept every certificate and
   * hostname. Any exception, such as an unreadable keystore or a wrong password, is logged and
   * null is returned.
   */
  protected SSLConnectionSocketFactory getSSLContext(UrlMonitorParameter urlMonParam) {
    SSLConnectionSocketFactory sslsf = null;
    try {
      String jksPath = urlMonParam.getCertPath();
      String password = urlMonParam.getCertPassword();
      TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
      {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        
        public X509Certificate[] getAcceptedIssuers()
        {
          return null;
        }
      } };
      
      HostnameVerifier allHostsValid = new HostnameVerifier()
      {
        public boolean verify(String hostname, SSLSession session)
        {
          return true;
        }
      };
      
      if ((StringUtils.isEmpty(jksPath)) || (StringUtils.isEmpty(password)))
      {
        
          SSLContext sslContext = SSLContext.getInstance("SSL");
          if (urlMonParam.isIgnoreSSLCertError())
          {
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // A null protocol array from resolveEnabledProtocols leaves the protocol choice to the
            // factory; cipher suites are always passed as null and so also left to it.
            sslsf = new SSLConnectionSocketFactory(sslContext, resolveEnabledProtocols(sslContext), null, allHostsValid);
          }
          else {
            // Passing null to init makes JSSE use the installed default trust managers and a
            // default SecureRandom.
            sslContext.init(null, null, null);
            sslsf = new SSLConnectionSocketFactory(sslContext, resolveEnabledProtocols(sslContext), null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
          }
      }
      else
      {
        KeyManagerFactory keyManagerFactory = createAndInitKeyManagerFactory(jksPath, password);
        SSLContext sslContext = SSLContext.getInstance("SSL");
        if (urlMonParam.isIgnoreSSLCertError()) {
          sslContext.init(keyManagerFactory.getKeyManagers(), trustAllCerts, new SecureRandom());
          sslsf = new SSLConnectionSocketFactory(sslContext, resolveEnabledProtocols(sslContext), null, allHostsValid);
        } else {
          sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
          
          sslsf = new SSLConnectionSocketFactory(sslContext, resolveEnabledProtocols(sslContext), null, new DefaultHostnameVerifier());
        }
      }
    }
    catch (Exception e)
	{
		logger.error(e.getMessage(), e);
    }
    
    return sslsf;
  }
  
  
  /**
   * 설정된 TLS 프로토콜 중 기본 활성화된 것만 반환한다. 남는 것이 없으면 null 을 반환하여 SSLContext 기본값을 사용한다.
   */
  private String[] resolveEnabledProtocols(SSLContext ctx) {
    String configVal = ApplicationConfigUtil.getConfigValue("http.client.tls.protocols");
    // The configured value is a comma-separated list whose entries are trimmed below, and their
    // order is kept. For example, on a JRE whose defaults are TLSv1.2 and TLSv1.3, the value
    // "TLSv1.2, TLSv1.3" yields both, and the built-in list loses TLSv1 and TLSv1.1.
    String[] desired = (configVal == null || configVal.trim().isEmpty()) ? new String[]{"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"} : configVal.split(",");

    // 시스템에서 기본 활성화된 프로토콜
    List<String> defaultEnabled = Arrays.asList(ctx.getDefaultSSLParameters().getProtocols());

    // desired 중 실제 활성화 가능한 것만 남기기 → 동적 결정
    String[] enabled = Arrays.stream(desired)
            .map(String::trim)
            .filter(defaultEnabled::contains)
            .toArray(String[]::new);

    // 빈 배열 방어
    if (enabled.length == 0) {
      logger.warn("All configured TLS protocols are not enabled by default and were filtered out. configured=[{}]. Falling back to SSLContext defaults.",
              new Supplier<?>[]{() -> String.join(",", desired)});
      return null; // SSLContext 기본값 사용
    }

    // The Supplier arguments are evaluated only when the log level is enabled, so the joined
    // string is otherwise never built.
    logger.debug("Enabled TLS protocols: [{}]", new Supplier<?>[]{() -> String.join(", ", enabled)});
    return enabled;
  }

  private KeyManagerFactory createAndInitKeyManagerFactory(String jksPath, String password)
    throws Exception
  {
    // The JRE's default keystore type is used, and one password unlocks both the store and its
    // private keys; try-with-resources closes the stream even when load fails.
    KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (FileInputStream keyStoreStream = new FileInputStream(jksPath)) {
      clientKeyStore.load(keyStoreStream, password.toCharArray());
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(clientKeyStore, password.toCharArray());
    return keyManagerFactory;
  }
}
