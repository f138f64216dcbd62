/*
 * Gives access to a local SQLite license store through MyBatis, keyed by a customer id and an lsc
 * id. It keeps per-pair flags (subsist, index and sync) and a list of first target files. The
 * first instance built in the JVM creates the shared SqlMapClient and runs the schema script.
 * Every later query and update opens its own session on that client. Read methods log and rethrow
 * errors; write methods log them and return normally.
 */
package com.selnolia.lsc.db.license.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseMgmtService {

	private static final Logger	logger						= LogManager.getLogger(LicenseMgmtService.class);

	/**
	 * Resolved when each instance is created, so a home-directory change takes effect for the next
	 * instance, though the shared client keeps the first URL.
	 */
	private final String		DB_PATH						= new StringBuilder().append(ApplicationConfigUtil.getHomeDirectory()).append("/etc/db/perm.data").toString();
	private final String		JDBC_URL					= new StringBuilder().append("jdbc:sqlite:/").append(DB_PATH).toString();
	private final String		mybatisResource				= "com/selnolia/lsc/db/license/sqlmap/config.xml";

	public LicenseMgmtService() {

		// Every data method reads s_sqlMapClient directly, and it is only assigned on this path,
		// so an instance must finish construction before any query runs.
		initialize();

	}

	/**
	 * Shared by all instances: built once by getSession and then read without locking by the data
	 * methods, which is why it is volatile.
	 */
	private static volatile SqlMapClient	s_sqlMapClient		= null;
	/**
	 * Guarded by the class lock in initialize; it is only read and written inside that block.
	 */
	private static boolean 					init = false;

	@SneakyThrows
	private void initialize() {

		synchronized(LicenseMgmtService.class) {

            if(!init) {
                // Set before the attempt, so a failure while building the client or running the
                // script is logged once and never retried.
                init = true;

                try(SqlSession session = getSession()) {
                    initTables(session.getConnection());
                }
                catch(Exception e) {
                    // Only the message is logged; the stack trace is dropped, and construction
                    // still completes.
                    logger.error(e.getMessage());
                }
            }
		}
	}

	private SqlSession getSession() throws Exception {
		if (s_sqlMapClient == null) {
			Properties properties = new Properties();
			properties.put("jdbc.url", JDBC_URL);

			// The URL is passed as the jdbc.url property, which the MyBatis config resource is
			// expected to reference.
			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);

		}
		return s_sqlMapClient.getSqlSession();
	}

    private void initTables(Connection conn) {
        ServletContext ctx = ApplicationUtil.getServletContext();
        // Without a servlet context, no script runs, and the tables must already exist in the
        // database file.
        if(ctx != null) {
            String sqlFile = null;
            String template = "/WEB-INF/config/license.sql";
            String repoPath = ctx.getRealPath("/");
            // Joins the webapp's real root path with the template, for example /srv/app/ plus
            // /WEB-INF/config/license.sql.
            sqlFile = new StringBuilder().append(repoPath).append(template).toString();
            SqlScriptRunner.runSqlFile(conn, sqlFile);
        }
    }

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public Map<String, Object> selectNssLicense(String customerId, String lscId) {
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			Map<String, Object> param = Maps.newHashMap();
			param.put("customerId", customerId);
			param.put("lscId", lscId);

			// MyBatis selectOne returns null when no row matches and throws when more than one row
			// matches.
			return (Map<String, Object>) session.selectOne("license.manager.selectNssLicense", param);
		} catch (Exception e) {
			// @SneakyThrows lets checked exceptions be rethrown unchanged without a throws clause.
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public int selectSubsistFlg(String customerId, String lscId) {
		Map<String, Object> lic = selectNssLicense(customerId, lscId);
		// A missing row reads as subsist flag 1.
		if(lic == null) {
            return 1;
		}

		// The column value must be an Integer; any other type fails the cast with
		// ClassCastException.
		int subsistFlg = (int)lic.get("subsist");
		return subsistFlg;
	}

	public int selectFirstRelayIndexFlg(String customerId, String lscId) {
		Map<String, Object> lic = selectNssLicense(customerId, lscId);

		// Unlike selectSubsistFlg, there is no null check, so a row for this pair must already
		// exist.
		int idxFlg = (int) lic.get("idx_flg");
		return idxFlg;
	}

	public int selectFirstRelaySyncFlg(String customerId, String lscId) {
		Map<String, Object> lic = selectNssLicense(customerId, lscId);

		int syncFlg = (int) lic.get("sync_flg");
		return syncFlg;
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> selectNssLicenseList(String customerId, String lscId) {
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			Map<String, Object> param = Maps.newHashMap();
			param.put("customerId", customerId);
			param.put("lscId", lscId);

			// Uses the same statement as selectNssLicense, but returns every matching row instead
			// of requiring at most one.
			return session.selectList("license.manager.selectNssLicense", param);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	@SneakyThrows
	public void insertNssLicenseData(String customerId, String lscId, int idxFlg, int syncFlg) {

        Map<String, Object> param = new HashMap<String, Object>();
        try(SqlSession session = s_sqlMapClient.getSqlSession()) {

            param.put("customerId", customerId);
            param.put("lscId", lscId);
            param.put("idxFlg", idxFlg);
            param.put("syncFlg", syncFlg);

            session.insert("license.manager.insertNssLicenseData", param);

            // The session is not auto-commit, so this explicit commit is what persists the insert.
            session.commit();
        }catch(Exception e) {
            // Failures are swallowed, so a caller cannot tell whether the row was written.
            logger.error(e.getMessage(), e);
        }
    }

	@SneakyThrows
	public void updateNssLicenseSubsistFlg(String customerId, String lscId, int subsistFlg) {

        Map<String, Object> param = new HashMap<String, Object>();
        try(SqlSession session = s_sqlMapClient.getSqlSession()) {

            param.put("customerId", customerId);
            param.put("lscId", lscId);
            param.put("subsistFlg", subsistFlg);

            session.update("license.manager.updateNssLicenseSubsistFlg", param);

            session.commit();
        }catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

	@SneakyThrows
	public void updateNssLicenseIndexFlg(String customerId, String lscId, int flg) {

		Map<String, Object> param = new HashMap<String, Object>();
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			param.put("customerId", customerId);
			param.put("lscId", lscId);
			param.put("idxFlg", flg);

			session.update("license.manager.updateNssLicenseIndexFlg", param);

            session.commit();

		}catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
	}

	@SneakyThrows
	public void updateNssLicenseSyncFlg(String customerId, String lscId, int flg) {

		Map<String, Object> param = new HashMap<String, Object>();
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			param.put("customerId", customerId);
			param.put("lscId", lscId);
			param.put("syncFlg", flg);

			session.update("license.manager.updateNssLicenseSyncFlg", param);

            session.commit();
        }catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> selectFirstTargetFile(String customerId, String lscId) {
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			Map<String, Object> param = Maps.newHashMap();
			param.put("customerId", customerId);
			param.put("lscId", lscId);

			return session.selectList("license.manager.selectFirstTargetFile", param);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	@SneakyThrows
	public void insertFirstTargetFile(String customerId, String lscId, String deviceId, String collectId, String fileDateStr, String filePath) {

		Map<String, Object> param = new HashMap<String, Object>();
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			param.put("customerId", customerId);
			param.put("lscId", lscId);
			param.put("deviceId", deviceId);
			param.put("collectId", collectId);
			// The file date string is stored under the statement's stdDate parameter.
			param.put("stdDate", fileDateStr);
			param.put("filePath", filePath);

			session.insert("license.manager.insertFirstTargetFile", param);
			session.commit();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
        }
	}

	@SneakyThrows
	public void updateFirstTargetFile(String customerId, String lscId, String collectId) {

		Map<String, Object> param = new HashMap<String, Object>();
		try(SqlSession session = s_sqlMapClient.getSqlSession()) {

			param.put("customerId", customerId);
			param.put("lscId", lscId);
			param.put("collectId", collectId);
			// Marks the target file as processed by fixing prcFlg at 1; there is no way to reset
			// it through this method.
			param.put("prcFlg", 1);

			session.update("license.manager.updateFirstTargetFile", param);
            session.commit();
        }catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
	}
}
