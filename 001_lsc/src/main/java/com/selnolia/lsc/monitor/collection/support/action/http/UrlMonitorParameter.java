/*
 * Parses a positional list of monitor settings into typed fields for URL monitoring. Each entry is
 * a JSONObject whose "mon_para_value" string is read by index: 0 url, 1 monitor type, 2 basic
 * auth, 3 proxy, 4 monitor value, 5 client certificate and, in the one-argument constructor only,
 * 6 generation, redirect and SSL flags. Compound entries are split on ":" or on "α".
 * URProxyHttpClient reads the resulting flags and credentials when it builds a client.
 */
package com.selnolia.lsc.monitor.collection.support.action.http;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class UrlMonitorParameter
{
  private String url;
  private String monitorType;
  private boolean isBasicAuthRequired = false;
  private String basicAuthId;
  private String basicAuthPassword;
  private boolean isProxyRequired = false;
  
  private String proxyServerIp;
  private String proxyServerPort;
  private String proxyId;
  private String proxyPassword;
  private boolean isClientCertficateRequired = false;
  private String certPath;
  private String certPassword;
  private String monitorParamValue;
  private int saveGenerationCount = 1;
  private boolean isRedirectEnabled = false;
  private boolean ignoreSSLCertError = false;
  /**
   * Holds the list that was passed in, not a copy.
   */
  protected List<JSONObject> paramList = null;
  
  /**
   * Reads only entries 0 to 5, so saveGenerationCount, redirects and ignoreSSLCertError keep their
   * defaults of 1, false and false. The list must hold at least six entries, or get throws
   * IndexOutOfBoundsException.
   */
  public UrlMonitorParameter(List<JSONObject> params, boolean fromMetrics) {
	  commonInit(params);
  }
  
  public UrlMonitorParameter(List<JSONObject> params)
  {
	commonInit(params);
    
    // Entry 6 has the form count:redirect[:ignoreSSL]. For "3:1:0" this sets saveGenerationCount
    // to 3, turns redirects on and leaves SSL errors not ignored; "3" alone has one part and
    // changes nothing. A non-numeric part throws NumberFormatException out of the constructor.
    String saveGenerationRedirectCountInfo = (String)paramList.get(6).get("mon_para_value");
    if (!StringUtils.isEmpty(saveGenerationRedirectCountInfo))
    {
      String[] infos = saveGenerationRedirectCountInfo.split(":");
      if (infos.length >= 2)
      {
        
        setSaveGenerationCount(Integer.parseInt(infos[0]));
        int redirectEnabled = Integer.parseInt(infos[1]);
        // Any nonzero value, not only 1, enables redirects; the SSL flag below follows the same
        // rule.
        if (redirectEnabled == 0)
        {
          setRedirectEnabled(false);
        }
        else {
          setRedirectEnabled(true);
        }
        
        if (infos.length >= 3)
        {
          int igoreSSLError = Integer.parseInt(infos[2]);
          if (igoreSSLError == 0)
          {
            ignoreSSLCertError = false;
          }
          else {
            ignoreSSLCertError = true;
          }
        }
      }
    }
  }

  
  private void commonInit(List<JSONObject> params) {
	    paramList = params;
    
    int paramIdx = 0;
    
    url = (String)paramList.get(paramIdx++).get("mon_para_value");
    monitorType = (String)paramList.get(paramIdx++).get("mon_para_value");
    String basicAuthInfo = (String)paramList.get(paramIdx++).get("mon_para_value");
    String proxyInfo = (String)paramList.get(paramIdx++).get("mon_para_value");
    monitorParamValue = (String)paramList.get(paramIdx++).get("mon_para_value");
    
    String clientCertification = (String)paramList.get(paramIdx++).get("mon_para_value");
    // The type must be non-null here; it is stored upper-cased, so getMonitorType returns HTTP for
    // an entry of http.
    monitorType = monitorType.toUpperCase();
    if (!StringUtils.isEmpty(basicAuthInfo))
    {
      // The expected form is id:password. String.split drops trailing empty parts, so "admin:"
      // yields one part and no basic auth. A password containing ":" is cut at it, so
      // "admin:pa:ss" gives the password "pa".
      String[] authInfo = basicAuthInfo.split(":");
      if (authInfo.length >= 2)
      {
        isBasicAuthRequired = true;
        basicAuthId = authInfo[0];
        basicAuthPassword = authInfo[1];
      }
    }
    
    if (!StringUtils.isEmpty(proxyInfo))
    {
      // The expected form is ip:port[:id[:password]]. The port stays a string until
      // getProxyServerPort parses it, and an id without a password leaves proxyPassword null.
      String[] proxy = proxyInfo.split(":");
      if (proxy.length >= 2)
      {
        isProxyRequired = true;
        proxyServerIp = proxy[0];
        proxyServerPort = proxy[1];
        
        if (proxy.length >= 3) {
          proxyId = proxy[2];
        }
        if (proxy.length >= 4) {
          proxyPassword = proxy[3];
        }
      }
    }
    if (!StringUtils.isEmpty(clientCertification))
    {
      // The expected form is the path, "α", then the password, so a ":" inside the path, such as a
      // drive letter, is kept intact.
      String[] infos = clientCertification.split("α");
      if (infos.length >= 2)
      {
        // getSSLContext decides from certPath and certPassword, not from this flag.
        setClientCertficateRequired(true);
        setCertPath(infos[0]);
        setCertPassword(infos[1]);
      }
    }
  }

  
  public String getUrl()
    throws Exception
  {
    return url;
  }
  
  public void setUrl(String url) {
    this.url = url;
  }
  
  public String getMonitorType() {
    return monitorType;
  }
  
  public void setMonitorType(String monitorType) {
    this.monitorType = monitorType;
  }
  
  public boolean isBasicAuthRequired() {
    return isBasicAuthRequired;
  }
  
  public void setBasicAuthRequired(boolean isBasicAuthRequired) {
    this.isBasicAuthRequired = isBasicAuthRequired;
  }
  
  public String getBasicAuthId() {
    return basicAuthId;
  }
  
  public void setBasicAuthId(String basicAuthId) {
    this.basicAuthId = basicAuthId;
  }
  
  public String getBasicAuthPassword() {
    return basicAuthPassword;
  }
  
  public void setBasicAuthPassword(String basicAuthPassword) {
    this.basicAuthPassword = basicAuthPassword;
  }
  
  public boolean isProxyRequired() {
    return isProxyRequired;
  }
  
  public void setProxyRequired(boolean isProxyRequired) {
    this.isProxyRequired = isProxyRequired;
  }
  
  public String getProxyServerIp() {
    return proxyServerIp;
  }
  
  public void setProxyServerIp(String proxyServerIp) {
    this.proxyServerIp = proxyServerIp;
  }
  
  public int getProxyServerPort() {
    // Parsed on every call; throws NumberFormatException when no proxy was configured, which
    // leaves the value null, or when the port is not numeric.
    return Integer.parseInt(proxyServerPort);
  }
  
  public void setProxyServerPort(String proxyServerPort) {
    this.proxyServerPort = proxyServerPort;
  }
  
  public String getProxyId() {
    return proxyId;
  }
  
  public void setProxyId(String proxyId) {
    this.proxyId = proxyId;
  }
  
  public String getProxyPassword() {
    return proxyPassword;
  }
  
  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }
  
  public String getMonitorParamValue() {
    return monitorParamValue;
  }
  
  public void setMonitorParamValue(String monitorParamValue) {
    this.monitorParamValue = monitorParamValue;
  }
  
  public int getSaveGenerationCount() {
    return saveGenerationCount;
  }
  
  public void setSaveGenerationCount(int saveGenerationCount) {
    this.saveGenerationCount = saveGenerationCount;
  }
  
  public boolean isRedirectEnabled() {
    return isRedirectEnabled;
  }
  
  public void setRedirectEnabled(boolean isRedirectEnabled) {
    this.isRedirectEnabled = isRedirectEnabled;
  }
  
  public boolean isClientCertficateRequired() {
    return isClientCertficateRequired;
  }
  
  public void setClientCertficateRequired(boolean isClientCertficateRequired) {
    this.isClientCertficateRequired = isClientCertficateRequired;
  }
  
  public String getCertPath() {
    return certPath;
  }
  
  public void setCertPath(String certPath) {
    this.certPath = certPath;
  }
  
  public String getCertPassword() {
    return certPassword;
  }
  
  public void setCertPassword(String certPassword) {
    this.certPassword = certPassword;
  }
  
  public boolean isIgnoreSSLCertError() {
    return ignoreSSLCertError;
  }
  
  public void setIgnoreSSLCertError(boolean ignoreSSLCertError) {
    this.ignoreSSLCertError = ignoreSSLCertError;
  }
}
