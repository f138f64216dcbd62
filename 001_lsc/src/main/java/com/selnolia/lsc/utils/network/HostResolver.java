/*
 * Resolves a host name to its textual IP address through the JVM resolver, returning null instead
 * of throwing when the lookup fails.
 */
package com.selnolia.lsc.utils.network;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostResolver {
    private static final Logger logger = LogManager.getLogger(HostResolver.class);

    public String resolve(String hostName) {
        try {
            InetAddress ip = InetAddress.getByName(hostName);
            String ipAddress = ip.getHostAddress();
          
            return ipAddress;
        }catch(Exception e) {
        	logger.error(e.getMessage(), e);
        }

        // This is reached only after the lookup threw, so callers must handle null.
        return null;
    }
}
