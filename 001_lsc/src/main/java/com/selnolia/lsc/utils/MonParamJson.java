/*
 * Looks up a parameter value in a JSON array of objects keyed by "mon_para_id", parsing with
 * json-simple when given text, and offers plain parse helpers. The String overloads parse the text
 * and delegate to the JSONArray overloads; the versions without a default pass "". Syntax errors
 * are logged and become the default, or null in the parse helpers, rather than being thrown.
 */
package com.selnolia.lsc.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MonParamJson {
	
	/**
	 * Loggerクラス
	 */
	private static final Logger logger = LogManager.getLogger(MonParamJson.class);

	
	
	/**
	 * mon_para_id項目以下の情報をjsonに変えて設定
	 *  
	 * 
	 * @param jString String型のjson(JSONArray)
	 * @param key mon_para_id
	 * @return String型のmon_para_value
	 */
	public static String getParamValue(String jString, String key) {

		// Absent keys, empty text and unparsable text all come back as "".
		return getParamValueOrDefault(jString, key, "");
	}

	/**
	 * mon_para_id項目以下の情報をjsonに変えて設定.みつからない場合はdef
	 * 
	 * @param jString String型のjson(JSONArray)
	 * @param key mon_para_id
	 * @param def 見つからない場合のパラメータ
	 * @return String型のmon_para_value
	 */
	public static String getParamValueOrDefault(String jString, String key
			, String def) {

		JSONParser jParser = new JSONParser();

		JSONArray jArray = null;
		if(jString == null || jString.isEmpty()){
		    return def;
		}else{
		    try {
			    // Only ParseException is caught; top-level JSON that is an object, not an array,
			    // throws ClassCastException from this cast.
			    jArray = (JSONArray) jParser.parse(jString);
			    return getParamValueOrDefault(jArray, key, def);
            } catch (ParseException e1) {
				logger.error(e1.getMessage(), e1);
			    return def;
            }
		}
	}

	/**
	 * mon_para_id項目以下の情報をjsonに変えて設定
	 *  
	 * 
	 * @param jArray JSONArray型のjson
	 * @param key mon_para_id
	 * @return String型のmon_para_value
	 */
	public static String getParamValue(JSONArray jArray, String key) {

		return getParamValueOrDefault(jArray, key, "");
	}
	/**
	 * mon_para_id項目以下の情報をjsonに変えて設定.みつからない場合はdef
	 *  
	 * 
	 * @param jArray JSONArray型のjson
	 * @param key mon_para_id
	 * @param def 見つからない場合のパラメータ
	 * @return String型のmon_para_value
	 */
	public static String getParamValueOrDefault(JSONArray jArray, String key, String def) {
		
		// A null or empty array returns def before any element is examined.
		if(jArray==null || jArray.size()==0)
		    return def;
		
		boolean FoundFlag = false;
		JSONObject jObject = null;
		String StringForValue = def;

		for (int i = 0; i < jArray.size();  i++) {
		    // Each element must be a JSON object; anything else throws ClassCastException.
		    jObject = (JSONObject) jArray.get(i);

		    Object monParaId = jObject.get("mon_para_id");
		    	if(monParaId != null) {
		    		// The id is compared as text, so a numeric 5 in the JSON matches the key "5";
		    		// the loop stops at the first match.
		    		boolean isEqual = monParaId.toString().equals(key);
		    		if(isEqual){
		    			Object object = jObject.get("mon_para_value");
		    			// Nested objects and arrays are written back as JSON text. Scalars go
		    			// through String.valueOf, so a matching entry with a missing or null value
		    			// gives the string "null", not def.
		    			if(object instanceof JSONObject){
		    				StringForValue = ((JSONObject)object).toJSONString();
		    			}else if(object instanceof JSONArray){
		    				StringForValue = ((JSONArray)object).toJSONString();
		    			}else{
		    				StringForValue = String.valueOf(object);
		    			}
		    			FoundFlag = true;
				    break;
			    }
		    }
		}
		
		// def is returned only when no element's id matched the key.
		if(FoundFlag==true){
			return StringForValue;
		}else{
			return def;
		}
		
	}
	
	/**
	 * Jobjectにパース
	 * 
	 * 
	 * @param jString String型のjson
	 * @return JSONObject
	 */
	public static JSONObject parseObject(String jString) {

		JSONParser jParser = new JSONParser();

		if(jString == null || jString.isEmpty()) {
		    return null;
		} else {
		    try {
			    // Valid JSON whose top level is an array throws ClassCastException here rather
			    // than returning null.
			    return (JSONObject) jParser.parse(jString);
            } catch (ParseException e1) {
				logger.error(e1.getMessage(), e1);
				return null;
            }
		}
	}

	/**
	 * JsonArrayにパース
	 * 
	 * 
	 * @param jString String型のjson
	 * @return JSONArray
	 */
	public static JSONArray parseArray(String jString) {

		JSONParser jParser = new JSONParser();

		if(jString == null || jString.isEmpty()) {
		    return null;
		} else {
		    try {
			    // Valid JSON whose top level is an object throws ClassCastException here rather
			    // than returning null.
			    return (JSONArray) jParser.parse(jString);
            } catch (ParseException e1) {
				logger.error(e1.getMessage(), e1);
				return null;
            }
		}
	}

}
