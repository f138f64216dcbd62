/*
 * Stores the timezone list and the default timezone in a SQLite file under the application home
 * directory, using MyBatis mapped statements. The first instance built in the JVM creates the
 * shared static SqlMapClient. If a servlet context exists, it also runs the web application's
 * timezone SQL script once. The query methods use that static client, so they only work after an
 * instance has been constructed. Public methods log failures and return an empty or blank result
 * instead of throwing.
 */
package com.selnolia.lsc.db.timezone.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.db.timezone.vo.TimezoneMgmtVO;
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

public class TimezoneMgmtService {

	private static final Logger logger = LogManager.getLogger(TimezoneMgmtService.class);

	/**
	 * Example: home "/opt/app" gives "/opt/app/etc/db/timezone.data".
	 */
	private final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/timezone.data";
	private final String linefeed = System.getProperty("line.separator");
	private final String JDBC_URL = "jdbc:sqlite:/"+DB_PATH;
	private final String mybatisResource = "com/selnolia/lsc/db/timezone/sqlmap/config.xml";
	private static boolean init = false;
	private static volatile SqlMapClient s_sqlMapClient = null;

	public TimezoneMgmtService() {
		initialize();
	} // end of constructor

	private void initialize() {

		// The flag is set before the attempt, so a failed setup is logged once and never retried.
		synchronized(TimezoneMgmtService.class) {
			if (init == false) {
				init = true;
				try (SqlSession session = getSession()) {
					initTables(session.getConnection());
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				} // end of try-catch
			} // end of if
		} // end of synchronized
	} // end of initialize()

	private void initTables(Connection conn) {

		ServletContext servletContext = ApplicationUtil.getServletContext();
		// Outside a web container there is no servlet context, so no script runs.
		if (servletContext != null) {
			String sqlFile = null;
			String template = "/WEB-INF/config/timezone.sql";
			String repoPath = servletContext.getRealPath("/");
			sqlFile = repoPath + template;
			SqlScriptRunner.runSqlFile(conn, sqlFile);
		} // end of if
	} // end of initTables(conn)

	private SqlSession getSession()
			throws Exception {

		// Only called from initialize() under the class lock, so the client is created once.
		if (s_sqlMapClient == null) {
			Properties properties = new Properties();
			properties.put("jdbc.url", JDBC_URL);
			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
		}
		return s_sqlMapClient.getSqlSession();
	} // end of getSession()

	public List<TimezoneMgmtVO> selectTimezoneList() {
		List<TimezoneMgmtVO> timezoneList = Lists.newArrayList();
		// If the client was never created, the NullPointerException is caught here and an empty
		// list is returned.
		try (SqlSession ss = s_sqlMapClient.getSqlSession() ) {
			// Passed to the mapper under "condition" to keep rows whose DEL is '0'.
			String condition = " and DEL = '0'";//del

			Map<String, Object> paramObj = Maps.newHashMap();
			paramObj.put("condition", condition);
			timezoneList = ss.selectList("timezone.sql.selectTimezoneList", paramObj);
		} catch(Exception e) {
			logger.error(e.getMessage());
		} // end of try-catch

		return timezoneList;
	}


	public TimezoneMgmtVO selectDefaultTimezone() {
		TimezoneMgmtVO timezoneMgmt = new TimezoneMgmtVO();
		try (SqlSession ss = s_sqlMapClient.getSqlSession() ) {

			// Stays a blank VO on error, but selectOne returns null when no row matches.
			timezoneMgmt  = (TimezoneMgmtVO) ss.selectOne("timezone.sql.selectDefaultTimezone");
		} catch(Exception e) {
			logger.error(e.getMessage());
		} // end of try-catch

		return timezoneMgmt;
	}


	public void updateDefaultTimezone(String timeZoneShortId, String timezoneName, String timeZoneIntervalStr) {

			TimezoneMgmtVO timezoneMgmt = new TimezoneMgmtVO();
		try (SqlSession ss = s_sqlMapClient.getSqlSession() ) {


			Map<String, Object> objectInfo = Maps.newHashMap();
			objectInfo.put("timeZoneShortId", timeZoneShortId);
			objectInfo.put("timezoneName", timezoneName);
			objectInfo.put("timeZoneIntervalStr", timeZoneIntervalStr);
			// The three values go to the mapped statement through selectOne; the returned object
			// is unused.
			timezoneMgmt = (TimezoneMgmtVO) ss.selectOne("timezone.sql.updateDefaultTimezone", objectInfo);
		} catch(Exception e) {
			logger.error(e.getMessage());
		} // end of try-catch


	}


}  // end of TimezoneMgmtService
