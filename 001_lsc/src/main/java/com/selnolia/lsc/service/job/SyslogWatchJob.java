/*
 * Checks each syslog collect with watching enabled for a gap in received logs and mails one alert
 * per silent period. SyslogApplicationManager keeps a watch entry per collect id, holding a last
 * receive time and a status that is 0 before an alert and 1 after it. A newer stored log advances
 * the entry and resets it to 0. A gap longer than the configured minutes triggers sendWatchAlert
 * and sets status 1.
 */
package com.selnolia.lsc.service.job;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
/**
 * Syslog 수집 Watch 감시처리 JOB (미수신 Watch Mail 처리)
 */
public class SyslogWatchJob  implements InterruptableJob {
	private Logger logger = LogManager.getLogger(SyslogWatchJob.class);
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		
		watchSyslogs();
		
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		
		Thread.currentThread().setName("job-idle..");
	}

	/**
	 * Syslog 미수신 감시작업 처리
	 */
	protected void watchSyslogs() {
		// A single try spans the whole loop, so an exception from any collect, such as an
		// unparsable log date, ends the pass and the remaining collects wait for the next run.
		try {
			LogDataManagementService logService = LogDataManagementService.instance();
			
			CollectMgmtService collectMgmtService = new CollectMgmtService();
			List<SyslogApplicationMgmtVO> collects = collectMgmtService.selectSyslogApplicationList();
			for (SyslogApplicationMgmtVO sysApp : collects) {
				SyslogOptionMgmtVO opt = sysApp.getOption();
				if(opt.getWatchUse().intValue() == 0) continue;
				
				Date currentDate = new Date();
				// The entry is created with the current time only when none exists, so a newly
				// watched collect counts its silence from its first check.
				WatchObject watchObject = SyslogApplicationManager.instance().addWatchIfNotExist(sysApp.getCollectId(), currentDate);
				
				CacheItem lastLog = logService.selectLastLogAsCacheObject(sysApp.getCollectId() + "", 2);
				long elapseTime = 0;
				if(lastLog == null) {
					elapseTime = currentDate.getTime() - watchObject.getLastRcvDate().getTime();
				} else {
					Date lastDate = parseLogDate(lastLog.getLogDate());
					// A stored log newer than the recorded receive time means data has arrived
					// since the last check. The watch is advanced and reset to status 0, and no
					// alert is considered for this collect in this run.
					if(lastDate.getTime() > watchObject.getLastRcvDate().getTime()) {
						watchObject = SyslogApplicationManager.instance().updateWatch(sysApp.getCollectId(), lastDate, 0);
						continue;
					}
					elapseTime = currentDate.getTime() - watchObject.getLastRcvDate().getTime();
				}
				
				// The interval setting is in minutes, so a value of 5 becomes 5 × 60 × 1000 =
				// 300000 ms.
				long intervals = opt.getWatchInterval().intValue() * 60 * 1000;
				// Requiring status 0 limits alerts to one per silent period. After an alert, the
				// entry is updated with the current time and status 1.
				if(elapseTime > intervals && watchObject.getStatus() == 0) {
					sendWatchAlert(sysApp);
					SyslogApplicationManager.instance().updateWatch(sysApp.getCollectId(), currentDate, 1);
				}
			}
		} catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {}
	
	private void sendWatchAlert(final SyslogApplicationMgmtVO sysApp) {
		// 별도 쓰레드로 메일발송 처리
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					String alertSubject = GlobalMessageSourceAccessor.instance().getMessage("lsc.sys.alert.subject.syslogwatch", Locale.getDefault());	//메일 발송제목 (국제화 메시지 기능 활용)
					
					String alertMessage = ResourceUtil.readResourceTemplateFile("syslog_watch"); //메일본문 생성 (리소스 관리중인 메일본문 템플릿 활용)
					alertMessage = alertMessage.replaceAll("##WATCH_INTERVAL##", sysApp.getOption().getWatchInterval() + "");
					alertMessage = alertMessage.replaceAll("##DEVICE_NAME##", sysApp.getDeviceName());
					alertMessage = alertMessage.replaceAll("##COLLECT_NAME##", sysApp.getCollectName());
					
					String alertDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");					//Alert Date 설정
					AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertDate);
					
					mailVo.setAlertMailEventType("2");
					mailVo.setAlertMailEventDetailType(3);
					mailVo.setCollectName("Syslog Watch Alert");
					mailVo.setSubject(alertSubject);
					mailVo.setMessage(alertMessage);
					mailVo.setAcquireJudgeCount(null);
					
					mailVo.setCollectId(sysApp.getCollectId());
					
					boolean sent = MailSender.sendAlert(mailVo);
					if(sent) {
						logger.info("SYSLOG Watch alert mail => sent successfully.");
					} else {
						logger.info("SYSLOG Watch alert mail => unsent or failed.");
					}
				}
			};
			t.start();
			// Joining right after start makes the job wait until the mail attempt finishes, so
			// alerts within one pass are sent one at a time.
			t.join();
		} catch(InterruptedException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Log dates are parsed at minute precision from yyyyMMddHHmm strings. A parse failure
	 * propagates to the catch around the watch loop.
	 */
	private Date parseLogDate(String logDate) throws Exception {
		return DateUtil.stringToDate(logDate, "yyyyMMddHHmm");
	}
}
