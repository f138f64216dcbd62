/*
 * Timer-driven job that asks NoticeMgmtService for a user id through selectLatestUser and, only
 * when one comes back, refreshes the notice list for that user.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.notice.service.NoticeMgmtService;

import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoticeUpdateTask extends TimerTask {
    
    private Logger logger = LogManager.getLogger(NoticeUpdateTask.class);
    private NoticeMgmtService noticeService = new NoticeMgmtService();
    
    public NoticeUpdateTask() {}
    
    @Override
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        
        String userId = noticeService.selectLatestUser();
        // isEmpty covers both null and "", so when no user id is returned the update is skipped
        // rather than run with an empty id.
        if (!StringUtils.isEmpty(userId)) {
            noticeService.updateNoticeList(userId);
        }
    }
}
