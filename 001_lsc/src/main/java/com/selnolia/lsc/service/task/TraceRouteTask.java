/*
 * A timer task that on each run rereads the trace interval, hop count and timeout from the
 * environment. Once at least trace_interval whole hours have passed since the last submission, it
 * hands TraceWorker to a single-thread executor. The worker traceroutes every available device,
 * stores and prunes each device's trace log, and then starts a sync.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TraceRouteTask extends TimerTask {
    private Logger logger = LogManager.getLogger(TraceRouteTask.class);

    /**
     * Starts at construction, so the first trace comes only after a full interval (24 hours by
     * default).
     */
    private Date lastRunTime = new Date();
    /**
     * One thread and a one-slot queue with DiscardPolicy: while one trace runs and another waits,
     * any further submission is dropped without an error.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
	    new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Overwritten on every run from trace_count (default 30); this 24 is used only if the worker
     * runs before any run.
     */
    private int traceCount = 24;
    private int traceTimeout = 3;
    private TraceWorker traceWorker = new TraceWorker();

    class TraceWorker implements Runnable {
	private TraceLogMgmtService traceLogService = new TraceLogMgmtService();

	@Override
	public void run() {
	    logger.info("Trace start...");

	    TraceRouteRunner tracer = new TraceRouteRunner();

	    GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();

	    int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
	    List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);
	    for (DeviceMgmtVO dev : deviceList) {
		// Unavailable devices are skipped, so they get no new trace log.
		if (dev.getAvail() == false)
		    continue;

		logger.info("Trace device - [" + dev.getDeviceName() + "]");

		String log = tracer.traceRoute(dev.getDeviceIp(), traceCount, traceTimeout);

		traceLogService.insertDeviceTraceLog(dev, log);
		traceLogService.deleteDeviceTraceLog(dev, 1);
	    }
	    SyncManager.startSync();

	    logger.info("Trace end.");
	}
    }

    @Override
    public void run() {
	Thread.currentThread().setName(this.getClass().getSimpleName());

	Date currentDate = new Date();
	EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	int trace_interval = envMgmtService.getInteger("trace_interval", 24);
	traceCount = envMgmtService.getInteger("trace_count", 30);
	traceTimeout = envMgmtService.getInteger("trace_timeout", 3);

	// Whole hours are truncated, so 23 hours 59 minutes counts as 23 and does not reach the
	// default 24.
	long elapseHour = ((currentDate.getTime() - lastRunTime.getTime()) / 1000) / 60 / 60;
	if (elapseHour >= trace_interval) {
	    // Updated at submission time, even when the executor discards the task.
	    lastRunTime = currentDate;
	    executor.execute(traceWorker);
	}
    }
}
