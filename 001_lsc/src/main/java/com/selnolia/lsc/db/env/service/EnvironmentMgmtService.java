/*
 * Reads and writes name/value environment variables through mapped statements in the env.sql
 * namespace, and every method that queries opens and closes its own session. selectVariables loads
 * all rows into a map. updateVariables selects each name first and then updates or inserts it,
 * while insertVariables writes only names that are not yet present. The typed getters build on
 * getValue, which falls back to a default when no value is found or the query fails. The
 * installedOnce pair reads and sets a flag whose variable name comes from a byte array.
 */
package com.selnolia.lsc.db.env.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.env.vo.EnvironmentMgmtVO;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Strings;

public class EnvironmentMgmtService extends SqliteMemoryDatabase {
    private Logger logger = LogManager.getLogger(EnvironmentMgmtService.class);
    
    // variable name of the install flag
    private byte[] installed = {105, 110, 115, 116, 97, 108, 108, 101, 100};
    
	/**
	 * If two rows share a name, the later row overwrites the earlier one in the HashMap. A query
	 * exception is logged and an empty map is returned.
	 */
	public Map<String, String> selectVariables() {
    	 List<EnvironmentMgmtVO> volist = Lists.newArrayList();
    	 Map<String, String> list = Maps.newHashMap();
    	         
	    	try (SqlSession session = s_memoryMapClient.getSqlSession()) {
	    		volist = session.selectList("env.sql.selectVariables");
	            if(volist != null && volist.size() > 0) {
	            	for (EnvironmentMgmtVO vo : volist) {
	            		list.put(vo.getVarNm(), vo.getVal());
	            	}
	            }	            
	    	} catch (Exception ex) {
	            logger.error(ex.getMessage());
	    	}

    	return list;
    }
	
	/**
	 * For each key, the VO is used as the select parameter: a non-null row means update, otherwise
	 * insert. An exception is logged and stops the loop, so keys after the failing one are not
	 * processed.
	 */
	public void updateVariables(Map<String, String> var) {
		int rtn_insert_value = 0;
		int rtn_update_value = 0;
	    	try (SqlSession session = s_memoryMapClient.getSqlSession()) {	    		
	    		Iterator<String> iter = var.keySet().iterator();
	    		while (iter.hasNext()) {
	    			EnvironmentMgmtVO vo = new EnvironmentMgmtVO();
		    		vo.setVarNm(iter.next());
		    		vo.setVal(var.get(vo.getVarNm()));
		    		EnvironmentMgmtVO rtnVo = session.selectOne("env.sql.selectVariables", vo);
		    		if (rtnVo != null) {
		    			rtn_update_value = session.update("env.sql.updateVariables", vo);
		    		} else {
		    			rtn_insert_value = session.insert("env.sql.insertVariables", vo);
		    		}
	    		}
	    	} catch (Exception ex) {
	            logger.error(ex.getMessage());
	    	}
	}
	
	/**
	 * Names that already have a row are left unchanged, and only missing names are written.
	 */
	public void insertVariables(Map<String, String> var) {
		int rtn_update_value = 0;
		
	    	try (SqlSession session = s_memoryMapClient.getSqlSession()) {	    		
	    		Iterator<String> iter = var.keySet().iterator();
	    		while (iter.hasNext()) {
	    			EnvironmentMgmtVO vo = new EnvironmentMgmtVO();
		    		vo.setVarNm(iter.next());
		    		vo.setVal(var.get(vo.getVarNm()));
		    		EnvironmentMgmtVO rtnVo = session.selectOne("env.sql.selectVariables", vo);
		    		if (rtnVo == null) {
		    			rtn_update_value = session.update("env.sql.insertVariables", vo);
		    		}
	    		}
	    	} catch (Exception ex) {
	            logger.error(ex.getMessage());
	    	}
	}

	/**
	 * A missing or unparseable value gives the default. With a default of 5, a stored "abc" or a
	 * missing value returns 5, while "12" returns 12.
	 */
	public int getInteger(final String varName, final int defaultValue) {
		return NumberUtils.toInt( getValue(varName), defaultValue );	
	}

	public boolean getBoolean(final String varName, boolean defaultValue) {
		// The default is mapped to 1 or 0 before the lookup. Only a stored value that parses to 1
		// is true, so "2" yields false and a missing value yields the default.
		int retVal = this.getInteger(varName, defaultValue ? 1 : 0 );
		return (retVal == 1 ) ? true : false;
	}    
	
	public String getValue(final String varName) {
		return getValue(varName, "");
	}
	
	/**
	 * A null query result keeps the default, and an exception is logged and also returns the
	 * default.
	 */
	public String getValue(final String varName, final String defaultValue) {
		String retVal = defaultValue;
		EnvironmentMgmtVO param = new EnvironmentMgmtVO();
		param.setVarNm(varName);
		
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
    		String val = session.selectOne("env.sql.getValue", param); 
    		if (val != null) {
    			retVal = val;
    		}
    	} catch (Exception ex) {
            logger.error(ex.getMessage());
    	}		
		
		return retVal;				
	}
	
	/**
	 * Stays false until the flag variable holds a value that parses to 1.
	 */
	public boolean installedOnce() {
		return this.getBoolean(this.getInstalled(), false );		
	}
	
	/**
	 * Stores "1" under the flag name through updateVariables, so the row is inserted or
	 * overwritten.
	 */
	public void installedOnce(boolean once) {
		Map<String,String> var = Maps.newHashMap();
		var.put(this.getInstalled(), "1");		
		this.updateVariables(var);
	}	
	
	/**
	 * Builds the flag name from the byte array on every call, so both installedOnce methods use
	 * the same key.
	 */
	private String getInstalled() {
		return Strings.fromByteArray(installed);
	}
	
}
