/*
 * Reads proxy options from the stored environment variables in each constructor call and turns
 * them into a ProxySettings object that subclasses use to build connections. Missing keys become
 * defaults: the proxy stays off unless proxy_opt is exactly "1", and the text fields become empty
 * strings.
 */
package com.selnolia.lsc.utils.proxy;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class ProxyConfigBase {
    /**
     * Shared by all subclass instances, but each construction queries the variables afresh.
     */
    protected static final EnvironmentMgmtService environmentService = new EnvironmentMgmtService();
    protected ProxySettings settings;

    public ProxyConfigBase() {
        Map<String, String> variables = environmentService.selectVariables();
        String proxyOpt =  variables.get("proxy_opt") == null ? "0" : variables.get("proxy_opt");
        String proxyServer =  variables.get("proxy_server") == null ? "" : variables.get("proxy_server");
        String proxyPort =  variables.get("proxy_port") == null ? "" : variables.get("proxy_port");
        String proxyUser =  variables.get("proxy_user") == null ? "" : variables.get("proxy_user");
        String proxyPassword =  variables.get("proxy_password") == null ? "" : variables.get("proxy_password");

        this.settings = new ProxySettings();
        this.settings.setEnabled(proxyOpt.equals("1"));
        this.settings.setServer(proxyServer);
        // NumberUtils.toInt gives 0 for an empty or non-numeric port, so "abc" becomes 0.
        this.settings.setPort(NumberUtils.toInt(proxyPort));
        this.settings.setUser(proxyUser);
        this.settings.setPassword(proxyPassword);

    }
}
