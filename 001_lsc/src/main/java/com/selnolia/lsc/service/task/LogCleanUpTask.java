/*
 * A timer task for log table housekeeping. Construction brings the log tables to the current
 * layout and creates the preserved tables, and each run creates the preserved tables again before
 * dropping old ones.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.log.service.LogDataManagementService;

import java.util.TimerTask;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogCleanUpTask extends TimerTask {
    private final Logger logger = LogManager.getLogger(LogCleanUpTask.class);

    /**
     * A PersistenceException from these setup steps is dropped silently and any other exception is
     * logged, so construction never throws from them.
     */
    public LogCleanUpTask() {
	try {
	    LogDataManagementService.instance().updateLogTableBackwardCompatible();

	    // Create preserved log tables
	    LogDataManagementService.instance().createPreservedLogTables();
	} catch (PersistenceException e) {
	    // ignored
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	}
    }

    @Override
    public void run() {
	Thread.currentThread().setName(this.getClass().getSimpleName());
	// Creation comes before the drop on every run, so preserved tables exist before old ones are
	// removed.
	try {
	    logger.debug("LogCleanUp start.");

	    // Create preserved log tables
	    LogDataManagementService.instance().createPreservedLogTables();
	    // Drop old log tables
	    LogDataManagementService.instance().dropOldLogTables();

	    logger.debug("LogCleanUp completed.");
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	}
    }
}
