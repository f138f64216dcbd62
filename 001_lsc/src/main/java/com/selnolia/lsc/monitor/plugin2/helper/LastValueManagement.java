/*
 * Keeps the latest value for each collect ID and name in an in-memory SQLite database, and
 * restores it from a backup file under the home directory when that file exists. A single shared
 * instance is built lazily, and its constructor opens the connection and creates the LAST_VALUE
 * table if it is absent. The insert and read methods lower-case the name, so names that differ
 * only in case share one row. Nothing reaches disk until flushDatabaseToLocalFile backs the whole
 * database up to the same file the next start restores from.
 */
package com.selnolia.lsc.monitor.plugin2.helper;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Last Value Management class. temporary managed last value
 */
public class LastValueManagement {
    /**
     * Shared instance, created on the first call to instance().
     */
    private static LastValueManagement instance = null;

	private Logger logger = LogManager.getLogger(LastValueManagement.class);

	/** DB connection. */
	private Connection conn = null;

    /**
     * Get the singleton instance.
     *
     * @return the instance
     */
    public static LastValueManagement instance() {
        if (instance == null) {
            synchronized (LastValueManagement.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each building an instance and a connection.
                if (instance == null) {
                    instance = new LastValueManagement();
                }
            }
        }
        return instance;
    }


