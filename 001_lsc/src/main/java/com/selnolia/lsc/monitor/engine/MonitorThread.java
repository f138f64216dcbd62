/*
 * Drives periodic monitoring collections: one long-lived thread loops over available devices and
 * their enabled collect settings, asks a shared status registry whether each collect is running,
 * overdue or due, and submits due ones as tasks to thread pools. Device and collect lists come
 * from the database through a short-lived static cache, and the pool layout (two fixed pools or
 * one cached pool) is chosen from configuration at construction. Each task waits until its
 * scheduled time, marks the collect as running, builds a type-specific configuration, calls
 * MonitorCollector, then marks the collect idle. File collects keep a history of target dates so
 * each scheduled file is tried once, and at startup transfers still recorded as in progress are
 * collected again before the loop begins. shutdown stops the loop and drains the pools.
 */
package com.selnolia.lsc.monitor.engine;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AclCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.VmwareMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.dict.service.CodeDictionaryMgmtService;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.CliConfiguration;
import com.selnolia.lsc.monitor.configuration.CliShellConfiguration;
import com.selnolia.lsc.monitor.configuration.FileCollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.GenericConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpRequestConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.PluginConfiguration;
import com.selnolia.lsc.monitor.configuration.ScriptConfiguration;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.configuration.SnmpConfiguration;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.configuration.WmiParamConfiguration;
import com.selnolia.lsc.monitor.engine.service.CollectScheduler;
import com.selnolia.lsc.monitor.engine.service.CollectStatus;
import com.selnolia.lsc.monitor.engine.service.FailedFileReloadPolicy;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusTransitionManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.NristUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.ObjectUtils;

/**
 * [그룹관리]장비 이상징후 모니터링 스레드
 * 이상징후를 모니터링 하고 이벤트를 발생 시킨다.
 */

public class MonitorThread extends Thread{

	private static final Logger logger = LogManager.getLogger(MonitorThread.class);

