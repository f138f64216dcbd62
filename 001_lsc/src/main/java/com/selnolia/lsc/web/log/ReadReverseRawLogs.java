/*
 * Deprecated reader that scans the channel directory's files whose names start with "lsc", most
 * recently modified first and each from its last line backwards. It skips the first start lines,
 * keeps lines containing a quoted id, and stops at limit lines. The kept lines are then parsed as
 * JSON, and each becomes a pair of its dte and msg values.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@Deprecated
public class ReadReverseRawLogs {

	protected static final Logger logger = LogManager.getLogger(ReadReverseRawLogs.class);
	protected static final JSONParser parser = new JSONParser();

	/**
	 * A null or empty groupId leaves the word list empty, which means no filtering at all.
	 */
	public static List<List<String>> readLogs(String groupId, String deviceId, String collectId, int start, int limit){

		List<String> subGroupIds = Lists.newArrayList();
		if(groupId != null && !groupId.isEmpty()){
			subGroupIds.add(groupId); 
		}		
		return readLogs(subGroupIds, deviceId, collectId, start, limit);
	}

	public static List<List<String>> readLogs(List<String> subGroupIds, String deviceId, String collectId, int start, int limit) {

		List<String> findWords = Lists.newArrayList();		
		for(String groupId : subGroupIds){
			// Each id is wrapped in double quotes, so it matches only as a whole JSON string value
			// and not as part of a longer one.
			String f = new StringBuilder("\"").append(groupId).append("\"").toString();			
			findWords.add(f);
		}

		// Filters don't combine: a device id replaces the group ids, and a collect id then
		// replaces both, so only the last non-empty one applies.
		if(deviceId != null && !deviceId.isEmpty()) {
			findWords.clear();
			findWords.add("\"" + deviceId + "\"");
		}

		if(collectId != null && !collectId.isEmpty()) {
			findWords.clear();
			findWords.add("\"" + collectId + "\"");
		}

		List<String> readLines = Lists.newArrayList();
		String channelHome = ApplicationConfigUtil.getChannelDirectory();
 
		File dir = new File(channelHome);
		Collection<File> filesCollection = FileUtils.listFiles(dir, null, false);

		int idx = 0;

		//Sorting descending desc value
		File[] files = ReadReverseRawLogs.sortFileList(filesCollection.toArray(new File[0]), ReadReverseRawLogs.COMPARETYPE_DATE, true);
		for (File curFile : files) {
			if (curFile.isDirectory() || !curFile.getName().startsWith("lsc")) {
				continue;
			}
			ReversedLinesFileReader is = null;

			try {
				is = getReverseFileReader(curFile);
				if(is == null) {
					continue;
				}
				String line = null;
				while (true) {
					line = is.readLine();
					if (line == null) break;
					// The start offset counts every line read, before filtering. With start 5, the
					// five newest lines are skipped whether or not they match.
					if (idx < start) {
						idx++;
						continue;
					}
					if (findWords.size() != 0) {
						for(String find : findWords) {
							// One matching word is enough, and the break keeps a line from being
							// added twice.
							if (line.contains(find)) {
								readLines.add(line);
								break;
							}
						}
					} else {
						readLines.add(line);
					}
					if(readLines.size() >= limit) break;
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}

			// Repeats the limit check so the file loop also stops once enough lines are held.
			if(readLines.size() >= limit) break;
		}

		List<List<String>> itemList = Lists.newArrayList();
		JSONParser p = new JSONParser();
		// Lines that fail to parse are logged and dropped, so the result can hold fewer than limit
		// items. A missing dte or msg key adds null.
		for (String log : readLines) {
			try {
				JSONObject j = (JSONObject) p.parse(log);
				List<String> item = new ArrayList<>();
				item.add((String) j.get("dte"));
				item.add((String) j.get("msg"));
				itemList.add(item);
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
			}
		}

		return itemList;
	}

	private static ReversedLinesFileReader getReverseFileReader(File curFile){

		ReversedLinesFileReader reader = null;
		try {
			// Unlike the compressed reader, this one uses a plain 8192-byte block.
			reader = new ReversedLinesFileReader(curFile, 8192, "UTF-8");
		} catch (Exception e) {
			logger.error(e);
		}
		return reader;
	}


	/**
	 * Selector values for the compareType argument of sortFileList.
	 */
	public static int COMPARETYPE_NAME = 0;
	public static int COMPARETYPE_DATE = 1;
	/**
	 * File List 정렬
	 * @param files             : file list
	 * @param compareType       : 정렬기준(COMPARETYPE_NAME, COMPARETYPE_DATE)
	 * @param sortDesc          : 내림차순 여부
	 * @return                : 정렬된 file list
	 */
	private static File[] sortFileList(File[] files, int compareType, final boolean sortDesc) {
		// Both keys are compared as strings; timestamps are compared as their decimal text, not as
		// numbers. An unknown compareType leaves both keys empty, so every pair compares equal.
		Arrays.sort(files, new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				String s1="", s2="";

				if(compareType == COMPARETYPE_NAME) {
					s1 = ((File) object1).getName();
					s2 = ((File) object2).getName();
				} else if(compareType == COMPARETYPE_DATE) {
					s1 = String.valueOf(((File) object1).lastModified());
					s2 = String.valueOf(((File) object2).lastModified());
				}

				if(sortDesc){
					return s2.compareTo(s1);
				} else {
					return s1.compareTo(s2);
				}
			}
		});
		return files;
	}

}
