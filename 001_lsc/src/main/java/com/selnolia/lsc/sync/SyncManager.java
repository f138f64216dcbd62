/*
 * Coordinates pushing local state to the remote side behind PacificApi and checking that both
 * sides agree. Static state holds a sync-triggered flag and the lower time bound for the
 * in-memory-to-file database upsert that scheduleFileDbUpsert runs on a new timer thread. The
 * instance methods send device sync data, DSV data, trace logs and URL contents. Each returns true
 * when the license check fails or there is nothing to send, and false on a failed response.
 * syncDsvData chains them: device sync or count check, then DSV, trace logs and a final count
 * check whose mismatches trigger per-device resends. Several methods serialize on the SyncManager
 * class lock.
 */
package com.selnolia.lsc.sync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.dsv.vo.DsvMgmtVO;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.HostNameUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Synchronization with the Pacific service.
 */
public class SyncManager {
    // logger
    private static final Logger logger = LogManager.getLogger(SyncManager.class);

    /**
     * Starts true, so isSyncTriggered reports true even before either start method is called.
     */
    private static boolean syncTriggered = true;
    /**
     * Lower bound handed to upsertToFileDatabase. It starts at class-load time and is moved
     * forward after each upsert, only while the SqliteMemoryDatabase class lock is held.
     */
    private static Date lastUpdatedTime = new Date();

    private static DsvMgmtService dsvService = new DsvMgmtService();
    private static final TraceLogMgmtService traceLogService = new TraceLogMgmtService();
    private static final SyncDataService syncDataService = new SyncDataService();

    /**
     * Same as startSyncIf(true).
     */
    public static void startSync() {
        syncTriggered = true;
        scheduleFileDbUpsert();
    }

    /**
     * Stores the flag even when it is false, so isSyncTriggered reflects the last call; the upsert
     * is scheduled only for true.
     */
    public static void startSyncIf(boolean triggered) {
        syncTriggered = triggered;
        if (triggered) {
            scheduleFileDbUpsert();
        }
    }

