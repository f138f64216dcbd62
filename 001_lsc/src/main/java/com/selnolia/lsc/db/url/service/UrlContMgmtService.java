/*
 * Keeps captured URL contents in a SQLite file under the application home directory, reached
 * through a statically shared SqlMapClient, and exposes select, insert and delete operations on
 * rows keyed by collectId. The first constructor call builds that client and, when a servlet
 * context exists, runs the schema script on its connection. Each public method wraps its MyBatis
 * call in a Callable and hands it to retryWithSession, which reruns it after a pause on
 * PersistenceException and rethrows anything else. Final failures are logged and turned into null,
 * 0, an empty list or a RuntimeException, depending on the method. The callables read
 * s_sqlMapClient directly, so they rely on the constructor having built it first.
 */
package com.selnolia.lsc.db.url.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * URL監視 SQLite3 Accessor
 */
public class UrlContMgmtService {

    private static final Logger logger = LogManager.getLogger(UrlContMgmtService.class);

    private final String DB_PATH;
    private final String JDBC_URL;
    private final String mybatisResource = "com/selnolia/lsc/db/url/sqlmap/config.xml";
    /**
     * Created once by getSession and shared by every instance; its JDBC URL comes from whichever
     * instance built it first.
     */
    private static volatile SqlMapClient s_sqlMapClient = null;
    /**
     * Guarded by the class lock in initialize so only the first constructed instance runs the
     * table script.
     */
    private static boolean init = false;

    public UrlContMgmtService() {
        // パスの指定
        this.DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/urlcont.data";
        this.JDBC_URL = "jdbc:sqlite:/" + DB_PATH;

        // Runs on every construction, but only the first call does any work.
        initialize();
    }

    private void initialize() {

        synchronized (UrlContMgmtService.class) {
            if (!init) {
                // Set before the attempt, so if opening the session or running the script fails,
                // the error is only logged and no later instance tries again.
                init = true;
                try (SqlSession session = getSession();) {
                    initTables(session.getConnection());
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
    }

    /**
     * Only reached from inside the synchronized block in initialize, which keeps the null check
     * and creation from racing.
     */
    private SqlSession getSession() throws Exception {

        if (s_sqlMapClient == null) {
            Properties properties = new Properties();
            properties.put("jdbc.url", JDBC_URL);
            s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
        }

        return s_sqlMapClient.getSqlSession();
    }

    /**
     * テーブル初期化処理
     * @param conn データベースコネクション
     */
    private void initTables(Connection conn){
        ServletContext ctx = ApplicationUtil.getServletContext();
        // Without a servlet context the script is skipped and no tables are created here.
        if (ctx != null) {
            String sqlFile = null;
            String template = "/WEB-INF/config/urlcont.sql";
            String repoPath = ctx.getRealPath("/");
            // The script path is the web root's real path plus the template, e.g. /srv/app/
            // becomes /srv/app//WEB-INF/config/urlcont.sql.
            sqlFile = repoPath + template;
            SqlScriptRunner.runSqlFile(conn, sqlFile);
        }
    }

    /**
     * 前コンテンツ取得
     * @param collectId 抽出対象ID
     */
    public Map<String, Object> selectBeforeContent(final int collectId){

        try {
            // The label prefixes the retry log lines so each operation can be told apart.
            return retryWithSession("[URL01]",new Callable<Map<String, Object>>() {
                @Override
                public Map<String, Object> call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        Map<String, Object> param = Maps.newHashMap();
                        param.put("collectId", collectId);
                        return session.selectOne("url.monitor.selectBeforeContent", param);
                    }
                }});
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            // Failure returns null, the same value a missing row gives, so callers cannot tell the
            // two apart.
            return null;
        }
    }

    /**
     * 最新のオリジナルコンテンツを取得
     * @param collectId 抽出対象ID
     */
    public Map<String, Object> selectOriginalContent(final int collectId){

        try {
            return retryWithSession("[URL02]",new Callable<Map<String, Object>>() {
                @Override
                public Map<String, Object> call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        Map<String, Object> param = Maps.newHashMap();
                        param.put("collectId", collectId);
                        return session.selectOne("url.monitor.selectOriginalContent", param);
                    }
                }});
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * コンテンツのINSERTとDELETEを行う
     * @param collectId 抽出対象ID
     * @param header ヘッダー
     * @param content コンテンツ
     * @param contentSize コンテンツのサイズ
     * @param headerSize ヘッダーのサイズ
     * @param saveGenerationCount 保持世代数
    */
    public void insertAndRemoveUrlContentData(final int collectId,final String header, final String content, final long contentSize, final long headerSize,final int saveGenerationCount) {

        // Null, empty or whitespace-only content skips both the insert and the pruning delete.
        if(content == null || content.trim().isEmpty()){
            return;
        }

        // Each step gets its own map; param1 is filled inside the callable, so a retry overwrites
        // the same keys and takes a fresh createDate.
        final Map<String, Object> param1 = new HashMap<>();
        final Map<String, Object> param2 = new HashMap<>();
        param1.put("collectId", collectId);
        param2.put("collectId", collectId);

        try {
            retryWithSession("[URL03-INSERT]",new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        param1.put("urlContent", content);
                        param1.put("urlContentSize", contentSize);
                        param1.put("urlHeader", header);
                        param1.put("urlHeaderSize", headerSize);
                        param1.put("originalFlg", 0);
                        param1.put("createDate",DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                        session.insert("url.monitor.insertContentData", param1);
                        // The commit sits inside the attempt, so a retry reruns the whole insert
                        // rather than just the commit.
                        session.commit();
                        return null;
                    }
                }});
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            // If the insert gives up, the pruning delete is skipped as well.
            return;
        }

