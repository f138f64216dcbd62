package com.selnolia.lsc.service;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.service.task.ApplicationLogCleanupTask;
import com.selnolia.lsc.service.task.BuzzerAlertTask;
import com.selnolia.lsc.service.task.DnsLookupTask;
import com.selnolia.lsc.service.task.FileTamperCheckTask;
import com.selnolia.lsc.service.task.HeartbeatTask;
import com.selnolia.lsc.service.task.LicenseRefreshTask;
import com.selnolia.lsc.service.task.LogCleanUpTask;
import com.selnolia.lsc.service.task.LogRotateTask;
import com.selnolia.lsc.service.task.NoticeUpdateTask;
import com.selnolia.lsc.service.task.PacificSyncTask;
import com.selnolia.lsc.service.task.SyncTask;
import com.selnolia.lsc.service.task.SyslogWatchTask;
import com.selnolia.lsc.service.task.SystemResourceTask;
import com.selnolia.lsc.service.task.TraceRouteTask;
import com.selnolia.lsc.utils.https.HttpBase;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs every periodic task on a single java.util.Timer thread, so one slow task delays the runs of
 * all the others. There is one engine at a time; stop() discards it.
 */
public class TimerServiceEngine extends ServiceEngine {
	//service engine instance
	private static TimerServiceEngine instance = null;
	//logger
	private Logger logger = LogManager.getLogger(TimerServiceEngine.class);
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	//task timer
	private Timer timer = null;
    //각종 task
	private SystemResourceTask resourceCheckTask = null;
	private HeartbeatTask heartbeatTask = null;
    private LicenseRefreshTask licCheckTask = null;
    private SyncTask syncTask = null;
    private TraceRouteTask devTraceTask = null;
    private LogCleanUpTask logCleanUpTask = null;
    private LogRotateTask logRotateTask = null;
    private ApplicationLogCleanupTask wasRotateTask = null;
    private PacificSyncTask logPollingTask = null;
    private NoticeUpdateTask noticeSyncTask = null;
    private SyslogWatchTask syslogWatchTask = null;
    private BuzzerAlertTask buzzerTask = null;
    private DnsLookupTask fqdnRefreshTask = null;
    private FileTamperCheckTask periodicTask = null;
    //상대 큐 폴더 패스
    private String syncDirectory = "";

