/*
 * Records and queries per-collection file history rows in a SQLite database under the application
 * home directory, using MyBatis statements in the file.sql namespace. A lazily created singleton
 * runs the schema script and a busy-handler statement when it is constructed, creating the shared
 * SqlMapClient along the way. Each data method then opens a short-lived session from that client,
 * fills a parameter map and runs its mapped statements. Status filters are passed as a ready-made
 * SQL fragment under "condition". Errors are logged and swallowed, so callers see 0, null, an
 * empty list or no effect instead of an exception.
 */
package com.selnolia.lsc.db.log.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileCollectHistoryService {

	private static final Logger logger = LogManager.getLogger(FileCollectHistoryService.class);

	/**
	 * Sent as "limit" to deleteFileHistory, both before every single insert and in removeHistory;
	 * how the limit trims rows is decided by the mapped SQL.
	 */
	private static int MAX_HISTORY_COUNT = 120;

	private final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/fch.data";
	private final String JDBC_URL = "jdbc:sqlite:/" + DB_PATH;
	private final String mybatisResource = "com/selnolia/lsc/db/log/sqlmap/file_config.xml";

	private static FileCollectHistoryService instance = null;
	/**
	 * Created once by getSession during construction; the public data methods read it directly, so
	 * instance() must have run before any of them is called.
	 */
	private static volatile SqlMapClient s_sqlMapClient = null;
	/**
	 * Guards the one-time table setup; it is set before setup starts, so a setup failure is only
	 * logged and not attempted again.
	 */
	private static boolean init = false;

	/**
	 * DB SQL Query 실행을 위한 instance 반환
	 * 
	 * @return
	 */
	public static FileCollectHistoryService instance() {
		// The unlocked check skips synchronization once the instance exists; the second check
		// inside the lock stops two threads that both saw null from each constructing one.
		if (null == instance) {
			synchronized (FileCollectHistoryService.class) {
				if (null == instance) {
					instance = new FileCollectHistoryService();
				}
			}
		}
		return instance;
	}

	/**
	 * Constructor
	 *
	 */
	private FileCollectHistoryService() {
		try {
			if (!init) {
				init = true;
				// The session, and with it the connection used by the script, is closed by
				// try-with-resources after both setup steps.
				try (SqlSession session = getSession()) {
					// Passes the session's JDBC connection so the script runs against the same
					// SQLite file the mapped statements use.
					initTables(session.getConnection());

					// BusyHandler 설정
					session.update("file.sql.updateBusyHandler");
				}
			}
		} catch (Exception e) {
			// The instance is still returned after a failure here; if SqlMapClient construction
			// itself failed, s_sqlMapClient stays null.
			logger.error(e.getMessage());
		}
	}

	// ------------------------------------------------------------------------------------------
	// Connection Session
	// ------------------------------------------------------------------------------------------
	/**
	 * SQLSession 반환 메소드. SqlMapClient가 없는 경우 새로 생성하여 SQLSession 반환한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	private SqlSession getSession() throws Exception {
		// Not synchronized on its own; its only shown caller is the constructor, which runs inside
		// instance()'s class lock.
		if (null == s_sqlMapClient) {
			Properties properties = new Properties();
			properties.put("jdbc.url", JDBC_URL);

			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
		}

		return s_sqlMapClient.getSqlSession();
	}
	// ------------------------------------------------------------------------------------------
	// DB handling
	// ------------------------------------------------------------------------------------------
	/**
	 * Database 초기화
	 * 
	 * @param conn
	 */
	private void initTables(Connection conn) {
		ServletContext ctx = ApplicationUtil.getServletContext();
		// Without a servlet context the schema script is skipped and no tables are created by this
		// method.
		if (null != ctx) {
			String sqlFile = null;
			String template = "/WEB-INF/config/fch.sql";

			String repoPath = ctx.getRealPath("/");
			sqlFile = repoPath + template;
			SqlScriptRunner.runSqlFile(conn, sqlFile);
		}
	}

	// ------------------------------------------------------------------------------------------
	// INSERT
	// ------------------------------------------------------------------------------------------

	/**
	 * FETCH 수집 이력 저장
	 * 
	 * @param vo
	 * @return
	 */
	public int insertHistory(FileCollectHistoryVO vo) {
		int iseq = 0;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			// 첫번째 지정 개수 이외의 정보 삭제.
			param.put("collectId", vo.getCollectId());
			param.put("limit", MAX_HISTORY_COUNT);
			// Pruning runs before the insert with only collectId and limit; the same map is then
			// extended, so the insert also receives collectId.
			session.delete("file.sql.deleteFileHistory", param);

			// 신규 수집 저장
			param.put("filename", vo.getFileName());
			param.put("targetDate", vo.getTargetDate());
			param.put("regDate", vo.getRegDate());
			param.put("status", vo.getStatus());
			session.insert("file.sql.insertFileHistory", param);

			// Reads the key the insert statement wrote back into the map under "id"; if it is
			// absent, String.valueOf yields "null", Integer.valueOf throws, and the catch leaves 0
			// as the result.
			iseq = Integer.valueOf(String.valueOf(param.get("id")));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return iseq;
	}

	/**
	 * collectId 의 지정 상태에 있는 이력을 삭제한다.
	 * 
	 * @param collectId
	 * @param status
	 */
	public void removeHistory(Integer collectId, String... status) {
		// For statuses "DONE" and "O'K" this builds " and STATUS IN ('DONE','O''K')"; a null
		// element becomes 'null', and no statuses leave the fragment empty so the delete is
		// narrowed by collectId and limit only.
		String condition = "";
		for (String s : status) {
			// 따옴표 이스케이프 (SQL injection 방지)
			String escaped = String.valueOf(s).replace("'", "''");
			if (condition.isEmpty()) {
				condition = "'" + escaped + "'";
			} else {
				condition += ",'" + escaped + "'";
			}
		}
		if (!condition.isEmpty()) {
			condition = " and STATUS IN (" + condition + ")";
		}

		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			// 첫번째 지정 개수 이외의 정보 삭제.
			param.put("collectId", collectId);
			param.put("condition", condition);
			param.put("limit", MAX_HISTORY_COUNT);
			// Same statement insertHistory uses for pruning, here with the extra status fragment.
			session.delete("file.sql.deleteFileHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 파일 이력 N개 저장
	 * 
	 * @param list
	 */
	public void insertHistoryBatch(List<FileCollectHistoryVO> list) {
		// Opened with false and committed once after the loop, so all rows are committed together;
		// if any insert throws, the commit is skipped and the error is logged.
		try (SqlSession session = s_sqlMapClient.getSqlSession(false)) {
			for (FileCollectHistoryVO vo : list) {
				Map<String, Object> param = Maps.newHashMap();

				// 신규 수집 저장
				param.put("collectId", vo.getCollectId());
				param.put("filename", vo.getFileName());
				param.put("targetDate", vo.getTargetDate());
				param.put("regDate", vo.getRegDate());
				param.put("status", vo.getStatus());
				session.insert("file.sql.insertFileHistory", param);
			}
			session.commit();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	// ------------------------------------------------------------------------------------------
	// SELECT
	// ------------------------------------------------------------------------------------------
	/**
	 * collectId 와 targetDate 을 참고하여 수집정보 반환
	 * 
	 * @param collectId
	 * @param targetDate
	 * @return
	 */
	public FileCollectHistoryVO selectHistory(Integer collectId, String targetDate) {
		FileCollectHistoryVO vo = null;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			param.put("collectId", collectId);
			param.put("targetDate", targetDate);
			// selectOne fails when more than one row comes back, so the limit of 1 keeps it to a
			// single row.
			param.put("limit", 1);
			vo = session.<FileCollectHistoryVO> selectOne("file.sql.selectHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return vo;
	}

	/**
	 * Get Last Collect Schedule state information by collectId
	 * 
	 * @param collectId
	 * @return
	 */
	public FileCollectHistoryVO selectLastHistory(Integer collectId) {
		FileCollectHistoryVO vo = null;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			param.put("collectId", collectId);
			// Same statement as selectHistory but without targetDate; which row comes first is
			// decided by the ordering in the mapped SQL.
			param.put("limit", 1);
			vo = session.<FileCollectHistoryVO> selectOne("file.sql.selectHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return vo;
	}

	public List<FileCollectHistoryVO> selectHistoryList(Integer collectId, String... status) {
		// Builds the same quoted, comma-separated status fragment as removeHistory.
		String condition = "";
		for (String s : status) {
			// 따옴표 이스케이프 (SQL injection 방지)
			String escaped = String.valueOf(s).replace("'", "''");
			if (condition.isEmpty()) {
				condition = "'" + escaped + "'";
			} else {
				condition += ",'" + escaped + "'";
			}
		}
		if (!condition.isEmpty()) {
			condition = " and STATUS IN (" + condition + ")";
		}

		// Starts as an empty list so a failed query returns an empty list rather than null.
		List<FileCollectHistoryVO> failList = Lists.newArrayList();
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			param.put("collectId", collectId);
			param.put("condition", condition);
			// No limit is passed here, so every row matching collectId and the status fragment is
			// returned.
			failList = session.selectList("file.sql.selectHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return failList;
	}
	// ------------------------------------------------------------------------------------------
	// UPDATE
	// ------------------------------------------------------------------------------------------

	/**
	 * 파일 수신 완료 상태 업데이트. (파일 수신 완료 후 호출)
	 * 
	 * @param collectId
	 * @param targetFile
	 * @param targetDate
	 * @param localFilePath
	 * @param status
	 */
	public void updateReceiveFileInfo(Integer collectId, String targetFile, String targetDate, String localFilePath, String status) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			// All four update methods share updateFileHistory and differ only in which keys they
			// put; this one also sends localFilePath, status and targetFile.
			param.put("collectId", collectId);
			param.put("localFilePath", localFilePath);
			param.put("status", status);
			param.put("targetDate", targetDate);
			param.put("targetFile", targetFile);
			session.update("file.sql.updateFileHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 파일 전송후 최종 파일명으로 변경 완료후 호출
	 * 
	 * @param collectId
	 * @param targetDate
	 * @param writeFilePath
	 */
	public void updateWriteLogFileInfo(Integer collectId, String targetDate, String writeFilePath) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			param.put("collectId", collectId);
			// Only writeFilePath is sent besides the collectId and targetDate keys.
			param.put("writeFilePath", writeFilePath);
			param.put("targetDate", targetDate);
			session.update("file.sql.updateFileHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 파일 수집이력의 상태정보를 업데이트 한다.
	 * 
	 * @param collectId
	 * @param targetDate
	 * @param status
	 */
	public void updateFileHistoryStatus(Integer collectId, String targetDate, String status) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			param.put("collectId", collectId);
			// Only status is sent besides the collectId and targetDate keys.
			param.put("status", status);
			param.put("targetDate", targetDate);
			session.update("file.sql.updateFileHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 파일 수집이력의 대상 파일명 정보를 업데이트 한다.
	 * 
	 * @param collectId
	 * @param targetDate
	 * @param targetFile
	 */
	public void updateFileHistoryTargetFile(Integer collectId, String targetDate, String targetFile) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> param = Maps.newHashMap();

			param.put("collectId", collectId);
			// Only targetFile is sent besides the collectId and targetDate keys.
			param.put("targetFile", targetFile);
			param.put("targetDate", targetDate);
			session.update("file.sql.updateFileHistory", param);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}
