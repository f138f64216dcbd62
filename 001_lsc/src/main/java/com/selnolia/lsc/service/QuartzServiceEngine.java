package com.selnolia.lsc.service;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.service.job.ApplicationLogCleanupJob;
import com.selnolia.lsc.service.job.BuzzerAlertJob;
import com.selnolia.lsc.service.job.CollectLogRotationJob;
import com.selnolia.lsc.service.job.DnsLookupRefreshJob;
import com.selnolia.lsc.service.job.FileSyncJob;
import com.selnolia.lsc.service.job.HeartbeatJob;
import com.selnolia.lsc.service.job.LicenseRefreshJob;
import com.selnolia.lsc.service.job.LogCleanupJob;
import com.selnolia.lsc.service.job.NoticeUpdateJob;
import com.selnolia.lsc.service.job.PacificSyncJob;
import com.selnolia.lsc.service.job.SyslogWatchJob;
import com.selnolia.lsc.service.job.SystemResourceJob;
import com.selnolia.lsc.service.job.TamperHashCheckJob;
import com.selnolia.lsc.service.job.TraceRouteJob;
import com.selnolia.lsc.utils.https.HttpBase;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;

/**
 * Keeps every task as a Quartz job in "taskGroup", each with one trigger named by buildTriggerName
 * and buildTriggerGroup. Scheduling a name that already exists replaces both the job and the
 * trigger.
 */
public class QuartzServiceEngine extends ServiceEngine 
{
	//service engine instance
    protected static QuartzServiceEngine instance = null;
    //logger
    protected Logger logger = LogManager.getLogger(QuartzServiceEngine.class);  
    //quartz scheduler factory
    protected SchedulerFactory schedulerFactory = null;
    
	//when class is callled
    static {
    	//https init
    	HttpBase.init();
    	//heart interval
    	int taskHearbeatInterval = 60*ApplicationConfigUtil.getHeartBeatInterval();
		// A non-empty value replaces the configured minutes and is taken as seconds. A non-numeric
		// value makes parseInt throw and class initialisation fail.
		String licenseHeartbeatInterval = LicenseManager.getLicenseVersion();
		if (! StringUtils.isEmpty(licenseHeartbeatInterval)) {
			//override interval obtained from license info
			taskHearbeatInterval = Integer.parseInt(licenseHeartbeatInterval);
		}
    	SharedDataStore.put("heartBeatInterval", taskHearbeatInterval);
    }

