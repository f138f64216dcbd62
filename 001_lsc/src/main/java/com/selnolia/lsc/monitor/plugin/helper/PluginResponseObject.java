/*
 * Collects result rows, each a string-to-string map, with a result type that starts as "single".
 * Both setResultObject overloads append rows rather than replace them.
 */
package com.selnolia.lsc.monitor.plugin.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * 플러그인이 실행된 이후 결과를 담아 주는 객체
 */
public class PluginResponseObject {

	private String resultType = "single";
	private List<Map<String, String>> resultObject = Lists.newArrayList();

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	/**
	 * Returns only the first row added, or null when nothing has been added.
	 */
	public Map<String, String> getResultObject(){
		if(resultObject.size()>0){
			return resultObject.get(0);
		}
		return null;
	}

	public List<Map<String, String>> getResultObjectList(){
		return resultObject;
	}
	
	public void setResultObject(Map<String, String> resultObject) {
		this.resultObject.add( resultObject);
	}

	/**
	 * Adds every row of the list, in order, after any rows already stored.
	 */
	public void setResultObject(List<Map<String, String>> resultObject) {
		this.resultObject.addAll(resultObject);
	}

}
