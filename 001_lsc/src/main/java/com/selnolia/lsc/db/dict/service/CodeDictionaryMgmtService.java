/*
 * Serves code-dictionary entries through sessions from the inherited database base class. The
 * first construction in the class loader runs the script /WEB-INF/config/dict.sql from the web
 * application's real path through SqlScriptRunner. Lookups then query the mapped statement
 * dict.sql.selectCodeDictionary by dictionary id. The overloads without a session open and close
 * their own session and turn failures into an empty list. The overload that takes a session uses
 * the caller's session and lets exceptions propagate, and getDictValueString scans the result for
 * one entry number.
 */
package com.selnolia.lsc.db.dict.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.dict.vo.CodeDictionaryMgmtVO;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CodeDictionaryMgmtService extends SqliteMemoryDatabase {
    protected static final Logger logger = LogManager.getLogger(CodeDictionaryMgmtService.class);
    protected final int BUSY_TIMEOUT = 30000;
    
    /**
     * Class-wide flag read and written only under the class lock in initialize, so the dictionary
     * script runs at most once however many instances are created.
     */
    private static boolean init = false;

    public CodeDictionaryMgmtService() {
    	this.initialize();
    }
    
    /**
     * initialize database (only once)
     */
    private void initialize() {
    	synchronized(CodeDictionaryMgmtService.class) {
    		if (init == false) {
    			// The flag is set before the script runs, so if that run throws, the error is
    			// logged and later instances do not try again.
    			init = true;
    			try (SqlSession session = getSession()) {                	
                	initTables(session.getConnection());		        	
		        } catch (Exception ex) {
		            logger.error(ex.getMessage());
		        }
    		}
    	}
    	
    }

    /**
     * The script path is the context's real root path with the fixed relative path appended, so a
     * root of "/opt/web" gives "/opt/web/WEB-INF/config/dict.sql". Without a servlet context
     * nothing runs.
     */
    private void initTables(Connection conn) {
        final ServletContext ctx = ApplicationUtil.getServletContext();

        if (ctx != null) {
        	String sqlFile = null;
        	final String template = "/WEB-INF/config/dict.sql";            
            final String repoPath = ctx.getRealPath("/");                                    
            sqlFile = repoPath + template;                
            SqlScriptRunner.runSqlFile(conn, sqlFile);
        }
    }

    /**
     * Get code dictionary by dictionary id with the default locale
     */
    public List<CodeDictionaryMgmtVO> selectCodeDictionary(Integer dicId) {
    	// Delegates with the JVM default locale, so errors reach the caller as an empty list
    	// rather than as an exception.
    	return this.selectCodeDictionary(dicId, Locale.getDefault());
    }
    
    /**
     * Get code dictionary by dictionary id
     */
    public List<CodeDictionaryMgmtVO> selectCodeDictionary(Integer dicId, Locale locale) {
        List<CodeDictionaryMgmtVO> list = new ArrayList<>(); 
        
        // The session is closed by try-with-resources. Any exception is logged by its message
        // only, and the empty list created above is returned.
        try (SqlSession session = s_memoryMapClient.getSqlSession()) {                        	                               
            Map<String, Object> param = Maps.newHashMap();
            param.put("dicId", dicId);

            list = session.selectList("dict.sql.selectCodeDictionary", param);	            
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
        return list;
    }    
    
    /**
     * Get code dictionary by dictionary id
     */
    public List<CodeDictionaryMgmtVO> selectCodeDictionary(SqlSession session, Integer dicId, Locale locale) {
        List<CodeDictionaryMgmtVO> list = new ArrayList<>();                          	                               
        Map<String, Object> param = Maps.newHashMap();
        param.put("dicId", dicId);

        list = session.selectList("dict.sql.selectCodeDictionary", param);	                                
                                
        return list;
    }
    
    /**
     * Returns the value of the first entry whose number equals dictNo. For entries numbered 1, 2
     * and 3 and dictNo 2, the second entry's value is returned.
     */
    public String getDictValueString(int dictId, int dictNo){
    	
    	List<CodeDictionaryMgmtVO> dictList = selectCodeDictionary(dictId);
    	
    	for(CodeDictionaryMgmtVO dict : dictList){
    		if(dict.getDicNo() == dictNo){
    			return dict.getDicValue();
    		}
    	}      
    	
    	// Reached when no entry matches or the lookup failed, since failures come back as an empty
    	// list.
    	return "";
    }

}
