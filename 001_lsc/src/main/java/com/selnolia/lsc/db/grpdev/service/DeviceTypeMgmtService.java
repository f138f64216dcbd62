/*
 * Builds a shared SqlMapClient from a MyBatis config pointed at an SQLite database file under the
 * web application root, and reads the device type list from it. The constructor runs a one-time
 * setup under a class lock: it creates the client through getSession and runs the devtype.sql
 * script on that session's connection. The client and the setup flag are static, so every instance
 * shares them and only the first construction does this work. selectDeviceTypeList then uses the
 * client that construction created.
 */
package com.selnolia.lsc.db.grpdev.service;

import com.selnolia.lsc.db.grpdev.vo.DevTypeMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceTypeMgmtService {

    protected static final Logger logger = LogManager.getLogger(DeviceTypeMgmtService.class);

    /**
     * Path of the database file relative to the web root; getSession appends it to the root's real
     * path.
     */
    protected final String DB_PATH = "/WEB-INF/config/devtype.info";
    protected final String JDBC_URL = "jdbc:sqlite:/";
    protected final String mybatisResource = "com/selnolia/lsc/db/grpdev/sqlmap/config.xml";

    /** システムが起動している間にDB初期化をする為のフラグ */
    private static boolean init = false;

    /** sqlMapClient */
    private static volatile SqlMapClient s_sqlMapClient = null;

    /**
     * 初期化処理を行うためリソースの取得を行う
     */
    public DeviceTypeMgmtService() {
        initialize();
    }

    /**
     * 初期化処理を行う
     */
    private void initialize() {
        synchronized(DeviceTypeMgmtService.class) {
            if(init == false) {
                // The flag is set before the attempt, so a failing setup is logged and not retried
                // while the class stays loaded.
                init = true;
                try {
                    try(SqlSession session = getSession()) {
                        initTables(session.getConnection());
                    }
                } catch(Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * DB初期化
     *
     * @param conn
     *            DBコネクション
     */
    private void initTables(Connection conn) {
        ServletContext ctx = ApplicationUtil.getServletContext();
        if(ctx != null) {
            String repoPath = ctx.getRealPath("/");
            // Skipped when no servlet context is available, in which case no script runs.
            SqlScriptRunner.runSqlFile(conn, repoPath + "/WEB-INF/config/devtype.sql");
        }
    }

    /**
     * SqlSessionを取得する
     *
     * @return SqlSession
     * @throws Exception
     */
    private SqlSession getSession() throws Exception {

        String dbPath = DB_PATH;

        if(s_sqlMapClient == null) {

            ServletContext ctx = ApplicationUtil.getServletContext();
            if(ctx != null) {
                String repoPath = ctx.getRealPath("/");
                // Without a servlet context the jdbc.url is the bare relative path, with no
                // jdbc:sqlite prefix.
                dbPath = JDBC_URL + repoPath + dbPath;
            }

            // ConfigファイルからsqlMapClientを生成
            Properties properties = new Properties();
            properties.put("jdbc.url", dbPath);

            s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
        }

        return s_sqlMapClient.getSqlSession();
    }

    // ---------------------------------------------------------------------------------
    // SELECT
    // ---------------------------------------------------------------------------------
    /**
     * デバイスタイプリストを取得。
     *
     */
    public List<DevTypeMgmtVO> selectDeviceTypeList() {

        List<DevTypeMgmtVO> devTypeList = new ArrayList<DevTypeMgmtVO>();
        // If no client was ever built, the NullPointerException is caught below and the empty list
        // is returned.
        try(SqlSession session = s_sqlMapClient.getSqlSession();) {

            devTypeList = session.selectList("devtype.sql.selectDeviceTypeList");

        } catch(Exception e) {
            logger.error(e.getMessage());
        }

        return devTypeList;
    }
}
