/*
 * Offers small debug aids: a fixed sample map and loggers that print values together with their
 * runtime classes.
 */
package com.selnolia.lsc.monitor.plugin.helper;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.javascript.ConsString;

public class TypeHelper {
	private static final Logger logger = LogManager.getLogger(TypeHelper.class);
	
	public static Map<String,Object> get(){
		Map<String,Object> r = Maps.newHashMap();
		r.put("t", "test1");
		return r;
	}

	public static void debug(Object o1){
		logger.debug(o1.toString()+" : "+o1.getClass());
	}
	
	public static void debug(Object o1, Object o2){
		logger.debug(o1.getClass());
		logger.debug(o2.getClass());
		String s1 = "";
		String s2 = "";
		if(o1 instanceof String ){
			s1 = (String)o1;
		}
		// ConsString is Rhino's lazily joined string; toString flattens it so it compares like a
		// Java String.
		if(o1 instanceof ConsString){
			s1 = o1.toString();
		}
		
		if(o2 instanceof String){
			s2 =  (String)o2;
		}
		if(o2 instanceof ConsString){
			s2 = o2.toString();
		}
		
		logger.debug(s1+" , "+s2);
		// Values of any other kind stay empty, so two numbers, for example, are reported as equal.
		if(s1.equals(s2)){
			logger.debug("=> equal");
		}else{
			logger.debug("=> not equal");
		}
		
	}

}
