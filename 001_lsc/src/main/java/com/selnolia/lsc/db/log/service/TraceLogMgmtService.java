/*
 * Stores per-device trace log lines in the base class's SQLite memory database through "trace.sql"
 * MyBatis statements. Rows are inserted with send "0" and listed while unsent.
 * updateDeviceTraceLog then marks them "1" with a modification time, and a delete prunes a
 * device's rows against a maximum count. Write methods return 0 on success and 1 when an exception
 * was logged; reads return an empty list instead.
 */
package com.selnolia.lsc.db.log.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TraceLogMgmtService extends SqliteMemoryDatabase {
	protected static Logger logger= LogManager.getLogger(TraceLogMgmtService.class);
	
	/**
	 * Stamps the row with the current time in "yyyy-MM-dd HH:mm:ss" form.
	 */
	public int insertDeviceTraceLog(DeviceMgmtVO dev, String traceLog) {
		int result = 0;
		
		try(SqlSession session = s_memoryMapClient.getSqlSession()) {
		    Map<String, Object> param = Maps.newHashMap();
		    param.put("deviceId", dev.getDeviceId());
		    param.put("data", traceLog);
		    param.put("send", "0");
		    param.put("regDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		   
		    session.insert("trace.sql.insertTraceLog", param);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			result = 1;
		}
		return result;
	}
	
	/**
	 * maxStore is passed as the limit that the delete statement uses for this device.
	 */
	public int deleteDeviceTraceLog(DeviceMgmtVO dev, int maxStore) {
		int result = 0;
		
		try(SqlSession session = s_memoryMapClient.getSqlSession()) {
		    Map<String, Object> param = Maps.newHashMap();
		    param.put("deviceId", dev.getDeviceId());
		    param.put("limit", maxStore);
		   
		    session.delete("trace.sql.deleteTraceLog", param);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			result = 1;
		}
		return result;
	}
	
	/**
	 * rowCount goes to the statement as its limit; an empty list means no rows or a failed query.
	 */
	public List<String> selectDeviceTraceLog(String deviceId, int rowCount) {
		List<String> traceList = new ArrayList<>();
		
		try(SqlSession session = s_memoryMapClient.getSqlSession()) {
		    Map<String, Object> param = Maps.newHashMap();
		    param.put("deviceId", deviceId);
		    param.put("limit", rowCount);
		    
		    traceList = session.selectList("trace.sql.selectDeviceTraceLog", param);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return traceList;
	}
	
	/**
	 * Reuses the by-device select statement, with a collectId parameter in place of deviceId.
	 */
	public List<String> selectDeviceTraceLogByCollectId(String collectId, int rowCount) {
		List<String> traceList = new ArrayList<>();
		
		try(SqlSession session = s_memoryMapClient.getSqlSession()) {
		    Map<String, Object> param = Maps.newHashMap();
		    param.put("collectId", collectId);
		    param.put("limit", rowCount);
		    
		    traceList = session.selectList("trace.sql.selectDeviceTraceLog", param);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return traceList;
	}
	
	/**
	 * Queries with send "0" to fetch the unsent rows, each as a map of column values.
	 */
	public List<Map<String, String>> selectDeviceTraceLogBySend() {
		List<Map<String, String>> traceList = Lists.newArrayList();
		
		try(SqlSession session = s_memoryMapClient.getSqlSession()) {
		    Map<String, String> param = Maps.newHashMap();
		    param.put("send", "0");
		    
		    traceList = session.selectList("trace.sql.selectDeviceTraceLogBySend", param);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return traceList;
	}
	
	/**
	 * Sets send to "1" and a modification time for the device's rows, the counterpart of the send
	 * "0" query above.
	 */
	public int updateDeviceTraceLog(String deviceId) {
		int result = 0;

		try(SqlSession session = s_memoryMapClient.getSqlSession()) {
		    Map<String, Object> param = Maps.newHashMap();
		    param.put("deviceId", deviceId);
		    param.put("send", "1");
		    param.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		   
		    session.update("trace.sql.updateTraceLog", param);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			result = 1;
		}
		return result;
	}
}
