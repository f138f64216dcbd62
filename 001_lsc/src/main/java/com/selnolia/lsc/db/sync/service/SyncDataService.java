/*
 * Keeps this program's sync bookkeeping in an SQLite database file under the home directory: the
 * sync sequence, last execution and collect end times per collect ID and key, the URL contents
 * date, queued alert mails and collector plugins. getSession lazily builds one static
 * SqlMapClient, and a class-wide init flag makes the first constructed instance run the table
 * script and reset the interval flag to "1". Every public method opens its own session, fills a
 * parameter map or value object, runs one or two named mapped statements and commits. Most methods
 * log exceptions and return a default, while the plugin write and single-plugin read methods let
 * exceptions reach the caller.
 */
package com.selnolia.lsc.db.sync.service;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.db.sync.vo.SyncAlertVO;
import com.selnolia.lsc.sync.SyncInfo;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncDataService {

	protected static final Logger logger = LogManager.getLogger(SyncDataService.class);

	/**
	 * Database file path, built once per instance from the configured home directory.
	 */
	private final String  DB_PATH    = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/sync.data";

	/**
	 * The SQLite URL is only passed to SqlMapClient as the "jdbc.url" property when getSession
	 * first creates the shared client.
	 */
	private final String  JDBC_URL       = "jdbc:sqlite:/" + DB_PATH;
	private final String  mybatisResource = "com/selnolia/lsc/db/sync/sqlmap/config.xml";

	/**
	 * Shared by all instances. Nearly every method reads it directly instead of calling
	 * getSession, so they rely on getSession having created it, which the public constructor does
	 * through initialize.
	 */
	private static volatile SqlMapClient s_sqlMapClient = null;

	/**
	 * Class-wide, read and written only inside the class lock in initialize, so setup runs at most
	 * once per JVM.
	 */
	private static boolean init = false;

	public SyncDataService() {
		initialize();
	}

	/**
	 * Lets callers skip the one-time setup; the shared client is then not created here.
	 */
	protected SyncDataService(boolean initialize) {
		if (initialize) {
			initialize();
		}
	}
	
	/**
	 * Runs the schema script and resets the interval flags once for the whole class.
	 */
	private void initialize() {
		synchronized (SyncDataService.class) {
			if (!init) {
				// The flag is set before setup is attempted, so a failed table script or flag
				// update is logged and not tried again by later instances.
				init = true;
				// The session from getSession also creates the shared client, which the flag
				// update below needs.
				try (SqlSession session = getSession()){
					Connection connection = session.getConnection();
					initTables(connection);
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}

				try {
					// フラグを更新
					updateIntervalUpdateFlg(null, "1");
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Creates the client on first use with the SQLite URL. The null check is not locked itself,
	 * but initialize calls this only inside the class lock.
	 */
	protected SqlSession getSession() throws Exception {
		if (s_sqlMapClient == null) {
			Properties properties = new Properties();
			properties.put("jdbc.url", JDBC_URL);
			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
		}
		return s_sqlMapClient.getSqlSession();
	}


	/* INNER METHOD */

	/**
	 * 初期化実行メソッド
	 *
	 * @param conn		DB接続
	 */
	private void initTables(Connection conn) {
		// Without a servlet context no script runs, and the tables are left as they are in the
		// database file.
		ServletContext ctx = ApplicationUtil.getServletContext();
		if (ctx != null) {
		    String sqlFile = null;
			final String template = "/WEB-INF/config/sync.sql";
			// The script path is the web application's real root plus the fixed WEB-INF path.
			final String repoPath = ctx.getRealPath("/");
			sqlFile = repoPath + template;

			SqlScriptRunner.runSqlFile(conn, sqlFile);
		}
	}

	/* 更新系メソッド */
	/**
	 * Method which update Sync sequence data.
	 *
	 * @param newSyncSeq
	 * @param syncDate
	 */
	public void updateLastSyncDate(long newSyncSeq, String syncDate) {
		// Read first so that the choice between updating and inserting the sequence row depends on
		// whether a row already exists.
		SyncInfo syncInfo = selectLastSyncInfo();

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			String lastSyncDate = syncInfo.lastSyncDate;
			Map<String, Object> params = Maps.newHashMap();
			params.put("newSyncSeq", newSyncSeq);
			params.put("syncDate", syncDate);
			// Any row found by selectLastSyncInfo sets lastSyncDate through String.valueOf, which
			// gives a non-null string even for a null column, so the update path is taken whenever
			// a sync row exists.
			if (lastSyncDate != null) {
				session.update("sync.sql.updateSyncSequence", params);
			} else {
				session.update("sync.sql.insertSyncSequence", params);
			}
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Method which get lastest sync info from sync table.
	 *
	 * @return sync info
	 */
	public SyncInfo selectLastSyncInfo() {
		// Returned as constructed when there is no row or the read fails.
		SyncInfo syncInfo = new SyncInfo();
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			List<Map<String, Object>> syncList = session.selectList("sync.sql.selectSyncSequence");
			if (syncList != null && syncList.size() > 0) {
				// Only the first row returned by the statement is used.
				Map<String, Object> sync = syncList.get(0);
				// A non-numeric SYNC_SEQ throws here, is logged, and leaves both fields as
				// constructed, because the date is assigned after the number.
				syncInfo.syncSeq = Integer.parseInt(String.valueOf(sync.get("SYNC_SEQ")));
				syncInfo.lastSyncDate = String.valueOf(sync.get("SYNC_DATE"));
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return syncInfo;
	}

	/* 前回実行日時　データ
	 */
	/**
	 * 前回実行日時をDBから取得する
	 * @param collectId
	 * @return
	 */
	public LastExecTimeObject selectLastExecTime(int collectId) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> param = Maps.newHashMap();
			param.put("collectId", collectId);
			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTime", param);
			// Only the first row is turned into an object. The method returns null when there is
			// no row or any step throws.
			if (list != null && list.size() > 0) {
				Map<String, Object> lst = list.get(0);
				String lastExecKey = String.valueOf(lst.get("LAST_EXEC_KEY"));
				String lastExecDate = String.valueOf(lst.get("LAST_EXEC_DATE"));
				String intvUpdFlg = String.valueOf(lst.get("INTV_UPD_FLG"));
				String endTime = String.valueOf(lst.get("LAST_COLLECT_ENDTIME"));

				LastExecTimeObject lxtObj = new LastExecTimeObject();
				lxtObj.setLxtKey(lastExecKey);
				lxtObj.setLxtDate(DateUtil.stringToDate(lastExecDate, "yyyy-MM-dd HH:mm:ss"));
				lxtObj.setIntvUpdFlg(intvUpdFlg);
				// A null column arrives as the text "null", which is not empty, so this check
				// skips only an empty stored value such as the "" written by the insert paths.
				if (!StringUtils.isEmpty(endTime)){
					lxtObj.setLastCollectEndTime(DateUtil.stringToDate(endTime, "yyyy-MM-dd HH:mm:ss"));
				}

				return lxtObj;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * 全体エージェントの実行日時を格納する
	 * 新規登録時は INTV_UPD_FLG　にも0を格納
	 * @param collectId : int
	 * @param dt : date
	 * @param lxtKey : String
	 */
	public void updateLastExecTime(int collectId, Date dt, String lxtKey) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			String lastExecDate = DateUtil.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
			Map<String, Object> params = Maps.newHashMap();
			params.put("collectId", collectId);
			params.put("lastExecDate", lastExecDate);
			// The key is added only when non-empty, so the lookup and the update see the key only
			// when one was given.
			if (StringUtils.isNotEmpty(lxtKey)) {
				params.put("lastExecKey", lxtKey);
			}

			// The same parameters that write the row are used for the existence check, which
			// decides between insert and update.
			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTime", params);
			if (list == null || list.isEmpty()) {
				// New rows start with an empty end time and interval flag 0.
				params.put("endTime", "");
				params.put("intvUpdFlg", 0);
				session.insert("sync.sql.insertLastExecTime", params);
			} else {
				session.update("sync.sql.updateLastExecTime", params);
			}
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * 全体エージェントの実行日時を格納する
	 * LAST_EXEC_KEY = ""
	 * 新規登録時は INTV_UPD_FLG = 0
	 * @param collectId : int
	 * @param dt : date
	 */
	public void updateLastExecTimeAndResetLastExecKey(int collectId, Date dt) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			String lastExecDate = DateUtil.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
			Map<String, Object> params = Maps.newHashMap();
			params.put("collectId", collectId);
			params.put("lastExecDate", lastExecDate);
			// Unlike updateLastExecTime, the key is always sent, as an empty string.
			params.put("lastExecKey", "");

			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTime", params);
			if (list == null || list.isEmpty()) {
				params.put("endTime", "");
				params.put("intvUpdFlg", 0);
				session.insert("sync.sql.insertLastExecTime", params);
			} else {
				session.update("sync.sql.updateLastExecTime", params);
			}
			session.commit();
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	/**
	 * 全体エージェントの収集終了日時を格納する
	 * @param collectId : int
	 * @param endTime :
	 */
	public void updateLastCollectEndTime(int collectId, String endTime) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> params = Maps.newHashMap();
			params.put("collectId", collectId);
			params.put("endTime", endTime);

			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTime", params);
			// When no row exists, the inserted row carries only the end time, with empty execution
			// date and key.
			if (list == null || list.size() <= 0) {
				params.put("lastExecDate", "");
				params.put("lastExecKey", "");
				params.put("intvUpdFlg", 0);
				session.insert("sync.sql.insertLastExecTime", params);
			} else {
				session.update("sync.sql.updateLastCollectEndTime", params);
			}
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * インターバルの処理中/待機中フラグを格納する
	 * @param collectId : int
	 * @param intvUpdFlg :
	 */
	public void updateIntervalUpdateFlg(Integer collectId, String intvUpdFlg) {

		// Issues an update with no existence check, so it changes only rows already present.
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> params = Maps.newHashMap();
			params.put("collectId", collectId);
			params.put("intvUpdFlg", intvUpdFlg);

			session.update("sync.sql.updateIntervalUpdateFlg", params);
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * 前回実行日時をDBから取得する
	 * @param collectId
	 * @return
	 */
	public List<LastExecTimeObject> selectLastExecTimeList(int collectId) {

		List<LastExecTimeObject> lastExecTimeList = new ArrayList<LastExecTimeObject>();

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> param = Maps.newHashMap();
			param.put("collectId", collectId);
			// The noLimit entry is passed to the statement to ask for every row instead of the
			// single row used by selectLastExecTime.
			param.put("noLimit", 1);
			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTime", param);
			if (list != null && !list.isEmpty()) {
				for (Map<String, Object> lst : list) {
					String lastExecKey = String.valueOf(lst.get("LAST_EXEC_KEY"));
					String lastExecDate = String.valueOf(lst.get("LAST_EXEC_DATE"));
					String intvUpdFlg = String.valueOf(lst.get("INTV_UPD_FLG"));
					String endTime = String.valueOf(lst.get("LAST_COLLECT_ENDTIME"));

					LastExecTimeObject lxtObj = new LastExecTimeObject();
					lxtObj.setLxtKey(lastExecKey);
					lxtObj.setLxtDate(DateUtil.stringToDate(lastExecDate, "yyyy-MM-dd HH:mm:ss"));
					lxtObj.setIntvUpdFlg(intvUpdFlg);
					if (StringUtils.isNotEmpty(endTime)){
						// The end time is parsed here with milliseconds, while the single-row read
						// and every execution date use the pattern without them.
						lxtObj.setLastCollectEndTime(DateUtil.stringToDate(endTime, "yyyy-MM-dd HH:mm:ss.SSS"));
					}
					lastExecTimeList.add(lxtObj);
				}
			}
		} catch (Exception ex) {
			// On failure the list returned holds whatever rows were converted before the
			// exception.
			logger.error(ex);
		}
		return lastExecTimeList;
	}

	/**
	 * 前回実行日時をDBから取得する
	 * @param collectId
	 * @param lastCollectEndTimePattern
	 * @return
	 */
	public List<LastExecTimeObject> selectLastExecTimeList(int collectId, String lastCollectEndTimePattern) {

		List<LastExecTimeObject> lastExecTimeList = new ArrayList<LastExecTimeObject>();

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> param = Maps.newHashMap();
			param.put("collectId", collectId);
			param.put("noLimit", 1);
			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTime", param);
			if (list != null && !list.isEmpty()) {
				for (Map<String, Object> lst : list) {
					String lastExecKey = String.valueOf(lst.get("LAST_EXEC_KEY"));
					String lastExecDate = String.valueOf(lst.get("LAST_EXEC_DATE"));
					String intvUpdFlg = String.valueOf(lst.get("INTV_UPD_FLG"));
					String endTime = String.valueOf(lst.get("LAST_COLLECT_ENDTIME"));

					LastExecTimeObject lxtObj = new LastExecTimeObject();
					lxtObj.setLxtKey(lastExecKey);
					lxtObj.setLxtDate(DateUtil.stringToDate(lastExecDate, "yyyy-MM-dd HH:mm:ss"));
					lxtObj.setIntvUpdFlg(intvUpdFlg);
					if (StringUtils.isNotEmpty(endTime)){
						lxtObj.setLastCollectEndTime(DateUtil.stringToDate(endTime, lastCollectEndTimePattern));
					}
					lastExecTimeList.add(lxtObj);
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		return lastExecTimeList;
	}

	/**
	 * 全体エージェントの収集終了日時を格納する
	 * @param collectId : int
	 * @param lastExecKey : String
	 * @param endTime : String
	 */
	public void updateLastCollectEndTimeByExecKey(int collectId, String lastExecKey, String endTime) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> params = Maps.newHashMap();
			params.put("collectId", collectId);
			params.put("lastExecKey", lastExecKey);
			params.put("endTime", endTime);

			// Looks the row up by both collect ID and execution key, so each key of a collect ID
			// gets its own row.
			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTimeByExecKey", params);
			if (list == null || list.isEmpty()) {
				// A key with no row yet is inserted with the end time only, an empty execution
				// date and flag 0.
				params.put("lastExecDate", "");
				params.put("lastExecKey", lastExecKey);
				params.put("intvUpdFlg", 0);
				session.insert("sync.sql.insertLastExecTime", params);
			} else {
				session.update("sync.sql.updateLastCollectEndTimeByExecKey", params);
			}
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * 個別エージェントの最終実行日時を格納する
	 * @param collectId : int
	 * @param dt : date
	 * @param lxtKey : String
	 */
	public void updateLastExecTimeByExecKey(int collectId, Date dt, String lxtKey) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			String lastExecDate = DateUtil.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
			Map<String, Object> params = Maps.newHashMap();
			params.put("collectId", collectId);
			params.put("lastExecDate", lastExecDate);
			// The key is sent as given, including null or empty.
			params.put("lastExecKey", lxtKey);

			List<Map<String, Object>> list = session.selectList("sync.sql.selectLastExecTimeByExecKey", params);
			if (list == null || list.isEmpty()) {
				params.put("endTime", "");
				params.put("intvUpdFlg", 0);
				session.insert("sync.sql.insertLastExecTime", params);
			} else {
				session.update("sync.sql.updateLastExecTimeByExecKey", params);
			}
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * URLコンテンツの同期日時を取得する
	 *
	 * @return sync date
	 */
	public String selectUrlContentsDate() {
		String syncDate = null;
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			// Returns null when the statement finds nothing or the read fails.
			syncDate = session.selectOne("sync.sql.selectUrlContentsDate");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return syncDate;
	}

	/* 更新系メソッド */
	/**
	 * Method which update Url Contents date.
	 *
	 * @param syncDate
	 */
	public void updateUrlContentsDate(String syncDate) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> params = Maps.newHashMap();
			params.put("syncDate", syncDate);
			// Delete and insert share one session and one commit, replacing the stored date
			// instead of adding another.
			session.update("sync.sql.deleteUrlContentsDate",params);
			session.update("sync.sql.insertUrlContentsDate", params);
			session.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}


	/**
	 * Method that inserts Mail.
	 *
	 * @param mailVo
	 * @return
	 */
	public int insertSyncAlert(AlertMailMgmtVO mailVo) {
		// Flattens the mail and its alert object into one row object. getAlertObject is read for
		// each field, so it must not be null here.
		SyncAlertVO vo = new SyncAlertVO();

		vo.setAlertFlg(mailVo.getAlertObject().getAlertFlg());
		vo.setAlertInfo(mailVo.getAlertObject().getAlertInfo());
		vo.setAlertType(mailVo.getAlertObject().getAlertType());
		vo.setAlertValue(mailVo.getAlertObject().getAlertValue());
		vo.setAlertValueDisplay(mailVo.getAlertObject().getAlertValueForDisplay());
		vo.setAnalysisValue(mailVo.getAlertObject().getAnalysisValue());
		vo.setBasicSettingLocalId(mailVo.getAlertObject().getBasicSettingLocalId());
		vo.setCollectName(mailVo.getAlertObject().getCollectName());
		vo.setDeviceInfoLocalId(mailVo.getAlertObject().getDeviceInfoLocalId());
		vo.setDeviceName(mailVo.getAlertObject().getDeviceName());
		vo.setLog(mailVo.getAlertObject().getLog());
		vo.setAlertMailStat(mailVo.getAlertObject().getAlertMailStat());
		vo.setAlertDate(mailVo.getAlertObject().getAlertDate());
		vo.setIncidentTime(mailVo.getAlertObject().getIncidentTime());
		vo.setSubject(mailVo.getSubject());
		vo.setMessage(mailVo.getMessage());
		vo.setDeviceIp(mailVo.getDeviceIp());
		vo.setAlertMailEventType(mailVo.getAlertMailEventType());
		vo.setAlertMailEventDetailType(mailVo.getAlertMailEventDetailType());
		vo.setAlertContents(mailVo.getAlertContentObjectAsJSONString());
		vo.setOriginalLogDisplay(mailVo.isOriginalLogDisplay() ? "1" : "0");

		String alertConditions = "";
		String detailMatchList = "";
		String detailList = "";
		// HTML escaping is turned off so that characters such as < and & are written into the JSON
		// as they are, not as escape codes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// An empty or null collection is stored as an empty string rather than as "[]".
		if(!CollectionUtils.isEmpty(mailVo.getAlertConditions())){
			alertConditions = gson.toJson(mailVo.getAlertConditions());
		}
		if(!CollectionUtils.isEmpty(mailVo.getDetailMatchList())){
			detailMatchList = gson.toJson(mailVo.getDetailMatchList());
		}
		if(!CollectionUtils.isEmpty(mailVo.getDetailList())){
			detailList = gson.toJson(mailVo.getDetailList());
		}

		String response = "";
		if (mailVo.getResponse() != null){
			response = mailVo.getResponse().toJSONString();
		}
		// Normalises an empty response: a serialised value of "null" or "[]" is stored as "", so
		// readers see one empty form.
		if (response == null || response.equals("null") || response.equals("[]")){
			response = "";
		}

		vo.setAlertConditions(alertConditions);
		vo.setDetailMatchList(detailMatchList);
		vo.setDetailList(detailList);
		vo.setResponse(response);

		// Returns 1 if the row was inserted and committed, otherwise 0.
		return insertSyncAlert(vo);
	}

	/**
	 * Method that inserts Mail.
	 *
	 * @param vo
	 * @return
	 */
	public int insertSyncAlert(SyncAlertVO vo) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			// Returns 1 only after the commit succeeds; any exception is logged and gives 0.
			session.insert("sync.sql.insertSyncAlert", vo);
			session.commit();
			return 1;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return 0;
	}

	public int updateSyncAlert(SyncAlertVO vo) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			// In MyBatis insert only executes the mapped statement, so the statement ID decides
			// that this is an update.
			session.insert("sync.sql.updateSyncAlert", vo);
			session.commit();
			return 1;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return 0;
	}

	public int deleteSyncAlert(SyncAlertVO vo) {

		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			// Executed through insert like the update above; the statement ID decides the SQL run.
			session.insert("sync.sql.deleteSyncAlert", vo);
			session.commit();
			return 1;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return 0;
	}

	/**
	 * Returns an empty list when the query fails; otherwise the list MyBatis returns replaces it.
	 */
	public List<SyncAlertVO> selectSyncAlertList(int limit) {
		List<SyncAlertVO> syncAlertList = new ArrayList<SyncAlertVO>();
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> param = Maps.newHashMap();
			param.put("limit", limit);
			syncAlertList = session.selectList("sync.sql.selectSyncAlertList", param);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return syncAlertList;
	}

	/**
	 * Uses the same statement as the overload above, adding an alert_mail_stat entry to the
	 * parameters.
	 */
	public List<SyncAlertVO> selectSyncAlertList(int alert_mail_stat, int limit) {
		List<SyncAlertVO> syncAlertList = new ArrayList<SyncAlertVO>();
		try (SqlSession session = s_sqlMapClient.getSqlSession()){
			Map<String, Object> param = Maps.newHashMap();
			param.put("alert_mail_stat", alert_mail_stat);
			param.put("limit", limit);
			syncAlertList = session.selectList("sync.sql.selectSyncAlertList", param);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return syncAlertList;
	}

	/* ===================== コレクタプラグイン管理 ===================== */

	/** プラグイン(manifest+Groovy本文+sha256)を登録または更新する。 */
	public void upsertPlugin(String pluginId, String version, String manifestJson, String scriptBody, String sha256, String status, String regUser, String screenConfigJson) throws Exception {
		// With no catch, any failure, including an unset shared client, reaches the caller.
		try (SqlSession session = s_sqlMapClient.getSqlSession(false)) {
			Map<String, Object> p = Maps.newHashMap();
			p.put("pluginId", pluginId);
			p.put("version", version);
			// Null text arguments other than ID and version are stored as empty strings.
			p.put("manifestJson", manifestJson == null ? "" : manifestJson);
			p.put("scriptBody", scriptBody == null ? "" : scriptBody);
			p.put("sha256", sha256 == null ? "" : sha256);
			p.put("status", status == null ? "" : status);
			// The registration time is always the current time, whether the row is new or updated.
			p.put("regDate", DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			p.put("regUser", regUser == null ? "" : regUser);
			p.put("screenConfigJson", screenConfigJson == null ? "" : screenConfigJson);
			session.insert("sync.sql.upsertPlugin", p);
			session.commit();
			logger.info("collect plugin upserted. pluginId={} version={} status={} regUser={}", pluginId, version, status, regUser);
		}
	}

	/** プラグイン1件を取得する。 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Map<String, Object> selectPlugin(String pluginId, String version) {
		// MyBatis selectOne returns null when nothing matches and throws when more than one row
		// does; neither case is caught here.
		try (SqlSession session = s_sqlMapClient.getSqlSession(true)) {
			Map<String, Object> p = Maps.newHashMap();
			p.put("pluginId", pluginId);
			p.put("version", version);
			return (Map) session.selectOne("sync.sql.selectPlugin", p);
		}
	}

	/** 指定プラグインの有効バージョンを返す。 */
	public String selectActivePluginVersion(String pluginId) {
		try (SqlSession session = s_sqlMapClient.getSqlSession(true)) {
			Map<String, Object> p = Maps.newHashMap();
			p.put("pluginId", pluginId);
			// The result is cast to String, so the statement must return a single text column.
			return (String) session.selectOne("sync.sql.selectActivePluginVersion", p);
		}
	}

	/** 登録済みプラグイン一覧を返す。 */
	public List<Map<String, Object>> selectPluginList() {
		try (SqlSession session = s_sqlMapClient.getSqlSession(true)) {
			// Errors are logged and give an empty list, unlike the single-plugin reads.
			return session.selectList("sync.sql.selectPluginList");
		} catch (Exception ex) {
			logger.error("selectPluginList failed.", ex);
			return new ArrayList<Map<String, Object>>();
		}
	}

	/** 現在有効(active)なプラグインを一覧として返す。 */
	public List<Map<String, Object>> selectActivePluginList() {
		try (SqlSession session = s_sqlMapClient.getSqlSession(true)) {
			return session.selectList("sync.sql.selectActivePluginList");
		} catch (Exception ex) {
			logger.error("selectActivePluginList failed.", ex);
			return new ArrayList<Map<String, Object>>();
		}
	}

	/** 指定バージョンのプラグインを有効化する。該当がなければロールバックして例外を投げる。 */
	public void setActivePlugin(String pluginId, String version) throws Exception {
		try (SqlSession session = s_sqlMapClient.getSqlSession(false)) {
			Map<String, Object> p = Maps.newHashMap();
			p.put("pluginId", pluginId);
			p.put("version", version);
			// Clearing before setting leaves at most the requested version marked active once the
			// commit succeeds.
			session.update("sync.sql.clearPluginActive", p);
			int updated = session.update("sync.sql.setPluginActive", p);
			// If no row matches, or more than one does, the count is not 1. Rollback is then
			// called before throwing, so the clearing step is not followed by a commit here.
			if (updated != 1) {
				session.rollback();
				throw new Exception("plugin version not found: " + pluginId + "/" + version);
			}
			session.commit();
			logger.info("collect plugin activated. pluginId={} version={}", pluginId, version);
		}
	}

	/** 指定プラグイン行を削除する。 */
	public void deletePlugin(String pluginId, String version) throws Exception {
		try (SqlSession session = s_sqlMapClient.getSqlSession(false)) {
			Map<String, Object> p = Maps.newHashMap();
			p.put("pluginId", pluginId);
			p.put("version", version);
			// Runs the delete statement through insert; as elsewhere, the statement ID decides the
			// SQL.
			session.insert("sync.sql.deletePlugin", p);
			session.commit();
			logger.info("collect plugin deleted. pluginId={} version={}", pluginId, version);
		}
	}

}
