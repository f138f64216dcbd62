/*
 * Selects the UDP syslog server implementation from s_udp_svr_mode, which is read once when the
 * class loads.
 */
package com.selnolia.lsc.server.syslog.net.udp;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

/**
 * UDP syslog server configuration.
 */
public class UdpSyslogServerConfig extends UDPNetSyslogServerConfig {

	// Server implementation selected by s_udp_svr_mode
	private static final int serverMode = ApplicationConfigUtil.getIntValue("s_udp_svr_mode", 3);
	
    public Class getSyslogServerClass() {
    	// Modes 4, 5 and 6 pick their classes. The default 3, or any other value, falls through to
    	// V3.
    	switch (serverMode) {
    	case 4: return UdpSyslogServerV4.class;
    	case 5: return BatchUdpSyslogServer.class;
    	case 6: return UdpSyslogServer.class;
    	}
    	
        return UdpSyslogServerV3.class;
    }
    
}
