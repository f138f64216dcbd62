/*
 * Quartz job whose every run calls testConnection on the SyncUrlManager singleton and logs start
 * and completion under the job key. The worker thread is named after the class while the job runs.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.service.pacific.SyncUrlManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
/**
 * 필터링 URL DB 동기 작업(스케줄러)
 */
public class PacificSyncJob  implements InterruptableJob {
	private Logger logger = LogManager.getLogger(PacificSyncJob.class);
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		
		// Any exception from the call is logged with its stack trace and swallowed, so the
		// completion line is still written and Quartz never sees the failure.
		try {
			SyncUrlManager.getInstance().testConnection();		//필터링 URL DB 동기 작업(스케줄러)
		} catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {}

}
