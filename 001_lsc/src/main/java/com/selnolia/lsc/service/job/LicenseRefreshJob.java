/*
 * A Quartz job that periodically rechecks licenses by running a fresh LicenseChecker each time it
 * fires. The thread is named after the job while it runs and is given an idle name afterwards.
 * @DisallowConcurrentExecution keeps Quartz from overlapping two runs of the same job detail.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.service.license.LicenseChecker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
public class LicenseRefreshJob implements InterruptableJob {

  /**
   * ロガー
   */
  private Logger logger = LogManager.getLogger(LicenseRefreshJob.class);

  /**
   * Constructor
   */
  public LicenseRefreshJob() {
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    Thread.currentThread().setName(this.getClass().getSimpleName());
    logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
    refreshLicense();
    logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
    Thread.currentThread().setName("job-idle..");
  }

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    // do nothing.
  }

  /**
   * Any Exception from the check is logged and swallowed, so execute returns normally and Quartz
   * receives no JobExecutionException.
   */
  protected void refreshLicense() {
    try {
      LicenseChecker refresher = new LicenseChecker();
      refresher.checkLicenses();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);      
    }
  }
}
