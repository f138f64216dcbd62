/*
 * A Quartz job that maintains log tables through LogDataManagementService. Constructing the job
 * updates existing tables for backward compatibility and creates the preserved tables. Each run
 * creates the preserved tables again and then drops tables older than the preserved period. Errors
 * are logged rather than thrown, except that a PersistenceException during construction is ignored
 * without a log line.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.db.log.service.LogDataManagementService;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
public class LogCleanupJob implements InterruptableJob {

  /**
   * ロガー
   */
  private Logger logger = LogManager.getLogger(LogCleanupJob.class);

  /**
   * Constructor
   */
  public LogCleanupJob() {    
    // This setup runs each time an instance is constructed. If the compatibility update throws,
    // table creation is skipped here as well and left to cleanupLogTables.
    try {
      logger.info("LogCleanUp initialize.");
      LogDataManagementService.instance().updateLogTableBackwardCompatible(); // for backward compatibility.
      LogDataManagementService.instance().createPreservedLogTables();  // to create new log tables.
    } catch (PersistenceException e) {
       // ignore
    } catch (Exception e) {
      logger.error(e.getMessage(), e);      
    }
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    Thread.currentThread().setName(this.getClass().getSimpleName());
    logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
    cleanupLogTables();
    logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
    Thread.currentThread().setName("job-idle..");
  }

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    // do nothing.
  }

  protected void cleanupLogTables() {
    try {
      // Both steps share one try, so a failed creation also skips the drop for this run.
      LogDataManagementService.instance().createPreservedLogTables();  // to create new log tables.
      LogDataManagementService.instance().dropOldLogTables(); // drop over-preserved-days tables.
    } catch (Exception e) {
      logger.error(e.getMessage(), e);      
    }
  }
}
