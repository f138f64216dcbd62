/*
 * Keeps the latest collected log per collect id for status queries. Entries of type SYS and MQT
 * are held in a process-wide map, and all others in an in-memory SQLite database reached through
 * MyBatis statements. A single lazily created instance sets up the database once, and callers
 * share the static map and client. Writes go through insertCollectLog and deleteCache, while
 * readers look in the map first and fall back to the database. Device-level views scan a list of
 * collect rows and fetch each collect's last log, then either pick the most severe status or sum
 * traffic values.
 */
package com.selnolia.lsc.db.log.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletContext;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogStatusCache {
	private static final Logger logger= LogManager.getLogger(LogStatusCache.class);
	
	/**
	 * Guards the one-time setup of the shared client and tables; it is read and written only
	 * inside the class lock.
	 */
	private static Boolean init = false;
	
	private static LogStatusCache instance = null;
	
	private final String mybatisResource = "com/selnolia/lsc/db/log/sqlmap/cache_config.xml";
	
	private volatile static SqlMapClient sqlMapClient = null;
	// SYS and MQT logs are kept only in memory instead of the sqlite cache
	private static ConcurrentMap<Integer, LogDataManagementService.BufferedLogEntry> lightCache = Maps.newConcurrentMap();
	
	/**
	 * Lazily creates the single instance; the method lock keeps two threads from building it at
	 * once.
	 */
	public synchronized static LogStatusCache instance() {
		if(instance == null) {
			instance = new LogStatusCache();
		}
		
		return instance;
	}
	
	private LogStatusCache() {
		synchronized(LogStatusCache.class) {
			if(init == false) {
				Properties properties = new Properties();
				// The memory-mode, shared-cache URL names an in-memory database that the
				// connections opened by this client share, so tables created here are visible to
				// later sessions.
				properties.put("jdbc.url", "jdbc:sqlite:file:logStatus?mode=memory&cache=shared");
				sqlMapClient = new SqlMapClient(mybatisResource, properties);
				
				try(SqlSession session = getSession()) {
					initTables(session.getConnection());
				}
				
				init = true;
			}
		}
	}
	
	private SqlSession getSession() {
		return sqlMapClient.getSqlSession();
	}
	
    /**
     * Runs the SQL script found under the web application's real root path. With no servlet
     * context the script is skipped and no tables are created, so later statements fail and are
     * only logged.
     */
    private void initTables(Connection conn) {
		ServletContext ctx = ApplicationUtil.getServletContext();

		if(ctx != null) {
			String sqlFile = null;
			String template = "/WEB-INF/config/logc.sql";
			String repoPath = null;
			repoPath = ctx.getRealPath("/");
			sqlFile = repoPath + template;
			SqlScriptRunner.runSqlFile(conn, sqlFile);
		}
    }
    
    public List<CacheItem> selectCollectLastLogList(Integer collectId, int limit) {

    	List<CacheItem> logList = selectLastLogList(collectId, limit);
    	return logList;
    }

    /**
     * Returns the latest entry for a collect: the light map wins, otherwise the newest database
     * row via a limit of 1, and null when neither has one.
     */
    public CacheItem selectCollectLastLog(Integer collectId) {
    	CacheItem cache = selectLastLogInfoLightCache(collectId);
    	
    	if(cache == null) {
	    	List<CacheItem> list = selectLastLogList(collectId, 1);
	    	
	    	if(list != null && list.size() > 0) {
	    		return list.get(0);
	    	}
	    	else {
	    		return null;
	    	}
    	}
    	else {
    		return cache;
    	}
    }
    
    /**
     * Only SYS checks the light map directly; any other type falls through to the one-argument
     * lookup, which also checks the map before the database. A null collectType throws.
     */
    public CacheItem selectCollectLastLog(Integer collectId,
    		String collectType) {
    	CacheItem cacheItem = null;
    	
    	if(collectType.equalsIgnoreCase("SYS")) {
    		cacheItem = selectLastLogInfoLightCache(collectId);
    	}
    	
    	if(cacheItem == null) {
    		return selectCollectLastLog(collectId);
    	}
    	else {
	    	return cacheItem;
    	}
    }
    
    /**
     * A null collectType throws before either branch. Synchronized with deleteCache: the shared
     * cache lets one connection write at a time and fails the other at once.
     */
    public synchronized void insertCollectLog(LogDataManagementService.BufferedLogEntry entry) {
    	if(entry.collectType.equalsIgnoreCase("SYS") ||
    	   entry.collectType.equalsIgnoreCase("MQT")) {
    		// Each put replaces the previous entry for that collect id, so the map holds only the
    		// most recent log.
    		lightCache.put(entry.collectId, entry);
    	}
    	else {
	    	try(SqlSession session = sqlMapClient.getSqlSession(false)) {
	    		Map<String, Object> param = null;
	    
	    		param = Maps.newHashMap();
	    		param.put("collectId", entry.collectId);
	    		param.put("limit", 2); //2개까지만 보관
	    		// Old rows are pruned before the new one is inserted, and both are committed
	    		// together. Any exception is logged by message only, and the entry is lost without
	    		// a rethrow.
	    		session.delete("cache.sql.deleteOldCache", param);
	    	
	    		param = Maps.newHashMap();
	    		param.put("collectId", entry.collectId);
	    		param.put("target", entry.target);
	    		param.put("deviceName", entry.deviceName);
	    		param.put("deviceIp", entry.deviceIp);
	    		param.put("collectName", entry.collectName);
	    		param.put("dataCount", entry.colCount);
	    		param.put("dataSize", entry.colDataSize);
	    		param.put("logDate", entry.logDate);
	    		param.put("logSec", entry.logSec);
	    		param.put("logData", entry.logData);
	    		param.put("observeVal", entry.observeVal);
	    		param.put("observeVal2", entry.observeVal2);
	    		param.put("observeVal3", entry.observeVal3);
	    		param.put("warnMsg", entry.warnMsg);
	    		param.put("analysisCond", entry.analysisCond);
	    		param.put("count", entry.logCount);
	    		param.put("logStatus", entry.status.getValue());
	    		
	    		session.insert("cache.sql.insertCache", param);
	    		session.commit();
	    	}
	    	catch(Exception ex) {
	    		logger.error(ex.getMessage());
	    	}
    	}
    }
    
    /**
     * Shares the instance lock with the writers, so a read never runs while an insert or delete
     * holds the database. On failure an empty list, not null, is returned.
     */
    protected synchronized List<CacheItem> selectLastLogList(Integer collectId, int limit) {
    	List<CacheItem> logList = Lists.newArrayList();
    	try(SqlSession session = sqlMapClient.getSqlSession()) {
    		Map<String, Object> param = null;

    		param = Maps.newHashMap();
    		param.put("collectId", collectId);
    		param.put("limit", limit);
        
    		logList = session.selectList("cache.sql.selectLastLogList", param);
    	}
    	catch(Exception ex) {
    		logger.error(ex.getMessage());
    	}
    	
    	return logList;	
    }

    /**
     * Picks one log to represent a device, by severity. Only rows whose device_id matches, whose
     * avail is not "false" and whose mon_action is not "0" count. Missing keys become the string
     * "null", and an unparseable collect_id becomes 0.
     */
    public CacheItem selectLastDeviceStatus(Integer deviceId, List<Map<String, String>> colList) {
    	CacheItem deviceLog = null;

    	for(Map<String, String> col : colList) {
    		if(String.valueOf(col.get("device_id")).equals(deviceId+"") == false)
    			continue;
    		
    		if(String.valueOf(col.get("avail")).equals("false"))
    			continue;

    		if(String.valueOf(col.get("mon_action")).equals("0") == false) {
    			String collectId = String.valueOf(col.get("collect_id"));
        		CacheItem lastLog = selectCollectLastLog(NumberUtils.toInt(collectId));
        		
        		if(lastLog == null) continue;

        		MonitorStatus curStatus = MonitorStatus.fromInteger(lastLog.getLogStatus());

        		// FAIL ends the scan at once. Otherwise a kept WARNING stays, a kept CAUTION
        		// yields only to WARNING, a kept OK yields to the current log, and any other kept
        		// status stays. Example: OK, CAUTION, WARNING in that order keeps OK, swaps to
        		// CAUTION, then to WARNING.
        		if(curStatus == MonitorStatus.FAIL) {
        			deviceLog = lastLog;
        			break;
        		}
        		else {
	        		if(deviceLog == null) {
	        			deviceLog = lastLog;
	            		continue;
	        		}

	        		MonitorStatus anotherStatus = MonitorStatus.fromInteger(deviceLog.getLogStatus());
	        		
	        		if(anotherStatus == MonitorStatus.FAIL ||
	        		   anotherStatus == MonitorStatus.WARNING)
	        		{
	        			continue;
	        		}
	        		else if(anotherStatus == MonitorStatus.CAUTION) {
	            		if(curStatus == MonitorStatus.WARNING) {
	            			deviceLog = lastLog;
	            			continue;
	            		}
	            	}
	        		
	        		if(anotherStatus == MonitorStatus.OK) {
	        			deviceLog = lastLog;
	            		continue;
	        		}
        		}
        	}
    	}

    	return deviceLog;
    }
    
    /**
     * Fetches this device's collect rows and applies the severity pick above.
     */
    public CacheItem selectLastDeviceStatus(Integer deviceId) {
    	CollectMgmtService collectMgmtService = new CollectMgmtService();
    	List<Map<String, String>> colList = collectMgmtService.selectCollectList(null, deviceId, "");
    	
    	return selectLastDeviceStatus(deviceId, colList);
    }
    
    /**
     * Builds one map per traffic collect of the device, holding its last status, its collect id
     * and a bits-per-second figure. Collects with no last log are left out.
     */
    public List<Map<String, String>> selectDeviceTraffic(Integer deviceId, List<Map<String, String>> colList) {
    	List<Map<String, String>> trafficList = Lists.newArrayList();
    	
    	for(Map<String, String> col : colList) {
    		if(String.valueOf(col.get("device_id")).equals(deviceId+"") == false)
    			continue;
    		
    		String collectId = String.valueOf(col.get("collect_id"));
    		String collectName = String.valueOf(col.get("collect_name"));

    		if(String.valueOf(col.get("avail")).equalsIgnoreCase("false"))
    			continue;

    		// Only collects named bps, cps, bps_o or bps_i, in any case, are counted.
    		if(!(collectName.equalsIgnoreCase("bps") ||
        		 collectName.equalsIgnoreCase("cps") ||
        		 collectName.equalsIgnoreCase("bps_o") ||
        		 collectName.equalsIgnoreCase("bps_i"))) {
        		continue;
        	}

    		CacheItem cacheItem = selectCollectLastLog(NumberUtils.toInt(collectId));
        		
    		if(cacheItem == null) continue;
    		
    		// Sums the first two observed values as doubles, with unparseable or null ones
    		// counting as 0, then goes through their string form to a BigDecimal. For cps the sum
    		// is multiplied by 8: values "100" and "50" give 150.0, or 1200.0 for cps.
    		BigDecimal bps = NumberUtils.createBigDecimal(String.valueOf((NumberUtils.toDouble(cacheItem.getObserveVal()) + NumberUtils.toDouble(cacheItem.getObserveVal2()))));
			
    		if(collectName.equalsIgnoreCase("cps")) {
    			bps = bps.multiply(new BigDecimal(8));
    		}
    		
        	Map<String, String> trafficMap = Maps.newHashMap();
        	trafficMap.put("status", String.valueOf(cacheItem.getLogStatus()));
        	trafficMap.put("collectId", String.valueOf(cacheItem.getCollectId()));
        	trafficMap.put("bps", String.valueOf(bps));
        	trafficList.add( trafficMap );
    	}
    	
    	return trafficList;
    }

    public Map<String, CacheItem> selectLastDeviceStatusList() {
    	GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
    	CollectMgmtService collectMgmtService = new CollectMgmtService();
    	
    	// All collect rows are loaded once and filtered per device in memory, instead of being
    	// queried per device.
    	List<Map<String, String>> colListAll = collectMgmtService.selectCollectList(null, null, "");
    	Map<String, CacheItem> devStatusMap = Maps.newConcurrentMap();
    	List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(1000); 
    	CacheItem deviceLog = null;

    	for(DeviceMgmtVO dev : deviceList) {
    		deviceLog = selectLastDeviceStatus(dev.getDeviceId(), colListAll);
    		
    		// Devices with no qualifying log are left out; the concurrent map would also reject a
    		// null value.
    		if(deviceLog != null) {
    			devStatusMap.put(dev.getDeviceId()+"", deviceLog);
    		}
		}
    	
    	return devStatusMap;
    }
    
    /**
     * Returns a new CacheItem built from the stored entry, or null when the collect has no entry.
     */
    private CacheItem selectLastLogInfoLightCache(Integer collectId) {
    	if(lightCache.containsKey(collectId)) {
    		LogDataManagementService.BufferedLogEntry log = lightCache.get(collectId);
    		
    		return convertCacheItem(log);
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * Light-map entries with status value 1, 3 or 5 are gathered first. Their collect ids are
     * comma-joined and passed to the database query as excludeCollectId. The light entries are
     * appended after the database rows and are still returned if the query fails.
     */
    public List<CacheItem> selectAlertWarningList() {
    	List<Integer> lightLogCollectId = Lists.newArrayList();
    	List<CacheItem> lightLogList = Lists.newArrayList();
    	
    	for(Map.Entry<Integer, LogDataManagementService.BufferedLogEntry> entry : lightCache.entrySet()) {
    		CacheItem cacheItem = convertCacheItem(entry.getValue());
    		
    		switch(cacheItem.getLogStatus()) {
			case 1:
			case 3:
			case 5:
				lightLogList.add(cacheItem);
				lightLogCollectId.add(cacheItem.getCollectId());
			// The empty default ends the switch, so entries with other statuses are skipped.
			default:
    		}
    	}
    	
    	List<CacheItem> logList = Lists.newArrayList();
    	
    	try(SqlSession session = sqlMapClient.getSqlSession()) {
    		Map<String, Object> param = Maps.newHashMap();
    		
    		if(lightLogCollectId.size() > 0) {
    			param.put("excludeCollectId", JoinUtil.joinEnclosed(lightLogCollectId, ",", ""));
    		}
    		
    		logList = session.selectList("cache.sql.selectAlertWarningList", param);
    	}
    	catch(Exception ex) {
    		logger.error(ex.getMessage());
    	}
    	
    	logList.addAll(lightLogList);
    	
    	return logList;
    }
    
    /**
     * Removes the collect from both stores without checking its type, so either store may hold
     * nothing for it.
     */
    public synchronized void deleteCache(Integer collectId) {
    	if(lightCache.containsKey(collectId)) {
    		lightCache.remove(collectId);
    	}
    	
    	try(SqlSession session = sqlMapClient.getSqlSession()) {
    		Map<String, Object> param = Maps.newHashMap();
    		param.put("collectId", collectId);
    		
    		session.delete("cache.sql.deleteCache", param);
    		session.commit();
    	}
    	catch(Exception ex) {
    		logger.error(ex.getMessage());
    	}
    }
    
    /**
     * Copies each field of a buffered entry into a new CacheItem, storing the status as its
     * integer value.
     */
    private CacheItem convertCacheItem(LogDataManagementService.BufferedLogEntry log) {
		CacheItem item = new CacheItem();
		item.setCollectId(log.collectId);
		item.setColCount(log.colCount);
		item.setColDataSize(log.colDataSize);
		item.setLogCount(log.logCount);
		item.setLogData(log.logData);
		item.setLogDate(log.logDate);
		item.setLogSec(log.logSec);
		item.setLogStatus(log.status.getValue());
		item.setObserveVal(log.observeVal);
		item.setObserveVal2(log.observeVal2);
		item.setObserveVal3(log.observeVal3);
		item.setAnalysisCond(log.analysisCond);
		item.setTarget(log.target);
		item.setWarnMsg(log.warnMsg);
		item.setCollectName(log.collectName);
		item.setDeviceIp(log.deviceIp);
		item.setDeviceName(log.deviceName);
		
		return item;
    }
}
