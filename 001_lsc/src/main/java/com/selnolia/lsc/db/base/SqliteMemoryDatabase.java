/*
 * Keeps an in-memory SQLite database as the working copy and a SQLite file as its durable store,
 * both reached through static MyBatis map clients shared by every instance. Construction with a
 * script path first runs that script against the file database. It then copies the file into the
 * shared-cache memory database with sqlite-jdbc's restore command, so the file must be ready
 * before memory is loaded. getSession, execute, executeBatch and select all target memory, and
 * upsertToFileDatabase later copies rows back to the file one table group at a time, each group
 * read from memory in one session and written to the file in another that commits once at the end.
 */
package com.selnolia.lsc.db.base;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.env.vo.EnvironmentMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.db.server.vo.BaseServerMgmtVO;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sqlite.SQLiteConnection;

/**
 * Instance fields hold fixed values only; all data access goes through the two static clients, so
 * every instance works on the same pair of databases.
 */
public class SqliteMemoryDatabase {
	
	private static final Logger logger = LogManager.getLogger(SqliteMemoryDatabase.class);
	/**
	 * Milliseconds passed to SQLiteConnection.setBusyTimeout, so a locked memory database is
	 * retried for up to 30 seconds before the driver reports an error.
	 */
	private final int BUSY_TIMEOUT = 30000;
	/**
	 * Single file location used three ways: in the file client's JDBC URL, as the restore source
	 * and as the backup target.
	 */
	private final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/kallista.data";
	/**
	 * MyBatis configuration shared by both clients; only the jdbc.url property differs between
	 * them.
	 */
	private final String databaseResource = "com/selnolia/lsc/db/base/sqlmap/config.xml";
	
	/**
	 * Assigned only inside the class-level lock in init and volatile so other threads see the
	 * published client; null until the first construction that takes a script path.
	 */
	protected volatile static SqlMapClient s_memoryMapClient = null;
	/**
	 * Set once under the same lock; besides setup, only the upsert methods write through it.
	 */
	protected volatile static SqlMapClient s_realFileMapClient = null;
	
	/**
	 * Runs the one-time setup; a later construction finds both clients already set, so its script
	 * is not run.
	 */
	public SqliteMemoryDatabase(String sqlFile) {
		init(sqlFile);
	}
	
	/**
	 * Skips setup, so methods on such an instance work only after some earlier instance was built
	 * with a script path; otherwise the static clients are null and the first call throws
	 * NullPointerException.
	 */
	public SqliteMemoryDatabase() {}

	public SqlSession getSession() {
		return s_memoryMapClient.getSqlSession();
	}
	
	private String getRestoreSql() {
		return new StringBuilder("restore from '").append(DB_PATH).append("'").toString();
	}
	
	private String getBackupSql() {
		return new StringBuilder("backup to ").append(DB_PATH).toString();
	}
	
	/**
	 * The class lock stops two concurrent constructors from both seeing a null client and building
	 * two; the file database goes first because the memory restore reads from it.
	 */
	private void init(String sqlFile) {
		synchronized (SqliteMemoryDatabase.class) {
			initFileDatabase(sqlFile);
			initMemoryDatabase();
		}
	}
	
