/*
 * Keeps background task records in a SQLite file under the application home directory, using
 * MyBatis sessions from one SqlMapClient that every instance shares. The first instance to be
 * constructed runs the table-creation script under a class lock, then passes an "interrupted"
 * message to updateBootFailover. The init flag stays false if either step fails, so the next
 * construction tries both steps again. Each write opens a non-autocommit session, calls
 * updateBusyHandler, runs its statement and commits; each read uses an autocommit session.
 * Failures are logged and returned as 0, null, false or an empty list instead of being thrown.
 */
package com.selnolia.lsc.db.bgtask.service;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.bgtask.sqlmap.BgTaskMapper;
import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * バックグラウンドタスク CRUDロジック.
 *
 */
public class BgTaskMgmtService {

	private static final Logger logger = LogManager.getLogger(BgTaskMgmtService.class);
	private static final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/bgtask.data";
	private static final String DEFAULT_INTERRUPTED_MESSAGE = "アプリケーション再起動により中断されました。再実行してください。";
	private final String JDBC_URL = "jdbc:sqlite:/" + DB_PATH;
	private final String mybatisResource = "com/selnolia/lsc/db/bgtask/sqlmap/config.xml";

	/**
	 * Guarded by the class lock in initialize. s_sqlMapClient is created on the first getSession
	 * call and then reused by every instance.
	 */
	private static boolean init = false;
	private static volatile SqlMapClient s_sqlMapClient = null;

	/**
	 * コンストラクタ.
	 */
	public BgTaskMgmtService() {
		initialize();
	}

