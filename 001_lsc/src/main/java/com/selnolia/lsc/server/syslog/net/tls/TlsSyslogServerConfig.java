/*
 * Inherits every SSL TCP setting and only changes the server class that the configuration names,
 * to TlsSyslogServer.
 */
package com.selnolia.lsc.server.syslog.net.tls;

import org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig;

/**
 * SSL/TLS syslog server configuration.
 * @see org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig
 */
public class TlsSyslogServerConfig extends SSLTCPNetSyslogServerConfig {

    public Class getSyslogServerClass() {
        return TlsSyslogServer.class;
    }
    
}
