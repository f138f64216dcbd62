package com.selnolia.lsc.service.job;

import com.selnolia.lsc.utils.ModifiedTimeFile;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

import com.selnolia.lsc.service.job.common.BaseJob;

@DisallowConcurrentExecution
/**
 * 시스템 로그 클린업 작업 (로그대상은 수집타입 이외에 로그를 정리함.)
 */
public class ApplicationLogCleanupJob extends BaseJob implements InterruptableJob {
	private Logger logger = LogManager.getLogger(ApplicationLogCleanupJob.class);
	
	private int defaultKeepDays = 8;
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		
		this.cleanLogs();
		
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {}
	
	protected void cleanLogs() {
		// The sys_log_keep_days setting is used, or 8 days when it is not set. The same days apply
		// to both prefixes below.
		int backupDays = environmentService.getInteger("sys_log_keep_days", defaultKeepDays);
		
		String fileName = FilenameUtils.concat(ApplicationConfigUtil.getApplicationLogRootDirectory(), "http.");	//http 접속 로그 삭제 관리대상 파일 목록
		this.removeOldFiles(fileName, backupDays);
		
		fileName = FilenameUtils.concat(ApplicationConfigUtil.getApplicationLogRootDirectory(), "lsc.");	//일반 디버깅 로그 삭제 관리대상 파일 목록
		this.removeOldFiles(fileName, backupDays);
	}
	
	/**
	 * 시스템 로그 파일 삭제 처리
	 * @param fileName
	 * @param backupDays
	 */
	protected void removeOldFiles(String fileName, int backupDays) {
		List<ModifiedTimeFile> files = listFiles(fileName);
		Collections.sort(files);
		// The loop stops at the first file still inside the window, so the sort must put older
		// files first. Any older file after that point is kept until a later run.
		for (ModifiedTimeFile file : files) {	//대상 파일에 대해 보관기간 초과여부 판단 처리
			Date backupStartDate = DateUtil.getDayAgoDate(backupDays);
			// Age here is the file's modification time, not a date in its name.
			if(file.lastModified() < backupStartDate.getTime()) {	//파일 수정일자 < 조회 기준일자 (보관일자 초과 작업로그는 삭제함)
				// A failed delete is logged and the next file is still checked.
				if(!file.delete()) {
					logger.error("[" + file.getAbsolutePath() + "] cannot delete.");
				}
			} else {
				break;
			}
		}
	}
}
