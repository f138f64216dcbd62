/*
 * Keeps a process-wide cache that maps resolved IPv4 addresses back to domain names. resolveAll
 * and addDomain pass each non-IPv4 string to resolveDomain, which resolves it through
 * DnsResolver2. Results are stored in two maps under a lock on the class object, and getDomainByIp
 * reads them under the same lock. setDnsServer only changes the server that the resolver's
 * fallback query uses for later lookups.
 */
package com.selnolia.lsc.utils.dnslookup;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DnsLookupCache {
	private static Logger log = LogManager.getLogger(DnsLookupCache.class);
	private static DnsLookupCache instance = new DnsLookupCache();
	class HostEntry
	{
		String ip;
		String domain;
		public HostEntry(String ip, String domain)
		{
			this.ip = ip;
			this.domain = domain;
		}
		public String getDomain()
		{
			return domain;
		}
	};
	private InetAddressValidator validator = InetAddressValidator.getInstance();
    private DnsResolver2 resolver = new DnsResolver2();

    /**
     * When several domains resolve to the same IP, the last one stored wins for getDomainByIp.
     */
    private Map<String, HostEntry> ipToEntry;
    private Map<String, HostEntry> domainToEntry;

    public DnsLookupCache() {
    	ipToEntry = Maps.newHashMap();
    	domainToEntry = Maps.newHashMap();
    }

    public static DnsLookupCache getInstance() {
    	return instance;
    }

    public void setDnsServer(String dnsServer) {
    	if (!StringUtils.isEmpty(dnsServer))
    		resolver.setDnsServer(dnsServer);
    }

    public void resolveAll(Set<String> ipDomainSet) {
    	for (String address : ipDomainSet)
    		addDomain(address);
    }
    
    public void addDomain(String address) {
    	// Anything that is not a valid IPv4 string, including an IPv6 address, is treated as a
    	// domain name.
    	if (validator.isValidInet4Address(address)) {	// ip: nothing to resolve
    	} else {	// domain?
    		String domain = address;
    		resolveDomain(domain);
    	}
    }
    
    protected void resolveDomain(String domain) {
		try {
			// Checked again because this protected method can be called without going through
			// addDomain.
			if (validator.isValidInet4Address(domain)) {
				log.error("domain[" + domain + "] is not a valid domain(may be ip address).");
				return;
			}

			String ip = resolver.resolveHost(domain);			
			if (!StringUtils.isEmpty(ip)) {
				// Locks the class object rather than the instance, so every instance shares one
				// lock.
				synchronized(DnsLookupCache.class) {
					HostEntry fqdn = new HostEntry(ip, domain);
					ipToEntry.put(ip, fqdn);
					domainToEntry.put(domain, fqdn);
				}
			} else {
				log.warn("Failed to resolve ip for " + domain);
			}						
		} catch (Exception e) {
			log.warn("Failed to resolve ip for " + domain, e);
		}		    	
    }

    /**
     * Returns null for an IP that was never resolved or whose lookup failed.
     */
    public String getDomainByIp(String ip) {
    	synchronized(DnsLookupCache.class) {
    		HostEntry fqdn = ipToEntry.get(ip);
    		if (fqdn != null)
    			return fqdn.getDomain();
    		else
    			return null;
    	}
    }
}