	private void initFileDatabase(String sqlFile) {
		// The null check makes this run once per process; a failure after the client is assigned
		// is only logged and the client stays set, so the script is never retried.
		if (s_realFileMapClient == null) {
			Properties properties = new Properties();
			properties.put("jdbc.url", new StringBuilder("jdbc:sqlite:").append(DB_PATH).toString());
			s_realFileMapClient = new SqlMapClient(databaseResource, properties);
			
			try (SqlSession session = s_realFileMapClient.getSqlSession();){
				// These two mapped statements run on the same session whose raw connection the
				// script then uses.
				session.update("base.direct.updateBusyHandler");
				session.update("base.direct.disableWalMode");
				// The returned batch count is only logged; it does not affect setup.
				int batchCount = SqlScriptRunner.runSqlFile(session.getConnection(), sqlFile);
				logger.debug(new StringBuilder("batchCount : ").append(batchCount).toString());
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private void initMemoryDatabase() {
		if (s_memoryMapClient == null) {
			Properties properties = new Properties();
			// Shared-cache in-memory URI: connections opened with this name in the same process
			// see one database, which is why sessions handed out later see the restored data.
			properties.put("jdbc.url", "jdbc:sqlite:file:memDatabase?mode=memory&cache=shared");
			s_memoryMapClient = new SqlMapClient(databaseResource, properties);
			
			File dbFile = new File(DB_PATH);
			// With no file there is nothing to restore; the memory database starts empty and only
			// the error is logged.
			if (dbFile.exists()) {
				Connection conn = null;
				Statement stat = null;
				
				try (SqlSession session = s_memoryMapClient.getSqlSession();){
					conn = session.getConnection();
					// The busy timeout is applied only when the pooled connection can be unwrapped
					// to the SQLite driver class; otherwise the restore runs without it.
					if (conn.isWrapperFor(SQLiteConnection.class)) {
						SQLiteConnection sqlLiteConnection = conn.unwrap(SQLiteConnection.class);
						sqlLiteConnection.setBusyTimeout(BUSY_TIMEOUT);
					}
					stat = conn.createStatement();
					// Copies the whole file database into the memory database over this
					// connection.
					stat.execute(getRestoreSql());
				}catch(Exception e) {
					logger.error(e.getMessage(), e);
				}finally {
					// Closed by hand because the Statement is not in the try-with-resources
					// header; a failure on close is ignored.
					if (stat != null) {
						try {
							stat.close();
						} catch (SQLException e) {}
					}
				}
			}
			else {
				logger.error("Severe error!! main database is not exist!");
			}
		}
	}
	
	/**
	 * Writes the entire memory database over the file at DB_PATH with the sqlite-jdbc backup
	 * command, under the same class lock as init; failures are logged without the stack trace.
	 */
	@Deprecated
	public void flushToLocalFile() {
		synchronized (SqliteMemoryDatabase.class) {
			Connection conn = null;
			Statement stat = null;
			try (SqlSession session = s_memoryMapClient.getSqlSession();){
				conn = session.getConnection();
				stat = conn.createStatement();
				stat.execute(getBackupSql());
			}catch(Exception e) {
				logger.error(e.getMessage());
			}
			finally {
				if (stat != null) {
					try {
						stat.close();
					} catch (SQLException e) {}
				}
			}
		}
	}
	
	/**
	 * Sends each string to the base.direct.execute mapped statement in one session and commits
	 * once after the loop, so an exception midway skips the commit for the whole list; an empty
	 * list commits nothing. Errors are logged, not thrown.
	 */
	public void executeBatch(List<String> sqlList) {
		try (SqlSession session = s_memoryMapClient.getSqlSession(false);){
			for (String sql : sqlList) {
				session.insert("base.direct.execute", sql);
			}
			session.commit();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Single-statement form of executeBatch, without the explicit commit call that executeBatch
	 * makes; errors are only logged.
	 */
	public void execute(String sql) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();){
			session.insert("base.direct.execute", sql);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * The list starts empty, so a failing query returns an empty list rather than null, and
	 * callers cannot tell a failure from a query with no rows.
	 */
	public List<Map<String, Object>> select(String sql) {
		List<Map<String, Object>> list = Lists.newArrayList();
		try (SqlSession session = s_memoryMapClient.getSqlSession();){
			list = session.selectList("base.direct.select", sql);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return list;
	}
	
	/**
	 * The four steps are independent: each catches its own errors and commits on its own, so one
	 * failing step leaves the writes of the others in place.
	 */
	public void upsertToFileDatabase(Date lastUpdateTime) {
		// format date for the comparison query
		String afterDate = DateUtil.formatDate(lastUpdateTime, 
				"yyyy-MM-dd HH:mm:ss");
		
		// grpdev table
		upsertGroupDevice(afterDate);
		
		// collect table
		upsertCollect(afterDate);
		
		// env table
		upsertEtc(afterDate);
		
		// user menu table
		upsertUserMenu(afterDate);
	}
	
	/**
	 * Two phases: the first builds a snapshot of collect rows with their detail records attached
	 * to each row map, and the second writes that snapshot to the file in one session that commits
	 * only after every table is done, so any exception there discards the whole batch.
	 */
	private void upsertCollect(String afterDate) {
		// These stay null if the read phase throws before assigning them, and the null-safe
		// isEmpty checks in the write phase then skip them.
		List<Map<String, Object>> collectList = null;
		List<MonitoringParamMgmtVO> monitoringParamMgmtVOList = null;
		List<PluginCollectionOptVO> pluginOptList = null;
		
		// collect data from memory database
		try (SqlSession session = s_memoryMapClient.getSqlSession();){
			// odi_collect_main
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);
			// Rows marked deleted are included, because the write phase needs the DEL column to
			// apply deletions to the file too.
			collectList = session.selectList("collect.sql.selectCollectListIgnoreDeletion", paramMap);
			
			// 수집 세부정보들은 이 배열을 돌면서 가져온다.
			for (Map<String, Object> map : collectList) {
				// get collect_id
				String collectId = String.valueOf(map.get("COLLECT_ID"));
				
				// collect.getAlertConditionList
				paramMap = Maps.newHashMap();
				// This one map, with collectId as the String form of COLLECT_ID and ignoreDelete
				// set to "1", feeds most of the detail queries below.
				paramMap.put("collectId", collectId);
				paramMap.put("ignoreDelete", "1");
				List<AlertConditionMgmtVO> alertConditionList = session.selectList("collect.sql.getAlertConditionList", paramMap);
				// Detail records are stored in the row map itself under fixed keys that the write
				// phase reads back by the same names; apart from the alert lists, a key is absent
				// when its query found nothing.
				map.put("alertConditionList", alertConditionList);

				// collect.getAlertEmailList
				List<AlertEmailVO> alertEmailList = session.selectList("collect.sql.selectCollectAlertEmail", paramMap);
				map.put("alertEmailList", alertEmailList);
				
				// snmp_opt
				Map<String, Object> snmpOpt = session.selectOne("collect.sql.selectSnmpOptList", paramMap);
				if (snmpOpt !=null) {
					map.put("snmp", snmpOpt);
				}
				
				// snmp trap
				SnmpTrapMonitoringMgmtVO snmpTrap = session.selectOne("collect.sql.selectSnmpTrapMonitoring", paramMap);
				if(snmpTrap != null) {
					// The trap option and its instances are attached only when the option row
					// exists and has a collect id; otherwise snmpTrap is stored without a trap
					// option.
					TrapOptMgmtVO trapOpt = session.selectOne("collect.sql.selectSubSnmpTrapMonitoring", paramMap);
					// Trap - 선택 된 Opt가 있을때 Instance 조회
					if(trapOpt != null && trapOpt.getCollectId() != null) {
						List<TrapOptInstance> instances = Lists.newArrayList();
						Map<String, Object> subParamMap = Maps.newHashMap();
						subParamMap.put("collectId", trapOpt.getCollectId());
						subParamMap.put("optId", trapOpt.getOptId());
						// Instances are looked up by collect id and option id together.
						instances = session.selectList("collect.sql.selectSubSnmpTrapMonitoringInstanceList", subParamMap);
						
						trapOpt.setInstances(instances);
						snmpTrap.setTrapOpt(trapOpt);
					}
					
					map.put("snmpTrap", snmpTrap);
				}
				
				// Collect File 수집
				FileCollectionMgmtVO fileCol = session.selectOne("collect.sql.selectFileCollection", paramMap);
				if(fileCol != null) {
					map.put("fileCol", fileCol);
				}
				
				// Syslog Opt
				SyslogOptionMgmtVO sysOpt = session.selectOne("collect.sql.selectSyslogApplicationOption", paramMap);
				if (sysOpt != null) {
					List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
					map.put("sysOpt", sysOpt);
					map.put("sysOpt_optFilters", optFilters);
				}
				
				// WMI Opt
				WmiEventLogMgmtVO wmiEvent = session.selectOne("collect.sql.selectWmiEventLogMonitoring", paramMap);
				if(wmiEvent != null) {
					// This filter query takes the bare collectId string rather than the shared
					// parameter map.
					List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectWmiOptFilterList", collectId);
					map.put("wmiEvent", wmiEvent);
					map.put("wmiEvent_optFilters", optFilters);
				}
				
				// MQTT Opt
				MqttMgmtVO mqttVo = session.selectOne("collect.sql.selectMQTTOption", paramMap);
				if (mqttVo != null) {
					map.put("mqttOpt", mqttVo);
				}
			}
			
			// odi_collect_monitoring_param
			paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);
			// Monitoring parameters and plugin options are read by the cut-off time alone, not per
			// collect row from the list above.
			monitoringParamMgmtVOList = session.selectList("collect.sql.selectCollectMonitoringParamListIgnoreDeletion", paramMap);
			
			// odi_collect_plugin_opt
			paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);
			pluginOptList = session.selectList("collect.sql.selectCollectPluginOptListIgnoreDeletion", paramMap);
		}
		catch(Exception e) {
			// A failure is logged and the write phase still runs with whatever was read before it.
			logger.error(e.getMessage(), e);
		}
		
		// flush to local file database
		try (SqlSession session = s_realFileMapClient.getSqlSession(false);) {
			// odi_collect_main
			if (!CollectionUtils.isEmpty(collectList)) {
				for (Map<String, Object> collect : collectList) {
					// String.valueOf turns a missing DEL into the text "null", so only an explicit
					// "1" takes the delete path and any other value is upserted.
					String delFlg = String.valueOf(collect.get("DEL"));
					String collectId = String.valueOf(collect.get("COLLECT_ID"));
					
					Map<String, Object> paramMap = Maps.newHashMap();
					paramMap.put("collectId", collectId);
					paramMap.put("modDate", afterDate);
					if (delFlg.equals("1")) {
						// Deleting a collect also clears its alert conditions and alert emails in
						// the file; its other option rows are not touched here.
						session.update("collect.sql.removeCollectMain", paramMap);
						session.update("collect.sql.deleteOdiCollectAlertCondition", paramMap);
						session.update("collect.sql.deleteCollectAlertEmail", paramMap);
					}
					else {
						// Update-then-insert upsert used throughout: update returns the affected
						// row count and 0 means the row is not in the file yet. For example, a
						// collect created in memory since the last sync updates 0 rows and is then
						// inserted.
						int updated = session.update("base.restorebackup.updateCollectFDB", collect);
						if (updated == 0) {
							session.update("base.restorebackup.insertCollectFDB", collect);
						}
							
						// Alert conditions and emails are replaced, not merged: the file rows for
						// this collect are deleted and every memory row is inserted, so a
						// condition removed in memory disappears from the file.
						session.delete("collect.sql.deleteOdiCollectAlertCondition", paramMap);
						@SuppressWarnings("unchecked")
						List<AlertConditionMgmtVO> alertConditions = (List<AlertConditionMgmtVO>)collect.get("alertConditionList");
						if (!CollectionUtils.isEmpty(alertConditions)) {
							for (AlertConditionMgmtVO vo : alertConditions) {
								session.insert("collect.sql.insertOdiCollectAlertCondition", vo);
							}
						}
						
						@SuppressWarnings("unchecked")
						List<AlertEmailVO> alertEmails = (List<AlertEmailVO>)collect.get("alertEmailList");
						session.delete("collect.sql.deleteCollectAlertEmail", paramMap);
						if (!CollectionUtils.isEmpty(alertEmails)) {
							for (AlertEmailVO vo : alertEmails) {
	 							session.insert("collect.sql.insertCollectAlertEmail", vo);
							}
						}
						
						// snmp
						@SuppressWarnings("unchecked")
						Map<String, Object> snmpOpt = (Map<String, Object>)collect.get("snmp");
						// A fresh map is built because the statement parameter names differ from
						// the memory row's column keys.
						if (snmpOpt !=null) {
							Map<String, Object> param = Maps.newHashMap();
							param.put("collectId", snmpOpt.get("COLLECT_ID"));
							param.put("oid", snmpOpt.get("OID"));
							param.put("oidOptValue", snmpOpt.get("OID_OPT_VALUE"));
							param.put("community", snmpOpt.get("COMMUNITY"));
							param.put("snmpLevel", snmpOpt.get("SNMP_LEVEL"));
							param.put("snmpVersion", snmpOpt.get("SNMP_VERSION"));
							param.put("snmpUserId", snmpOpt.get("SNMP_USER_ID"));
							param.put("pAuthProtocol", snmpOpt.get("P_AUTH_PROTOCOL"));
							param.put("pAuthPassword", snmpOpt.get("P_AUTH_PASSWORD"));
							param.put("snmpPrivPassword", snmpOpt.get("SNMP_PRIV_PASSWORD"));
							param.put("snmpPrivProtocol", snmpOpt.get("SNMP_PRIV_PROTOCOL"));
							param.put("snmpContextname", snmpOpt.get("SNMP_CONTEXTNAME"));
							param.put("snmpEngined", snmpOpt.get("SNMP_ENGINED"));
							updated = session.update("collect.sql.updateOdiCollectSnmpOpt", param);
							if (updated == 0) {
								session.insert("collect.sql.insertOdiCollectSnmpOpt", param);
							}
						}
						
						// Snmp Trap Monitoring
						SnmpTrapMonitoringMgmtVO snmpTrap = (SnmpTrapMonitoringMgmtVO)collect.get("snmpTrap");
						// Trap data is rebuilt: instances are deleted before their option row,
						// then the option is inserted anew and its instances follow, each tied to
						// the new option id.
						if(snmpTrap != null) {
							// 이전에 들어있던 instance들 삭제
							session.delete("collect.sql.removeCollectTrapOptInst", paramMap);
							// 이전 내용 삭제
							session.delete("collect.sql.removeOdiCollectTrapOpt", paramMap);
							
							TrapOptMgmtVO trapOpt = snmpTrap.getTrapOpt();
							Map<String, Object> paramTrapOptMap = Maps.newHashMap();
							// Trap 옵션 등록
							paramTrapOptMap.put("collectId", trapOpt.getCollectId());
							paramTrapOptMap.put("optType",trapOpt.getOptType());
							paramTrapOptMap.put("snmpSecurityLevel",trapOpt.getSnmpSecurityLevel());
							paramTrapOptMap.put("snmpVersion",trapOpt.getSnmpVersion());
							paramTrapOptMap.put("snmpUserId",trapOpt.getSnmpUserId());
							paramTrapOptMap.put("snmpAuthProtocol",trapOpt.getSnmpAuthProtocol());
							paramTrapOptMap.put("snmpAuthPassword",trapOpt.getSnmpAuthPassword());
							paramTrapOptMap.put("snmpPrivProtocol",trapOpt.getSnmpPrivProtocol());
							paramTrapOptMap.put("snmpPrivPassword",trapOpt.getSnmpPrivPassword());
							paramTrapOptMap.put("snmpContextname",trapOpt.getSnmpContextname());
							paramTrapOptMap.put("snmpEngineid",trapOpt.getSnmpEngineid());
							// The community string, and below the instance value and text, pass
							// through SqlScriptRunner.escapeSql before being stored.
							paramTrapOptMap.put("community",SqlScriptRunner.escapeSql(trapOpt.getCommunity()));
							session.insert("collect.sql.insertOdiCollectTrapOpt", paramTrapOptMap);
							
							// OptId 수동 SET
							final Integer optId = Integer.valueOf(String.valueOf(paramTrapOptMap.get("id")));
							trapOpt.setOptId(optId);
							
							// Each instance row carries the new option id, so instances read from
							// memory are linked to the freshly inserted option.
							for (TrapOptInstance instance : trapOpt.getInstances()) {
								// Instance 등록
								Map<String, Object> paramTrapOptInsMap = Maps.newHashMap();
								
								paramTrapOptInsMap.put("collectId", trapOpt.getCollectId());
								paramTrapOptInsMap.put("optId", trapOpt.getOptId());
								paramTrapOptInsMap.put("instOid", instance.getOid());
								paramTrapOptInsMap.put("instVal", SqlScriptRunner.escapeSql(instance.getVal()));
								paramTrapOptInsMap.put("instText", SqlScriptRunner.escapeSql(instance.getText()));
								
								session.insert("collect.sql.insertOdiCollectTrapOptInst", paramTrapOptInsMap);
							}
						} // End Snmp Trap Monitoring
						
						// File Collection 수집
						FileCollectionMgmtVO fileCol = (FileCollectionMgmtVO)collect.get("fileCol");
						if(fileCol != null) {
							// File, WMI and MQTT options are upserted from the whole VO, unlike
							// the syslog option, which is deleted and reinserted from a hand-built
							// map.
							updated = session.update("collect.sql.updateOdiCollectFileOpt", fileCol);
							if(updated == 0) {
								session.insert("collect.sql.insertOdiCollectFileOpt", fileCol);
							}
						}
						
						// Syslog Option
						SyslogOptionMgmtVO sysOpt = (SyslogOptionMgmtVO)collect.get("sysOpt");
						if (sysOpt != null) {
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> sysAppOptFilter = (List<Map<String, Object>>)collect.get("sysOpt_optFilters");
							
							// Facilities and priorities go through JoinUtil.joinList with a comma
							// before insertion.
							session.delete("collect.sql.deleteOdiCollectSyslogOpt", sysOpt);
							Map<String, Object> sysParamMap = Maps.newHashMap();
							sysParamMap.put("collectId",collectId);
							sysParamMap.put("appId",sysOpt.getAppId());
							sysParamMap.put("appRexp",sysOpt.getAppRexp());
							sysParamMap.put("codeset",sysOpt.getCodeset());
							sysParamMap.put("facilities",JoinUtil.joinList(sysOpt.getFacilities(), ","));
							sysParamMap.put("priorities",JoinUtil.joinList(sysOpt.getPriorities(), ","));
							sysParamMap.put("appRexpCaseInsensitive",sysOpt.getAppRexpCaseInsensitive());
							sysParamMap.put("watchUse",sysOpt.getWatchUse());
							sysParamMap.put("watchInterval",sysOpt.getWatchInterval());
							session.insert("collect.sql.insertOdiCollectSyslogOpt", sysParamMap);
							
							// Filters are replaced in full: old file rows go first, then each
							// memory row's FILTER_STR, FILTER_EXC and CASE_INSENSITIVE become
							// filter, logStrFilter and caseInsensitive.
							session.update("collect.sql.deleteOdiCollectSyslogOptFilter", paramMap);
							if (!CollectionUtils.isEmpty(sysAppOptFilter)) {
								for (Map<String, Object> filter : sysAppOptFilter) {
		 							Map<String, Object> paramFilter = Maps.newHashMap();
		 							paramFilter.put("collectId", collectId);
		 							paramFilter.put("filter", filter.get("FILTER_STR"));
		 							paramFilter.put("logStrFilter", filter.get("FILTER_EXC"));
		 							paramFilter.put("caseInsensitive", filter.get("CASE_INSENSITIVE"));
		 							session.insert("collect.sql.insertOdiCollectSyslogOptFilter", paramFilter);
								}
							}
						} // End Syslog Option
						
						// Wmi Option
						WmiEventLogMgmtVO wmiEvent = (WmiEventLogMgmtVO)collect.get("wmiEvent");
						if (wmiEvent != null) {
							updated = session.update("collect.sql.updateOdiCollectWmiOpt", wmiEvent);
							if (updated == 0) {
								session.insert("collect.sql.insertOdiCollectWmiOpt", wmiEvent);
							}
							
							// WMI filters follow the same replace-in-full rule and column mapping
							// as the syslog filters above.
							session.update("collect.sql.deleteOdiCollectWmiOptFilter", paramMap);
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> wmiEventOptFilters = (List<Map<String, Object>>)collect.get("wmiEvent_optFilters");
							if (!CollectionUtils.isEmpty(wmiEventOptFilters)) {
								for (Map<String, Object> filter : wmiEventOptFilters) {
		 							Map<String, Object> paramFilter = Maps.newHashMap();
		 							paramFilter.put("collectId", collectId);
		 							paramFilter.put("filter", filter.get("FILTER_STR"));
		 							paramFilter.put("logStrFilter", filter.get("FILTER_EXC"));
		 							paramFilter.put("caseInsensitive", filter.get("CASE_INSENSITIVE"));
		 							session.insert("collect.sql.insertOdiCollectWmiOptFilter", paramFilter);
								}
							}
						} // End Wmi Option
						
						// MQTT Opt
						MqttMgmtVO mqttOpt = (MqttMgmtVO)collect.get("mqttOpt");
						if (mqttOpt != null) {
							updated = session.update("collect.sql.updateOdiCollectMqttOpt", mqttOpt);
							if (updated == 0) {
								session.insert("collect.sql.insertOdiCollectMqttOpt", mqttOpt);
							}
						} // End MQTT Opt
					}
				} // End for - collect main
			}
			
			// odi_collect_monitoring_params
			if (!CollectionUtils.isEmpty(monitoringParamMgmtVOList)) {
				for (MonitoringParamMgmtVO monParam : monitoringParamMgmtVOList) {
					// Here the DEL flag comes from the VO getter and the removal is keyed by
					// collect id and the cut-off time.
					String delFlg = monParam.getDel();
					Integer collectId = monParam.getCollectId();
					
					Map<String, Object> paramMap = Maps.newHashMap();
					paramMap.put("collectId", collectId);
					paramMap.put("modDate", afterDate);
					if (delFlg.equals("1")) {
						session.update("collect.sql.removeCollectMonitoringParam", paramMap);
					}
					else {
						int updated = session.update("collect.sql.updateCollectMonitoringParam", monParam);
						if (updated == 0) {
							session.insert("collect.sql.insertCollectMonitoringParam", monParam);
						}
					}
				}
			}
			
			// odi_collect_plugin_opt
			if (!CollectionUtils.isEmpty(pluginOptList)) {
				// Plugin options follow the same remove-or-upsert rule as the monitoring
				// parameters.
				for (PluginCollectionOptVO pluginOpt : pluginOptList) {
					String delFlg = pluginOpt.getDel();
					Integer collectId = pluginOpt.getCollectId();
					
					Map<String, Object> paramMap = Maps.newHashMap();
					paramMap.put("collectId", collectId);
					paramMap.put("modDate", afterDate);
					if (delFlg.equals("1")) {
						session.update("collect.sql.removeCollectPluginOpt", paramMap);
					}
					else {
						int updated = session.update("collect.sql.updateCollectPluginOpt", pluginOpt);
						if (updated == 0) {
							session.insert("collect.sql.insertCollectPluginOpt", pluginOpt);
						}
					}
				}
			}				
			
			// The single commit for every table written above; reaching it means no statement in
			// this session threw.
			session.commit();
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Same read-then-write shape as upsertCollect, for groups, devices and device alert skips,
	 * with one commit at the end of the write session.
	 */
	private void upsertGroupDevice(String afterDate) {
		List<GroupMgmtVO> groupList = null;
		List<DeviceMgmtVO> deviceList = null;
		List<DeviceSkipMgmtVO> deviceSkip = null;
		
		// collect data from memory database
		try (SqlSession session = s_memoryMapClient.getSqlSession();){
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);
			groupList = session.selectList("grpdev.sql.selectGroupListIngoreDeletion", paramMap);
			deviceList = session.selectList("grpdev.sql.selectDeviceListIgnoreDeletion", paramMap);
			// Alert skips are read with no parameter, so the cut-off time does not apply and every
			// skip row is upserted on each call.
			deviceSkip = session.selectList("grpdev.sql.selectDeviceAlertSkip", null);
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// flush to local file database
		try (SqlSession session = s_realFileMapClient.getSqlSession(false);){
			if(CollectionUtils.isNotEmpty(groupList)) {
				for(GroupMgmtVO group : groupList) {
					// Only a getDel() value of "1" removes the group; any other value upserts it.
					if(group.getDel().equals("1")) {
						session.update("grpdev.sql.removeGroup", group);
					}
					else {
						int updated = session.update("grpdev.sql.updateGroup", group);
						if (updated == 0) {
							session.update("base.restorebackup.insertGroupFDB", group);
						}
					}
				}
			}
			
			if(CollectionUtils.isNotEmpty(deviceList)) {
				for(DeviceMgmtVO device : deviceList) {
					if(device.getDel().equals("1")) {
						session.update("grpdev.sql.removeDevice", device);
						// 단말 삭제로 인한 디바이스 알림 스킵 설정도 삭제
						session.update("grpdev.sql.removeDeviceAlertSkip", device);
					}
					else {
						int updated = session.update("grpdev.sql.updateDevice", device);
						if (updated == 0) {
							session.update("base.restorebackup.insertDeviceFDB", device);
						}
					}
				}
			}
			
			if(CollectionUtils.isNotEmpty(deviceSkip)) {
				for (DeviceSkipMgmtVO skip : deviceSkip) {
					int updated = session.update("grpdev.sql.updateDeviceAlertSkip", skip);
					if (updated == 0) {
						session.update("base.restorebackup.insertDeviceAlertSkipFDB", skip);
					}
				}
			}
			
			session.commit();
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Ignores afterDate: every user and menu list is read from memory, then the file's user and
	 * menu tables are cleared and refilled in one session.
	 */
	private void upsertUserMenu(String afterDate) {
		List<UserMgmtVO> usrList = null;
		Map<String, List<String>> usrMenuList = Maps.newHashMap();
		
		// collect data from memory database
		try (SqlSession session = s_memoryMapClient.getSqlSession();){
			Map<String, Object> paramMap = Maps.newHashMap();
			usrList = session.selectList("account.sql.selectUserWithPassword", paramMap);
			
			if (!CollectionUtils.isEmpty(usrList)) {
				for (UserMgmtVO vo : usrList) {
					Map<String, Object> param = Maps.newHashMap();
					param.put("userId", vo.getUserId());
					List<String> menuList = session.selectList("account.sql.selectUserMenu", param);
					// Users with no menus get no map entry, which is why the write phase checks
					// containsKey before inserting menus.
					if (!CollectionUtils.isEmpty(menuList)) {
						usrMenuList.put(vo.getUserId(), menuList);
					}
				}
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// flush to local file database
		try (SqlSession session = s_realFileMapClient.getSqlSession(false);){
			// The clear-and-refill runs only when at least one user was read, so an empty or
			// failed read leaves the file tables as they were; the commit below still runs.
			if (!CollectionUtils.isEmpty(usrList)) {
				session.delete("account.sql.removeUser", null);
				session.delete("account.sql.removeUserMenu", null);
				
				for (UserMgmtVO vo : usrList) {
					Map<String, Object> paramMap = Maps.newHashMap();
					paramMap.put("userId", vo.getUserId());
					paramMap.put("userName", vo.getUserName());
					paramMap.put("userType", vo.getUserType());
					paramMap.put("userPassword", vo.getUserPassword());
					paramMap.put("modeDate", vo.getModDate());
					paramMap.put("regDate", vo.getRegDate());
					paramMap.put("hashAlg", vo.getHashAlg());
					session.selectOne("account.sql.insertUser", paramMap);
					
					if (usrMenuList.containsKey(vo.getUserId())) {
						List<String> menuList = usrMenuList.get(vo.getUserId());
						for (String menuId : menuList) {
							paramMap = Maps.newHashMap();
							paramMap.put("userId", vo.getUserId());
							paramMap.put("menuId", menuId);	
							session.insert("account.sql.insertUserMenu", paramMap);
						}
					}
				}
			}
			
			session.commit();
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Variables are read without a parameter, while servers and device trace rows are read with
	 * afterDate; all three are written in one file session.
	 */
	private void upsertEtc(String afterDate) {
		List<EnvironmentMgmtVO> volist = null;
		List<BaseServerMgmtVO> serverList = null;
		List<Map<String, String>> traceList = null;
		
		// collect data from memory database
		try (SqlSession session = s_memoryMapClient.getSqlSession();){
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);
			volist = session.selectList("env.sql.selectVariables");
			serverList = session.selectList("server.sql.selectServerList", paramMap);
			traceList = session.selectList("base.restorebackup.selectDeviceTraceLogFDB", paramMap);
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// flush to local file database
		try (SqlSession session = s_realFileMapClient.getSqlSession(false);) {
			// Variables are replaced wholesale. This delete runs even when volist is empty,
			// which leaves the file table empty; it is skipped when the read failed.
			if (volist != null) {
				session.delete("env.sql.deleteVariables");// 기존 Variable 전부 삭제
			}
			if(!CollectionUtils.isEmpty(volist)) {
				for(EnvironmentMgmtVO vo : volist) {
					session.insert("env.sql.insertVariables", vo);
				}
			}
			
			if (!CollectionUtils.isEmpty(serverList)) {
				for (BaseServerMgmtVO vo : serverList) {
					// The update is issued through insert(), which in MyBatis returns the affected
					// row count the same way, so 0 still means the server must be inserted.
					int updated = session.insert("server.sql.updateServer", vo);
					if (updated == 0) {
						session.insert("server.sql.insertServer", vo);
					}
				}
			}
			
			if (!CollectionUtils.isEmpty(traceList)) {
				for (Map<String, String> trace : traceList) {
					// Each trace row is deleted and then inserted, so a file row the delete
					// matches is replaced rather than left beside the new one.
					session.delete("base.restorebackup.deleteTraceLogFDB", trace);
					session.insert("base.restorebackup.insertTraceLogFDB", trace);
				}
			}
			
			// Commits variables, servers and traces together; an exception earlier in this session
			// skips it.
			session.commit();
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
