/*
 * Quartz job that traceroutes every available device at most once per configured interval and
 * stores each output in the trace log. execute gates runs with the static lastTraceTime, which all
 * instances share. The first execution in the process always traces, and later ones trace only
 * after trace_interval hours have passed. runTraceRoute chooses a trace method per device by
 * platform and settings, stores each non-empty result, and then starts a sync.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceAssistClient;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.https.RestClient;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.util.Date;
import java.util.List;

import welririx.Pinger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
public class TraceRouteJob implements InterruptableJob
{
	private Logger logger = LogManager.getLogger(TraceRouteJob.class);

	/**
	 * Static so the timestamp survives across job executions in the process; after a restart it is
	 * null again and the first run traces at once.
	 */
	private static Date lastTraceTime = null;
	private TraceLogMgmtService traceLogMgmtService;
	private EnvironmentMgmtService environmentMgmtService;
	/**
	 * These defaults are overwritten at the start of every runTraceRoute from trace_count (default
	 * 30) and trace_timeout.
	 */
	private int maxHops = 24;
	private int timeoutSeconds = 3;
	private RestClient httpHelper;

	public TraceRouteJob()
	{
		this.traceLogMgmtService = new TraceLogMgmtService();
		this.environmentMgmtService = new EnvironmentMgmtService();
		this.httpHelper = new RestClient();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		Thread.currentThread().setName(this.getClass().getSimpleName());
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		boolean isTriggered = false;

		if (TraceRouteJob.lastTraceTime == null)
		{
			// The time is recorded before tracing, so the interval runs from the start of the
			// previous trace.
			TraceRouteJob.lastTraceTime = new Date();

			isTriggered = true;
		}
		else
		{
			int trace_interval = this.environmentMgmtService.getInteger("trace_interval", 24);
			Date currentDate = new Date();
			// Integer division truncates: 23 h 59 min gives 23, so with trace_interval 24 no trace
			// runs until a full 24 h has passed, checked only when the job fires.
			long elapseHour = (currentDate.getTime() - TraceRouteJob.lastTraceTime.getTime()) / 1000 / 60 / 60;

			if (elapseHour >= trace_interval)
			{
				TraceRouteJob.lastTraceTime = new Date();

				isTriggered = true;
			}
		}

		if (isTriggered)
		{
			this.runTraceRoute();
		}

		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException
	{

	}

	protected void runTraceRoute()
	{
		this.maxHops = this.environmentMgmtService.getInteger("trace_count", 30);
		this.timeoutSeconds = this.environmentMgmtService.getInteger("trace_timeout", 3);
		// Milliseconds are needed only for Pinger; the other trace paths take seconds.
		int timeoutMs = this.timeoutSeconds * 1000;

		logger.info("Trace start...");

		TraceRouteRunner tracer = new TraceRouteRunner();
		GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
		// The device list is capped by max_device_count (default 1000).
		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);

		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);

		for (DeviceMgmtVO dev : deviceList)
		{
			// available device
			if (!dev.getAvail())
			{
				continue;
			}

			String traceLog = "";

			// On Windows the assist component is preferred, then Pinger when WMI is enabled, then
			// TraceRouteRunner; other platforms always use TraceRouteRunner. Argument order
			// differs by method: timeout before hops for the assist client and Pinger, hops before
			// timeout for traceRoute.
			if (Platform.WINDOWS)
			{
				if (AssistService.getInstance().isComponentEnabled(AssistService.Component.TRACE))
				{
					TraceAssistClient traceUtil = new TraceAssistClient();

					traceLog = traceUtil.requestTraceFromAssist(dev.getDeviceIp(), this.timeoutSeconds, this.maxHops);
				}
				else if (WmiSettings.enabled)
				{
					traceLog = Pinger.TracerouteToFormattedString(dev.getDeviceIp(), timeoutMs, this.maxHops);
				}
				else
				{
					traceLog = tracer.traceRoute(dev.getDeviceIp(), this.maxHops, this.timeoutSeconds);
				}
			}
			else
			{
				traceLog = tracer.traceRoute(dev.getDeviceIp(), this.maxHops, this.timeoutSeconds);
			}

			// A null or empty trace is logged and nothing is stored for that device.
			if (StringUtils.isEmpty(traceLog))
			{
				logger.error("Trace fail. dev=" + dev.getDeviceName() + ", ip=" + dev.getDeviceIp());
				continue;
			}

			logger.info("Trace device - [" + dev.getDeviceName() + "]");

			// The new log is inserted before deleteDeviceTraceLog is called for the same device.
			this.traceLogMgmtService.insertDeviceTraceLog(dev, traceLog);

			this.traceLogMgmtService.deleteDeviceTraceLog(dev, 1);
		}

		// Sync starts once after the whole loop, even if no device produced a trace.
		SyncManager.startSync();

		logger.info("Trace end.");
	}

}
