/*
 * Quartz job that takes one reading of CPU, memory, total disk, JVM memory and per-disk usage. It
 * writes all but the per-disk value to the log and hands all five to ResourceMonitor.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.utils.system.SystemUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
/**
 * 시스템 자원 사용량 기록 작업 
 */
public class SystemResourceJob  implements InterruptableJob {
	private Logger logger = LogManager.getLogger(SystemResourceJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		
		this.logSystemResources();
		
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {}
	
	protected void logSystemResources() {
	    // Each figure is read once into a local, so the logged line and the recorded usage come
	    // from the same sample.
	    String cpuUsage = SystemUtil.queryCpuUsage();
	    String memUsage = SystemUtil.queryMemoryUsage();
	    String diskTotalUsage = SystemUtil.queryTotalDiskUsage();
	    String jvmMemUsage = SystemUtil.queryRumtimeMemoryUsage();
		String allDisk = SystemUtil.queryAllDiskUsage();
	    
	    logger.info("system resouce info - cpu=" + cpuUsage
	    		+ ", memory=" + memUsage
	    		+ ", diskTotalUsage=" + diskTotalUsage
	    		+ ", jvm-memory=" + jvmMemUsage);
	    // The per-disk string goes only to the monitor, not to the log line, and every value is
	    // passed as the string SystemUtil returned.
	    ResourceMonitor.recordUsage(cpuUsage, memUsage, diskTotalUsage, jvmMemUsage, allDisk);
	}
}
