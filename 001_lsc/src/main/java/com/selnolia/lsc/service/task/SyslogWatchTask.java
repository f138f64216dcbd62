/*
 * Periodically checks each syslog collection that has watching enabled and mails one alert when no
 * log has arrived within its watch interval. run loads the collections and gets a watch object per
 * collect id from SyslogApplicationManager. It then compares the newest stored log time with the
 * watch's last-received time, and either moves that time forward or measures the silence. The
 * watch status kept in SyslogApplicationManager acts as a latch: status 0 allows one alert, after
 * which it is set to 1. Later passes stay quiet until a newer log resets it to 0.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.server.syslog.WatchObject;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ResourceUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyslogWatchTask extends TimerTask {
    
    // logger
    private Logger logger = LogManager.getLogger(SyslogWatchTask.class);
    
    public SyslogWatchTask() {}
    
    /**
     * Builds and sends the alert mail on a separate thread but joins it at once, so the caller
     * blocks until the mail attempt finishes. An interrupt while waiting is logged and swallowed.
     * The template placeholders are filled with the watch interval, device name and collection
     * name.
     */
    private void sendWatchAlert(final SyslogApplicationMgmtVO sysApp) {
        
        try {
            // send alert mail
            Thread t = new Thread() {
                
                public void run() {
                    String alertSubject = GlobalMessageSourceAccessor.instance().getMessage("lsc.sys.alert.subject.syslogwatch", Locale.getDefault());
                    
                    String alertMessage = ResourceUtil.readResourceTemplateFile("syslog_watch");
                    
                    alertMessage = alertMessage.replaceAll("##WATCH_INTERVAL##", sysApp.getOption().getWatchInterval() + "");
                    alertMessage = alertMessage.replaceAll("##DEVICE_NAME##", sysApp.getDeviceName());
                    alertMessage = alertMessage.replaceAll("##COLLECT_NAME##", sysApp.getCollectName());
                    
                    String alertDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                    
                    AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertDate);
                    mailVo.setAlertMailEventType("2");
                    mailVo.setAlertMailEventDetailType(3);
                    mailVo.setCollectName("Syslog Watch Alert");
                    mailVo.setSubject(alertSubject);
                    mailVo.setMessage(alertMessage);
                    mailVo.setAcquireJudgeCount(null); // acquireJudgeCount
                    mailVo.setCollectId(sysApp.getCollectId());
                    
                    boolean sent = MailSender.sendAlert(mailVo);
                    
                    if (sent) {
                        logger.info("SYSLOG Watch alert mail => sent successfully.");
                    } else {
                        logger.info("SYSLOG Watch alert mail => unsent or failed.");
                    }
                }
            };
            t.start();
            t.join();
            
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * Log dates are stored as minute-precision strings in yyyyMMddHHmm form, so a log is compared
     * at the start of its minute and seconds play no part.
     */
    private Date parseLogDate(String logDate) throws Exception {
        return DateUtil.stringToDate(logDate, "yyyyMMddHHmm");
    }
    
    
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        
        try {
            LogDataManagementService logService = LogDataManagementService.instance();
            
            CollectMgmtService collectMgmtService = new CollectMgmtService();
            List<SyslogApplicationMgmtVO> collects = collectMgmtService.selectSyslogApplicationList();
            for (SyslogApplicationMgmtVO sysApp : collects) {
                SyslogOptionMgmtVO opt = sysApp.getOption();
                
                // A watchUse of 0 disables watching for this collection; any other value enables
                // it.
                if (opt.getWatchUse().intValue() == 0) {
                    continue;
                }
                
                Date currentDate = new Date();
                
                // Returns the watch object for this collect id, passing the current time for use
                // when the watch is first registered; its last-received time is the baseline the
                // silence is measured from.
                WatchObject watchObject = SyslogApplicationManager.instance().addWatchIfNotExist(sysApp.getCollectId(), currentDate);
                
                // Null means no stored log for this collect id, and the silence is then measured
                // from the watch's own last-received time.
                CacheItem lastLog = logService.selectLastLogAsCacheObject(sysApp.getCollectId() + "", 2);
                
                long elapseTime = 0;
                
                if (lastLog == null) {
                    elapseTime = currentDate.getTime() - watchObject.getLastRcvDate().getTime();
                    
                } else {
                    Date lastDate = parseLogDate(lastLog.getLogDate());
                    
                    // A log newer than the last-received time means traffic resumed. The watch is
                    // moved to that log's time with status 0, which re-arms alerting, and the
                    // collection is skipped for this pass.
                    if (lastDate.getTime() > watchObject.getLastRcvDate().getTime()) {
                        watchObject = SyslogApplicationManager.instance().updateWatch(sysApp.getCollectId(), lastDate, 0);
                        
                        continue;
                        
                    } else {
                        elapseTime = currentDate.getTime() - watchObject.getLastRcvDate().getTime();
                    }
                }
                
                // The interval is in minutes and converted to milliseconds: a watchInterval of 5
                // gives 5 * 60 * 1000 = 300000 ms. The product is computed in int before being
                // widened to long.
                long intervals = opt.getWatchInterval().intValue() * 60 * 1000;
                // Only a strictly longer silence counts. The alert sets the last-received time to
                // currentDate, so only logs dated after the alert re-arm the watch; until then
                // status 1 blocks further mails.
                if (elapseTime > intervals) {
                    // OVERTIME
                    if (watchObject.getStatus() == 0) {
                        // First alert mail
                        sendWatchAlert(sysApp);
                        
                        // update status to abnormal
                        SyslogApplicationManager.instance().updateWatch(sysApp.getCollectId(), currentDate, 1);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a date that does not parse, ends the rest of this pass.
            // Collections after the failing one are checked on the next run.
            logger.error(e.getMessage(), e);
        }
    }
}