	/**
	 * singleton instance 생성 여부
	 */
	public static boolean isInstanceCreated() {
		return (instance != null);
	}
	/**
	 * Synchronized so that concurrent callers share one engine and one scheduler.
	 */
	public static QuartzServiceEngine getInstance() {
		 synchronized (QuartzServiceEngine.class) {
		 	if (instance == null) {
		 		instance = new QuartzServiceEngine();						
		 	}
		 	return instance;
		 }
	}	
	/**
	 * The scheduler starts here, before any job exists. If this fails, schedulerFactory stays
	 * null, getScheduler() returns null, and each schedule method ends in its own catch-all log.
	 */
	protected QuartzServiceEngine() {
		try {
			logger.info("service-engine-qtz initializing...");
			
			//quartz properties 얻기
			PropertiesFactoryBean propertiesFactoryBean = new PropertiesFactoryBean();
			propertiesFactoryBean.setLocation(new ClassPathResource("quartz.properties"));
			Properties properties = null;
			propertiesFactoryBean.afterPropertiesSet();
			properties = propertiesFactoryBean.getObject();
			//quartz scheduler factory 생성
			schedulerFactory = new StdSchedulerFactory(properties);
			//scheduler 시작
			schedulerFactory.getScheduler().start();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	
	/**
	 * task 시작
	 */
	@Override
	public void start() {
    	//heart beat scheduling
		scheduleInitialHeartbeat();
		//resource 체크 스케줄링
	    scheduleResourceCheck();
	    //license refresh 스케줄링
	    scheduleLicenseCheck();
	    scheduleLogSync();
	    scheduleDevTraceInfo();
	    scheduleLogCleanUp();
	    scheduleLogRotate();
	    scheduleWasLogRotate();
	    schedulePacPolling();
	    scheduleNoticeSync();
	    scheduleSyslogWatch();
	    scheduleBuzzer();
	    scheduleFqdnRefresh();
	    scheduleFileTamperCheck();
	}
	
	/**
	 * task 중지
	 */
	@Override
	public void stop() {
		if (instance != null) {
			instance.shutdownScheduler();
			// The next getInstance() runs the constructor again, building and starting a new
			// scheduler from quartz.properties.
			instance = null;
		}
	}
	
	/**
	 * quartz scheduler 얻기
	 * @return scheduler
	 */
	protected Scheduler getScheduler() {
		try {
			return schedulerFactory.getScheduler();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * scheduler 정리 
	 */
	protected void shutdownScheduler() {
		if(schedulerFactory != null) {
			// Jobs are deleted before shutdown. removeJob skips names that were never scheduled.
			removeHeartbeat();
			removeResourceCheck();
			removeLicenseCheck();
			removeLogSync();
			removeDevTraceInfo();
			removeLogCleanUp();
			removeLogRotate();
			removeWasLogRotate();
			removePacPolling();
			removeNoticeSync();
			removeSyslogWatch();
			removeBuzzer();
			removeFqdnRefresh();
			removeFileTamperCheck();
			try {
				getScheduler().shutdown();
			} catch(SchedulerException e) {
				logger.error(e.getMessage(), e);
			} finally {
				// Cleared even when shutdown fails, so a repeated call does nothing and
				// getScheduler() then returns null.
				schedulerFactory = null;
			}
		}
	}
	
	/**
	 * heart beat job restart 
	 */
	@Override
	public void restartHeartbeat() {
    	// After a restart the first run is one interval away, 60 s with the default. The initial
    	// start waits only 20 s.
    	int startAtDelaySec = getHeartbeatInterval();
    	scheduleHeartbeat(startAtDelaySec);		
	}

	/**
	 * resoruce check job restart
	 */
	@Override
	public void restartResourceCheck() {
		// No removal is needed, because scheduleIntervalJob replaces the existing job and trigger.
		scheduleResourceCheck();
	}

	/**
	 * resource check job 스케줄링
	 */
	protected void scheduleResourceCheck() {
		try {
			//api system resource check interval (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("res_chk_interval", 60);
	    	int startAtDelaySec = 5;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("sysResCheckJob", "taskGroup"
	    						, SystemResourceJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}			
	}

	/**
	 * heart beat job 초기 스케줄링
	 */
	protected void scheduleInitialHeartbeat() {	
    	int startAtDelaySec = 20;
    	scheduleHeartbeat(startAtDelaySec);
	}
	
	/**
	 * heart beat job 스케줄링
	 * @param startAtDelaySec
	 */
	protected void scheduleHeartbeat(int startAtDelaySec) {	
		try {
	    	int interval = getHeartbeatInterval();
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("heartBeatJob", "taskGroup"
	    						, HeartbeatJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * heaeat check interval 얻기
	 * @return interval
	 */
	private Integer getHeartbeatInterval() {
    	int interval = 1*60; // default 1minute
    	try {
        	// A missing entry makes unboxing throw NullPointerException. It is caught, and the 60
        	// s default stays.
        	interval = (Integer) SharedDataStore.get("heartBeatInterval");
    	} catch(Exception e) {logger.error(e.getMessage(), e);}
    	return interval;
	}

	/**
	 * license check job 스케줄링
	 */
	protected void scheduleLicenseCheck() {
		try {
			//licence refresh check task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("lic_chk_interval", 60);
	    	int startAtDelaySec = 5;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("licCheckJob", "taskGroup"
	    						, LicenseRefreshJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
		
	/**
	 * log sync job 스케줄링
	 */
	protected void scheduleLogSync() {
		try {
			//api log sync task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("log_sync_interval", 3);
	    	int startAtDelaySec = 10;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("syncJob", "taskGroup"
	    						, FileSyncJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * device tracing job 스케줄링
	 */
	protected void scheduleDevTraceInfo() {
		try {
		    //device tracing task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("dev_trace_interval", 3600);
	    	int startAtDelaySec = 60;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("devTraceInfoJob", "taskGroup"
	    						, TraceRouteJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}

	/**
	 * log clean-up job 스케줄링
	 */
	protected void scheduleLogCleanUp() {
		try {
			//log clean-up task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("log_cln_interval", 3600);
	    	int startAtDelaySec = 50;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("logCleanUpJob", "taskGroup"
	    						, LogCleanupJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}	
	
	/**
	 * log rotate job 스케줄링
	 */
	protected void scheduleLogRotate() {
		try {
		    //log rotate task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("log_rot_interval", 3600);
	    	int startAtDelaySec = 55;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("logRotateJob", "taskGroup"
	    						, CollectLogRotationJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * was log rotate job
	 */
	protected void scheduleWasLogRotate() {
		try {
		    //was log rotate task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("was_rot_interval", 86400);
	    	int startAtDelaySec = 60;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("wasLogRotateJob", "taskGroup"
					, ApplicationLogCleanupJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}

	/**
	 * pacidic polling job
	 */
	protected void schedulePacPolling() {
		try {
		    //polling pacific log task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("log_polling_interval", 30);
	    	int startAtDelaySec = 50;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("pacPollingJob", "taskGroup"
	    						, PacificSyncJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * notice sync job
	 */
	protected void scheduleNoticeSync() {
		try {
			// Configured in minutes: the default 10 gives a 600 s interval.
			int noticeSyncInterval = 60*ApplicationConfigUtil.getIntValue("notice_sync_interval", 10);
	    	int startAtDelaySec = 15;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("notiSyncJob", "taskGroup"
	    						, NoticeUpdateJob.class, newJobDataMap, noticeSyncInterval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}


	/**
	 * syslog watch job
	 */
	protected void scheduleSyslogWatch() {
		try {
		    //syslog watch report task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("sys_watch_interval", 30);
	    	int startAtDelaySec = 20;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("syslogWatchJob", "taskGroup"
	    						, SyslogWatchJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * buzzer job
	 */
	protected void scheduleBuzzer() {
		try {
		    //buzzer task (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("buzzer_interval", 10);
	    	int startAtDelaySec = 20;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("buzzerJob", "taskGroup"
	    						, BuzzerAlertJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * fqdn refresh job
	 */
	protected void scheduleFqdnRefresh() {
		try {
		    //fqdn refresh (단위:sec)
		    int interval = ApplicationConfigUtil.getIntValue("fqdn_refresh_interval", 60);
	    	int startAtDelaySec = 10;
	    	JobDataMap newJobDataMap = new JobDataMap();
	    	//scheduling
	    	scheduleIntervalJob("fqdnRefreshJob", "taskGroup"
	    						, DnsLookupRefreshJob.class, newJobDataMap, interval, startAtDelaySec);		    	
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * resource check 스케줄링 cancel
	 */
	protected void removeResourceCheck() {
		removeJob("sysResCheckJob", "taskGroup");
	}
	
	/**
	 * hearbeat 스케줄링 cancel
	 */
	protected void removeHeartbeat() {
		removeJob("heartBeatJob", "taskGroup");
	}

	/**
	 * license check job cancel
	 */
	protected void removeLicenseCheck() {
		removeJob("licCheckJob", "taskGroup");
	}

	/**
	 * log sync 스케줄링 cancel
	 */
	protected void removeLogSync() {
		removeJob("syncJob", "taskGroup");
	}
	
	/**
	 * device tracing 스케줄링 cancel
	 */
	protected void removeDevTraceInfo() {
		removeJob("devTraceInfoJob", "taskGroup");
	}	
	
	/**
	 * log clean-up 스케줄링 cancel
	 */
	protected void removeLogCleanUp() {
		removeJob("logCleanUpJob", "taskGroup");
	}

	/**
	 * log rotate 스케줄링 cancel
	 */
	protected void removeLogRotate() {
		removeJob("logRotateJob", "taskGroup");
	}

	/**
	 * was log rotate 스케줄링 cancel
	 */
	protected void removeWasLogRotate() {
		removeJob("wasLogRotateJob", "taskGroup");
	}

	/**
	 * pacific polling 스케줄링 cancel
	 */
	protected void removePacPolling() {
		removeJob("pacPollingJob", "taskGroup");
	}
	
	/**
	 * notice sync 스케줄링 cancel
	 */
	protected void removeNoticeSync() {
		removeJob("notiSyncJob", "taskGroup");
	}
	
	/**
	 * syslog watch 스케줄링 cancel
	 */
	protected void removeSyslogWatch() {
		removeJob("syslogWatchJob", "taskGroup");
	}

	/**
	 * buzzer 스케줄링 cancel
	 */
	protected void removeBuzzer() {
		removeJob("buzzerJob", "taskGroup");
	}
	
	/**
	 * fqdn refresh 스케줄링 cancel
	 */
	protected void removeFqdnRefresh() {
		removeJob("fqdnRefreshJob", "taskGroup");
	}

	/**
	 * file tamper check 스케줄링 cancel
	 */
	protected void removeFileTamperCheck()
	{
		removeJob("fileTamperCheckJob", "taskGroup");
	}
	
	public void rescheduleFileTamperCheck() {
		// The old job is removed first, so if the service is not operational or scheduling fails,
		// no stale daily job is left.
		removeFileTamperCheck();
		scheduleFileTamperCheck();
	}
	
	/**
	 * file tamper check job 스케줄링 (매일 file_tamper_check_time 시각에 실행)
	 */
	protected void scheduleFileTamperCheck()
	{
		try
		{
			if (!TamperHashService.getInstance().isOperational()) return;

			EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
			// "HH:mm" in 24-hour form, read on each call so a rescheduling picks up a changed
			// setting.
			String checkTime = envMgmtService.getValue("file_tamper_check_time", "00:00");
			String cron = buildCronExpression(checkTime);

			JobDataMap newJobDataMap = new JobDataMap();
			scheduleCronJob("fileTamperCheckJob", "taskGroup",
				TamperHashCheckJob.class, newJobDataMap, cron);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}

	protected String buildCronExpression(String checkTime)
	{
		// Parse HH:mm format, default to midnight (00:00)
		// Cron: second minute hour dayOfMonth month dayOfWeek
		// Example: "0 3 2 * * ?" = 02:03 every day
		try
		{
			String[] parts = checkTime.split(":");
			int hour = 0;
			int minute = 0;
			// A lone "7" gives 07:00. Parts after the minutes are ignored.
			if (parts.length >= 1) hour = Integer.parseInt(parts[0].trim());
			if (parts.length >= 2) minute = Integer.parseInt(parts[1].trim());

			// Out-of-range values fall back to midnight with no warning: "25:10" gives "0 0 0 * *
			// ?".
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
			{
				hour = 0;
				minute = 0;
			}

			// Example: "07:30" gives "0 30 7 * * ?" (seconds, minutes, hours). "?" fills
			// day-of-week because day-of-month is "*".
			return String.format("0 %d %d * * ?", minute, hour);
		}
		catch (Exception e)
		{
			// Non-numeric parts and a null time end here, at midnight.
			logger.warn("invalid file_tamper_check_time: " + checkTime + ", use 00:00", e);
			return "0 0 0 * * ?";
		}
	}
	
	/**
	 * cron scheduling job 새로만들기
	 * job 존재하면 교체 후 재스케줄링
	 * @param jobName (scheduling job name)
	 * * @param jobGroup (scheduling job group)
	 * * @param jobCls (implementation class name)
	 * * @param newJobDataMap (job data)
	 * * @param cronExpression (job trigger cron expression)
	 */

	protected void scheduleCronJob(String jobName, String jobGroup, Class<? extends Job> jobCls
									,JobDataMap newJobDataMap, String cronExpression)
	{
		try
		{
			// Only SchedulerException is caught here. A NullPointerException from a null scheduler
			// reaches the caller's catch.
			Scheduler sched = getScheduler();
			JobKey jobKey = new JobKey(jobName, jobGroup);
			TriggerKey triggerKey = new TriggerKey(buildTriggerName(jobKey), buildTriggerGroup(jobKey));
			boolean isJob = sched.checkExists(jobKey);

			//create new job
			JobDetail job = JobBuilder.newJob(jobCls).withIdentity(jobKey)
				.setJobData(newJobDataMap)
				.build();
			
			//create new trigger
			Trigger trigger = TriggerBuilder.newTrigger()
							.withIdentity(triggerKey)
							.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
							.build();
			
			// replace=true overwrites the stored job, and the third argument lets it be stored
			// while it briefly has no trigger. rescheduleJob then swaps the trigger under the same
			// key.
			if (isJob) {
				//add/replace job
				sched.addJob(job, true, true);
				//reschedule job
				sched.rescheduleJob(triggerKey, trigger);
			} else {
				//schedule job
				sched.scheduleJob(job,trigger);
			}
			
		} catch(SchedulerException e) {
			logger.error(e.getMessage(), e);
		}		
	}
	
	/**
	 * scheduling job 새로만들기
	 * job 존재하면 교체 후 재스케줄링
	 * @param jobName (scheduling job name)
	 * * @param jobGroup (scheduling job group)
	 * * @param jobCls (implementation class name)
	 * * @param interval (job trigger interval by second)
	 * * @param startAtDelaySec (시작 후 delay time after starting by second)
	 */
	protected void scheduleIntervalJob(String jobName, String jobGroup, Class<? extends Job> jobCls
										,JobDataMap newJobDataMap, int interval, int startAtDelaySec) {
		try {
			Scheduler sched = getScheduler();
			JobKey jobKey = new JobKey(jobName, jobGroup);
			// The trigger key is derived from the job key, so each job has one trigger that
			// rescheduleJob can find. In the trigger below, the later startAt overrides startNow,
			// so the first run is startAtDelaySec from now. After missed firings, the next run
			// waits for the next regular time instead of firing at once.
			TriggerKey triggerKey = new TriggerKey(buildTriggerName(jobKey), buildTriggerGroup(jobKey));
			boolean isJob = sched.checkExists(jobKey);
			boolean isTrigger = sched.checkExists(triggerKey);
			
			//create new job
			JobDetail job = JobBuilder.newJob(jobCls).withIdentity(jobKey)
				.setJobData(newJobDataMap)
				.build();
			
			//create new trigger
			Trigger trigger = TriggerBuilder.newTrigger()
							.withIdentity(triggerKey)
							.startNow()
							.withSchedule(SimpleScheduleBuilder.simpleSchedule()
										.withIntervalInSeconds(interval)
										.withMisfireHandlingInstructionNextWithExistingCount()
										.repeatForever())
							.startAt(DateBuilder.futureDate(startAtDelaySec, DateBuilder.IntervalUnit.SECOND))
							.build();
			
			if (isJob) {
				//add/replace job
				sched.addJob(job, true, true);
				//reschedule job
				sched.rescheduleJob(triggerKey, trigger);
			} else {
				//schedule job
				sched.scheduleJob(job,trigger);
			}
		} catch(SchedulerException e) {
			logger.error(e.getMessage(), e);
		}		
	}

	
	/**
	 * scheduling job 삭제
	 * @param jobName (scheduling job name)
	 * @param jobGroup (scheduling job group)
	 */
	protected void removeJob(String jobName, String jobGroup) {
		try {
			Scheduler sched = getScheduler();
			JobKey jobKey = new JobKey(jobName, jobGroup);
			boolean isJob = sched.checkExists(jobKey);
			if (isJob) {
				// deleteJob also removes the job's trigger.
				sched.deleteJob(jobKey);
			}
		} catch(SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
	}	
	
	/**
	 * job 에 대응된 trigger name 생성
	 * @param jobKey
	 * @return trigger name
	 */
	protected String buildTriggerName(JobKey jobKey) {
		// Example: "heartBeatJob" gives "heartBeatJob:trigger".
		String triggerName = jobKey.getName() + ":trigger";
		return triggerName;
	}
	
	/**
	 * job 에 대응된 trigger group 생성 
	 * @param jobKey
	 * @return trigger group
	 */
	protected String buildTriggerGroup(JobKey jobKey) {
		// Example: "heartBeatJob" in "taskGroup" gives "heartBeatJob:taskGroup", so no two jobs
		// share a trigger group.
		String triggerGroup = jobKey.getName() + ":" + jobKey.getGroup();;
		return triggerGroup;
	}
}