	/**
	 * 初期化処理.<br>
	 * - テーブル作成<br>
	 * - 起動時中断マーク<br>
	 */
	private void initialize() {
		// The class-level lock makes instances built at the same time wait, so table setup and
		// interrupt marking finish at most once while init is true.
		synchronized (BgTaskMgmtService.class) {
			if (!init) {
				// テーブル初期化
				try {
					try (SqlSession session = getSession(true)) {
						initTables(session.getConnection());
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					// Returning here leaves init false and skips the marking step, so the next
					// constructor reruns the table script before it tries the marking again.
					return;
				}

				// 起動時中断マーク
				try (SqlSession session = getSession(false)) {
					String msg;
					// The fixed default is used when the message key resolves to null or an empty
					// string, or when the lookup throws.
					try {
						msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.bgtask.msg.interrupted");
						if (msg == null || msg.isEmpty()) {
							msg = DEFAULT_INTERRUPTED_MESSAGE;
						}
					} catch (Exception e) {
						msg = DEFAULT_INTERRUPTED_MESSAGE;
					}
					BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
					// Every write in this class calls updateBusyHandler on the same session just
					// before its own statement.
					mapper.updateBusyHandler();
					mapper.updateBootFailover(msg);
					session.commit();
					// Set only after the commit succeeds. If any statement above throws, init
					// stays false and a later instance repeats both the script and the marking.
					init = true;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * SQL スクリプトを実行してテーブルを作成する.
	 */
	private void initTables(Connection conn) {
		ServletContext ctx = ApplicationUtil.getServletContext();
		// With no servlet context the script is not run. Otherwise the script path is the web
		// application root followed by /WEB-INF/config/bgtask.sql.
		if (ctx != null) {
			String repoPath = ctx.getRealPath("/");
			SqlScriptRunner.runSqlFile(conn, repoPath + "/WEB-INF/config/bgtask.sql");
		}
	}

	/**
	 * SqlSession を取得する.
	 *
	 * @param autoCommit 自動コミットの有無
	 */
	private SqlSession getSession(boolean autoCommit) throws Exception {
		// Built on the first call, with the SQLite URL passed to the MyBatis config as the
		// jdbc.url property. Later calls reuse it whatever autoCommit they ask for.
		if (s_sqlMapClient == null) {
			Properties properties = new Properties();
			properties.put("jdbc.url", JDBC_URL);

			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
		}
		// Writes pass false and must commit explicitly. Closing an uncommitted MyBatis session at
		// the end of try-with-resources rolls its changes back.
		return s_sqlMapClient.getSqlSession(autoCommit);
	}

	/**
	 * タスクを挿入する.
	 *
	 * @param vo タスクVO
	 * @return 挿入件数（重複時-1, 失敗時0）
	 */
	public int insertTask(BgTaskVO vo) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.insertTask(vo);
			session.commit();
			return cnt;
		} catch (PersistenceException e) {
			// A UNIQUE violation returns -1 without logging, so callers can tell a duplicate job
			// apart from other failures, which are logged and return 0.
			if (isDuplicateKeyViolation(e)) {
				return -1;
			}
			logger.error(e.getMessage(), e);
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * 一意制約違反の例外か否かを判定する.<br>
	 * 原因が SQLite の UNIQUE 制約違反の場合に特定する.
	 * 
	 * @param e 例外
	 * @return 一意制約違反の場合はtrue
	 */
	private boolean isDuplicateKeyViolation(Exception e) {
		// Only the direct cause is checked. A SQLiteException nested deeper, or any other
		// constraint code, returns false, and the caller then logs it and returns 0.
		Throwable cause = e.getCause();
		if (cause instanceof SQLiteException) {
			SQLiteErrorCode code = ((SQLiteException) cause).getResultCode();
			if (code == SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * タスクを取得する.
	 *
	 * @param jobId ジョブID
	 * @return タスクVO
	 */
	public BgTaskVO selectTask(String jobId) {
		try (SqlSession session = getSession(true)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			return mapper.selectTask(jobId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A lookup failure and a missing job both return null to the caller.
			return null;
		}
	}

	/**
	 * タスク情報取得<br>
	 * 指定したユーザーのタスク情報を取得する.
	 *
	 *@param requestUser 利用者
	 *
	 * @return タスク一覧
	 */
	public List<BgTaskVO> selectTaskList(String requestUser) {
		try (SqlSession session = getSession(true)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			return mapper.selectTaskList(requestUser);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// On failure this returns an empty list, which looks the same as a user with no tasks.
			return Lists.newArrayList();
		}
	}

	/**
	 * 重複タスクの存在チェック.
	 *
	 * @param vo タスクVOオブジェクト
	 * @return 重複あり=true
	 */
	public boolean isDuplicate(BgTaskVO vo) {
		try (SqlSession session = getSession(true)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			Integer cnt = mapper.countDuplicate(vo);
			// A null count is treated as no duplicate. A failed query also returns false, so
			// callers read an error as "no duplicate".
			return cnt != null && cnt > 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 開始更新.
	 *
	 * @param jobId ジョブID
	 * @return 更新件数
	 */
	public int updateStart(String jobId) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.updateStart(jobId);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Returns 0 both when no row matches jobId and when the update fails.
			return 0;
		}
	}

	/**
	 * 実行中の進捗更新.
	 *
	 * @param jobId    ジョブID
	 * @param doneSize 処理済件数
	 * @return 更新件数
	 */
	public int updateProgress(String jobId, long doneSize) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			// The processed count is stored through the mapper as a long. Each call opens and
			// commits its own session.
			int cnt = mapper.updateProgress(jobId, doneSize);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * 完了更新.
	 *
	 * @param vo タスクVOオブジェクト
	 * @return 更新件数
	 */
	public int updateComplete(BgTaskVO vo) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.updateComplete(vo);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * 失敗更新.
	 *
	 * @param jobId        ジョブID
	 * @param errorMessage エラーメッセージ
	 * @return 更新件数
	 */
	public int updateFail(String jobId, String errorMessage) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.updateFail(jobId, errorMessage);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * キャンセル更新.
	 *
	 * @param jobId ジョブID
	 * @return 更新件数
	 */
	public int updateCancel(String jobId) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.updateCancel(jobId);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * 再実行更新.
	 *
	 * @param jobId ジョブID
	 * @return 更新件数（重複時-1, 失敗時0）
	 */
	public int updateRerun(String jobId) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.updateRerun(jobId);
			session.commit();
			return cnt;
		} catch (PersistenceException e) {
			// The rerun statement is checked for UNIQUE violations in the same way as insertTask:
			// a duplicate gives -1 and any other failure gives 0.
			if (isDuplicateKeyViolation(e)) {
				return -1;
			}
			logger.error(e.getMessage(), e);
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * タスク削除.
	 *
	 * @param jobId ジョブID
	 * @return 削除件数
	 */
	public int deleteTask(String jobId) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			int cnt = mapper.deleteTask(jobId);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * 指定したユーザーの完了タスクを削除する.
	 *
	 * @param requestUser 完了タスクを削除対象とするユーザー
	 * @return 削除件数
	 */
	public int deleteCompleted(String requestUser) {
		try (SqlSession session = getSession(false)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			mapper.updateBusyHandler();
			// The return value is the number of rows the mapper deleted for requestUser, or 0 if
			// the delete fails.
			int cnt = mapper.deleteCompleted(requestUser);
			session.commit();
			return cnt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * パージ対象タスク取得.
	 *
	 * @return パージ対象タスクリスト
	 */
	public List<BgTaskVO> selectPurgeTargets() {
		try (SqlSession session = getSession(true)) {
			BgTaskMapper mapper = session.getMapper(BgTaskMapper.class);
			return mapper.selectPurgeTargets();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A failed query gives an empty list, the same result as having no purge targets.
			return Lists.newArrayList();
		}
	}
}
