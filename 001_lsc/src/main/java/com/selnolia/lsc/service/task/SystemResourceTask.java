/*
 * Timer-driven job that samples CPU, memory, total disk, JVM memory and per-disk usage through
 * SystemUtil. It logs all but the per-disk figure and hands the five strings to
 * ResourceMonitor.recordUsage.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.utils.system.SystemUtil;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemResourceTask extends TimerTask {
    
    // logger
    private Logger logger = LogManager.getLogger(SystemResourceTask.class);
    
    public SystemResourceTask() {}
    
    
    public void run() {
        
        try {
            String cpuUsage = SystemUtil.queryCpuUsage();
            String memUsage = SystemUtil.queryMemoryUsage();
            String diskTotalUsage = SystemUtil.queryTotalDiskUsage();
            String jvmMemUsage = SystemUtil.queryRumtimeMemoryUsage();
            String allDisk = SystemUtil.queryAllDiskUsage();
            
            logger.info("system resouce info - cpu=" + cpuUsage + ", memory=" + memUsage + ", diskTotalUsage=" + diskTotalUsage + ", jvm-memory="
                    + jvmMemUsage);
            
            ResourceMonitor.recordUsage(cpuUsage, memUsage, diskTotalUsage, jvmMemUsage, allDisk);
            
        } catch (Exception e) {
            // A failure while sampling or recording is logged and that sample is dropped. The
            // exception does not escape run, so the Timer thread keeps running this task on later
            // ticks.
            logger.error(e.getMessage(), e);
        }
    }
}
