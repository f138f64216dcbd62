/*
 * Keeps a polling time record per collect id in a local SQLite database and reads it back. The
 * first constructor call holds a class-wide lock while it builds the shared SqlMapClient through
 * getSession and runs the table script on that session's connection. The insert and read methods
 * then open sessions from that static client, so an instance must be built before either is used.
 * Errors are logged, not thrown.
 */
package com.selnolia.lsc.db.log.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.log.vo.LastedExecTimeVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WmiEventLogPollingTimeRecordService {

    private static final Logger logger = LogManager.getLogger(WmiEventLogPollingTimeRecordService.class);

    /**
     * The JDBC URL is this path prefixed with jdbc:sqlite:/ and reaches SqlMapClient as the
     * jdbc.url property.
     */
    private static String DB_PATH =  ApplicationConfigUtil.getHomeDirectory() + "/etc/db/wtm.data";
    private final String JDBC_URL = "jdbc:sqlite:/" + DB_PATH;

    private final String mybatisResource
        = "com/selnolia/lsc/db/log/sqlmap/wmi_config.xml";
    private static volatile SqlMapClient s_sqlMapClient = null;

    /**
     * Set before the setup attempt, so a failed setup is not retried by later constructors.
     */
    private static boolean init = false;

    public WmiEventLogPollingTimeRecordService() {
        synchronized (WmiEventLogPollingTimeRecordService.class) {
            if ( !init ) {
                init = true;
                try ( SqlSession session = getSession() ) {
                    Connection conn = session.getConnection();
                    initTables(conn);
                } catch(Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Creates the client only while it is null, then opens a new session; it is called only from
     * the constructor, inside the lock.
     */
    private SqlSession getSession() throws Exception {
        if( s_sqlMapClient == null ) {
            Properties properties = new Properties();
            properties.put("jdbc.url", JDBC_URL);
            s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
        }
        return s_sqlMapClient.getSqlSession();
    }

    /**
     * Runs /WEB-INF/config/wmi.sql under the web application root; without a ServletContext no
     * script runs.
     */
    private void initTables( Connection conn ) {
        ServletContext ctx = ApplicationUtil.getServletContext();
        if( ctx != null ) {
            String sqlFile = null, template = "/WEB-INF/config/wmi.sql";

            String repoPath = ctx.getRealPath("/");
            sqlFile = repoPath + template;

            SqlScriptRunner.runSqlFile(conn, sqlFile);
        }
    }

    public void insertWmiPollingRecord( Integer collectId, long regTime, String lastedExceuteTimeStr ) {

        if ( collectId == null ) return;

        if (!StringUtils.isEmpty(lastedExceuteTimeStr)) {

            // Non-empty input needs at least 19 characters, else substring throws outside the try
            // block. A 'YYYY-MM-DD hh:mm:ss' head loses its five separators to become the 14
            // digits 'YYYYMMDDhhmmss', and the rest is appended unchanged; null or empty text is
            // stored as is.
            String dateTimePart = lastedExceuteTimeStr.substring(0,19);
            String milliSecondOffsetPart = lastedExceuteTimeStr.substring(19);

            dateTimePart = dateTimePart.replaceAll( "-", "" );
            dateTimePart = dateTimePart.replaceAll( ":", "" );
            dateTimePart = dateTimePart.replaceAll( " ", "" );

            lastedExceuteTimeStr = dateTimePart + milliSecondOffsetPart;
        }

        try ( SqlSession session = s_sqlMapClient.getSqlSession() ) {
            Map<String, Object> param = Maps.newHashMap();
            param.put("collectId", collectId);
            param.put("regTime", regTime);
            param.put("lastedExceuteTimeStr", lastedExceuteTimeStr);

            // Delete runs before insert so the pair acts as a replace; what each statement matches
            // is set in the mapped SQL.
            session.delete( "wmi.sql.deleteWmiEvtRecorder", param );
            session.insert( "wmi.sql.insertWmiEvtRecorder", param );

        } catch(Exception e) {
            logger.error(e.getMessage());
        }
    }

    public LastedExecTimeVO getLastWmiPollingRecord( Integer collectId ) {
        try ( SqlSession session = s_sqlMapClient.getSqlSession() ) {
            Map<String, Object> param = Maps.newHashMap();
            param.put("collectId", collectId);
            // selectOne gives null when no row matches; an error, including more than one matching
            // row, is logged and also returns null.
            LastedExecTimeVO vo = (LastedExecTimeVO) session.selectOne( "wmi.sql.selectWmiEvtRecorder", param );
            return vo;
        } catch(Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }
}
