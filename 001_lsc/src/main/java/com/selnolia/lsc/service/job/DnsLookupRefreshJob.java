/*
 * A Quartz job that refreshes the DNS lookup cache for device addresses. Each run gathers the
 * DEVICE_IP value of every available device from the group-device service into a set. It then
 * optionally points the shared DnsLookupCache singleton at the configured DNS server and asks that
 * cache to resolve the whole set. Any Exception inside the refresh is logged and swallowed, so the
 * scheduler never receives a failure from this job.
 */
package com.selnolia.lsc.service.job;

import com.google.common.collect.Sets;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz does not start a second execution of the same job detail while one is still running, so
 * two refreshes never overlap.
 */
@DisallowConcurrentExecution
public class DnsLookupRefreshJob implements InterruptableJob {

  /**
   * ロガー
   */
  private Logger logger = LogManager.getLogger(DnsLookupRefreshJob.class);

  protected final GroupDeviceMgmtService groupDeviceService = new GroupDeviceMgmtService();

  /**
   * Constructor
   */
  public DnsLookupRefreshJob() {
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // The worker thread carries the class name during the run and gets an idle name afterwards;
    // refreshDnsLookup catches every Exception, so the rename back is reached on ordinary
    // failures.
    Thread.currentThread().setName(this.getClass().getSimpleName());
    logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
    refreshDnsLookup();
    logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
    Thread.currentThread().setName("job-idle..");
  }

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    // do nothing.
  }

  protected void refreshDnsLookup() {
    try {
      // get available device ip list.
      Set<String> ipDomainSet = Sets.newHashSet();
      List<Map<String, Object>> availDeviceList = this.groupDeviceService.selectAvailDeviceList();
      for (Map<String, Object> devMap : availDeviceList) {
        // The set collapses devices that share an address, so each address is resolved once.
        ipDomainSet.add((String) devMap.get("DEVICE_IP"));
      }

      // set target dns server.
      String dnsServer = ApplicationConfigUtil.getConfigValue("dns_address");
      // When dns_address is null or empty, the cache keeps whatever server it was using before.
      if (!StringUtils.isEmpty(dnsServer)) {
        logger.info(String.format("%s", "set dns server=" + dnsServer + " for dns-lookup"));
        DnsLookupCache.getInstance().setDnsServer(dnsServer);
      }

      // resolve device ip addres dns hostname.
      DnsLookupCache.getInstance().resolveAll(ipDomainSet);

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

}
