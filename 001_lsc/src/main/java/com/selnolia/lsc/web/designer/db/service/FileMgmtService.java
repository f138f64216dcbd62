/*
 * Stores and reads file records in an SQLite database under the application home directory, using
 * MyBatis mapped statements. The first construction in the JVM creates the shared SqlMapClient and
 * runs the table script from the web application, while later instances reuse that client. Each
 * public method opens its own session, which try-with-resources closes. On failure the method logs
 * the error and returns null, false or 0 instead of throwing.
 */
package com.selnolia.lsc.web.designer.db.service;

import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileMgmtService {
    private static final Logger logger = LogManager.getLogger (FileMgmtService.class);

    private final String DB_PATH = (new StringBuilder ()).append (ApplicationConfigUtil.getHomeDirectory ()).append ("/etc/db/images.data").toString ();
    private final String JDBC_URL = (new StringBuilder ()).append ("jdbc:sqlite:/").append (DB_PATH).toString ();
    private final String mybatisResource = "com/selnolia/lsc/web/designer/db/sqlmap/config.xml";

    /**
     * Read and written only inside the class lock in initialize, so every instance in the JVM
     * shares one setup attempt.
     */
    private static boolean init = false;
    private static volatile SqlMapClient s_sqlMapClient = null;

    public FileMgmtService () {
        initialize ();
    }

    private void initialize () {
        synchronized (FileMgmtService.class) {
            if (init == false) {
                // Set before the script runs, so a failing script is logged once and is not
                // retried by later constructions.
                init = true;

                try (SqlSession session = getSession ()) {
                    initTables (session.getConnection ());
                } catch (Exception e) {
                    logger.error (e.getMessage (), e);
                }
            }
        }
    }

    /**
     * 테이블 초기화
     *
     * @param con
     *            Connection Object
     *
     */
    private void initTables (Connection con) {
        ServletContext ctx = ApplicationUtil.getServletContext ();
        // With no servlet context the table script is skipped entirely and the tables must already
        // exist.
        if (ctx != null) {
            String sqlFile = null;
            String template = "/WEB-INF/config/images.sql";

            String repoPath = ctx.getRealPath ("/");
            sqlFile = (new StringBuilder ()).append (repoPath).append (template).toString ();

            SqlScriptRunner.runSqlFile (con, sqlFile);
        }
    }

    /**
     * session 리턴
     *
     * @return SqlSession
     * @throws Exception
     */
    private SqlSession getSession () throws Exception {
        // The client is created once and kept in the static field; the first call always comes
        // from initialize under the class lock.
        if (s_sqlMapClient == null) {
            Properties properties = new Properties ();
            properties.put ("jdbc.url", JDBC_URL);
            s_sqlMapClient = new SqlMapClient (mybatisResource, properties);
        }

        return s_sqlMapClient.getSqlSession ();
    }

    public Map<String, Object> selectCmmFile (Map<String, Object> map) {
        Map<String, Object> retMap = null;

        try (SqlSession session = getSession ()) {
            // MyBatis returns null when no row matches, and an error for more than one row is
            // logged, so both cases give null.
            retMap = session.selectOne ("design.sql.selectCmmFile", map);

        } catch (Exception e) {
            logger.error (e.getMessage (), e);
        }

        return retMap;
    }

    /**
     * 파일 삭제
     */
    public boolean deleteCmmFile (Map<String, Object> map) {
        try (SqlSession session = getSession ()) {
            int result = session.update ("design.sql.deleteCmmFile", map);
            // A count of zero means no row matched, so the session is rolled back and false is
            // returned.
            if (result <= 0) {
                session.rollback ();
                return false;
            } else {
                session.commit ();
                return true;
            }
        } catch (Exception e) {
            logger.error (e.getMessage (), e);
        }

        return false;
    }

    /**
     * 이미지 등록
     *
     * @param map
     *            이미지 등록 정보
     * @return int 이미지 등록 ID
     */
    public int insertCmmFile (Map<String, Object> map) {
        try (SqlSession session = getSession ()) {
            int result = session.insert ("design.sql.insertCmmFile", map);
            if (result <= 0) {
                session.rollback ();
                return 0;
            } else {
                session.commit ();
                // Reads the id that the insert left in map under "cmm_file_id"; a missing or
                // non-numeric value converts to 0, the same value as a failed insert.
                return NumberUtils.toInt (String.valueOf (map.get ("cmm_file_id")));
            }
        } catch (Exception e) {
            logger.error (e.getMessage (), e);
        }

        return 0;
    }
}
