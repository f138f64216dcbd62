/*
 * Sends one heartbeat to the Pacific API each time the timer fires. It gathers host identity,
 * device and collect counts and the license key as header values, adds the latest resource usage
 * sample as request values, and posts both through PacificApi.requestHeartbeat. A failed response
 * resets the shared AuthManager state. A successful one may carry a new interval, which is stored
 * in SharedDataStore before the heartbeat timer is restarted through TimerServiceEngine.
 */
package com.selnolia.lsc.service.task;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.service.TimerServiceEngine;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.system.HostNameUtil;
import com.selnolia.lsc.utils.system.SystemUtil;

import java.util.Map;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeartbeatTask extends TimerTask {

    private Logger logger = LogManager.getLogger(HeartbeatTask.class);

    private GroupDeviceMgmtService groupDeviceService = new GroupDeviceMgmtService();
    private CollectMgmtService collectService = new CollectMgmtService();

    @Override
    public void run() {

        // Renames the timer thread to HeartbeatTask so that log lines from this run can be told
        // apart from other tasks.
        Thread.currentThread().setName(getClass().getSimpleName());

        Map<String, String> headerParams = Maps.newHashMap();
        headerParams.put("hostname", HostNameUtil.getHostName());
        headerParams.put("ipaddress", HostNameUtil.getHostAddress());
        headerParams.put("mac", HostNameUtil.getMacAddress());
        headerParams.put("os", System.getProperty("os.name"));
        headerParams.put("build", SystemUtil.getLscBuildVersion());
        // Counts are sent as decimal strings; concatenating with an empty string converts the
        // numeric results.
        headerParams.put("device_cnt", "" + groupDeviceService.selectDeviceListCount());
        headerParams.put("collect_cnt", "" + collectService.selectCollectCount(null, null));
        headerParams.put("lic_key", LicenseLoader.readLscLicense());

        Map<String, String> requestParams = Maps.newHashMap();
        // The last entry of the resource history is used as the current sample. When none has been
        // recorded yet, the current time is sent with cpu, mem and disk set to zero.
        if (ResourceMonitor.getResourceHistory().size() > 0) {
            Map<String, String> usage = ResourceMonitor.getResourceHistory().get(ResourceMonitor.getResourceHistory().size() - 1);
            requestParams.putAll(usage);
        } else {
            Map<String, String> usage = Maps.newHashMap();
            usage.put("date", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            usage.put("cpu", "0.0");
            usage.put("mem", "0.0");
            usage.put("disk", "0.0");
            requestParams.putAll(usage);
        }

        PacificApi connection = new PacificApi();
        PacificResult response = connection.requestHeartbeat(headerParams, requestParams);
        if (!response.isSuccess()) {

            // Any non-success response clears the shared authentication state before the error is
            // logged.
            AuthManager.getInstance().reset();

            logger.error("heartbeat ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage() + ","
                    + DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        } else {
            logger.info("heartbeat ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage() + ","
                    + DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

            // The response message carries the new heartbeat interval
            String rtnMsg = response.getMessage();
            if (rtnMsg != null && !rtnMsg.isEmpty()) {
                int interval;
                try {
                    // A message that is not an integer leaves the current interval in place; the
                    // return only ends this run.
                    interval = Integer.parseInt(rtnMsg);
                } catch (NumberFormatException e) {
                    logger.warn("heartbeat interval is not a number. message=" + rtnMsg);
                    return;
                }
                // Values under 60 are ignored. A message of 30 changes nothing, while 120 is
                // stored under heartBeatInterval and the heartbeat is restarted.
                if (interval >= 60) {
                    SharedDataStore.put("heartBeatInterval", interval);
                    TimerServiceEngine.getInstance().restartHeartbeat();
                }
            }
        }
    }
}
