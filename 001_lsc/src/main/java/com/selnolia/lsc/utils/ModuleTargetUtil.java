/*
 * Derives a target string for a monitoring parameter record from the upper-cased prefix of its
 * module id and from selected numbered keys in its item-parameter text, read through
 * MonParamJson.getParamValueOrDefault. getTarget is the only public entry and hands off to one
 * private builder per prefix. Each builder checks its prefix again, picks keys by the exact or
 * prefixed module id, drops empty values through addNotEmptyItem and joins what is left with "/".
 * A null record, an unknown prefix or an id a builder does not handle gives "".
 */
package com.selnolia.lsc.utils;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModuleTargetUtil {
	
	
	/**
	 * getMonModId() must be non-null. Upper-casing it lets "tr06" route the same way as "TR06".
	 * The nine prefixes are distinct, so the order of the tests does not change the result.
	 */
	public static String getTarget(MonitoringParamMgmtVO monParam) {
		if (monParam == null)
			return "";
		
		String monModId = monParam.getMonModId().toUpperCase();
		
        if (monModId.startsWith("TR"))
			return getTrafficTarget(monParam);
        else if (monModId.startsWith("PT"))
        	return getPortOpenCloseTarget(monParam);
        else if (monModId.startsWith("ST"))
           	return getIfStatusTarget(monParam);
    	else if (monModId.startsWith("DK"))
           	return getDiskTarget(monParam);
    	else if (monModId.startsWith("ME"))
           	return getMemoryTarget(monParam);
    	else if (monModId.startsWith("IO"))
           	return getDiskIOTarget(monParam);
    	else if (monModId.startsWith("CP"))
           	return getCpuTarget(monParam);
    	else if (monModId.startsWith("SS"))
           	return getSessionTarget(monParam);
    	else if (monModId.startsWith("GS"))
           	return getStatusTarget(monParam);
        
        return "";
        
	}
	
	
	/**
	 * Every CP id reads key "4". The CP04 branch sets the value that is already there.
	 */
	private static String getCpuTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("CP"))
			return "";

		String paramKey = "4";
		
		if (monModId.startsWith("CP04")) {
			paramKey = "4";
		}
		
		List<String> paramList = Lists.newArrayList();
		// With only one item, the join gives that value, or "" when it is missing or empty. It
		// never contains "/".
		paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, paramKey, ""));
		String target = StringUtils.join(paramList.toArray(), "/"); 
		
 		return target;
	}
	

	/**
	 * Every SS id, SS03 included, reads key "4".
	 */
	private static String getSessionTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("SS"))
			return "";

		String paramKey = "4";
		
		if (monModId.startsWith("SS03")) {
			paramKey = "4";
		}
		
		List<String> paramList = Lists.newArrayList();
		paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, paramKey, ""));
		String target = StringUtils.join(paramList.toArray(), "/"); 
		
 		return target;
	}
	
	/**
	 * GS02, GS04 and all other GS ids read key "4".
	 */
	private static String getStatusTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("GS"))
			return "";

		String paramKey = "4";
		
		if (monModId.startsWith("GS02")) {
			paramKey = "4";
		}
		else if (monModId.startsWith("GS04")) {
			paramKey = "4";
		}
		
		List<String> paramList = Lists.newArrayList();
		paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, paramKey, ""));
		String target = StringUtils.join(paramList.toArray(), "/"); 
		
 		return target;
	}

	/**
	 * Matching is by prefix, so IO02 and any id starting with it read key "5". IO01 and every
	 * other IO id read key "4".
	 */
	private static String getDiskIOTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("IO"))
			return "";

		String paramKey = "4";
		
		if (monModId.startsWith("IO01")) {
			paramKey = "4";
		}
		else if (monModId.startsWith("IO02")) {
			paramKey = "5";
		}
		List<String> paramList = Lists.newArrayList();
		paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, paramKey, ""));
		String target = StringUtils.join(paramList.toArray(), "/"); 
		
 		return target;
	}
	
	/**
	 * Matching is exact. DK05 reads key "5", DK02 and DK03 read key "4", and any other DK id
	 * returns "" without reading the parameters.
	 */
	private static String getDiskTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("DK"))
			return "";
		
		String idx = "";
		
		if (monModId.equals("DK05")) {
			idx = "5";
		}
		else if (monModId.equals("DK02") || monModId.equals("DK03")) {
			idx = "4";
		}
		else
			return "";
			
		List<String> paramList = Lists.newArrayList();
		paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, idx, ""));
		String target = StringUtils.join(paramList.toArray(), "/"); 
		
 		return target;
	}
	
	/**
	 * Only ME03 and ME04 give a target, and both read key "4".
	 */
	private static String getMemoryTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("ME"))
			return "";
		
		if (! (monModId.equals("ME03") || monModId.equals("ME04")))
			return "";
			
		List<String> paramList = Lists.newArrayList();
		paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "4", ""));
		String target = StringUtils.join(paramList.toArray(), "/"); 
		
 		return target;
	}
	
	
	/**
	 * Only ST02 gives a target, read from key "4". Other ST ids give "".
	 */
	private static String getIfStatusTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("ST"))
			return "";

		if (monModId.equals("ST02")) {
			
			List<String> paramList = Lists.newArrayList();
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "4", ""));
			String target = StringUtils.join(paramList.toArray(), "/"); 
			
			return target;
		}
		
		return "";
	}
	
	private static String getPortOpenCloseTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("PT"))
			return "";
		
		// Keys "2" through "7" are read in order. Empty values are skipped, so the remaining ones
		// stay next to each other: values "a", "", "c" for keys 2 to 4, with the rest empty, give
		// "a/c".
		if (monModId.equals("PT01")) {
			
			List<String> paramList = Lists.newArrayList();
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "2", ""));
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "3", ""));
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "4", ""));
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "5", ""));
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "6", ""));
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "7", ""));
			String target = StringUtils.join(paramList.toArray(), "/"); 
			
			return target;
		}
		
		return "";
	}
	
	private static String getTrafficTarget(MonitoringParamMgmtVO monParam) {
		
		String monModId = monParam.getMonModId().toUpperCase();
		String monItemParam = monParam.getMonItemParam();
		
		if (!monModId.startsWith("TR"))
			return "";
		
		// TR03, TR04 and TR07 give no target. TR06 joins keys "4" and "6", so "x" and "y" give
		// "x/y".
		if (monModId.equals("TR03") || monModId.equals("TR04") || monModId.equals("TR07")) {
			
			return "";
		} 
		else if (monModId.equals("TR06")) {
			
			List<String> paramList = Lists.newArrayList();
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "4", ""));
			paramList = addNotEmptyItem(paramList, MonParamJson.getParamValueOrDefault(monItemParam, "6", ""));
			String target = StringUtils.join(paramList.toArray(), "/"); 
			
			return target;
		}
		else {
			
			// Every other TR id returns the key "4" value directly, without the empty-value filter
			// or the join.
			return MonParamJson.getParamValueOrDefault(monItemParam, "4", "");
		}
	}
	

	/**
	 * Adds to the list it is given and returns that same list. Null or empty items are left out,
	 * so the "/" join never gets empty segments.
	 */
	private static List<String> addNotEmptyItem(List<String> list, String item)  {
		if (StringUtils.isEmpty(item))
			return list;
		
		list.add(item);
		
		return list;
	}	
}