	/**
	 * Constructor
	 */
	protected LastValueManagement() {
		try {
			// If the connection cannot be opened, conn stays null and the error is only logged, so
			// the insert methods then do nothing and both getters return null.
			this.initDBConnection();
			// create table
			String createTable = "CREATE TABLE IF NOT EXISTS LAST_VALUE ( "
					+ "COLLECT_ID INTEGER, NAME VARCHAR(32), VALUE VARCHAR(32), "
					+ "REG_TM BIGINT, PRIMARY KEY (COLLECT_ID, NAME));";
			Statement stat = conn.createStatement();
			stat.execute(createTable);
			stat.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Init DB Connection.
	 *
	 * @throws SQLException SQL exception
	 */
	private void initDBConnection() throws SQLException {
		// A connection is opened only when none exists or the old one was closed. The URL has
		// nothing after "sqlite:", so the database lives in memory and its content lasts only as
		// long as this connection.
		if (this.conn == null || this.conn.isClosed()) {
			this.conn = DriverManager
					.getConnection("jdbc:sqlite:");
			this.conn.setAutoCommit(true);

			Statement stat = null;
			try {
				// read from file
				stat = this.conn.createStatement();

				// check exists file
				File dbFile = getLastValueDatabaseFile();
				// On a first start there is no file, so the restore is skipped and the table is
				// created in the empty database.
				if (dbFile.exists()) {
					String sql = String.format("restore from '%s'",
							dbFile.getAbsolutePath());
					stat.executeUpdate(sql);
				}
			} finally {
				if (stat != null) {
					stat.close();
				}
			}
		}
	}

    /**
     * flush Database To Local File.
     */
    public void flushDatabaseToLocalFile() {
        Statement stmt = null;

        try {
            stmt = conn.createStatement();
            // SqLite Backup Command
            File dbFile = getLastValueDatabaseFile();
            // Overwrites the file with the whole in-memory database; initDBConnection restores
            // from this same path.
            stmt.executeUpdate(String.format("backup to '%s'", dbFile.getAbsolutePath()));

        } catch (SQLException e) {
            this.logger.error(e.getMessage(), e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    this.logger.error(e.getMessage(), e);
                }
            }
        }
    }
    /**
     * get Last Value database file.
     * @return  Last Value database file
     */
    private static File getLastValueDatabaseFile() {
        String dbPath = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/lsv.data";
        File baseDir = new File(dbPath);
        return baseDir;
    }


	/**
	 * Insert or replace the value.
	 *
	 * @param collectId collect ID
	 * @param name name
	 * @param value value
	 */
	public void insertOrReplace(String collectId, String name, String value) {
		// REG_TM is the current time in milliseconds since the epoch.
		this.insertOrReplace(collectId, name, value, new Date().getTime());
	}

	/**
	 * Insert or replace the value.
	 *
	 * @param collectId collect ID
	 * @param name name
	 * @param value value
	 * @param tm regTime
	 */
	public void insertOrReplace(String collectId, String name, String value, long tm) {
		if (this.conn != null) {

			// (COLLECT_ID, NAME) is the primary key, so a second write for the same pair replaces
			// the row. For example, ("7", "CPU", "10") followed by ("7", "cpu", "12") leaves one
			// row with value 12.
			String sql = " insert or replace into LAST_VALUE "
					+ "       (      COLLECT_ID , NAME ,   "
					+ "    \t  VALUE , REG_TM   ) values ( "
					+ "  \t ?, ?, ?, ?)";
			// The name is stored lower-cased so that both getters, which lower-case it the same
			// way, find the row whatever case the caller uses.
			String lowerName = name.toLowerCase();


			PreparedStatement stat = null;
			try {
				 stat = this.conn.prepareStatement(sql);
				 stat.setString(1, collectId);
				 stat.setString(2, lowerName);
				 stat.setString(3, value);
				 stat.setLong(4, tm);
				 stat.execute();
			} catch (SQLException e) {
				this.logger.error(e.getMessage(), e);
			} finally {
				if (stat != null) {
					try {
						stat.close();
					} catch (SQLException e) {
						this.logger.error(e.getMessage(), e);
					}
					stat = null;
				}
            }
		}
	}

	/**
	 * Get Last value and  time.
	 *
	 * @param collectId collectId
	 * @param name name
	 * @return JSONObject.class
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getLastValueObject(String collectId, String name) {
		JSONObject o = null;
		if (this.conn != null) {

			String sql = " select * from LAST_VALUE where  collect_id = ? and NAME = ?";
			String lowerName = name.toLowerCase();

			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				stat = this.conn.prepareStatement(sql);
				stat.setString(1, collectId);
				stat.setString(2, lowerName);
				rs =  stat.executeQuery();

				// The primary key allows at most one matching row. When none matches, o stays
				// null.
				if (rs.next()) {
					o = new JSONObject();
					o.put("collectId", collectId);
					// Holds the name as the caller passed it, not the lower-cased stored form.
					// reg_tm is in milliseconds.
					o.put("name", name);
					o.put("value", rs.getString("VALUE"));
					o.put("reg_tm", rs.getLong("REG_TM"));

				}


			} catch (SQLException e) {
				this.logger.error(e.getMessage(), e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						this.logger.error(e.getMessage(), e);
					}
					rs = null;
				}

				if (stat != null) {
					try {
						stat.close();
					} catch (SQLException e) {
						this.logger.error(e.getMessage(), e);
					}
					stat = null;
				}
			}
		}
		return o;
	}

	/**
	 * Get Last value.
	 *
	 * @param collectId collectId
	 * @param name name
	 * @return last value
	 */
	public String getLastValue(String collectId, String name) {
		// Stays null when there is no matching row, when the query fails or when there is no
		// connection.
		String lastValue = null;
		if (this.conn != null) {

			String sql = " select * from LAST_VALUE where  collect_id = ? and NAME = ?";
			String lowerName = name.toLowerCase();

			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				stat = this.conn.prepareStatement(sql);
				stat.setString(1, collectId);
				stat.setString(2, lowerName);
				rs =  stat.executeQuery();

				if (rs.next()) {
					lastValue = rs.getString("VALUE");
				}
			} catch (SQLException e) {
				this.logger.error(e.getMessage(), e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						this.logger.error(e.getMessage(), e);
					}
					rs = null;
				}

				if (stat != null) {
					try {
						stat.close();
					} catch (SQLException e) {
						this.logger.error(e.getMessage(), e);
					}
					stat = null;
				}
			}
		}
		return lastValue;
	}
}
