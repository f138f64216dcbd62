/*
 * A Quartz job that reports this node's status to the Pacific API and adopts a heartbeat interval
 * sent back in the reply. Header values describe the host, the build, the device and collect
 * counts and the license key. Request values are the newest resource-usage sample from
 * ResourceMonitor, or zero placeholders when no sample exists yet. A failed reply resets
 * AuthManager's authentication state. A successful reply whose message is a number of at least 60
 * that differs from the interval stored in SharedDataStore replaces the stored value and restarts
 * the service engine.
 */
package com.selnolia.lsc.service.job;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.service.ServiceEngineFactory;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.system.HostNameUtil;
import com.selnolia.lsc.utils.system.SystemUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
public class HeartbeatJob implements InterruptableJob {

  /**
   * ロガー
   */
  private Logger logger = LogManager.getLogger(HeartbeatJob.class);

  /**
   * GroupDeviceMgmtService
   */
  private GroupDeviceMgmtService groupDeviceService = null;

  /**
   * CollectMgmtService
   */
  private CollectMgmtService collectService = null;

  /**
   * Constructor
   */
  public HeartbeatJob() {
    // Both services are created once per job instance and reused by every sendHeartbeat call on
    // that instance.
    this.groupDeviceService = new GroupDeviceMgmtService();
    this.collectService = new CollectMgmtService();
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    Thread.currentThread().setName(this.getClass().getSimpleName());
    logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
    sendHeartbeat();
    logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
    Thread.currentThread().setName("job-idle..");
  }

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    // do nothing.
  }

  /**
   * ハートビートを送信する。
   */
  protected void sendHeartbeat() {

    //
    // ヘッダを作成する。
    //
    Map<String, String> headerParams = Maps.newHashMap();
    headerParams.put("hostname", HostNameUtil.getHostName());
    headerParams.put("ipaddress", HostNameUtil.getHostAddress());
    headerParams.put("mac", HostNameUtil.getMacAddress());
    headerParams.put("os", System.getProperty("os.name"));
    headerParams.put("build", SystemUtil.getLscBuildVersion());
    // Counts are sent as decimal strings because every header value is a String.
    headerParams.put("device_cnt", String.valueOf(this.groupDeviceService.selectDeviceListCount()));
    headerParams.put("collect_cnt", String.valueOf(this.collectService.selectCollectCount(null, null)));
    headerParams.put("lic_key", LicenseLoader.readLscLicense());

    //
    // リクエストパラメータを作成する。
    //
    Map<String, String> requestParams = Maps.newHashMap();
    // Only the last history entry is sent, so the API receives the most recent sample. With an
    // empty history the request still carries the date, cpu, mem and disk keys, with the current
    // timestamp and zeros.
    if (ResourceMonitor.getResourceHistory().size() > 0) {
      Map<String,String> usage = ResourceMonitor.getResourceHistory().get(ResourceMonitor.getResourceHistory().size() - 1);
      requestParams.putAll(usage);
    } else {
      Map<String,String> usage = Maps.newHashMap();
      usage.put("date", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
      usage.put("cpu", "0.0");
      usage.put("mem", "0.0");
      usage.put("disk", "0.0");
      requestParams.putAll(usage);
    }

    //
    // Pacific-APIと通信する。
    //
    PacificApi connection = new PacificApi();
    PacificResult response = connection.requestHeartbeat(headerParams, requestParams);

    // A failed reply never changes the interval; it only resets authentication and logs the
    // response code and message.
    if (!response.isSuccess()) {
      // 認証状態リセット
      AuthManager.getInstance().reset();
      logger.error("heartbeat ng. " + "responseCode=" + response.getResponseCode()
        + ", message=" + response.getMessage()
        + "," + DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
    } else {
      logger.info("heartbeat ok. " + "responseCode=" + response.getResponseCode()
          + ", message=" + response.getMessage()
          + "," + DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

      // 応答メッセージは新しいハートビート間隔(秒)
      String rtnMsg = response.getMessage();
      // The message is read as whole seconds. Example: "120" with 60 stored saves 120 and restarts
      // the engine; "30" is below the 60-second floor and is ignored; "60" with 60 already stored
      // does nothing.
      if (!rtnMsg.isEmpty()) {
        int nowInterval = Integer.parseInt(rtnMsg);
        if (nowInterval >= 60) {
          int interval = getHeartbeatInterval();
          if (nowInterval != interval) {
            //
            // ハートビート間隔更新
            //
            SharedDataStore.put("heartBeatInterval", Integer.valueOf(nowInterval));
            // Engine再起動
            ServiceEngineFactory.getEngine().restart();
          }
        }
      }
    }
  }

  /**
   * Returns the stored interval, or 60 when the lookup throws. This covers a null stored value,
   * where unboxing fails, and a non-Integer value, where the cast fails; either error is logged.
   */
  private Integer getHeartbeatInterval() {
    int interval = 60;
    try {
      interval = (Integer)SharedDataStore.get("heartBeatInterval");
    } catch (Exception e1) {
      logger.error(e1.getMessage(), e1);
    }
    return interval;
  }
}
