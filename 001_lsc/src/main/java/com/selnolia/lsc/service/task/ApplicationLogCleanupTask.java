/*
 * Timer task that prunes the application's own log files. Each run reads the keep period from
 * settings and, for the http. and lsc. log families, deletes files last modified before a cutoff
 * that many days back, oldest first.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.utils.ModifiedTimeFile;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationLogCleanupTask extends AbstractConfigTask {
    
    // logger
    private Logger logger = LogManager.getLogger(ApplicationLogCleanupTask.class);
    
    private int    defaultKeepDays = 8;
    
    public ApplicationLogCleanupTask() {}
    
    public void run() {
        // The running thread is named after the task, e.g. ApplicationLogCleanupTask, so its log
        // lines can be told apart. The name stays on the thread after run returns.
        Thread.currentThread().setName(this.getClass().getSimpleName());
        
        // Days to keep come from the setting sys_log_keep_days, with 8 as the default.
        int backupDays = configService.getInteger("sys_log_keep_days", defaultKeepDays);
        
        // Each call handles one log family, given as a name prefix under the application log root.
        String fileName = FilenameUtils.concat(ApplicationConfigUtil.getApplicationLogRootDirectory(), "http.");
        // The prefix matches every file whose name starts with "http.", so the file currently
        // being written is also removed when its last change is older than the cutoff.
        deleteOldLogs(fileName, backupDays);
        
        fileName = FilenameUtils.concat(ApplicationConfigUtil.getApplicationLogRootDirectory(), "lsc.");
        deleteOldLogs(fileName, backupDays);
    }
    
    protected void deleteOldLogs(String fileName, int backupDays) {
        
        // A missing log directory gives an empty list, and the method then does nothing.
        List<ModifiedTimeFile> files = listFiles(fileName);
        
        // The loop stops at the first file that is not older than the cutoff. Files must therefore
        // sort oldest first, or older files later in the list are kept.
        Collections.sort(files);
        
        for (ModifiedTimeFile file : files) {
            
            // The cutoff is recomputed for each file rather than once per run.
            Date backupStartDate = DateUtil.getDayAgoDate(backupDays);
            // lastModified is 0 for a file that vanished after listing, so such a file falls below
            // any cutoff; its delete then fails and is logged.
            if (file.lastModified() < backupStartDate.getTime()) {
                // A file that cannot be deleted is logged, and the loop moves on to the next file.
                if (!file.delete()) {
                    logger.error("[" + file.getAbsolutePath() + "] cannot delete.");
                }
            } else {
                break;
            }
        }
    }
    
}