    //when class is callled
    static {
    	//https init
    	HttpBase.init();
    	//heart interval
    	int taskHearbeatInterval = 60*ApplicationConfigUtil.getHeartBeatInterval();
    	// A non-empty value here replaces the configured interval and is taken as seconds, while
    	// the config value is in minutes (1 gives 60 s). A non-numeric value makes parseInt throw,
    	// and class initialisation then fails.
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
	public static TimerServiceEngine getInstance() {
		 synchronized (TimerServiceEngine.class) {
		 	if (instance == null) {
		 		instance = new TimerServiceEngine();						
		 	}
		 	return instance;
		 }
	}
	//constructor : singleton pattern	
	protected TimerServiceEngine() {
		try {
			logger.info("service-engine-timer initializing...");
			//config file에서 상대 큐 폴더 패스 가져오기 (from config file)
			syncDirectory = ApplicationConfigUtil.getSyncDirectory();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 모든 tasks를 시작
	 */
	@Override
	public void start() {
		// Acts on the singleton, not on this. After stop() has cleared it, this throws
		// NullPointerException until getInstance() is called again.
		instance.startTasks();
	}
	
	/**
	 * 모든 tasks를 중지하고 instance 정리
	 */
	@Override
	public void stop() {
		if (instance != null) {
			instance.stopTasks();
			// Lets the next getInstance() build a fresh engine. The static block does not run
			// again, so the stored heartbeat interval stays.
			instance = null;
		}
	}
	
	/**
	 * resource 체크 재시작
	 */
	@Override
	public void restartResourceCheck() {
		cancelResourceCheck();
	    scheduleResourceCheck();
	}

	/**
	 * hearbeat 재시작
	 */
	@Override
	public void restartHeartbeat() {
		logger.info("LSC HeartBeat Service Task Restarted : ");
    	// Cancel must come first. The old task cannot be scheduled again, and cancelHeartbeat
    	// clears it so scheduleHeartbeat builds a new one.
    	cancelHeartbeat();
    	scheduleHeartbeat();
	}
	
	/**
	 * Minute 작업 재시작
	 */
	public void restartMinuteTask() {
		cancelMinuteTask();
		scheduleMinuteTask();
	}	
	
	/**
	 * tasks 시작
	 */
	protected void startTasks() {
		//timer 생성
		if (timer == null) {
			timer = new Timer();
		}
    	//resource 체크 스케줄링
	    scheduleResourceCheck();
	    //hearbeat 스케줄링
    	scheduleHeartbeat();
    	//tasks 스케줄링
    	scheduleTasks();		
	}

	/**
	 * tasks 중지하고 timer 정리
	 */
	protected void stopTasks() {
		//timer 중지 및 정리
		if (timer != null){
			// Cancelling the timer already discards every scheduled task; the cancels below only
			// release the task references. A cancelled Timer cannot schedule again, so it is
			// dropped and startTasks builds a new one.
			timer.cancel();
			timer = null;
		}
		//tasks 정리
		cancelHeartbeat();
		cancelResourceCheck();
		cancelAllTasks();
	}
	
	/**
	 * 각종 task 스케줄링
	 */
	private void scheduleTasks() {
	
		// Configured in minutes: the default 10 gives 600 s, a 600,000 ms period.
		int noticeSyncInterval = 60*ApplicationConfigUtil.getIntValue("notice_sync_interval", 10);
	
		 //licence refresh check task (단위:sec)
	    int licCheckInterval = ApplicationConfigUtil.getIntValue("lic_chk_interval", 60);
	    //sync task (quarantine queue synchronizing) (단위:sec)
	    int syncInterval = ApplicationConfigUtil.getIntValue("log_sync_interval", 3);
	    //device tracing task (traceroute) (단위:sec)
	    int devTraceInterval = ApplicationConfigUtil.getIntValue("dev_trace_interval", 3600);
	    //log clean-up task (단위:sec)
	    int logCleanInterval = ApplicationConfigUtil.getIntValue("log_cln_interval", 3600);
	    //log rotate task (단위:sec)
	    int logRotateInterval = ApplicationConfigUtil.getIntValue("log_rot_interval", 3600);
	    //was log rotate task (단위:sec)
	    int wasRotateInterval = ApplicationConfigUtil.getIntValue("was_rot_interval", 86400);
	    //polling pacific log task (단위:sec)
	    int logPollingInterval = ApplicationConfigUtil.getIntValue("log_polling_interval", 30);
	    //syslog watch task
	    int syslogWatchInterval = ApplicationConfigUtil.getIntValue("sys_watch_interval", 30);
	    //buzzer task (단위:sec)
	    int buzzerInterval = ApplicationConfigUtil.getIntValue("buzzer_interval", 10);
	    //fqdn refresh task (단위:sec)
	    int fqdnRefreshInterver = ApplicationConfigUtil.getIntValue("fqdn_refresh_interval", 60);

	    //task creation 
	    //licence refresh check task
	    licCheckTask = new LicenseRefreshTask(); 
	    //sync task (quarantine queue synchronizing)
	    syncTask = new SyncTask(syncDirectory);
	    //device tracing task (traceroute)
	    devTraceTask = new TraceRouteTask();
	    //log clean-up task
	    logCleanUpTask = new LogCleanUpTask();
	    //log rotate task
	    logRotateTask = new LogRotateTask();
	    //was log rotate task
	    wasRotateTask = new ApplicationLogCleanupTask();
	    //polling pacific log task
	    logPollingTask = new PacificSyncTask(); 
	    noticeSyncTask = new NoticeUpdateTask();
	    //syslog watch task
	    syslogWatchTask = new SyslogWatchTask();
	    //buzzer task
	    buzzerTask = new BuzzerAlertTask();
	    //fqdn refresh task
	    fqdnRefreshTask = new DnsLookupTask();
	    //minute task
	    periodicTask = new FileTamperCheckTask();
	    
	    //task scheduling
        timer.schedule(licCheckTask, 0, 1000 * licCheckInterval);
        // Timer delays and periods are in milliseconds, and 1000 * seconds overflows int above
        // 2,147,483 s. A zero, negative or overflowed period makes Timer.schedule throw
        // IllegalArgumentException, and the tasks after it are not scheduled.
        timer.schedule(syncTask, 1000 * 5, 1000 * syncInterval);
        timer.schedule(devTraceTask, 1000 * 40, 1000 * devTraceInterval);
        timer.schedule(logCleanUpTask, 1000 * 0, 1000 * logCleanInterval);
        timer.schedule(logRotateTask, 1000 * 20, 1000 * logRotateInterval);
        timer.schedule(wasRotateTask, 1000 * 0, 1000 * wasRotateInterval);
        timer.schedule(logPollingTask, 1000 * 0, 1000 * logPollingInterval);
        timer.schedule(noticeSyncTask, 1000 * 60,1000 * noticeSyncInterval);
        timer.schedule(syslogWatchTask, 1000 * 60, 1000 * syslogWatchInterval);
        // These two delays are 10 ms, not seconds, so both start almost at once.
        timer.schedule(buzzerTask, 10, 1000 * buzzerInterval);
        timer.schedule(fqdnRefreshTask, 10, 1000 * fqdnRefreshInterver);
        timer.schedule(periodicTask, 1000 * 30, 1000 * 60);
	}
	
	private void scheduleMinuteTask() {
		if(timer == null) {
			return;
		}
		// Schedules a new task only after cancelMinuteTask has cleared the field. Before
		// startTasks, or after stopTasks, there is no timer and nothing happens.
		if(periodicTask != null) {
			return;
		}
		periodicTask = new FileTamperCheckTask();
    	timer.schedule(periodicTask, 1000 * 30, 1000 * 60);		
	}

	private void cancelMinuteTask() {
		if (periodicTask != null) {
			periodicTask.cancel();
		}
		periodicTask = null;
	}
	
	/**
	 * resource 체크 스케줄링
	 */
	private void scheduleResourceCheck() {
		// An existing task is reused as is. Scheduling a TimerTask that is already scheduled or
		// cancelled throws IllegalStateException, so restartResourceCheck cancels and clears it
		// first.
		if (resourceCheckTask == null) {
	    	resourceCheckTask = new SystemResourceTask(); 
		}
	    //api system resource check task (단위:sec)
	    int resCheckInterval = ApplicationConfigUtil.getIntValue("res_chk_interval", 60);
		// Fixed rate, unlike the other tasks, so runs missed while the timer thread was busy are
		// made up in quick succession. The first delay is 2 ms.
		timer.scheduleAtFixedRate(resourceCheckTask, 2, 1000 * resCheckInterval);
	}
	
	/**
	 * resource 체크 cancel
	 */
	private void cancelResourceCheck() {
		if (resourceCheckTask != null) {
			resourceCheckTask.cancel();
		}
		resourceCheckTask = null;
	}
	
	/**
	 * tasks cancel (resourc 체크 및 heartbeat task 제외)
	 */
	private void cancelAllTasks() {
		//scheduling cancel
		if (licCheckTask != null) {
			// All of these are created together in scheduleTasks, so one null check covers them.
			// periodicTask is checked apart because cancelMinuteTask may have cleared it.
			licCheckTask.cancel();
			syncTask.cancel();
		    devTraceTask.cancel();
		    logCleanUpTask.cancel();
		    logRotateTask.cancel();
		    wasRotateTask.cancel();
		    logPollingTask.cancel();
		    noticeSyncTask.cancel();
		    syslogWatchTask.cancel();
		    buzzerTask.cancel();
		    fqdnRefreshTask.cancel();
		    if (periodicTask != null)
		    {	
		    	periodicTask.cancel();
		    }
		}
		//tasks 정리
		licCheckTask = null;
		syncTask = null;
	    devTraceTask = null;
	    logCleanUpTask = null;
	    logRotateTask = null;
	    wasRotateTask = null;
	    logPollingTask = null;
	    noticeSyncTask = null;
	    syslogWatchTask = null;
	    buzzerTask = null;
	    fqdnRefreshTask = null;
	    periodicTask = null;
	}
	
	/**
	 * hearbeat 스대줄링
	 */
	private void scheduleHeartbeat() {
	    if (heartbeatTask == null) {
	    	heartbeatTask = new HeartbeatTask(); 
	    }
		// Unboxing throws NullPointerException if the key holds nothing. Example: a stored 60
		// gives a 60,000 ms delay and period, so the first heartbeat comes after one full
		// interval.
		int taskHearbeatInterval = (Integer) SharedDataStore.get("heartBeatInterval");
    	timer.schedule(heartbeatTask, taskHearbeatInterval * 1000, taskHearbeatInterval * 1000);
	}
	
	/**
	 * hearbeat cancel
	 */
	private void cancelHeartbeat() {
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
		}
		heartbeatTask = null;
	}
		
}
