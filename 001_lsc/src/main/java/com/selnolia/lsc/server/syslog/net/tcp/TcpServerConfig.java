/*
 * Makes syslog4j create FramingTcpSyslogServer as the server class for this TCP configuration.
 */
package com.selnolia.lsc.server.syslog.net.tcp;

import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;

public class TcpServerConfig extends TCPNetSyslogServerConfig {
	public Class getSyslogServerClass() {
		return FramingTcpSyslogServer.class;
	}
}