        try {
            retryWithSession("[URL03-DELETE]",new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        // The delete statement receives the number of generations to keep for this
                        // collectId.
                        param2.put("saveGenerationCount", saveGenerationCount);
                        session.delete("url.monitor.deleteContentData", param2);
                        session.commit();
                        return null;
                    }
                }});
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    /**
     * コンテンツをinsertするだけ
     * @param param コンテンツ
     */
    public int insertContentData(final Map<String, Object> param) {

        try {
            retryWithSession("[URL04]",new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        // Adds createDate to the caller's own map, so the caller sees the key
                        // afterwards.
                        param.put("createDate",DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                        session.insert("url.monitor.insertContentData", param);
                        return null;
                    }
                }});
            // Returns 1 whenever no exception escaped, whatever the row count; 0 means every
            // attempt failed or a non-persistence error occurred.
            return 1;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return 0;
        }
    }

    /**
     * コンテンツ保持世代数以外をDELETE
     * @param param 削除条件
    */
    public int deleteUrlContentData(final Map<String, Object> param) {
        try {
            retryWithSession("[URL05]",new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        session.delete("url.monitor.deleteUrlContentData", param);
                        return null;
                    }
                }});
            // Like insertContentData, 1 only means the statement ran without an exception, not
            // that any row was removed.
            return 1;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return 0;
        }
    }

    /**
     * 指定した世代をDELETE
     * @param param 削除条件
    */
    public int deleteUrlContentDataByGeneration(final Map<String, Object> param) {
        try {
            retryWithSession("[URL06]",new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        session.delete("url.monitor.deleteUrlContentDataByGeneration", param);
                        return null;
                    }
                }});
            // Returns 1 when the statement ran without an exception, whatever the row count; 0
            // when it failed.
            return 1;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return 0;
        }
    }

    /**
     * コンテンツ保持世代数からコンテンツを取得
     * @param collectId 抽出対象ID
    */
    public List<Map<String, Object>> selectLastSavedContent(final int collectId){

        try {
            return retryWithSession("[URL07]",new Callable<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        Map<String, Object> param = Maps.newHashMap();
                        param.put("collectId", collectId);
                        return session.selectList("url.monitor.selectLastSavedContent", param);
                    }
                }});
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            // Unlike the other reads, a final failure reaches the caller as a RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * コンテンツ一覧取得
     * @param afterDate 取得するコンテンツの時刻（この時刻以降のコンテンツを取得）
     */
    public List<Map<String, Object>> selectContentList(final String afterDate){

        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<Map<String, Object>> contList = Lists.newArrayList();
        try {
            contList = retryWithSession("[URL08]",new Callable<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> call() throws Exception {
                    try (SqlSession session = s_sqlMapClient.getSqlSession();) {
                        Map<String, Object> param = Maps.newHashMap();
                        // A null afterDate leaves the key out of the map, so the statement sees no
                        // date bound at all.
                        if(afterDate != null){
                            param.put("afterDate", afterDate);
                        }
                        return session.selectList("url.monitor.selectContentList", param);
                    }
                }});
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

        return contList;
    }

    /*
     * 待機付き再試行の実装
     */
    private <T> T retryWithSession(String label,Callable<T> action) throws Exception {

        // Both settings come from application config, with defaults of 3 retries and 100 ms.
        int retryCount = ApplicationConfigUtil.getIntValue("sqlite_retry_count", 3);
        int waitMs = ApplicationConfigUtil.getIntValue("sqlite_retry_waittime", 100);

        Exception lastEx = null;

        // Runs retryCount + 1 attempts; with the defaults that is 4 attempts with 3 waits of 100
        // ms between them.
        for (int currentRetry = 0; currentRetry <= retryCount; currentRetry++) {
            try {
                return action.call();
            } catch (Exception e) {
                // Only PersistenceException is retried; any other exception is logged with the
                // label and rethrown at once.
                if (!(e instanceof PersistenceException)) {
                    logger.error(label + e.getMessage(), e);
                    throw e;
                }

                lastEx = e;

                if (currentRetry == retryCount) {
                    // On the last attempt currentRetry equals retryCount, so with the defaults the
                    // message reports 3.
                    logger.error("{}SQLite query failed. giving up after {} attempts",
                            label,
                            currentRetry);
                } else {
                    logger.info("{}SQLite query failed. Retry({}/{})",
                            label,
                            currentRetry + 1,
                            retryCount);
                    // Waits only between attempts, never after the last one.
                    if (currentRetry < retryCount) waitingDueToSqliteFailure(waitMs);
                }
            }
        }
        // Reached only after every attempt failed with PersistenceException; the last such
        // exception is rethrown.
        throw lastEx;
    }

    /**
     * SQLite接続失敗時のwait
     */
    private void waitingDueToSqliteFailure(int waitMs){
        try {
            Thread.sleep(waitMs);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see it; the sleep ends early and
            // the next attempt starts at once.
            Thread.currentThread().interrupt();
        }
    }
}
