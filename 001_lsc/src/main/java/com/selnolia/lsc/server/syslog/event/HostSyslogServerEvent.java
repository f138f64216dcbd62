/*
 * Parses the leading host token of a syslog message, taking it out of the message only when it
 * equals, ignoring case, the text of the sender's IP address. An empty message is first rebuilt
 * from the raw bytes. Whenever the message contains a space, host ends up set to the sender IP,
 * whether or not the token was stripped.
 */
package com.selnolia.lsc.server.syslog.event;

import java.net.InetAddress;

import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;

/**
 * Syslog event that strips the host from the message only when it matches the sender address.
 *
 */
public class HostSyslogServerEvent extends SyslogServerEvent {

    public HostSyslogServerEvent(final String message, final InetAddress inetAddress) {
        super(message, inetAddress);
    }

    @Override
    protected void parseHost() {
        if ((this.message == null || this.message.isEmpty()) && rawBytes != null && rawBytes.length > 0) {
            this.message = new String(this.rawBytes);
        }
        int i = this.message.indexOf(' ');
        if (i > -1) {
            String ip = null;
            String hostname = null;
            String host = this.message.substring(0, i).trim();
            ip = this.inetAddress.getHostAddress();
            // Only an exact IP match is stripped; a hostname token such as "router1" stays inside
            // the message.
            if (host.equalsIgnoreCase(ip)) {
                this.host = ip;
                this.message = this.message.substring(i + 1);
                this.isHostStrippedFromMessage = true;
            }
            if (this.host == null) {
                this.host = hostname != null ? hostname : ip;
            }
        }
    }

}
