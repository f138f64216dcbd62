/*
 * A timer task that runs TamperHashCheckJob at most once per calendar day, in the minute whose
 * HH:mm equals file_tamper_check_time (default "00:00"). Nothing runs while TamperHashService is
 * not operational. A day's check happens only if some run of this task falls inside that minute.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.service.job.TamperHashCheckJob;
import com.selnolia.lsc.utils.date.DateUtil;

import java.util.Date;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTamperCheckTask extends TimerTask {
    private static final Logger logger = LogManager.getLogger(FileTamperCheckTask.class);

    private final EnvironmentMgmtService envService = new EnvironmentMgmtService();
    /**
     * Holds the yyyyMMdd day of the last started check, per instance, so a second run in the same
     * minute is skipped.
     */
    private String lastCheckDate = "";

    @Override
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());

        try {
            if (!TamperHashService.getInstance().isOperational()) {
                return;
            }

            // Compared as text after trimming, so "7:30" never matches the formatted "07:30".
            String checkTime = envService.getValue("file_tamper_check_time", "00:00").trim();
            Date now = new Date();
            String nowHm = DateUtil.formatDate(now, "HH:mm");
            String today = DateUtil.formatDate(now, "yyyyMMdd");

            if (!checkTime.equals(nowHm)) {
                return;
            }

            if (today.equals(lastCheckDate)) {
                return;
            }

            // Recorded before the job runs, so a failing job is not retried that day.
            lastCheckDate = today;
            logger.info("TaskFileTamperCheck start: checkTime=" + checkTime);

            TamperHashCheckJob job = new TamperHashCheckJob();
            job.runCheck();

            logger.info("TaskFileTamperCheck completed");
        } catch (Exception e) {
            logger.error("TaskFileTamperCheck failed", e);
        }
    }
}
