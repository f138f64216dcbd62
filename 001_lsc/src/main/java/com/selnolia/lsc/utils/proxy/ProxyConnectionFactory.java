/*
 * Opens an HttpURLConnection for a URL. When the proxy is enabled, the connection goes through the
 * configured HTTP proxy, and a proxy-only authenticator is installed if a user name is set;
 * otherwise the connection is opened directly.
 */
package com.selnolia.lsc.utils.proxy;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

public class ProxyConnectionFactory extends ProxyConfigBase {

    public HttpURLConnection openConnection(URL url) throws MalformedURLException, IOException {
        // Settings are read when the factory is constructed, so a change to the stored variables
        // needs a new factory.
        if(settings.isEnabled()) {
    		// proxy authenticator
    		if(settings.getUser() != null && !settings.getUser().isEmpty()) {
    			Authenticator authenticator = new Authenticator() {
    			    @Override
    			    public PasswordAuthentication getPasswordAuthentication() {
    			        if (getRequestorType() != RequestorType.PROXY) {
    			            return null;
    			        }
    			        // getPassword returns an empty string rather than null, so toCharArray
    			        // always has a string to work on.
    			        return (new PasswordAuthentication(settings.getUser(), settings.getPassword().toCharArray()));
    			    }
    			};
    			// This replaces the JVM-wide default authenticator, so it is asked by every
    			// connection in the process; it answers only the proxy's requests.
    			Authenticator.setDefault(authenticator);
    		}
    
    		// create proxy
    		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getServer(), settings.getPort()));
    		return (HttpURLConnection)url.openConnection(proxy);
        } else {
            return (HttpURLConnection)url.openConnection();
        }
	}
}
