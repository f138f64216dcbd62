package com.selnolia.lsc.utils.db;

import com.selnolia.lsc.utils.date.DateUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlScriptRunner {
	protected static final Logger log = LogManager.getLogger(SqlScriptRunner.class);

	public static String escapeSql(String value)
	{
		if (StringUtils.isEmpty(value))
			return "";

		// Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null or empty input gives "".
		return value.replaceAll("'", "''");
	}

	public static int runSqlFile(Connection conn, String sqlFile)
	{
		Statement stat = null;
        try {
            stat = conn.createStatement();
            List<String> sqls = FileUtils.readLines(new File(sqlFile), "UTF-8");
            if (sqls.size() == 0) return 0;

            int batchCount = 0;
            for (String sql : sqls) {
            	// The # check is made on the untrimmed line, so an indented "  # note" is not
            	// skipped.
            	if (sql.trim().isEmpty() || sql.startsWith("#"))
            		continue;

            	sql = sql.replaceAll("_#YYYYMM#_", DateUtil.getCurrentDate("yyyyMM"));
            	sql = sql.replaceAll("_#YYYYMMDD#_", DateUtil.getCurrentDate("yyyyMMdd"));
                // ALTER TABLE lines that contain neither ADD COLUMN nor RENAME are neither run nor
                // counted.
                if(sql.toUpperCase().startsWith("ALTER TABLE")){
                	if (sql.toUpperCase().contains("ADD COLUMN")) {
	                	if(shouldAddColumn(conn,sql)){
	                		stat.addBatch(sql);
		                    batchCount++;
	                	}
                	} else if (sql.toUpperCase().contains("RENAME")) {
	                    // Renames run right away, so they take effect before any statements
	                    // batched from earlier lines; a failure, such as a rename already applied,
	                    // is swallowed and the script goes on.
	                    try {
	                    	stat.execute(sql);
	                    }catch(Exception e){
	                    	// thru
	                    }
                	}
                } else{
                		stat.addBatch(sql);
                        batchCount++;
                	}

            }

            if (batchCount > 0) {
            	stat.executeBatch();
            }
            // The count covers batched statements only, not renames run directly.
            return batchCount;
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        } finally {
         	if (stat != null) {
                try {
                	stat.close();
                } catch (SQLException e) {
                	log.error(e.getMessage(), e);
                }
                stat = null;
            }
        }
        
        // Reached only when an exception was caught above.
        return -1;
	}

	/**
	 * The greedy table group runs up to the last " ADD COLUMN ", and the lazy column group takes
	 * the next word: "ALTER TABLE t ADD COLUMN c INT" gives table t and column c. The method
	 * returns false when the column already exists or the regex does not match, and true when the
	 * check itself throws.
	 */
	private static boolean shouldAddColumn(Connection conn, String sql){
		try
		{
			// ALTER TABLE XXXXX ADD COLUMN YYYYY INT
			String regex = "ALTER TABLE (.*) ADD COLUMN (.*?) (.*)";
			Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);  
		    Matcher m = p.matcher(sql);
		    if(m.find()){
		    	String table = m.group(1);
		    	String column = m.group(2);
		    	boolean dupFlg = false;
		    	ResultSet rs = null;
		    	Statement stat = conn.createStatement();
		    	rs = stat.executeQuery("PRAGMA table_info("+table+")");
	            while (rs.next()) {
	            	if (column.compareToIgnoreCase(rs.getString("name")) == 0) {
	            		dupFlg = true;
	            	}
	            }
	            if(dupFlg)
	            	return false;
	            else
	            	return true;
		    }
		    return false;
		}
		catch(Exception e)
		{
        	log.error(e.getMessage());
		}
		return true;
	}

}
