/*
 * A timer task that gathers the DEVICE_IP value of every available device into a set and then has
 * DnsLookupCache resolve the whole set. When dns_address is configured, that server is set on the
 * cache first.
 */
package com.selnolia.lsc.service.task;

import com.google.common.collect.Sets;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DnsLookupTask extends TimerTask {
    private final Logger logger = LogManager.getLogger(DnsLookupTask.class);

    /**
     * Static, so every task instance shares one service object.
     */
    protected final static GroupDeviceMgmtService groupDeviceService = new GroupDeviceMgmtService();

    @Override
    public void run() {
        try {
            // A set, so devices sharing an address or domain are resolved once.
            Set<String> ipDomainSet = Sets.newHashSet();
            List<Map<String, Object>> availDeviceList = groupDeviceService.selectAvailDeviceList();
            for (Map<String, Object> devMap : availDeviceList) {
                ipDomainSet.add((String) devMap.get("DEVICE_IP"));
            }

            String dnsServer = ApplicationConfigUtil.getConfigValue("dns_address");
            // An empty or missing dns_address leaves the cache's current server as it is.
            if (StringUtils.isEmpty(dnsServer) == false) {
                logger.info("set dns server=" + dnsServer + " for dns-lookup");
                DnsLookupCache.getInstance().setDnsServer(dnsServer);
            }

            DnsLookupCache.getInstance().resolveAll(ipDomainSet);

            return;
        } catch (Exception e) {
            // Failures are only logged; the next scheduled run tries again from scratch.
            logger.error(e.getMessage(), e);
        }
    }
}
