/*
 * Reads and writes OID master records through MyBatis statements in the oid.sql namespace, using
 * sessions from the inherited s_memoryMapClient. The first constructor call, under a class-wide
 * lock and a static flag, runs oids.sql from the web application's WEB-INF/config folder, and
 * later instances skip that load. Each query method opens its own session, closes it by
 * try-with-resources, and logs any exception, returning a fallback value instead of throwing.
 * Write methods return 0 for success and 1 for failure.
 */
package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

/**
 * OidマスタDBサービス
 */
public class OidMgmtService extends SqliteMemoryDatabase {

	protected static final Logger logger = LogManager.getLogger(OidMgmtService.class);
	/**
	 * Shared by all instances; once it is true, later constructors skip loading the tables.
	 */
	private static boolean init = false;

	public OidMgmtService() {
		initialize();
	}

	private void initialize() {
		// Locking on the class means concurrent first constructions run the script only once.
		synchronized (OidMgmtService.class) {
			if (init) {
				return;
			}
			// Set before the load runs, so a load that fails, or is skipped for lack of a servlet
			// context, is not retried by later instances.
			init = true;

			// OIDテーブルを初期化する
			try (SqlSession session = getSession()) {
				Connection con = session.getConnection();
				initTables(con);

			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * oids.sqlから初期DBデータを投入します。
	 * @param con
	 */
	private void initTables(Connection con) {

		// When no servlet context is available, no script runs.
		ServletContext context = ApplicationUtil.getServletContext();
		if (context != null) {
			String sqlFile = null;
			String fileName = "/WEB-INF/config/oids.sql";
			String realPath = context.getRealPath("/");
			sqlFile = realPath + fileName;
			SqlScriptRunner.runSqlFile(con, sqlFile);
		}
	}

	/**
	 * OID名からOID情報(レコード)を取得します。
	 * @param oidName
	 * @return
	 */
	public OidMgmtVO selectOidByName(String oidName) {

		// This empty VO is returned only if the query throws; a query that finds no row overwrites
		// it with the null that selectOne returns.
		OidMgmtVO vo = new OidMgmtVO();
		Map<String, String> paramMap = Maps.newHashMap();
		paramMap.put("oidName", oidName);

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			vo = session.selectOne("oid.sql.selectOidByName", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return vo;
	}

	/**
	 * OidIDからOID情報(レコード)を取得します。
	 * @param oidId
	 * @return
	 */
	public OidMgmtVO selectById(Integer oidId) {

		// Same fallback as selectOidByName, also used by selectOid: an empty VO on failure and
		// null when no row matches.
		OidMgmtVO vo = new OidMgmtVO();
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("id", oidId);

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			vo = session.selectOne("oid.sql.selectById", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return vo;
	}

	/**
	 * OIDからOID情報(レコード)を取得します。
	 * @param oid
	 * @return
	 */
	public OidMgmtVO selectOid(String oid) {
		// Delegates with ignoreDeletion false, so the statement receives "0".
		return selectOid(oid, false);
	}

	/**
	 * OIDからOID情報(レコード)を取得します。
	 * @param oid
	 * @param ignoreDeletion
	 * @return
	 */
	public OidMgmtVO selectOid(String oid, boolean ignoreDeletion) {

		OidMgmtVO vo = new OidMgmtVO();
		Map<String, String> paramMap = Maps.newHashMap();
		paramMap.put("oid", oid);
		// The flag reaches the SQL as the string "1" or "0", not as a boolean.
		if (ignoreDeletion) {
			paramMap.put("ignoreDeletion", "1");
		} else {
			paramMap.put("ignoreDeletion", "0");
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			vo = session.selectOne("oid.sql.selectOid", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return vo;
	}

	/**
	 * 全OID情報リストを取得(削除Flagは無視)
	 * @param afterDate
	 * @return
	 */
	public List<OidMgmtVO> selectOidListIgnoreDeletion(String afterDate) {

		List<OidMgmtVO> oidList = new ArrayList<OidMgmtVO>();
		Map<String, String> paramMap = Maps.newHashMap();
		paramMap.put("afterDate", afterDate);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			// On failure the empty list created above is returned, so an error and an empty result
			// look the same to callers.
			oidList = session.selectList("oid.sql.selectOidListIgnoreDeletion", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return oidList;
	}

	/**
	 * 全OID情報リストを取得します。
	 * @return
	 */
	public List<OidMgmtVO> selectOidList() {

		List<OidMgmtVO> oidList = new ArrayList<OidMgmtVO>();
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			oidList = session.selectList("oid.sql.selectOidList", "");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return oidList;
	}

	/**
	 * OID情報リストを取得します。(パラメータつき)
	 * @param offset
	 * @param limit
	 * @param condition
	 * @param orderby
	 * @return
	 */
	public List<OidMgmtVO> selectOidList(int offset, int limit, String condition, String orderby) {

		List<OidMgmtVO> oidList = new ArrayList<OidMgmtVO>();
		Map<String, Object> paramMap = Maps.newHashMap();
		// offset, limit, condition and orderby are passed to the statement unchanged; this method
		// does not check or bound them.
		paramMap.put("offset", offset);
		paramMap.put("limit", limit);
		paramMap.put("condition", condition);	// 検索条件
		paramMap.put("orderby", orderby);		// ソート順

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			oidList = session.selectList("oid.sql.selectOidParmamList", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return oidList;
	}


	/**
	 * OID総数を取得します。
	 * @return
	 */
	public int selectOidTotalCount() {

		int count = 0;
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			// The Integer from selectOne is unboxed here, inside the try, so a failed query leaves
			// count at 0.
			count = session.selectOne("oid.sql.selectOidTotalCount", "");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return count;
	}

	/**
	 * 全OID情報リストをMap形式で取得します。
	 * @return
	 */
	public Map<String, OidMgmtVO> selectOidListAsMap() {

		// A TreeMap orders keys as strings, so "1.3.6.1.10" sorts before "1.3.6.1.2".
		Map<String, OidMgmtVO> oidMap = new TreeMap<>();
		List<OidMgmtVO> oidList = new ArrayList<OidMgmtVO>();
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			oidList = session.selectList("oid.sql.selectOidListAsMap", "");

			for (OidMgmtVO vo : oidList) {

				// OIDをデフォルトフォーマットに変更
				OID oid = new OID(vo.getOid());
				vo.setOid(oid.toString());

				oidMap.put(vo.getOid(), vo);
			}

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return oidMap;
	}

	/**
	 * OID情報を新規登録します。
	 * @param oidmgmt
	 * @return
	 */
	public int insertOid(OidMgmtVO oidmgmt) {

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			session.insert("oid.sql.insertOid", oidmgmt);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// 1 means the insert threw; 0 below means it returned normally, whatever row count it
			// reported.
			return 1;
		}
		return 0;
	}


	/**
	 * OID情報を更新します。
	 * @param oidmgmt
	 * @return
	 */
	public int updateOid(OidMgmtVO oidmgmt) {

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			session.update("oid.sql.updateOid", oidmgmt);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return 1;
		}
		return 0;
	}


	/**
	 * OIDレスポンスタイプが"snmpget"以外(リスト取得)かを判定します。
	 * @param oid
	 * @return
	 */
	public boolean isOidResponseTypeList(String oid) {

		// Returns false for an unknown OID or for a response type of snmpget in any letter case,
		// and true for any other type, e.g. snmpwalk.
		OidMgmtVO vo = selectOid(oid);
		if (vo == null) {
			// DBに登録されていない場合
			return false;
		}

		if (vo.getResponseType().equalsIgnoreCase("snmpget")) {
			return false;
		}
		return true;
	}

	/**
	 * OID情報(レコード)を論理削除します。
	 * @param id
	 * @return
	 */
	public int removeOid(Integer id) {

		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("id", id);
		// Records the change time as yyyy-MM-dd HH:mm:ss text from DateUtil; the removal runs as
		// an update statement, not a delete.
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");	// 更新日付
		paramMap.put("modDate", modDate);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			session.update("oid.sql.removeOid", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return 1;
		}
		return 0;
	}

}
