/*
 * Turns numeric OIDs into readable names using a table loaded once, at construction, from a text
 * file under the web application's root. Each usable line holds a name and an OID separated by a
 * semicolon. The table is then reordered so OIDs with more dots come first, which lets translate
 * match the most specific entry before any shorter prefix of it.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

public class SimpleMIBTranslator {

	private static final Logger logger = LogManager.getLogger(SimpleMIBTranslator.class);

	/** mib info data file */
	protected String mibName = "/WEB-INF/config/mib.info";
	
	/**
	 * Replaced by an ordered LinkedHashMap after loading. It stays an empty map if the file cannot
	 * be read, and translate then only normalizes its input.
	 */
	protected Map<String, String> mibMap = Maps.newHashMap();

	/**
	 * Constructor
	 */
	public SimpleMIBTranslator() {
		
		ServletContext ctx = ApplicationUtil.getServletContext();
		String repoPath = ctx.getRealPath("/");
		String mibFile = repoPath + this.mibName;
		
		try {
			List<String> lines = FileUtils.readLines(new File(mibFile));

			for (String line : lines) {
				
				String[] items = line.split(";");			    
			    // Lines that do not split into exactly two parts are skipped, and a repeated name
			    // keeps the last OID read.
			    if (items.length != 2) {
			    	continue;
			    }
			    
			    String objectName = items[0].trim();
				String oid = items[1].trim();
				mibMap.put(objectName, oid);
			}
			
			this.mibMap = sortByValue(this.mibMap);
			
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * return if oid string
	 * 
	 * @param oidString
	 * @return
	 */
	public static boolean isValidOID(String oidString) {

		try {
			
			// Null or empty strings are rejected before parsing, and anything the OID parser
			// throws on also counts as invalid.
			if (StringUtils.isEmpty(oidString)) {
				return false;
			}

			new OID(oidString);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * translate oid to product elements name
	 * 
	 * @param oidString
	 *            oid string
	 * @return translated element name if exist oid elements in mib map, but
	 *         original oid string when does not exist elements
	 */
	public String translate(String oidString) {

		if (!isValidOID(oidString)) {
			return oidString;
		}

		OID oidObject = new OID(oidString);

		// Matching uses SNMP4J's dotted form of the parsed OID, not the caller's raw text.
		String oid = oidObject.toString();

		for (Iterator<String> iterator = mibMap.keySet().iterator(); iterator.hasNext();) {
			
			String objectName = iterator.next();
			String objectOid = mibMap.get(objectName);
			
			if (oid.equals(objectOid) || oid.startsWith(objectOid + ".")) {
				
				return "SNMPv2-MIB::" + oid.replaceAll(objectOid, objectName);
			}
		}

		return oid;
	}
	
	/**
	 * Sort by value
	 * 
	 * @param map
	 * @return
	 */
	private <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(list, new Comparator<Object>() {

			@SuppressWarnings("unchecked")
			private int compareEntries(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {

				int count1 = StringUtils.countMatches((String) o1.getValue(), ".");
				int count2 = StringUtils.countMatches((String) o2.getValue(), ".");

				// Sorts by descending dot count. The sort is stable, so ties keep the HashMap's
				// unspecified iteration order.
				return (count2 - count1);
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Object o1, Object o2) {
				return compareEntries((Map.Entry<K, V>) o1, (Map.Entry<K, V>) o2);
			}
		});

		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Iterator<Map.Entry<K, V>> it = list.iterator(); it.hasNext();) {
			Map.Entry<K, V> entry = (Map.Entry<K, V>) it.next();
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}
}
