/*
 * Resolves a host name to an address string in two steps. It first asks HostResolver. If that
 * throws UnknownHostException or returns an empty result, it sends an A-record query with
 * dnsjava's SimpleResolver to the configured server, which defaults to 8.8.8.8. Null is returned
 * when both steps fail.
 */
package com.selnolia.lsc.utils.dnslookup;

import com.selnolia.lsc.utils.network.HostResolver;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsResolver2 {
        private static Logger log = LogManager.getLogger(DnsResolver2.class);
        /**
         * Used only by the fallback query; setDnsServer replaces it without checking the value.
         */
        private String dnsServer = "8.8.8.8";

        public void setDnsServer(String dnsIp)
        {
        	dnsServer = dnsIp;
        }

        public String resolveHost(String domain) {
                String ipAddress = null;
                try {
                        ipAddress = resolveWithSystemDns(domain);
                } catch (UnknownHostException e) {
                	log.warn("Retry dnslookup. Failed to resolve hostname for " + domain);
                }

                if (!StringUtils.isEmpty(ipAddress))
                        return ipAddress;

                try {
                        // The trailing dot makes the name absolute, e.g. "example.com" becomes
                        // "example.com.", so Name.fromString does not treat it as relative.
                        if (!domain.endsWith(".")) {
                                domain += ".";
                        }
                        Record queryRecord = Record.newRecord(Name
                                        .fromString(domain), Type.A, DClass.IN);
                        Message queryMessage = Message.newQuery(queryRecord);
                        Resolver r = new SimpleResolver(dnsServer);
                        Message response = r.send(queryMessage);

                        // Only the first answer record is used; an empty answer section returns
                        // null.
                        List answers = response.getSection(Section.ANSWER);
                        if (answers.size() <= 0)
                                return null;

                        String ret = ((Record)answers.get(0)).rdataToString();
                        // Strips the trailing dot that name-valued record data carries.
                        if (ret.endsWith("."))
                                ret = ret.substring(0, ret.length() - 1);
                        return ret;
                } catch (Exception e) {
                	// Any failure in the fallback step is logged without a stack trace and leads
                	// to null.
                	log.error("Finally, Failed to resolve hostname for " + domain);
                }
                return null;
        }

        private String resolveWithSystemDns(String domain) throws UnknownHostException {
                HostResolver rm = new HostResolver();
                return rm.resolve(domain);

        }
}
