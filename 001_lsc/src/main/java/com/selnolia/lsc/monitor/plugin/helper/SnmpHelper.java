/*
 * Wraps SnmpUtil GET and WALK calls so that each result row comes back as a map with oid, syntax
 * and value keys. Both calls first refuse OIDs under the 1.3.6.1.4.1.9999 prefix. They then open a
 * UDP SnmpUtil with the numeric version and v3 options and query the port from the
 * collect_snmp_port setting, with 161 as the default.
 */
package com.selnolia.lsc.monitor.plugin.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.SnmpV3Option;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * SnmpUtil를 javascript 엔진 내에서 사용할 때 안정성을 보장하기 위해 추가한 클래스
 */
public class SnmpHelper {
	
	/**
	 * Matches by text prefix, so "1.3.6.1.4.1.9999.1.2" is refused while "1.3.6.1.4.1.999" is
	 * allowed.
	 */
	protected static void checkIsCustomOid(String oidString) throws DoesnotAllowCallCustomOidAtJSPlugin{
		if (oidString.startsWith("1.3.6.1.4.1.9999")){
			throw new DoesnotAllowCallCustomOidAtJSPlugin(new StringBuilder()
				.append("[")
				.append(oidString)
				.append("] is not allowed at JSPLUGIN")
				.toString());
		}		
	}

	
	/**
	 * SNMP Get 요청을 처리한다. 
	 * 
	 */
	public static Object snmpget(Integer collectId, String ipAddress, String community , String version , SnmpV3Option v3Opt,
					String oidString , String targetName, String autoDetectType)  throws Exception{
		//플러그인에서는 1.3.6.1.4.1.9999 상위에 oid를 허용하지 않는다.
		checkIsCustomOid(oidString);
		// NumberUtils.toInt yields 0 for a null or non-numeric version string, so "2c" becomes 0.
		SnmpUtil snmpUtil = new SnmpUtil("UDP" , NumberUtils.toInt(version) , v3Opt );
		int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
		QueryData queryResult = snmpUtil.snmpget(ipAddress, port, community, oidString);		
		
		Map<String,Object> item = Maps.newHashMap();
		item.put("oid", queryResult.getOid());
		item.put("syntax", queryResult.getSyntaxString());
		item.put("value", queryResult.getValue());
				
		return item;
	}

	
	/**
	 * SNMP Walk 요청을 처리한다. 
	 * 
	 */
	public static Object snmpwalk(Integer collectId, String ipAddress, String community , String version , SnmpV3Option v3Opt,
								String oid , String targetName, String autoDetectType)  throws Exception{
		//플러그인에서는 1.3.6.1.4.1.9999 상위에 oid를 허용하지 않는다.
		checkIsCustomOid(oid);
		SnmpUtil snmpUtil = new SnmpUtil("UDP" , NumberUtils.toInt(version) , v3Opt );
		List<Map<String,Object>> resultList = Lists.newArrayList();
		
		int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
		
		List<QueryData> queryResultList = snmpUtil.snmpwalk(ipAddress, port, community, oid);
		
		// One map is built per returned QueryData, kept in walk order; an empty walk gives an
		// empty list.
		for( QueryData queryResult : queryResultList){
			Map<String,Object> item = Maps.newHashMap();
			item.put("oid", queryResult.getOid());
			item.put("syntax", queryResult.getSyntaxString());
			item.put("value", queryResult.getValue());
			
			resultList.add(item);
		}		
		return resultList;
	}
}
