/*
 * Quartz job that asks the notice service for the latest user on each run and, when one is found,
 * has the notice list refreshed for that user. Runs of the same job detail never overlap.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.db.notice.service.NoticeMgmtService;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
/**
 * 공지사항 갱신 작업
 */
public class NoticeUpdateJob implements InterruptableJob {
	private Logger logger = LogManager.getLogger(NoticeUpdateJob.class);
	
	/**
	 * One service instance is created per job object and is used for both the user lookup and the
	 * list update.
	 */
	private NoticeMgmtService noticeService = new NoticeMgmtService(); // 최신 사용자 조회, 공지사항 목록 갱신

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		
		this.updateNotice();
		
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {}
	
	protected void updateNotice() {
		String userId = noticeService.selectLatestUser();
		// A null or empty user id ends the run without an update, so updateNoticeList is only
		// called with a non-empty id.
		if(StringUtils.isEmpty(userId) == true) {
			return;
		}
		
		noticeService.updateNoticeList(userId);
	}
}