    /**
     * Schedules a one-shot upsert with zero delay on a new Timer, so each call starts its own
     * timer thread. The next lower bound is captured before the upsert starts, so consecutive
     * windows overlap by the time the upsert took rather than leaving a gap. The
     * SqliteMemoryDatabase lock keeps two upserts from overlapping on lastUpdatedTime.
     */
    private static synchronized void scheduleFileDbUpsert() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (SqliteMemoryDatabase.class) {
                    SqliteMemoryDatabase sqliteServer = new SqliteMemoryDatabase();
                    Date newlastUpdatedTime = new Date();
                    sqliteServer.upsertToFileDatabase(lastUpdatedTime);
                    lastUpdatedTime = newlastUpdatedTime;
                }
            }
        };
        Timer timer = new Timer("Timer");
        long delay = 0L;
        timer.schedule(task, delay);
    }

    public static boolean isSyncTriggered() {
        return syncTriggered;
    }
    
    /**
     * fetch local sync data.
     * 
     * @return JSONObject sync data
     */
    private JSONObject fetchLocalSyncData(boolean syncAll) {
        
        try {
            JSONObject vo = SyncDataBuilder.getInstance().buildSyncData(syncAll);
            if (vo != null) {
                return vo;
            }
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * read SyncInfo.
     * 
     * @param req request
     * @return PacificResult
     */
    public PacificResult readSync(HttpServletRequest req) {
        // While holding the class lock, a failed license check returns a localized error response.
        // Otherwise it asks the remote side for syncData from the last stored sync sequence; the
        // response is returned, after logging, whether or not it succeeded.
        synchronized (SyncManager.class) {
            if (!LicenseManager.isServiceAvailable()) {
                PacificResult response = new PacificResult();
                response.setSuccess(false);
                response.setMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.sync.error.msg.license.uninstalled", req.getLocale()));
                return response;
            }
            
            // The last stored sequence is sent as a decimal string, e.g. syncSeq 42 becomes "42".
            int syncSeq = syncDataService.selectLastSyncInfo().syncSeq;
            
            Map<String, String> headerParams = Maps.newHashMap();
            Map<String, String> requestParams = Maps.newHashMap();
            List<String> returnFields = Lists.newArrayList();
            
            requestParams.put("syncSeq", syncSeq + "");
            returnFields.add("syncData");
            
            PacificApi connection = new PacificApi();
            PacificResult response = connection.getLscInfo(headerParams, requestParams, returnFields);
            if (!response.isSuccess()) {
                logger.error("readSync ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
            } else {
                logger.info("readSync ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
            }
            return response;
        }
    }
    
    /**
     * sync DSV.
     * 
     * @param syncAll isSyncAllTarget
     * @return boolean
     */
    public boolean syncDsv(boolean syncAll) {
        // getDsv is called with null. When no record comes back, dsvData stays null; sendDsvData
        // then treats it as nothing to send, while the rest of syncDsvData still runs.
        DsvMgmtVO vo = dsvService.getDsv(null);
        String dsvData = null;
        if (vo != null) {
            dsvData = vo.getData();
        }
        return syncDsvData(dsvData, syncAll);
    }
    
    /**
     * sync DSV.
     * 
     * @param dsvData dsv data
     * @return boolean
     */
    public boolean syncDsvData(String dsvData, boolean syncAll) {
        // The device sync is always attempted first. The count check runs only if it fails, and
        // the method gives up only when both fail; a failed push followed by a passing count check
        // still goes on to DSV.
        if (!syncAllData(syncAll) && !verifySyncCounts()) {
            return false;
        }
        if (!sendDsvData(dsvData)) {
            return false;
        }
        // The trace-log result and the second count check's result are both ignored, so once the
        // DSV send succeeds the method returns true; that last check resends any device whose
        // counts still differ.
        syncTraceLog();
        verifySyncCounts();
        return true;
    }
    
    /**
     * All data sync.
     * 
     * @param syncAll boolean
     * @return boolean
     */
    protected boolean syncAllData(boolean syncAll) {
        // Passes a null device id to sendSyncInfo, unlike correctSyncInfo, which passes one device
        // id.
        return sendSyncInfo(null, syncAll);
    }
    
    /**
     * Send sync info.
     * 
     * @param syncAll boolean
     * @return boolean
     */
    protected boolean sendSyncInfo(String deviceId/*device_info_local_id*/, boolean syncAll) {
        // Holds the class lock for the whole build and send, so it cannot overlap readSync,
        // sendForceSync or syncTraceLog. A failed license check or null data counts as success
        // because nothing was sent.
        synchronized (SyncManager.class) {
            if (!LicenseManager.isServiceAvailable()) {
                return true;
            }
            
            try {
                // Captured before the request, so the stored sync date marks when this push began
                // rather than when the server answered.
                String syncDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                
                JSONObject data = SyncDataBuilder.getInstance().buildDeviceSyncData(deviceId, syncAll);
                
                if (data == null) {
                    return true;
                }
                
                // toLong gives 0 for a missing or non-numeric value: a missing syncSeq becomes the
                // string "null" and then 0, and that 0 is stored on success.
                Long serverSyncSeq = NumberUtils.toLong(String.valueOf(data.get("syncSeq")));
                
                //Header
                Map<String, String> headerParams = Maps.newHashMap();
                
                // Headers identify this host to the remote side by name, address and MAC.
                headerParams.put("hostname", HostNameUtil.getHostName());
                headerParams.put("ipaddress", HostNameUtil.getHostAddress());
                headerParams.put("mac", HostNameUtil.getMacAddress());
                
                //Body
                Map<String, String> requestParams = Maps.newHashMap();
                
                requestParams.put("updateInfo", data.toJSONString());
                
                List<String> returnFields = Lists.newArrayList();
                returnFields.add("status");
                returnFields.add("message");
                returnFields.add("startTime");
                returnFields.add("endTime");
                
                PacificApi connection = new PacificApi();
                // Read timeout of 300000 ms; no connect timeout is set here.
                connection.setReadTimeout(300000);// 5 min
                PacificResult response = connection.setLscInfo(headerParams, requestParams, returnFields);
                if (!response.isSuccess()) {
                    logger.error("sync ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    return false;
                    
                } else {
                    logger.info("sync ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    
                    logger.debug("pacific stime : " + response.getField("startTime") + ", etime : " + response.getField("endTime"));
                    
                    // Update SyncInfo
                    syncDataService.updateLastSyncDate(serverSyncSeq, syncDate);
                    
                    return true;
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
                return false;
            }
        }
    }
    
    /**
     * Send forceSync.
     *
     * @param syncKey String
     * @return boolean
     */
    public boolean sendForceSync(String syncKey) {
        // Builds a payload with a null device id and syncAll true, replaces its syncSeq with the
        // caller's key and sends it the way sendSyncInfo does. Unlike that method, it stores
        // nothing locally on success.
        synchronized (SyncManager.class) {
            if (!LicenseManager.isServiceAvailable()) {
                return true;
            }
            
            try {
                JSONObject data = SyncDataBuilder.getInstance().buildDeviceSyncData(null, true);
                
                if (data == null) {
                    return true;
                }
                
                // Overwrites whatever syncSeq the builder set, so the remote side sees the
                // caller's key instead.
                data.put("syncSeq", syncKey);
                
                //Header
                Map<String, String> headerParams = Maps.newHashMap();
                
                headerParams.put("hostname", HostNameUtil.getHostName());
                headerParams.put("ipaddress", HostNameUtil.getHostAddress());
                headerParams.put("mac", HostNameUtil.getMacAddress());
                
                //Body
                Map<String, String> requestParams = Maps.newHashMap();
                
                requestParams.put("updateInfo", data.toJSONString());
                
                List<String> returnFields = Lists.newArrayList();
                returnFields.add("status");
                returnFields.add("message");
                returnFields.add("startTime");
                returnFields.add("endTime");
                
                PacificApi connection = new PacificApi();
                connection.setReadTimeout(300000);// 5 min
                PacificResult response = connection.setLscInfo(headerParams, requestParams, returnFields);
                if (!response.isSuccess()) {
                    logger.error("f-sync ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    return false;
                    
                } else {
                    logger.info("f-sync ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    
                    logger.debug("pacific stime : " + response.getField("startTime") + ", etime : " + response.getField("endTime"));
                    
                    return true;
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
                return false;
            }
        }
    }
    
    /**
     * Send DSV data.
     * 
     * @param dsvData String
     * @return boolean
     */
    public boolean sendDsvData(String dsvData) {
        // Runs without the class lock. Null or empty DSV data is treated as success and no request
        // is made. The connect timeout is 60 s and the read timeout 30 s.
        if (!LicenseManager.isServiceAvailable()) {
            return true;
        }
        
        if (StringUtils.isEmpty(dsvData)) {
            return true;
        }
        
        //headers
        Map<String, String> headerParams = Maps.newHashMap();
        
        //request body
        Map<String, String> requestParams = Maps.newHashMap();
        requestParams.put("dsvData", dsvData);
        
        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(30000);
        PacificResult response = connection.syncDsvData(headerParams, requestParams);
        
        if (!response.isSuccess()) {
            logger.error("sendSyncDsvData ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
        }
        
        return response.isSuccess();
    }
    
    /***
     * Sync Trace Log
     * 
     * @return boolean
     */
    public boolean syncTraceLog() {
        // Sends the rows from selectDeviceTraceLogBySend as a JSON array built by Gson. Only after
        // a successful response is each listed device passed to updateDeviceTraceLog. If an update
        // throws after the send succeeded, the method returns false even though the remote side
        // accepted the data.
        synchronized (SyncManager.class) {
            if (!LicenseManager.isServiceAvailable()) {
                return true;
            }
            
            try {
                List<Map<String, String>> traceList = traceLogService.selectDeviceTraceLogBySend();
                if (traceList == null || traceList.size() == 0) {
                    return true;
                }
                
                //Header
                Map<String, String> headerParams = Maps.newHashMap();
                
                headerParams.put("hostname", HostNameUtil.getHostName());
                headerParams.put("ipaddress", HostNameUtil.getHostAddress());
                headerParams.put("mac", HostNameUtil.getMacAddress());
                
                //Body
                Map<String, String> requestParams = Maps.newHashMap();
                
                requestParams.put("traceInfo", new Gson().toJson(traceList));
                
                List<String> returnFields = Lists.newArrayList();
                returnFields.add("status");
                returnFields.add("message");
                returnFields.add("startTime");
                returnFields.add("endTime");
                
                PacificApi connection = new PacificApi();
                connection.setReadTimeout(300000);// 5 min
                PacificResult response = connection.setTraceInfo(headerParams, requestParams, returnFields);
                if (!response.isSuccess()) {
                    logger.error("sync trace ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    return false;
                    
                } else {
                    logger.info("sync trace ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    if (traceList != null && traceList.size() > 0) {
                        for (Map<String, String> map : traceList) {
                            // One update per row, so a device listed in several rows is updated
                            // several times. A missing device_id becomes the string "null" through
                            // String.valueOf.
                            traceLogService.updateDeviceTraceLog( String.valueOf(map.get("device_id")));
                        }
                        return true;
                    }
                    return true;
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
                return false;
            }
        }
    }
    
    /**
     * Synchronize URL contents.
     * 
     * @param syncAll boolean
     * @return boolean
     */
    public boolean syncUrlContents(boolean syncAll) {
        // Runs without the class lock. The URL contents sync date is captured before the payload
        // is built and stored only on success. A failed license check or a null payload returns
        // true without any request.
        if (!LicenseManager.isServiceAvailable()) {
            return true;
        }
        
        //headers
        Map<String, String> headerParams = Maps.newHashMap();
        
        //request body
        Map<String, String> requestParams = Maps.newHashMap();
        
        String syncDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        
        // fetch local sync data
        JSONObject data = fetchLocalSyncData(syncAll);
        if (data == null) {
            return true;
        }
        requestParams.put("urlContents", data.toJSONString());
        
        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(60000);
        // Connect timeout 60000 ms and read timeout 180000 ms, three minutes.
        connection.setReadTimeout(180000);
        PacificResult response = connection.syncContents(headerParams, requestParams);
        if (!response.isSuccess()) {
            logger.error("syncUrlContents ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
        } else {
            logger.info("syncUrlContents ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
            
            // Update last sync date of URL contents
            syncDataService.updateUrlContentsDate(syncDate);
        }
        
        return response.isSuccess();
    }
    
    /**
     * Verify sync counts of data
     * 
     * @return boolean
     */
    public boolean verifySyncCounts() {
        
        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(180000);
        
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        
        // Empty header and request maps; the counts come back in the devSettingStat field as a
        // JSON array string.
        PacificResult response = connection.getLscInfoV19(headerParams, requestParams);
        if (!response.isSuccess()) {
            logger.error("getSyncLscInfo ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
            return false;
        } else {
            logger.info("getSyncLscInfo ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
            
            String devSettingStatStr = response.getField("devSettingStat");
            
            logger.info("remote info -> " + devSettingStatStr);
            
            JSONParser parser = new JSONParser();
            
            try {
                Map<String, Integer> devCountMap = Maps.newHashMap();
                
                // A devSettingStat that does not parse as a JSON array ends in the catch below and
                // a false result.
                JSONArray devSettings = (JSONArray) parser.parse(devSettingStatStr);
                for (Object o : devSettings) {
                    JSONObject dev = (JSONObject) o;
                    
                    String sumType = String.valueOf(dev.get("sum_type"));
                    String deleteFlg = String.valueOf(dev.get("delete_flg"));
                    String deviceId = String.valueOf(dev.get("device_info_local_id"));
                    
                    // Example: sum_type "1", delete_flg "0" and device id "17" give the key
                    // "10:17". A missing field contributes "null".
                    String key = sumType + deleteFlg + ":" + deviceId;
                    
                    // A missing or non-numeric count throws NumberFormatException, which the catch
                    // turns into false.
                    int collectParamCount = Integer.valueOf(String.valueOf(dev.get("count")));
                    
                    // A later row with the same key overwrites the earlier count.
                    devCountMap.put(key, collectParamCount);
                }
                
                Set<String> needToCorrectDeviceId = Sets.newHashSet();
                
                Map<String, Integer> localDevCountMap = SyncDataBuilder.getInstance().countCollectParamsByDevice();
                for (Map.Entry<String, Integer> m : localDevCountMap.entrySet()) {
                    String key = m.getKey();
                    
                    // Takes the segment after the first colon as the device id, matching the
                    // remote key shape built above.
                    String deviceId = key.split(":")[1];
                    
                    Integer localDevCollectCount = m.getValue();
                    
                    if (devCountMap.containsKey(key)) {
                        Integer syncCollectParamCount = devCountMap.get(key);
                        // Objects.equals compares the Integer objects without unboxing, so a null
                        // local count differs from any remote count.
                        if (!Objects.equals(localDevCollectCount, syncCollectParamCount)) {
                            needToCorrectDeviceId.add(deviceId);
                        }
                    } else {
                        needToCorrectDeviceId.add(deviceId);
                    }
                }
                
                // A set, so a device is resent only once even when several of its keys mismatch.
                for (String deviceId : needToCorrectDeviceId) {
                    correctSyncInfo(deviceId);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Resends one device with syncAll true and ignores the result. sendSyncInfo takes the class
     * lock, so each resend waits for any locked sync already in progress.
     */
    protected void correctSyncInfo(String deviceId) {
        logger.info("correct sync info -> device : " + deviceId);
        sendSyncInfo(deviceId, true);
    }
}