	/**
	 * Seconds that the cached device and collect lists stay valid after being written; a missing
	 * or non-numeric setting falls back to 15, so the loop queries the database for them at most
	 * about every 15 seconds.
	 */
	private static final int cacheExpirySec = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("mon.cache.expiry.sec"), 15);
	/**
	 * Capacity of each bounded work queue in the v1 pools. When thread_que_size is unset it is
	 * five times monitor_thread, so with both unset it is 100 * 5 = 500 pending tasks per pool.
	 */
	private static final int queueSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("thread_que_size"),
			NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread"), 100) * 5);

	/**
	 * Static cache shared by every instance and holding the "allColList" and "allDevList" entries;
	 * entries expire a fixed time after being put, not after last read, so a loop that reads them
	 * every pass still gets fresh lists.
	 */
	private static final Cache<Object, Object> cache = CacheBuilder.newBuilder()
			.expireAfterWrite(cacheExpirySec, TimeUnit.SECONDS)
			.maximumSize(100)
			.build();

	private GroupDeviceMgmtService deviceService;
	private CollectMgmtService collectService;
	private EnvironmentMgmtService environmentService;
	/**
	 * Shared singleton registry of per-collect process status and start time; the loop writes
	 * status 1 when queuing, tasks write 2 while collecting and 0 when done, and resolveStartTime
	 * reads it back to decide what is due.
	 */
	private CollectScheduler statusRegistry;
	private CodeDictionaryMgmtService codeDictionaryService;

	/**
	 * Pool layout selector: 1 builds two fixed-size pools (VMM and everything else), any other
	 * value one cached pool; setupPool, submitTask and resizeCorePool all branch on it.
	 */
	private final int poolType = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("thread.pool.type"), 1);
	/**
	 * Thread count of the normal v1 pool; not final because resizeCorePool replaces it after
	 * re-reading monitor_thread on each loop pass.
	 */
	private int corePoolSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread"), 100);
	private final int vmPoolSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("vm_thread"), 4);
	private final int defaultCorePoolSize = 1;
	/**
	 * Sleep between scheduling passes in milliseconds; this sleep is part of the waitDuration that
	 * resolveStartTime subtracts from each interval.
	 */
	private final int waitMs = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("wait_tm_ms"), 490);//default 490ms

	private final TimeUnit keepAliveUnit = TimeUnit.MINUTES;
	/**
	 * Default age, 300000 ms, after which a collect still marked as queued (status 1) counts as
	 * stuck and is rescheduled; monitor_thread_exec_wait_time_over_ms overrides it in isStuck.
	 */
	private final int thresholdMs = 1000 * 60 * 5;//default five min

	/**
	 * Pools stay null until setupPool runs; v1 builds only normalPool and vmPool, v2 only
	 * cachedPool, which is why shutdown checks each one for null.
	 */
	private ThreadPoolExecutor normalPool = null;
	private ThreadPoolExecutor vmPool = null;
	private ExecutorService cachedPool = null;

	/**
	 * Bounded queues handed to the v1 pools; once a queue is full and all threads are busy,
	 * CallerRunsPolicy makes the submitting thread, here the scheduling loop, run the task itself,
	 * which pauses scheduling for that long.
	 */
	private final BlockingQueue<Runnable> normalQueue = new LinkedBlockingQueue<>(queueSize);
	private final BlockingQueue<Runnable> vmQueue = new LinkedBlockingQueue<>(queueSize);

	/**
	 * Set by shutdown; the scheduling loop checks it before each pass and queued tasks check it
	 * when they start, so tasks still waiting in a queue return without collecting.
	 */
	private boolean stopped = false;

	//컬렉션 수행 인스턴스 생성
	public MonitorThread () {
		deviceService = new GroupDeviceMgmtService();
		collectService = new CollectMgmtService();
		environmentService = new EnvironmentMgmtService();
		statusRegistry = CollectScheduler.getInstance();
		codeDictionaryService = new CodeDictionaryMgmtService();

		// Pools are built in the constructor, so the pool type and the VM pool size are fixed from
		// configuration when the object is created; only the normal pool's size can change later
		// through resizeCorePool.
		setupPool();
	}

	/**
	 * Chooses the pool layout once; a poolType other than 1, including a non-numeric setting that
	 * parses to the default 1 only when missing, selects the cached pool.
	 */
	protected void setupPool(){
		if(poolType == 1) {
			setupV1Pool();
		} else {
			setupV2Pool();
		}
	}

	protected void setupV1Pool(){
		logger.info("setup thread pool type=v1");
		// Core and maximum sizes are equal, so each pool keeps a fixed number of threads and extra
		// work waits in the queue; the one-minute keep-alive never shrinks them because no threads
		// above core size exist.
		normalPool = new ThreadPoolExecutor(corePoolSize, corePoolSize, 1, keepAliveUnit, normalQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		vmPool = new ThreadPoolExecutor(vmPoolSize, vmPoolSize, 1, keepAliveUnit, vmQueue, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	protected void setupV2Pool(){
		logger.info("setup thread pool type=v2");
		// The cached pool has no queue bound or thread limit: a task that finds no idle thread
		// gets a new one, so vm_thread and monitor_thread have no effect in this mode.
		cachedPool = Executors.newCachedThreadPool();
	}

	/**
	 * Routes a task to a pool: in v1, type "VMM" in any case goes to vmPool and every other type,
	 * including the empty string used by dispatchOther, goes to normalPool. submit wraps the task
	 * in a Future, so the tasks catch and log their own exceptions; an exception from submit
	 * itself, such as a rejection by the cached pool after shutdown, is logged here so the loop
	 * keeps running.
	 */
	protected void submitTask(String collectType, Runnable task){
		try {
			if(poolType == 1) {
				if (collectType.equalsIgnoreCase("VMM")) {
					vmPool.submit(task);
				} else {
					normalPool.submit(task);
				}
			} else {
				cachedPool.submit(task);
			}
		}catch (Exception e){
			logger.error("submit task failed. collectType={}", collectType, e);
		}
	}

	/**
	 * Applies a changed monitor_thread value to the running normal pool on each pass; it does
	 * nothing in v2 mode or when the value is zero, negative or unchanged, and a non-numeric value
	 * falls back to 100.
	 */
	private void resizeCorePool(){
		if(poolType != 1) {
			return;
		}

		int newCorePoolSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread"), 100);
		if(newCorePoolSize <= 0) {
			return;
		}
		if(newCorePoolSize == corePoolSize) {
			return;
		}
		int currentCorePoolSize = normalPool.getCorePoolSize();
		// ThreadPoolExecutor rejects a core size above the maximum and a maximum below the core,
		// so growing raises the maximum first and shrinking lowers the core first. Example: 100 to
		// 150 sets max 150 then core 150; 100 to 60 sets core 60 then max 60.
		if(newCorePoolSize > currentCorePoolSize) {
			normalPool.setMaximumPoolSize(newCorePoolSize);
			normalPool.setCorePoolSize(newCorePoolSize);
		} else {
			normalPool.setCorePoolSize(newCorePoolSize);
			normalPool.setMaximumPoolSize(newCorePoolSize);
		}
		// Remembered so later passes can skip the pool calls while the setting is unchanged.
		corePoolSize = newCorePoolSize;
	}

	/**
	 * Main scheduling loop: startup recovery runs synchronously before the first pass, then each
	 * pass resizes the pool, loads the cached lists, picks due collections, dispatches them and
	 * sleeps waitMs.
	 */
	@Override
	public void run(){
		setName("MonitorMainThread");

		//시스템 시작시 수집
		runStartupCollection();

		// Duration of the previous pass including its sleep; it is 0 on the first pass, so the
		// first intervals are not shortened.
		long waitDuration = 0;

		// Read once before the loop and reused for every pass's collect query.
		List<String> collectTypeList = CollectTypeConstants.getMonitorCollectTypeList();
		while(!stopped){
			resizeCorePool();
			// Both lists come from the shared cache for up to cacheExpirySec seconds, so database
			// edits show up on a later pass rather than immediately.
			List<Map<String, String>> allColList = loadCollectList(collectTypeList);

			//장비 목록 가져오기
			List<DeviceMgmtVO> deviceList = loadDeviceList();

			//컬렉션 수행 스케쥴링
			Date monitoringStartTime = new Date();

			// One reference time is used for every collect in this pass; the environment default
			// of 180 seconds applies when a collect row has no parseable monitor_interval.
			int defaultMonitorInterval = environmentService.getInteger("monitor_interval", 180);

			//모니터링 설정
			for(DeviceMgmtVO deviceConfiguration : deviceList){

				//장비가 사용불가상태면 다음 장비로 스킵
				if(!deviceConfiguration.getAvail())
					continue;

				// Filters the whole cached collect list for this device on every pass, so the work
				// grows with devices times collects.
				List<Map<String, String>> collectList = filterCollectByDevice(allColList, deviceConfiguration.getDeviceId());

				for(Map<String, String> collectInfo : collectList){

					// String.valueOf lets both a Boolean false and the text "false" skip the
					// collect; a missing avail value becomes "null" and the collect stays active.
					if(String.valueOf(collectInfo.get("avail")).equals("false")) continue;

					// NumberUtils.toInt falls back to the environment default when the column is
					// missing or not a number.
					Integer monitorInterval = NumberUtils.toInt(collectInfo.get("monitor_interval"), defaultMonitorInterval);

					// Returns null when the collect is running or not yet due, the pass time when
					// it is overdue or has no record, or a time a little after the pass time when
					// it falls due before the next pass.
					Date thisMonitoringStartTime = resolveStartTime(monitoringStartTime
							, String.valueOf(collectInfo.get("collect_id"))
							, monitorInterval, waitDuration);

					// Recording status 1 with the chosen start time makes later passes measure the
					// interval from this time, so the collect is not queued again within its
					// interval even while it still waits in a pool queue.
					if(thisMonitoringStartTime != null){
						statusRegistry.updateStatus(deviceConfiguration.getDeviceId(), String.valueOf(collectInfo.get("collect_id")),
								collectInfo.get("collect_name"),
								thisMonitoringStartTime, 1);

						dispatchCollect(deviceConfiguration, collectInfo, thisMonitoringStartTime);
					}
				}
			}

			try{
				// The sleep keeps the loop from spinning; an interrupt is only logged and the loop
				// continues, so only the stopped flag ends it. waitDuration is measured from the
				// pass start and covers both work and sleep, e.g. 30 ms of scheduling plus 490 ms
				// sleep gives 520.
				Thread.sleep(waitMs);
				waitDuration = System.currentTimeMillis() - monitoringStartTime.getTime();
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
		}

		logger.info("MonitorThread closed!");
	}

	///////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////
	public void shutdown(){
		try {
			logger.info("shutdown");

			// Setting the flag first stops new passes and makes queued tasks return when they
			// start. Each pool then gets a graceful shutdown, a bounded wait and shutdownNow,
			// which interrupts tasks still running; the waits run one after another, so this call
			// can block about 30 + 10 + 30 = 70 seconds at most in waits.
			stopped = true;

			if(normalPool != null){
				normalPool.shutdown();

				logger.info("awaitTermination");

				normalPool.awaitTermination(30, TimeUnit.SECONDS);

				logger.info("shutdownNow");

				normalPool.shutdownNow();
			}

			if(vmPool != null){
				vmPool.shutdown();

				logger.info("vm-awaitTermination");

				vmPool.awaitTermination(10, TimeUnit.SECONDS);

				logger.info("vm-shutdownNow");

				vmPool.shutdownNow();
			}

			if(cachedPool != null){
				cachedPool.shutdown();

				logger.info("v2-awaitTermination");

				cachedPool.awaitTermination(30, TimeUnit.SECONDS);

				logger.info("v2-shutdownNow");

				cachedPool.shutdownNow();
			}

		}catch (Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 수집 목록 가져오기
	 *
	 * @param collectTypeList
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, String>> loadCollectList(List<String> collectTypeList){
		// Returns the cached list when present; otherwise queries collects of the given types with
		// null group and device arguments and caches the result. A null or empty result is
		// returned but not cached, so the next pass queries again instead of serving an empty list
		// for the whole expiry.
		Object cachedObject = cache.getIfPresent("allColList");
		if (cachedObject == null) {
			long start = System.currentTimeMillis();

			List<Map<String, String>> allColList = collectService.selectCollectList(null, null, collectTypeList);

			long end = System.currentTimeMillis();

			logger.debug("set cache list. elapsed=" + (end - start) + "(ms)");

			if(!ObjectUtils.isEmpty(allColList)){
				cache.put("allColList", allColList);
			}

			return allColList;
		} else {
			// The cast relies on this key being written only in this method, always with a list of
			// maps.
			return (List<Map<String, String>>) cachedObject;
		}
	}

	@SuppressWarnings("unchecked")
	protected List<DeviceMgmtVO> loadDeviceList(){
		// Same caching rule as loadCollectList under the "allDevList" key; max_device_count,
		// default 1000, is passed to the device query as its limit.
		Object cachedObject = cache.getIfPresent("allDevList");
		if(cachedObject == null) {
			long start = System.currentTimeMillis();

			int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
			List<DeviceMgmtVO> deviceList = deviceService.selectDeviceList(maxDeviceCount);

			long end = System.currentTimeMillis();

			logger.debug("set dev list. elapsed=" + (end - start) + "(ms)");
			if(!ObjectUtils.isEmpty(deviceList)){
				cache.put("allDevList", deviceList);
			}

			return deviceList;
		} else {
			return (List<DeviceMgmtVO>) cachedObject;
		}
	}

	/**
	 * Keeps the rows whose DEVICE_ID parses to the given id; a missing or non-numeric DEVICE_ID
	 * parses to 0, so such rows match only a device with id 0. deviceId is unboxed for the
	 * comparison.
	 */
	protected List<Map<String, String>> filterCollectByDevice(List<Map<String, String>> allColList, final Integer deviceId){
		List<Map<String, String>> foundList = allColList.stream()
				.filter(item -> {
					return NumberUtils.toInt(String.valueOf(item.get("DEVICE_ID"))) == deviceId;
				}).collect(Collectors.toList());

		return foundList;
	}

	/**
	 * Startup recovery of file transfers left in progress; it runs only when the reload policy is
	 * enabled, has not run yet and the license is pro. The device list here is read from the
	 * database, not from the cache.
	 */
	private void runStartupCollection(){
		List<String> collectTypeList = CollectTypeConstants.getMonitorCollectTypeList();
		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		List<DeviceMgmtVO> deviceList = deviceService.selectDeviceList(maxDeviceCount);

		if(FailedFileReloadPolicy.getInstance().isReloadEnabled()
				&& FailedFileReloadPolicy.getInstance().isReloaded() == false
				&& LicenseManager.isProLicense()){

			runIncompleteFileCollection(collectTypeList, deviceList);
		}
	}

	/**
	 * 이번 수집의 시작 시각을 정한다. 수집하지 않을 경우 null.
	 * @param thisMonitoringStartTime
	 * @param intervalSec
	 * @param waitDuration
	 * @return
	 */
	protected Date resolveStartTime(Date thisMonitoringStartTime, String collectId, int intervalSec, long waitDuration){
		//모니터링 중?(컬렉션 수행시간이 길 때)
		CollectStatus vo = statusRegistry.getStatus(collectId);

		// With no registry entry the status counts as 0, so the collect goes to the interval
		// check, which also finds no last start and starts it at once.
		int processStatus = 0;
		if(vo != null)
			processStatus = vo.getProcessStatus();

		//처리 중인 상태
		if(processStatus == 2){
			// Status 2 is set by a task while it collects, so a collect that is still running is
			// never queued again here, however long it takes.
			return null;
		}

		//모니터링 시작 이내
		if(processStatus == 1 && isStuck(thisMonitoringStartTime, vo)){
			// Status 1 means queued but not yet started; once it has been queued at least the
			// stuck threshold (default five minutes) it is rescheduled now. A queued collect below
			// the threshold falls through to the interval check.
			return thisMonitoringStartTime;
		}

		Long lastStartTime = lastCheckTime(vo);
		if(lastStartTime != null){
			long diffTime = thisMonitoringStartTime.getTime() - lastStartTime;
			// The interval is shortened by the last pass duration, so a collect that would fall
			// due before the next pass is handled on this pass rather than up to one pass late.
			long intervalMs = intervalSec * 1000 - waitDuration;
			// Example with a 180 s interval and waitDuration 500: intervalMs is 179500. A gap of
			// 600000 exceeds 538500 and runs now; a gap of 100000 is under 179500 and waits; a gap
			// of 179800 lies between and starts at pass time plus 180000 - 179800 = 200 ms.
			if(diffTime > intervalMs * 3){//3배안에 모니터링 안됨
				return thisMonitoringStartTime;

			}else if(diffTime < intervalMs){//모니터링 간격 못채움, 다음 간격까지 대기
				return null;

			}else{//사이에 있음
				// waitTime uses the full interval, not intervalMs, so the delayed start lands one
				// interval after the last start and is at most waitDuration. When the gap already
				// exceeds the full interval, waitTime is negative, the start lies in the past and
				// the task runs without sleeping.
				long waitTime = intervalSec * 1000 - diffTime;
				return DateUtils.addMilliseconds(thisMonitoringStartTime, (int)waitTime);
			}
		}

		return thisMonitoringStartTime;
	}

	/**
	 * @param thisMonitoringStartTime
	 * @param vo
	 */
	protected boolean isStuck(Date thisMonitoringStartTime, CollectStatus vo){
		// The threshold is read on every call, so a changed setting applies without restart.
		// Returns true once the last recorded start is at least that old, e.g. 300000 ms or more
		// with the default, and also when no start is recorded.
		int waitTimeOverMs = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread_exec_wait_time_over_ms"), thresholdMs);

		Long lastStartTime = lastCheckTime(vo);
		if(lastStartTime != null){
			long diffTime = thisMonitoringStartTime.getTime() - lastStartTime;

			//five min ahead...
			if(diffTime >= waitTimeOverMs){
				return true;
			}

			return false;
		}

		//최초시작
		return true;
	}

	/**
	 * Start time in epoch milliseconds from the registry record, or null when there is no record;
	 * callers treat null as never started.
	 */
	protected Long lastCheckTime(CollectStatus vo){
		Long checkTime = null;
		if(vo != null) {
			checkTime = vo.getStartTime().getTime();
		}

		return checkTime;
	}

	/////////////////////////////////////////////////////////////////////////
	// diapatch management
	/////////////////////////////////////////////////////////////////////////

	/**
	 * 수집 유형에 따라 vmware 용 또는 일반 스레드 풀로 수집을 넘긴다.
	 */
	protected void dispatchCollect(DeviceMgmtVO deviceConfiguration, Map<String, String> collectInfo, Date monitoringStartTime){
		// Only "VMM" in any case takes the VMware path and, in v1 mode, its own pool; every other
		// type, including unknown ones, goes through dispatchOther, which logs types it does not
		// handle.
		String collectType = collectInfo.get("collect_type");

		if(collectType.equalsIgnoreCase("VMM")){ //vmware virtual machine
			dispatchVmware(deviceConfiguration, collectInfo, monitoringStartTime);

		}else{
			dispatchOther(deviceConfiguration, collectInfo, monitoringStartTime);
		}
	}

	protected void dispatchVmware(DeviceMgmtVO deviceConfiguration, Map<String, String> collectInfo, Date monitoringStartTime){
		// Final copies let the anonymous task capture the arguments.
		final DeviceMgmtVO deviceConfiguration2 = deviceConfiguration;
		final Map<String, String> collectInfo2 = collectInfo;
		final Date monitoringStartTime2 = monitoringStartTime;

		submitTask("VMM", new Runnable(){
			@Override
			public void run() {
				// Checked once when the task starts, not while it sleeps or collects, so shutdown
				// prevents only tasks that had not begun.
				if(stopped){
					logger.warn("abort this operation(vmware)....");
					return;
				}

				Date dtStart = new Date();

				//컬렉션 시간설정된 것이 바로 아니면 수행을 대기한다.
				long waitMs = monitoringStartTime2.getTime() - dtStart.getTime();

				// The start time can lie ahead by up to one pass duration when resolveStartTime
				// delayed it, and the task sleeps in its pool thread until then. An interrupt ends
				// the sleep early and the collection still runs.
				if(waitMs > 0){
					try{
						Thread.sleep(waitMs);
					}catch (InterruptedException e){
						logger.error(e.getMessage(), e);
					}
				}

				String collectType = collectInfo2.get("collect_type");
				String collectName = collectInfo2.get("collect_name");
				// toInt turns a missing or non-numeric collect_id into 0, and that 0 is then used
				// for the status updates and lookups.
				Integer collectId = NumberUtils.toInt(String.valueOf(collectInfo2.get("collect_id")));
				String threadName = Thread.currentThread().getName();
				// Device, type, name, id and actual start time make the thread name, so logs and
				// thread dumps show which collection a pool thread runs; the original name is
				// restored in finally because pool threads are reused.
				String name = deviceConfiguration2.getDeviceName()
						+"/"+ collectType
						+"/"+ collectName
						+"/"+ collectId
						+"-"+ dtStart;

				// Status 2 marks the collect as running so resolveStartTime skips it; finally
				// resets it to 0 on every outcome, so a failed collection does not block later
				// runs.
				try {
					//모니커링 상태 설정
					statusRegistry.updateStatus(deviceConfiguration2.getDeviceId(), String.valueOf(collectId),
							collectName, monitoringStartTime2, 2);

					Thread.currentThread().setName(name);

					collectVmware(deviceConfiguration2, collectId, monitoringStartTime2);

				}catch (Exception e){
					logger.error(name +">>"+ e.getMessage(), e);
				}
				finally {
					statusRegistry.updateStatus(deviceConfiguration2.getDeviceId(), String.valueOf(collectId),
							collectName, monitoringStartTime2, 0);
					Thread.currentThread().setName(threadName);
				}
			}

			/**
			 *
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectVmware(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// A missing VMware collect or missing monitoring parameters end the run without
				// collecting; a mon action other than "1" only reports OK and runs no collector.
				VmwareMonitoringMgmtVO v = collectService.selectVmwareMonitoring(collectId);

				if(v == null){
					logger.warn("[VMWARE] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				if(paramMgmt==null)
					return;

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!paramMgmt.getMonAction().equals("1")){
					markStatusOk(paramMgmt.getCollectId(), alertConditions);
					return;
				}

				// ScriptConfiguration carries the VMware settings to MonitorCollector, and
				// MonitorConfiguration pairs it with the device and the scheduled start time
				// rather than the moment the task woke.
				ScriptConfiguration pollingConfiguration = new ScriptConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());
				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
				pollingConfiguration.setMonitoringParam(paramMgmt);

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					// Collector exceptions are logged here so the task returns normally to its
					// status reset.
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
	}

	protected void dispatchOther(DeviceMgmtVO deviceConfiguration, Map<String, String> collectInfo, Date monitoringStartTime){
		final DeviceMgmtVO deviceConfiguration2 = deviceConfiguration;
		final Map<String, String> collectInfo2 = collectInfo;
		final Date monitoringStartTime2 = monitoringStartTime;

		// The empty type sends the task to the normal pool in v1 mode.
		submitTask("", new Runnable(){
			@Override
			public void run() {
				if(stopped){
					logger.warn("abort this operation....");
					return;
				}

				Date dtStart = new Date();

				//컬렉션 시간설정된 것이 바로 아니면 수행을 대기한다.
				long waitMs = monitoringStartTime2.getTime() - dtStart.getTime();
				if(waitMs > 0){
					try{
						Thread.sleep(waitMs);
					}catch (InterruptedException e){
						logger.error(e.getMessage(), e);
					}
				}

				String collectType = collectInfo2.get("collect_type");
				String collectName = collectInfo2.get("collect_name");
				Integer collectId = NumberUtils.toInt(String.valueOf(collectInfo2.get("collect_id")));
				String threadName = Thread.currentThread().getName();
				String name = deviceConfiguration2.getDeviceName()
						+"/"+ collectType
						+"/"+ collectName
						+"/"+ collectId
						+"-"+ dtStart;

				try {
					// Unlike the VMware task, the thread is renamed before the status is set to 2;
					// finally undoes both.
					Thread.currentThread().setName(name);

					//모니커링 상태 설정
					statusRegistry.updateStatus(deviceConfiguration2.getDeviceId(), String.valueOf(collectId),
							collectName, monitoringStartTime2, 2);

					// MTR, MTC, OFA, BOX, GWA, ARB, TAC and CTO all go to collectMetrics with
					// their type; PMT and the eight file types run only with a pro license and
					// otherwise do nothing and log nothing; any other type is logged as
					// unsupported.
					if(collectType.equalsIgnoreCase("PNG")){
						collectPing(deviceConfiguration2, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("URL")){
						collectUrl(deviceConfiguration2, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("MTR")
							|| collectType.equalsIgnoreCase("MTC")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("OFA")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("SNP")){
						collectSnmp(deviceConfiguration2, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("PMT")){ //port
						if(LicenseManager.isProLicense()) {
							collectPort(deviceConfiguration2, collectId, monitoringStartTime2);
						}

					}else if(collectType.equalsIgnoreCase("WEL")){ //wmi
						collectWmiEventLog(deviceConfiguration2, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("WMM")){ //wmm
						collectWmm(deviceConfiguration2, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("HTP")
						|| collectType.equalsIgnoreCase("HTS")
						|| collectType.equalsIgnoreCase("FPT")
						|| collectType.equalsIgnoreCase("FPS")
						|| collectType.equalsIgnoreCase("SCP")
						|| collectType.equalsIgnoreCase("FLC")
						|| collectType.equalsIgnoreCase("FLM")
						|| collectType.equalsIgnoreCase("FTS")){ //file
						//라이선스 등록 여부 확인
						if(LicenseManager.isProLicense()) {
							collectFile(deviceConfiguration2, collectType, collectId, monitoringStartTime2);
						}

					}else if(collectType.equalsIgnoreCase("ACW")){ //cloud watch
						collectCloudWatch(deviceConfiguration2, collectId, monitoringStartTime2);

					}else if(collectType.equalsIgnoreCase("ACL")){ //cloud watch log
						collectCloudWatchLog(deviceConfiguration2, collectId, monitoringStartTime2);
					}else if(collectType.equalsIgnoreCase("BOX")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);
					}
					else if(collectType.equalsIgnoreCase("GWA")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);
					}
					else if(collectType.equalsIgnoreCase("ARB")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);
					}
					else if(collectType.equalsIgnoreCase("TAC")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);
					}
					else if(collectType.equalsIgnoreCase("CTO")){
						collectMetrics(deviceConfiguration2, collectType, collectId, monitoringStartTime2);
					}
					else if(collectType.equalsIgnoreCase("PLG")){ //plug-in
						collectPlugin(deviceConfiguration2, collectId, monitoringStartTime2);

					}else{
						logger.error("Unsupport collectId : "+ collectId +", Type : "+ collectType);
					}

				}catch (Exception e){
					logger.error(name +">>"+ e.getMessage(), e);
				}
				finally {
					// Status 0 marks the collect idle again, so the next passes schedule it by
					// interval from the recorded start time.
					statusRegistry.updateStatus(deviceConfiguration2.getDeviceId(), String.valueOf(collectId),
							collectName, monitoringStartTime2, 0);
					Thread.currentThread().setName(threadName);
				}
			}

			/**
			 * ping
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectPing(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Ping looks up its collect by group, device and collect id, while the other types
				// use the collect id alone.
				PingMonitoringMgmtVO v = collectService.selectPingMonitoring(deviceConfiguration.getGroupId(), deviceConfiguration.getDeviceId(), collectId);

				if(v == null){
					logger.warn("[ping] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				// With parameters present, a mon action other than "1" only reports OK; without
				// parameters the ping still runs with placeholder parameters, whereas URL and
				// metrics collects stop when parameters are missing.
				if(paramMgmt != null){
					Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

					if(!paramMgmt.getMonAction().equals("1")){
						markStatusOk(paramMgmt.getCollectId(), alertConditions);
						return;
					}

					GenericConfiguration pollingConfiguration = new GenericConfiguration();
					pollingConfiguration.setCollectType(v.getCollectType());
					pollingConfiguration.setCollectId(v.getCollectId());
					pollingConfiguration.setCollectName(v.getCollectName());
					pollingConfiguration.setTarget(v.getTarget());
					pollingConfiguration.setProtocol(v.getProtocol());

					pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
					pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
					pollingConfiguration.setMonitoringParam(paramMgmt);

					pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

					MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
					monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
					monitorConfiguration.setPollingConfiguration(pollingConfiguration);
					monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

					MonitorCollector collect= new MonitorCollector(monitorConfiguration);
					ActionResult result = null;

					try {
						result = collect.collect();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}

				}else{
					// Placeholder parameters: a new MonitoringParamMgmtVO with only version "0"
					// set, so the collector always receives a parameter object.
					paramMgmt = new MonitoringParamMgmtVO();
					paramMgmt.setVersion("0");

					GenericConfiguration pollingConfiguration = new GenericConfiguration();
					pollingConfiguration.setCollectType(v.getCollectType());
					pollingConfiguration.setCollectId(v.getCollectId());
					pollingConfiguration.setCollectName(v.getCollectName());
					pollingConfiguration.setTarget(v.getTarget());
					pollingConfiguration.setProtocol(v.getProtocol());
					pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
					pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
					pollingConfiguration.setMonitoringParam(paramMgmt);

					pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

					MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
					monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
					monitorConfiguration.setPollingConfiguration(pollingConfiguration);
					monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

					MonitorCollector collect= new MonitorCollector(monitorConfiguration);
					ActionResult result = null;

					try {
						result = collect.collect();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}

			/**
			 * http(s)
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectUrl(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Missing collect or parameters end the run, and a mon action other than "1" only
				// reports OK; otherwise the URL settings go into an HttpRequestConfiguration.
				UrlMonitoringMgmtVO v = collectService.selectUrlMonitoring(collectId);

				if(v == null){
					logger.warn("[URL] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				if(paramMgmt==null)
					return;

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!paramMgmt.getMonAction().equals("1")){
					markStatusOk(paramMgmt.getCollectId(), alertConditions);
					return;
				}

				HttpRequestConfiguration pollingConfiguration = new HttpRequestConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
				pollingConfiguration.setMonitoringParam(paramMgmt);

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 * metrics
			 * @param deviceConfiguration
			 * @param collectType
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectMetrics(DeviceMgmtVO deviceConfiguration, String collectType, Integer collectId, Date monitoringDatetime){
				// One method serves every metrics-style type; collectType is passed to the lookup
				// so each type's own row is read, and the settings go into an HttpConfiguration.
				MetricsMonitoringMgmtVO v = collectService.selectMetricsMonitoring(collectType, collectId);

				if(v == null){
					logger.warn("[METRICS("+collectType+")] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				if(paramMgmt==null) return;

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!paramMgmt.getMonAction().equals("1")){
					markStatusOk(paramMgmt.getCollectId(), alertConditions);
					return;
				}

				HttpConfiguration pollingConfiguration = new HttpConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
				pollingConfiguration.setMonitoringParam(paramMgmt);

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 * plugin
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectPlugin(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Plugin collects take their mon action and options from the plugin option row
				// instead of the monitoring parameter row; "1".equals also treats a null mon
				// action as off.
				PluginMonitoringMgmtVO v = collectService.selectPluginMonitoring(collectId);

				if(v == null){
					logger.warn("[PLUGIN] collectId : "+collectId+" is null!");
					return;
				}

				PluginCollectionOptVO pluginOpt = collectService.selectCollectPluginOptByCollectId(collectId);

				if(pluginOpt==null) return;

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!"1".equals(pluginOpt.getMonAction())){
					markStatusOk(pluginOpt.getCollectId(), alertConditions);
					return;
				}

				// The monitoring parameter object is built from the plugin options by the collect
				// service, and the plugin, proxy, timing and timeout fields are copied onto the
				// PluginConfiguration as well.
				MonitoringParamMgmtVO monParamMgmt = collectService.adaptPluginCollectionOpt(pluginOpt);

				PluginConfiguration pollingConfiguration = new PluginConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				pollingConfiguration.setMonitoringParam(monParamMgmt);

				pollingConfiguration.setPluginId(pluginOpt.getPluginId());
				pollingConfiguration.setPluginVersion(pluginOpt.getPluginVersion());
				pollingConfiguration.setPluginConfig(pluginOpt.getPluginConfig());
				pollingConfiguration.setProxyHost(pluginOpt.getProxyHost());
				pollingConfiguration.setProxyPort(pluginOpt.getProxyPort());
				pollingConfiguration.setProxyUser(pluginOpt.getProxyUser());
				pollingConfiguration.setProxyPassword(pluginOpt.getProxyPassword());
				pollingConfiguration.setExecIntervalSec(Integer.valueOf(pluginOpt.getExecIntervalSec()));
				pollingConfiguration.setTimezoneOffset(pluginOpt.getTimezoneOffset());
				pollingConfiguration.setTimeout(Integer.valueOf(pluginOpt.getTimeout()));
				pollingConfiguration.setMonAction(pluginOpt.getMonAction());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 *
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectWmiEventLog(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// The WMI event-log collect reads mon action from its own row and never loads
				// monitoring parameters; when it is not "1", with null becoming "null", the run is
				// logged and skipped without reporting OK.
				WmiEventLogMgmtVO v = collectService.selectWmiEventLogMonitoring(collectId);

				if(v == null){
					logger.warn("[wmi] collectId : "+collectId+" is null!");
					return;
				}

				if(!(v.getMonAction()+"").equals("1")){
					logger.info("[wmi] collectId : "+collectId+" -> mon_action is off. This action was skipped.");
					return;
				}

				WmiConfiguration pollingConfiguration = new WmiConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setUserId(v.getUserId());
				pollingConfiguration.setPassword(v.getUserPassword());
				pollingConfiguration.setDomain(v.getDomain());
				pollingConfiguration.setAppRexp(v.getAppRexp());
				pollingConfiguration.setAppRexpCaseInsensitive(v.getAppRexpCaseInsensitive());
				pollingConfiguration.setMaxCount(v.getMaxCount().intValue());
				pollingConfiguration.setFilters(v.getFilters());
				pollingConfiguration.setExcFilters(v.getExcFilters());
				pollingConfiguration.setCaseInsensitive(v.getCaseInsensitive());
				pollingConfiguration.setExcCaseInsensitive(v.getExcCaseInsensitive());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 *
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectWmm(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Same flow as the URL collect, with a WmiParamConfiguration carrying the
				// settings.
				WmmMonitoringMgmtVO v = collectService.selectWmmMonitoring(collectId);

				if(v == null){
					logger.warn("[wmm] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!paramMgmt.getMonAction().equals("1")){
					markStatusOk(paramMgmt.getCollectId(), alertConditions);
					return;
				}

				WmiParamConfiguration pollingConfiguration = new WmiParamConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
				pollingConfiguration.setMonitoringParam(paramMgmt);

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 *
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectCloudWatchLog(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Cloud watch log collects pass their settings to the collector through a
				// CliConfiguration.
				AclCloudWatchVO v = collectService.selectCloudWatchLogMonitoring(collectId);

				if(v == null){
					logger.warn("[acl] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!paramMgmt.getMonAction().equals("1")){
					markStatusOk(paramMgmt.getCollectId(), alertConditions);
					return;
				}

				CliConfiguration pollingConfiguration = new CliConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
				pollingConfiguration.setMonitoringParam(paramMgmt);

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 *
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectCloudWatch(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Cloud watch metric collects pass their settings to the collector through a
				// CliShellConfiguration.
				AcwCloudWatchVO v = collectService.selectCloudWatchMonitoring(collectId);

				if(v == null){
					logger.warn("[acw] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

				if(!paramMgmt.getMonAction().equals("1")){
					markStatusOk(paramMgmt.getCollectId(), alertConditions);
					return;
				}

				CliShellConfiguration pollingConfiguration = new CliShellConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
				pollingConfiguration.setMonitoringParam(paramMgmt);

				pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 *
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectPort(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// Same split as ping: without parameters the port check still runs with
				// placeholder version "0" parameters.
				PortMonitoringMgmtVO v = collectService.selectPortMonitoring(collectId);

				if(v == null){
					logger.warn("[port] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				if(paramMgmt != null){
					Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

					if(!paramMgmt.getMonAction().equals("1")){
						markStatusOk(paramMgmt.getCollectId(), alertConditions);
						return;
					}

					ServiceConfiguration pollingConfiguration = new ServiceConfiguration();
					pollingConfiguration.setCollectType(v.getCollectType());
					pollingConfiguration.setCollectId(v.getCollectId());
					pollingConfiguration.setCollectName(v.getCollectName());

					pollingConfiguration.setTarget(v.getTarget());
					pollingConfiguration.setProtocol(v.getProtocol());

					pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
					pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
					pollingConfiguration.setMonitoringParam(paramMgmt);

					pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

					MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
					monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
					monitorConfiguration.setPollingConfiguration(pollingConfiguration);
					monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

					MonitorCollector collect= new MonitorCollector(monitorConfiguration);
					ActionResult result = null;

					try {
						result = collect.collect();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}

				}else{
					paramMgmt = new MonitoringParamMgmtVO();
					paramMgmt.setVersion("0");

					ServiceConfiguration pollingConfiguration = new ServiceConfiguration();
					pollingConfiguration.setCollectType(v.getCollectType());
					pollingConfiguration.setCollectId(v.getCollectId());
					pollingConfiguration.setCollectName(v.getCollectName());
					pollingConfiguration.setTarget(v.getTarget());
					pollingConfiguration.setProtocol(v.getProtocol());
					pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
					pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
					pollingConfiguration.setMonitoringParam(paramMgmt);

					pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

					MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
					monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
					monitorConfiguration.setPollingConfiguration(pollingConfiguration);
					monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

					MonitorCollector collect= new MonitorCollector(monitorConfiguration);
					ActionResult result = null;

					try {
						result = collect.collect();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}

			/**
			 * snmp
			 * @param deviceConfiguration
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectSnmp(DeviceMgmtVO deviceConfiguration, Integer collectId, Date monitoringDatetime){
				// The retry count is read again on every run and falls back to
				// SnmpMonitorConstants.DEFAULT_RETRY_COUNT when unset or non-numeric.
				int snmpRetryCount = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_retry_count")
						, SnmpMonitorConstants.DEFAULT_RETRY_COUNT);

				SnmpMonitoringMgmtVO v = collectService.selectSnmpMonitoring(collectId);

				if(v == null){
					logger.warn("[snmp] collectId : "+collectId+" is null!");
					return;
				}

				MonitoringParamMgmtVO paramMgmt = collectService.selectCollectMonitoringParamByCollectId(collectId);

				// With parameters, SNMP settings come from the collect row, blank security level
				// and version default to 1 and both protocols to 0, and the retry count goes on
				// the MonitorConfiguration.
				if(paramMgmt != null){
					Map<String, List<AlertConditionMgmtVO>> alertConditions = groupAlertConditions(v.getAlertConditionList());

					if(!paramMgmt.getMonAction().equals("1")){
						markStatusOk(paramMgmt.getCollectId(), alertConditions);
						return;
					}

					SnmpConfiguration pollingConfiguration = new SnmpConfiguration();
					pollingConfiguration.setCollectType(v.getCollectType());
					pollingConfiguration.setCollectId(v.getCollectId());
					pollingConfiguration.setCollectName(v.getCollectName());

					pollingConfiguration.setTarget(v.getTarget());
					pollingConfiguration.setCommunity(v.getCommunity());
					pollingConfiguration.setSnmpSecurityLevel(NumberUtils.toInt(v.getSnmpLevel(), 1));
					pollingConfiguration.setSnmpVersion(NumberUtils.toInt(v.getSnmpVersion(), 1));
					pollingConfiguration.setSnmpUserId(v.getSnmpUserId());
					pollingConfiguration.setSnmpAuthProtocol(NumberUtils.toInt(v.getpAuthProtocol(), 0));
					pollingConfiguration.setSnmpAuthPassword(v.getpAuthPassword());
					pollingConfiguration.setSnmpPrivProtocol(NumberUtils.toInt(v.getSnmpPrivProtocol(), 0));
					pollingConfiguration.setSnmpPrivPassword(v.getSnmpPrivPassword());
					pollingConfiguration.setSnmpContextName(v.getSnmpContextname());
					pollingConfiguration.setSnmpEngineId(v.getSnmpEngined());
					pollingConfiguration.setOid(v.getOid());
					pollingConfiguration.setProtocol(v.getProtocol());
					pollingConfiguration.setOidOptValue(v.getOidOptValue());

					pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
					pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
					pollingConfiguration.setMonitoringParam(paramMgmt);

					pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

					MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
					monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
					monitorConfiguration.setPollingConfiguration(pollingConfiguration);
					monitorConfiguration.setMonitoringDatetime(monitoringDatetime);
					monitorConfiguration.setRetryCount(snmpRetryCount);

					MonitorCollector collect= new MonitorCollector(monitorConfiguration);
					ActionResult result = null;

					try {
						result = collect.collect();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}else{
					// Without parameters, community, credentials and SNMP settings come from the
					// device instead of the collect row, and the retry count is set on the
					// SnmpConfiguration rather than the MonitorConfiguration.
					paramMgmt = new MonitoringParamMgmtVO();
					paramMgmt.setVersion("0");

					SnmpConfiguration pollingConfiguration = new SnmpConfiguration();
					pollingConfiguration.setCollectType(v.getCollectType());
					pollingConfiguration.setCollectId(v.getCollectId());
					pollingConfiguration.setCollectName(v.getCollectName());
					pollingConfiguration.setTarget(v.getTarget());
					pollingConfiguration.setCommunity(deviceConfiguration.getCommunity());
					pollingConfiguration.setSnmpSecurityLevel(deviceConfiguration.getSnmpSecurityLevel());
					pollingConfiguration.setSnmpVersion(deviceConfiguration.getSnmpVersion());
					pollingConfiguration.setSnmpUserId(deviceConfiguration.getSnmpUserId());
					pollingConfiguration.setSnmpAuthProtocol(deviceConfiguration.getSnmpAuthProtocol());
					pollingConfiguration.setSnmpAuthPassword(deviceConfiguration.getSnmpAuthPassword());
					pollingConfiguration.setSnmpPrivProtocol(deviceConfiguration.getSnmpPrivProtocol());
					pollingConfiguration.setSnmpPrivPassword(deviceConfiguration.getSnmpPrivPassword());
					pollingConfiguration.setSnmpContextName(deviceConfiguration.getSnmpContextname());
					pollingConfiguration.setSnmpEngineId(deviceConfiguration.getSnmpEngineid());
					pollingConfiguration.setOid(v.getOid());
					pollingConfiguration.setProtocol(v.getProtocol());
					pollingConfiguration.setOidOptValue(v.getOidOptValue());

					pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
					pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
					pollingConfiguration.setSnmpRetryCount(snmpRetryCount);
					pollingConfiguration.setMonitoringParam(paramMgmt);

					pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

					MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
					monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
					monitorConfiguration.setPollingConfiguration(pollingConfiguration);
					monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

					MonitorCollector collect= new MonitorCollector(monitorConfiguration);
					ActionResult result = null;

					try {
						result = collect.collect();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}

			/**
			 * file
			 * @param deviceConfiguration
			 * @param collectType
			 * @param collectId
			 * @param monitoringDatetime
			 */
			protected void collectFile(DeviceMgmtVO deviceConfiguration, String collectType, Integer collectId, Date monitoringDatetime){
				// File collections run at most once per scheduled target date: the time list is
				// scanned for a slot that is due today and has no history row, the row is written
				// before collecting, and only then does mon action decide between collecting and
				// marking the row "S".
				FileCollectionMgmtVO v = collectService.selectFileCollection(collectId);

				if(v == null){
					logger.warn("[File] collectId : "+collectId+" is null!");
					return;
				}

				FileCollectionConfiguration pollingConfiguration = new FileCollectionConfiguration();
				pollingConfiguration.setCollectType(v.getCollectType());
				pollingConfiguration.setCollectId(v.getCollectId());
				pollingConfiguration.setCollectName(v.getCollectName());

				pollingConfiguration.setTarget(v.getTarget());
				pollingConfiguration.setProtocol(v.getProtocol());

				pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
				pollingConfiguration.setAlertConditionList(v.getAlertConditionList());

				//file opt
				pollingConfiguration.setTargetDir(v.getTargetDir());
				pollingConfiguration.setUserId(v.getUserId());
				pollingConfiguration.setPassword(v.getPassword());
				pollingConfiguration.setCompressType(v.getCompressType());
				pollingConfiguration.setCodeset(v.getCodeset());
				pollingConfiguration.setAppRexp(v.getAppRexp());
				pollingConfiguration.setAppRexpCaseInsensitive(v.getAppRexpCaseInsensitive());
				pollingConfiguration.setFileNamePrefix(v.getFileNamePrefix());
				pollingConfiguration.setFileNameMiddle(v.getFileNameMiddle());
				pollingConfiguration.setFileNameSuffix(v.getFileNameSuffix());
				pollingConfiguration.setDateDiff(v.getDateDiff());
				pollingConfiguration.setHourDiff(v.getHourDiff());
				pollingConfiguration.setFileSaveNamePrefix(v.getFileSaveNamePrefix());
				pollingConfiguration.setFileSaveNameMiddle(v.getFileSaveNameMiddle());
				pollingConfiguration.setFileSaveNameSuffix(v.getFileSaveNameSuffix());
				pollingConfiguration.setFileIntervalType(v.getFileIntervalType());
				pollingConfiguration.setFileIntervalDow(v.getFileIntervalDow());
				pollingConfiguration.setFileIntervalDom(v.getFileIntervalDom());
				pollingConfiguration.setFileSizeMax(v.getFileSizeMax());
				pollingConfiguration.setFileSizeMaxType(v.getFileSizeMaxType());
				pollingConfiguration.setFileSizeMin(v.getFileSizeMin());
				pollingConfiguration.setFileSizeMinType(v.getFileSizeMinType());
				pollingConfiguration.setTimeList(v.getTimeList());

				MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
				monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
				monitorConfiguration.setPollingConfiguration(pollingConfiguration);
				monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

				// targetFile stays empty until a candidate slot is resolved, so history rows
				// written for passed hourly slots carry whatever it holds at that moment.
				boolean isTriggered = false;
				String targetFile = "";
				String targetDate = "";

				// Each date part is read from the clock separately; currentMin uses pattern "m",
				// so it has no leading zero and parses directly.
				String currentDate =  DateUtil.getCurrentDate("yyyyMMdd");
				String currentHourmin =  DateUtil.getCurrentDate("HHmm");
				String currentHour = DateUtil.getCurrentDate("HH");
				int currentMin = NumberUtils.toInt(DateUtil.getCurrentDate("m"));

				List<String> fileTimeList = pollingConfiguration.getTimeList();

				for(String time : fileTimeList){

					// Times are stored with colons, e.g. "09:30" becomes "0930".
					time = time.replaceAll(":", "");

					// For interval type 3 the current hour is put in front, so an entry "30"
					// becomes "1430" during hour 14.
					if(pollingConfiguration.getFileIntervalType().equals(3)){   //매시별이면 24시간 표기
						time = currentHour + time;
					}

					// The result is treated as yyyyMMddHHmm text below: it is compared with the
					// current date and time and parsed with that pattern in resolveTargetFile.
					targetDate = FileNameUtil.buildScheduledName(v.getFileIntervalType(), v.getFileIntervalDow(), v.getFileIntervalDom(),
							currentDate, time);

					if(targetDate == null){   //주기별이면 매일이 아님, 날짜형식구성 실패
						continue;
					}

					if(pollingConfiguration.getFileIntervalType().equals(3)){
						int targetMin = 0;

						// The characters after the two hour digits are the minute; stripping a
						// leading zero gives the same number toInt would parse anyway, e.g. "05"
						// and "5" both give 5.
						String tmpTime = time.substring(2);
						if(tmpTime.startsWith("0")){
							targetMin = NumberUtils.toInt(tmpTime.substring(1));
						}else{
							targetMin = NumberUtils. toInt(tmpTime);
						}

						// A minute that passed in this hour longer ago than one monitor interval
						// is written to history without collecting, so that slot is not tried
						// later. A more recent minute, or one equal to the current one, is still
						// a candidate.
						int intervalSec = NumberUtils.toInt(String.valueOf(v.getMonitorInterval()));
						// Example with a 180 s interval at minute 50: slot minute 30 gives 20 * 60
						// = 1200 > 180 and is recorded as passed; slot minute 49 gives 60 and
						// stays a candidate; a later minute gives a negative value and also stays.
						if((currentMin - targetMin) * 60 > intervalSec){ //매시별이면서 매칭이 안된 경우 과거것이라 판단한다.
							pollingConfiguration.setTargetFile(targetFile);
							pollingConfiguration.setTargetDate(targetDate);

							if(hasFileHistory(v.getCollectId(), targetFile, targetDate) == false){
								insertFileHistory(pollingConfiguration);
							}

							continue;
						}
					}

					// Only slots dated today count. The yyyyMMddHHmm strings have fixed width, so
					// string order is time order: current text ending 1400 sorts before a same-day
					// target ending 1430, and that slot is skipped as future.
					if(targetDate.startsWith(currentDate)) {

						String currentDateTime = currentDate + currentHourmin;
						if(currentDateTime.compareTo(targetDate) < 0){//미래 시간임
							continue;
						}

						targetFile = resolveTargetFile(v, targetDate);
						// The first due slot without a history row wins and the scan stops; slots
						// that already have a row were tried before, whatever the outcome.
						if(hasFileHistory(v.getCollectId(), targetFile, targetDate) == false){//날짜별로 한번만 시도하도록 제한
							isTriggered = true;
							break;
						}
					}
				}

				if(isTriggered == false){
					return;
				}

				pollingConfiguration.setTargetFile(targetFile);
				pollingConfiguration.setTargetDate(targetDate);

				// History is written before collecting, so a failed or interrupted collection is
				// not retried on later passes for the same target date.
				insertFileHistory(pollingConfiguration);

				// With mon action off the slot is still used up: its history row is marked "S" and
				// nothing is collected.
				if(!(v.getMonAction()+"").equals("1")){
					logger.info("[File] collectId : "+collectId+", targetDate : "+ targetDate +" -> mon_action is off. This action was skipped.");
					FileCollectHistoryService.instance().updateFileHistoryStatus(v.getCollectId(), targetDate, "S");
					return;
				}

				MonitorCollector collect= new MonitorCollector(monitorConfiguration);
				ActionResult result = null;

				try {
					result = collect.collect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			/**
			 * file 이력
			 * @param cfg
			 */
			private void insertFileHistory(FileCollectionConfiguration cfg){
				// New rows get status "Y" and the current time as yyyyMMddHHmmss text; the startup
				// recovery looks for rows with status "I" instead.
				FileCollectHistoryVO vo = new FileCollectHistoryVO();
				vo.setCollectId(cfg.getCollectId());
				vo.setFileName(cfg.getTargetFile());
				vo.setTargetDate(cfg.getTargetDate());
				vo.setStatus("Y");
				vo.setRegDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));

				FileCollectHistoryService.instance().insertHistory(vo);
			}

			// A row for this collect and target date counts as tried, whatever its status.
			private boolean hasFileHistory(Integer collectId, String targetFile, String targetDate){
				boolean isTried = false;
				FileCollectHistoryVO fch = FileCollectHistoryService.instance().selectHistory(collectId, targetDate);

				if(fch != null){
					isTried = true;
				}

				return isTried;
			}
		});
	}

	/**
	 * 패턴 형태로 설정된 대상파일에 대하여 날짜 패턴 해석
	 * @param v
	 * @return
	 */
	private String resolveTargetFile(FileCollectionMgmtVO v, String targetDateString){
		// Builds the concrete path for one target date: date patterns in the directory are
		// resolved, the middle and compression parts are looked up in the code dictionary, and
		// FileNameUtil joins them with the date and hour offsets.
		String targetDir = FileNameUtil.resolveDatePattern(v.getTargetDir());
		String prefix = v.getFileNamePrefix();
		String middle = "";

		// The configuration flag picks which dictionary category supplies the middle part of the
		// file name.
		if (ApplicationConfigUtil.isNristFileGetCycleSetupEnabled()) {
			middle = codeDictionaryService.getDictValueString (13, v.getFileNameMiddle());
		}else{
			middle = codeDictionaryService.getDictValueString (4, v.getFileNameMiddle());
		}

		String suffix = v.getFileNameSuffix();
		String compressType = codeDictionaryService.getDictValueString(5, v.getCompressType());
		int dateDiff = v.getDateDiff();
		int hourDiff = v.getHourDiff();

		Date targetDate;

		try{
			// An unparsable target date is logged and replaced by the current time, so a file name
			// is still produced.
			targetDate = DateUtil.stringToDate(targetDateString, "yyyyMMddHHmm");
		}catch (Exception e){
			logger.error(e.getMessage(), e);
			targetDate = new Date();
		}

		return FileNameUtil.buildFilePath(targetDir, prefix, middle, suffix
				, dateDiff, hourDiff, compressType, targetDate);
	}

	/**
	 * @param alertConditionMgmtVoList
	 */
	private Map<String, List<AlertConditionMgmtVO>> groupAlertConditions(List<AlertConditionMgmtVO> alertConditionMgmtVoList){
		//인덱스별로 같은 그룹인 값들을 묶는다.
		Map<String, List<AlertConditionMgmtVO>> alertConditions = Maps.newHashMap();

		// Pairs adjacent conditions that share a group number: the second is attached to the first
		// and skipped. For group numbers 1,1,2, i=0 pairs with index 1, i becomes 1 and key "1"
		// holds the pair, then i=2 is alone under key "2". Only neighbours pair, so 1,1,1 gives a
		// pair and a single; the input objects are modified.
		for(int i=0; i<alertConditionMgmtVoList.size(); i++){
			AlertConditionMgmtVO vo1 = alertConditionMgmtVoList.get(i);
			if((i + 1) < alertConditionMgmtVoList.size()){
				AlertConditionMgmtVO vo2 = alertConditionMgmtVoList.get(i + 1);
				if(vo1.getGroupNum().intValue() == vo2.getGroupNum().intValue()){
					vo1.setSameGroupVo(vo2);
					i++;//안해주면 동일 그룹 or 조건이 두번 조회됨.
				}
			}

			List<AlertConditionMgmtVO> list = Lists.newArrayList();
			list.add(vo1);
			alertConditions.put(String.valueOf(i), list);
		}

		// An empty condition list still yields one entry, key "1" with an empty list.
		if(alertConditions.size() == 0){
			List<AlertConditionMgmtVO> list = Lists.newArrayList();
			alertConditions.put("1", list);//no alert-condition
		}

		return alertConditions;
	}

	/**
	 * @param alertConditions
	 */
	private void markStatusOk(Integer collectId, Map<String, List<AlertConditionMgmtVO>> alertConditions){
		//ok value
		MonitorStatusTransitionManager monitorStatusTransitionManager = MonitorCollector.getStatusManager(collectId);
		// Reports OK for a collect whose mon action is off by setting its status manager's
		// acquired-value status; a collect with no status manager is left as is.
		if(monitorStatusTransitionManager != null){
			monitorStatusTransitionManager.setAcquireValueStatus(MonitorStatus.OK);
		}
	}

	/**
	 * 시스템 시작시점에서의 처리 중이던 전송파일들에 대하여 마무리 처리
	 */
	protected void runIncompleteFileCollection(List<String> collectTypeList, List<DeviceMgmtVO> deviceList){
		// Marking the policy reloaded first means the recovery runs at most once, even if it fails
		// part way.
		FailedFileReloadPolicy.getInstance().markReloaded();

		//컬렉션 수행 스케쥴링
		Date monitoringStartTime = new Date();

		//모니터링 설정
		for(DeviceMgmtVO deviceConfiguration : deviceList){
			//장비가 사용불가상태면 다음 장비로 스킵
			if(!deviceConfiguration.getAvail())
				continue;

			// Queried per device and group straight from the database, bypassing the cache.
			List<Map<String, String>> collectList = collectService.selectCollectList(deviceConfiguration.getGroupId(), deviceConfiguration.getDeviceId(), collectTypeList);
			for(Map<String, String> collectInfo : collectList){
				if(String.valueOf(collectInfo.get("avail")).equals("false")) continue;

				Date dtStart = new Date();
				String collectType = collectInfo.get("collect_type");
				String collectName = collectInfo.get("collect_name");
				Integer collectId = NumberUtils.toInt(String.valueOf(collectInfo.get("collect_id")));

				String name = deviceConfiguration.getDeviceName()
						+"/"+ collectType
						+"/"+ collectName
						+"/"+ collectId
						+"-"+ dtStart;

				//진행 중인 수집 이력
				List<FileCollectHistoryVO> ingList = null;

				//FTP 작업은 클라이언트가 종료된 것이기 때문에 I 만 조건으로 처리해도 됨
				if(NristUtil.isFtpOperaionOfNRI(collectType)){
					// FTP-type collects reload every row with status "I"; local-move types also
					// require the "N" flag. If a type matched both checks, the second query would
					// replace the first result.
					ingList = FileCollectHistoryService.instance().selectHistoryList(collectId, "I");
				}

				//로컬 파일이동은 클라이언트가 종료되었으나 child process 가 실행 중인 경우 있으므로 반드시 isCompleted=N 확인
				if(NristUtil.isLinuxMoveOperaionOfNRI(collectType)){
					ingList = FileCollectHistoryService.instance().selectHistoryList(collectId, "I", "N");
				}

				//진행 중인 수집 없어서 다음 수집으로 넘어감
				if(ingList == null || ingList.size() == 0){
					continue;
				}

				// Recovery runs in the main thread, so the scheduling loop starts only after every
				// device is done; status 2 during recovery is reset to 0 in finally on every
				// outcome.
				try {
					//모니커링 상태 설정(중복 수집 방지)
					statusRegistry.updateStatus(deviceConfiguration.getDeviceId(), collectId.toString(),
							collectName, monitoringStartTime, 2);

					collectIncompleteFiles(deviceConfiguration, collectType, collectId, monitoringStartTime, ingList);

				}catch (Exception e){
					logger.error(name +">>"+ e.getMessage(), e);
				}
				finally {
					//모니커링 상태 설정(수집처리 완료)
					statusRegistry.updateStatus(deviceConfiguration.getDeviceId(), String.valueOf(collectId),
							collectName, monitoringStartTime, 0);
				}
			}
		}
	}

	private void collectIncompleteFiles(DeviceMgmtVO deviceConfiguration,  String collectType, Integer collectId,
										Date monitoringDatetime, List<FileCollectHistoryVO> ingList){

		FileCollectionMgmtVO v = collectService.selectFileCollection(collectId);

		if(v == null){
			logger.warn("[File] collectId : "+collectId+" is null!");
			return;
		}

		// One configuration is built and reused for every history row; only target file and date
		// change between rows, and collect is called for each row in turn.
		FileCollectionConfiguration pollingConfiguration = new FileCollectionConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());

		pollingConfiguration.setTarget(v.getTarget());
		pollingConfiguration.setProtocol(v.getProtocol());

		pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
		pollingConfiguration.setAlertConditionList(v.getAlertConditionList());

		//file opt
		pollingConfiguration.setTargetDir(v.getTargetDir());
		pollingConfiguration.setUserId(v.getUserId());
		pollingConfiguration.setPassword(v.getPassword());
		pollingConfiguration.setCompressType(v.getCompressType());
		pollingConfiguration.setCodeset(v.getCodeset());
		pollingConfiguration.setAppRexp(v.getAppRexp());
		pollingConfiguration.setAppRexpCaseInsensitive(v.getAppRexpCaseInsensitive());
		pollingConfiguration.setFileNamePrefix(v.getFileNamePrefix());
		pollingConfiguration.setFileNameMiddle(v.getFileNameMiddle());
		pollingConfiguration.setFileNameSuffix(v.getFileNameSuffix());
		pollingConfiguration.setDateDiff(v.getDateDiff());
		pollingConfiguration.setHourDiff(v.getHourDiff());
		pollingConfiguration.setFileSaveNamePrefix(v.getFileSaveNamePrefix());
		pollingConfiguration.setFileSaveNameMiddle(v.getFileSaveNameMiddle());
		pollingConfiguration.setFileSaveNameSuffix(v.getFileSaveNameSuffix());
		pollingConfiguration.setFileIntervalType(v.getFileIntervalType());
		pollingConfiguration.setFileIntervalDow(v.getFileIntervalDow());
		pollingConfiguration.setFileIntervalDom(v.getFileIntervalDom());
		pollingConfiguration.setFileSizeMax(v.getFileSizeMax());
		pollingConfiguration.setFileSizeMaxType(v.getFileSizeMaxType());
		pollingConfiguration.setFileSizeMin(v.getFileSizeMin());
		pollingConfiguration.setFileSizeMinType(v.getFileSizeMinType());
		pollingConfiguration.setTimeList(v.getTimeList());

		MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
		monitorConfiguration.setDeviceConfiguration(deviceConfiguration);
		monitorConfiguration.setPollingConfiguration(pollingConfiguration);
		monitorConfiguration.setMonitoringDatetime(monitoringDatetime);

		for(FileCollectHistoryVO vo : ingList){
			String targetFile = vo.getFileName();

			// 이력테이블에 기록된 전송파일명이 없는 경우 설정된 날짜로 파일명 해석함
			if(vo.getFileName().isEmpty()){
				// Rows without a file name get one resolved from their target date, and it is
				// written back to history so later reads see it.
				targetFile = resolveTargetFile(v, vo.getTargetDate());
				FileCollectHistoryService.instance().updateFileHistoryTargetFile(collectId, vo.getTargetDate(), targetFile);
			}

			pollingConfiguration.setTargetFile(targetFile);
			pollingConfiguration.setTargetDate(vo.getTargetDate());

			MonitorCollector collect= new MonitorCollector(monitorConfiguration);
			ActionResult result = null;

			try {
				result = collect.collect();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
