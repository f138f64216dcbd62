/*
 * Applies a sync payload from the server to the local SQLite base tables, replacing the group,
 * device and collection rows. syncServer gets the result of SyncManager.readSync, parses its
 * syncData field as JSON and stops every local server through ServerManager. It then rewrites the
 * ODI_GROUP, ODI_DEVICE and ODI_COLLECT tables in one transaction on a single connection, records
 * the sync sequence and starts the servers again. Each update method builds literal SQL strings
 * with escape and runs them through executeBatch, which reports failure as a return code; the
 * update method turns that code into an exception so that syncServer rolls back.
 */
package com.selnolia.lsc.web.sys;

import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 서버의 동기화 정보(group, device, collection)를 local DB에 반영
 */
@Deprecated
@Controller
public class SynController extends BaseController {
	/**
	 * Shared by every method here; errors are logged in full before they are reported or
	 * swallowed.
	 */
	private static final Logger logger = LogManager.getLogger(SynController.class);
	/**
	 * Created once per controller instance and reused for every request's syncData parsing.
	 */
	private JSONParser jsonParser = new JSONParser();
	private SyncDataService syncDataService = new SyncDataService();

	/**
	 * Answers with a JSON map: status "s" after a commit, or status "f" with a message when
	 * reading, parsing or applying the sync fails.
	 */
	@RequestMapping(value = "/syn/syncServer.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> syncServer(HttpServletRequest req, HttpServletResponse resp)  {
		Map<String, Object> model = new HashMap<String, Object>();
		SyncManager synMan = new SyncManager();
		PacificResult response = synMan.readSync(req);
		if(response.isSuccess()) {
			String jsonString = response.getField("syncData");
			JSONObject responseObject = null;
			// When syncData is null or empty, nothing is synced and the model is returned with no
			// status key.
			if(jsonString!=null && !jsonString.isEmpty()) {
				try {
					// A payload that is not valid JSON returns at once, before any server is
					// stopped or any table is touched.
					responseObject = (JSONObject) jsonParser.parse(jsonString);
				} catch (ParseException e2) {
					logger.error(e2.getMessage(), e2);
					model.put("status", "f");
					model.put("message", e2.getMessage());
					return model;
				}

				// A missing list comes back as null, which each update method treats as "leave
				// this table as it is".
				JSONArray groupList = (JSONArray) responseObject.get("groupList");
				JSONArray deviceList = (JSONArray) responseObject.get("deviceList");
				JSONArray collectList = (JSONArray) responseObject.get("collectList");
				// json-simple returns integral numbers as Long, so this cast unboxes the value. A
				// missing sync_seq throws NullPointerException, and a fractional one throws
				// ClassCastException. Either is thrown before stopAll, outside the try below, so
				// it leaves this method.
				long serverSyncSeq = (long) responseObject.get("sync_seq");

				//1. local db stop
				ServerManager.stopAll();
				Connection baseConn = null;
				try {
					baseConn = getBaseServiceConnection();
					// Autocommit is turned off so that the deletes and inserts for all three
					// tables commit together or roll back together.
					baseConn.setAutoCommit(false);
					//2. group insert
					updateLocalWithServerGroupInfo(baseConn, groupList);
					//3. device insert
					updateLocalWithServerDeviceInfo(baseConn, deviceList);
					//4. collection insert
					updateLocalWithServerCollectionInfo(baseConn, collectList);
					//5. last update info
					syncDataService.updateLastSyncDate(serverSyncSeq, DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

					// updateLastSyncDate is not given baseConn, so this commit and the rollback
					// below cover only the three table rewrites.
					baseConn.commit();
					model.put("status", "s");
				} catch (Exception e) {
					// Any failure from the three updates lands here, including the
					// IllegalStateException they throw when executeBatch returns nonzero. The
					// whole transaction is then undone.
					model.put("status", "f");
					model.put("message", e.getMessage());
					logger.error(e.getMessage(), e);
					// A failed rollback is ignored, so the response still carries the original
					// error message.
					try {
						if(baseConn!=null)
							baseConn.rollback();
					} catch (SQLException e1) {
						//do nothing
					}
				} finally {
					// Autocommit is restored whether the transaction was committed or rolled back.
					if(baseConn!=null)
						try {
							baseConn.setAutoCommit(true);
						} catch (SQLException e) {
							logger.error(e.getMessage(), e);
						}
				}

				//6. local db start
				ServerManager.startAll();
			}
		} else {
			// The reason from readSync is passed back unchanged.
			model.put("status", "f");
			model.put("message", response.getMessage());
		}
		return model;
	}
	/**
	 * 서버의 group 정보를 local에 insert
	 * @param groupList
	 */
	protected void updateLocalWithServerGroupInfo(Connection baseConn, JSONArray groupList) {
		// Statements for the whole table are collected first and then run as one JDBC batch.
		List<String> baseList = new ArrayList<String>();
		// A null or empty list adds no statements, so ODI_GROUP keeps its current rows instead of
		// being cleared.
		if(groupList != null && groupList.size() > 0) {
			// The delete goes first in the batch so the inserts fully replace the table. For two
			// groups the batch is the delete plus two inserts, three statements in all.
			baseList.add("delete from ODI_GROUP");
			for(int i = 0; i < groupList.size(); i++) {
				JSONObject group = (JSONObject) groupList.get(i);
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT INTO ODI_GROUP (");
				sb.append("  GROUP_ID").append(" ,");
				sb.append("  GROUP_NAME").append(",");
				sb.append("  REG_DATE").append(" , DEL");
				sb.append(") values (");
				// Every value, numbers included, is written as a quoted string literal after
				// escape doubles any single quotes.
				sb.append(" '").append(escape(group.get("group_id"))).append("'").append(",");
				sb.append("'").append(escape(group.get("group_name"))).append("'").append(",");
				sb.append("'").append(escape(group.get("reg_date"))).append("'").append(",");
				sb.append("'").append(escape(group.get("del"))).append("'");
				sb.append(" )");
				baseList.add(sb.toString());

			}
		}
		if(baseList.size() > 0) {
			// executeBatch returns nonzero instead of throwing, so the failure is rethrown here to
			// reach the rollback in syncServer.
			if(executeBatch(baseConn, baseList) != 0)
				throw new IllegalStateException("ODI_GROUP sync failed");
		}
	}
	/**
	 * 서버의 device 정보를 local에 insert
	 * @param deviceList
	 */
	protected void updateLocalWithServerDeviceInfo(Connection baseConn, JSONArray deviceList) {
		List<String> baseList = new ArrayList<String>();
		// Same rule as for groups: with no device entries, ODI_DEVICE is left untouched.
		if(deviceList != null && deviceList.size() > 0) {
			baseList.add("delete from ODI_DEVICE");
			for(int i = 0; i < deviceList.size(); i++) {
				JSONObject dev = (JSONObject) deviceList.get(i);
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT INTO ODI_DEVICE (");
				sb.append("  GROUP_ID").append(" ,");
				sb.append("  DEVICE_ID").append(",");
				sb.append("  DEVICE_NAME").append(",");
				sb.append("  DEVICE_IP").append(",");
				sb.append("  PING").append(",");
				sb.append("  TRACE").append(",");
				sb.append("  COMMUNITY").append(",");
				// The interval columns also receive quoted text, like every other column.
				sb.append("  PING_INTERVAL").append(" ,");
				sb.append("  TRACE_INTERVAL").append(" ,");
				sb.append("  REG_DATE").append(" , DEL");
				sb.append(") values (");
				sb.append(" '").append(escape(dev.get("group_id"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("device_id"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("device_name"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("device_ip"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("ping"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("trace"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("community"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("ping_interval"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("trace_interval"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("reg_date"))).append("'").append(",");
				sb.append("'").append(escape(dev.get("del"))).append("'");
				sb.append(" )");
				baseList.add(sb.toString());
			}
		}
		if(baseList.size() > 0) {
			// A nonzero result from executeBatch is turned into an exception, which makes
			// syncServer roll back the group rewrite as well.
			if(executeBatch(baseConn, baseList) != 0)
				throw new IllegalStateException("ODI_DEVICE sync failed");
		}
	}
	/**
	 * 서버의 collection 정보를 local에 insert
	 * @param collectList
	 */
	protected void updateLocalWithServerCollectionInfo(Connection baseConn, JSONArray collectList) {
		List<String> baseList = new ArrayList<String>();
		// With no collection entries, ODI_COLLECT keeps its rows; otherwise one delete is followed
		// by one insert per entry.
		if(collectList != null && collectList.size() > 0) {
			baseList.add("delete from ODI_COLLECT");
			for(int i = 0; i < collectList.size(); i++) {
				JSONObject col = (JSONObject) collectList.get(i);
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT into ODI_COLLECT (");
				sb.append(" DEVICE_ID").append(" ,");
				sb.append(" COLLECT_ID").append(" ,");
				sb.append(" COLLECT_TYPE").append(",");
				sb.append(" COLLECT_NAME").append(" ,");
				sb.append("   PROTOCOL").append(" ,");
				sb.append(" PORT").append(" ,");
				sb.append(" USE_LOG_WRITER").append(" ,");
				sb.append(" USE_REALTIME_WRITER").append(" ,");
				sb.append("   USER_ID").append(" ,"); 
				sb.append(" PASSWORD").append(" ,");
				sb.append(" SCHEDULE_PATTERN").append(" ,");
				sb.append(" SNMP_VERSION").append(" ,");
				sb.append(" SNMP_LEVEL").append(" ,"); 
				sb.append("    SNMP_COMMUNITY").append(" ,");
				sb.append(" SNMP_OID").append(" ,");
				sb.append("    FTP_PASSIVE_PORT").append(" ,");
				sb.append("  FTP_GET_MODE").append(" ,"); 
				sb.append("   GET_DIRECTORY").append(" ,");
				sb.append(" GET_FILE_PATTERN").append(" ,");
				sb.append(" GET_FILE_IO_MODE").append(" ,");
				sb.append("   WMI_CLASS").append(",");
				sb.append(" WMI_DOMAIN").append(",");
				sb.append("   REG_DATE").append(" ,");
				sb.append(" DEL");
				sb.append(")");
				sb.append("  values (");
				// The 24 values are appended in the same order as the 24 column names above.
				// Adding or moving a column means changing both lists in step.
				sb.append("'").append(escape(col.get("device_id"))).append("'").append(",");
				sb.append("'").append(escape(col.get("collect_id"))).append("'").append(",");
				sb.append("'").append(escape(col.get("collect_type"))).append("'").append(",");
				sb.append("'").append(escape(col.get("collect_name"))).append("'").append(",");
				sb.append("'").append(escape(col.get("protocol"))).append("'").append(",");
				sb.append("'").append(escape(col.get("port"))).append("'").append(",");
				sb.append("'").append(escape(col.get("use_log_writer"))).append("'").append(",");
				sb.append("'").append(escape(col.get("use_realtime_writer"))).append("'").append(",");
				sb.append("'").append(escape(col.get("user_id"))).append("'").append(",");
				sb.append("'").append(escape(col.get("password"))).append("'").append(",");
				sb.append("'").append(escape(col.get("schedule_pattern"))).append("'").append(",");
				sb.append("'").append(escape(col.get("snmp_version"))).append("'").append(",");
				sb.append("'").append(escape(col.get("snmp_level"))).append("'").append(",");
				sb.append("'").append(escape(col.get("snmp_community"))).append("'").append(",");
				sb.append("'").append(escape(col.get("snmp_oid"))).append("'").append(",");
				sb.append("'").append(escape(col.get("ftp_passive_port"))).append("'").append(",");
				sb.append("'").append(escape(col.get("ftp_get_mode"))).append("'").append(",");
				sb.append("'").append(escape(col.get("get_directory"))).append("'").append(",");
				sb.append("'").append(escape(col.get("get_file_pattern"))).append("'").append(",");
				sb.append("'").append(escape(col.get("get_file_io_mode"))).append("'").append(",");
				sb.append("'").append(escape(col.get("wmi_class"))).append("'").append(",");
				sb.append("'").append(escape(col.get("wmi_domain"))).append("'").append(",");
				sb.append("'").append(escape(col.get("reg_date"))).append("'").append(",");
				sb.append("'").append(escape(col.get("del"))).append("'");
				sb.append(")");
				baseList.add(sb.toString());
			}
		}
		if(baseList.size() > 0) {
			// Last step inside the transaction, so a failure here also undoes the group and device
			// rewrites.
			if(executeBatch(baseConn, baseList) != 0)
				throw new IllegalStateException("ODI_COLLECT sync failed");
		}


	}

	
	/**
	 * Returns 0 when the whole batch ran and 1 when any statement or the batch call threw. The
	 * exception is logged and not rethrown, so callers must check the code.
	 */
	protected int executeBatch(Connection conn, List<String> sqlList) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			for(String sql: sqlList) {
				stat.addBatch(sql);
			}
			// The per-statement update counts are discarded; only whether the batch threw matters.
			stat.executeBatch();
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		} finally {
			// The statement is closed on both the success and the failure path. An error while
			// closing is only logged and does not change the return code.
			if(stat!=null)
				try {
					stat.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}		
		}
	}

	/**
	 * Creates a new SqliteMemoryDatabase on each call and returns the connection of its session.
	 * syncServer calls it once per request and uses that connection for all three table rewrites.
	 */
	protected Connection getBaseServiceConnection() throws Exception {
		SqliteMemoryDatabase service = new SqliteMemoryDatabase();
		return service.getSession().getConnection();
	}

	/**
	 * SQL 문자열 리터럴 안에 넣을 값의 작은따옴표를 escape (null은 "null")
	 */
	private static String escape(Object value) {
		// Doubling each quote keeps a value inside its literal, so a'b becomes a''b.
		return String.valueOf(value).replace("'", "''");
	}

}
