/*
 * Reads one device's JSON-per-line logs for one collect, filters them by date range and search
 * terms, and returns either one page of rows or a temporary export file. buildTargetFiles picks
 * the gzip and encrypted archives whose names carry a date inside the range, adding the live "lsc"
 * file when today falls in range. getCompressedFileReader then opens each file by its type. Each
 * line is first screened with a cheap text scan of its dte field, then parsed and passed to
 * isCatchAll for the collect id, keyword and condition tests. The export methods share the file,
 * writer and cw fields: an initialSave method sets them up and writeClose releases them, so
 * exports on one instance must run one after another.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.opencsv.CSVWriter;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReadCompressedLogs {

	protected final static Logger logger = LogManager.getLogger(ReadCompressedLogs.class);

	protected final static CollectMgmtService collectMgmtService = new CollectMgmtService();
	protected final static EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	/**
	 * Matched literally by getDatePart, so a line with whitespace around the colon has no date
	 * found.
	 */
	protected final static String DATE_FIELD_PREFIX = "\"dte\":\"";
	protected final static int DATE_FIELD_PREFIX_LEN = DATE_FIELD_PREFIX.length();

	/**
	 * Export state shared by the write helpers: initialSaveTempFile sets all three,
	 * initialSaveTempTxtFile sets only file and writer.
	 */
	protected OutputStreamWriter writer = null;
	protected CSVWriter cw = null;
	protected File file = null;

	/**
	 * Skips the first startNum matching lines, only counting them, then keeps up to rowNum lines
	 * and stops reading. For example, with startNum 20 and rowNum 10, matches 1 to 20 raise
	 * existRowCount to 20, matches 21 to 30 are kept, and buildResponse reports page 3 and a read
	 * count of 30.
	 */
	public ReadResponse readLogs(RequestParams requestParams) {

		// The request object is changed in place, so the caller sees the new subGroupIds.
		if (requestParams.getGroupId() != null) {
			List<Integer> subGroupIds = Lists.newArrayList();
			subGroupIds.add(requestParams.getGroupId());
			requestParams.setSubGroupIds(subGroupIds);
		}

		ReadResponse response = new ReadResponse();
		if (requestParams.getCollectId() == null) {
			return response;
		}

		List<File> files = buildTargetFiles(requestParams.getDeviceId(), requestParams.getCollectId(),
				requestParams.getStartDate(), requestParams.getEndDate(), false);

		if (files == null || files.size() == 0) {
			return response;
		}

		FindTarget findTarget = buildFindWords(requestParams.getCollectId(), requestParams.getSearchKeyword(),
				requestParams.getConditionList());

		List<String> readLines = Lists.newArrayList();

		int existRowCount = 0;

		for (File curFile : files) {
			if (!getCurFileCheck(curFile)) {
				continue;
			}

			BufferedReader reader = null;
			try {
				reader = getCompressedFileReader(curFile);
				if (reader == null) {
					continue;
				}

				String line = null;
				while ((line = reader.readLine()) != null) {
					// Runs on the raw text before any JSON parse, so lines outside the range cost
					// no parsing.
					if (!isWithinSearchRange(requestParams.getStartDate(), requestParams.getEndDate(), line)) {
						continue;
					}

					if (findTarget == null) {
						if (existRowCount < requestParams.getStartNum()) {
							existRowCount++;
							continue;
						}
						readLines.add(line);
					} else {
						// A line that fails to parse is logged and skipped, and is not counted
						// toward startNum.
						Any log = getJSONObject(line);
						if (log == null) {
							logger.warn("corrupted log : " + line);
							continue;
						}

						if (isCatchAll(log, findTarget, requestParams)) {
							if (existRowCount < requestParams.getStartNum()) {
								existRowCount++;
							} else {
								readLines.add(line);
							}
						}
					}
					// Checked after every line so reading stops the moment the page is full; the
					// check after the finally block then leaves the file loop too.
					if (readLines.size() >= requestParams.getRowNum()) {
						break;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				logClose(reader);
			}

			if (readLines.size() >= requestParams.getRowNum()) {
				break;
			}
		}

		return buildResponse(existRowCount, requestParams.getRowNum(), readLines);
	}

	/**
	 * Writes every matching line to a new temp file, with no paging. csvDteYn picks CSV rows of
	 * dte and msg, otherwise one msg per line. Returns the file field, which stays as it was if
	 * temp file creation failed.
	 */
	public File readLogsAndSaveCsv(RequestParams requestParams) {
		if (requestParams.getGroupId() != null) {
			List<Integer> subGroupIds = Lists.newArrayList();
			subGroupIds.add(requestParams.getGroupId());
			requestParams.setSubGroupIds(subGroupIds);
		}

		if (requestParams.getCollectId() == null) {
			return null;
		}

		FindTarget findTarget = buildFindWords(requestParams.getCollectId(), requestParams.getSearchKeyword(),
				requestParams.getConditionList());

		List<File> files = buildTargetFiles(requestParams.getDeviceId(), requestParams.getCollectId(),
				requestParams.getStartDate(), requestParams.getEndDate(), false);
		if (files == null || files.size() == 0) {
			return null;
		}

		if (requestParams.isCsvDteYn()) {
			initialSaveTempFile();
		} else {
			initialSaveTempTxtFile();
		}

		for (File curFile : files) {
			if (!getCurFileCheck(curFile)) {
				continue;
			}

			BufferedReader reader = null;
			try {
				reader = getCompressedFileReader(curFile);
				if (reader == null) {
					continue;
				}

				String line = null;
				while ((line = reader.readLine()) != null) {
					if (!isWithinSearchRange(requestParams.getStartDate(), requestParams.getEndDate(), line)) {
						continue;
					}

					// Parsed before the filter test because both writers need the parsed dte and
					// msg fields.
					Any log = getJSONObject(line);
					if (findTarget == null) {
						if (requestParams.isCsvDteYn()) {
							csvWrite(log);
						} else {
							textWrite(log);
						}
					} else {
						if (log == null) {
							logger.warn("corrupted log : " + line);
							continue;
						}

						if (isCatchAll(log, findTarget, requestParams)) {
							if (requestParams.isCsvDteYn()) {
								csvWrite(log);
							} else {
								textWrite(log);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				logClose(reader);
			}
		}

		// Runs once, after all files, so one temp file holds the matches from every file.
		writeClose();

		return file;
	}

	/**
	 * Converts the line to UTF-8 bytes for jsoniter; any parse error is logged and yields null,
	 * which callers treat as a corrupted line.
	 */
	protected static Any getJSONObject(String line) {
		Any log = null;
		try {
			log = JsonIterator.deserialize(line.getBytes("UTF-8"));
		} catch (Exception e) {
			logger.error("RF->" + e.getMessage(), e);
		}
		return log;
	}

	/**
	 * 검색시작일자, 검색종료일자 범위내 데이터인지 체크
	 * 
	 */
	protected boolean isWithinSearchRange(String startDate, String endDate, JSONObject log) {
		// Both bounds are compared to dte as plain strings, so the bounds and dte must share one
		// date format for the order to hold.
		if (startDate.isEmpty() == false || endDate.isEmpty() == false) {
			String datePart = (String) log.get("dte");
			if (datePart.compareTo(startDate) < 0) {
				return false;
			}
			if (datePart.compareTo(endDate) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A date past endDate throws EndReadMoreException rather than returning false, so a caller can
	 * tell lines before the range from lines after it.
	 */
	protected static boolean isWithinSearchRange(String startDate, String endDate, Any log)
			throws EndReadMoreException {
		if (startDate.isEmpty() == false || endDate.isEmpty() == false) {
			String datePart = log.get("dte").toString();
			if (datePart.compareTo(startDate) < 0) {
				return false;
			}
			if (datePart.compareTo(endDate) > 0) {
				throw new EndReadMoreException();
			}
		}
		return true;
	}
	
	/**
	 * 검색시작일자, 검색종료일자 범위내 데이터인지 체크
	 * 
	 */
	protected boolean isWithinSearchRange(String startDate, String endDate, String log) {
		if (startDate.isEmpty() == false || endDate.isEmpty() == false) {
			// When the line has no dte prefix, datePart is the empty string and falls below any
			// non-empty startDate.
			String datePart = getDatePart(log);
			if (datePart.compareTo(startDate) < 0) {
				return false;
			}
			if (datePart.compareTo(endDate) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the text between the first occurrence of the dte prefix and the next double quote.
	 * For text containing "dte":"X", the result is X. A missing prefix or closing quote gives the
	 * empty string.
	 */
	protected String getDatePart(String log) {
		if (log == null) {
			return "";
		}

		int pos = log.indexOf(DATE_FIELD_PREFIX);
		if (pos < 0) {
			return "";
		}

		int pos2 = log.indexOf("\"", pos + DATE_FIELD_PREFIX_LEN);
		if (pos2 < 0) {
			return "";
		}

		String datePart = log.substring(pos + DATE_FIELD_PREFIX_LEN, pos2);

		return datePart;
	}

	/**
	 * Returns null only when collectId is null. A null or empty keyword is left unset, so
	 * isCatchAll then falls through to the condition list.
	 */
	protected FindTarget buildFindWords(Integer collectId, String searchKeyword) {
		FindTarget findTarget = null;
		if (collectId != null) {
			findTarget = new FindTarget();
			findTarget.setCollectId(collectId);
			if (searchKeyword != null && !searchKeyword.isEmpty()) {
				findTarget.setKeyword(searchKeyword);
			}
		}
		return findTarget;
	}

	protected FindTarget buildFindWords(Integer collectId, String searchKeyword,
			List<Map<String, String>> conditionList) {
		FindTarget findTarget = buildFindWords(collectId, searchKeyword);

		// An empty list is not attached, so isCatchAll sees null and skips condition matching.
		if (findTarget != null && conditionList != null && conditionList.size() > 0) {
			findTarget.setConditionList(conditionList);
		}
		return findTarget;
	}

	/**
	 * Both ends are inclusive, so a file dated exactly startDate or endDate is kept.
	 */
	protected boolean isTargetDateFile(String fileDate, String startDate, String endDate) {
		if (startDate.compareToIgnoreCase(fileDate) <= 0 && endDate.compareToIgnoreCase(fileDate) >= 0) {
			return true;
		}
		return false;
	}

	protected List<File> buildTargetFiles(Integer deviceId, Integer collectId, String startDate, String endDate,
			boolean sortDesc) {
		String channelHome = ApplicationConfigUtil.getChannelDirectory();

		// A null result here throws at the next line, so the collect must exist for this device.
		Map<String, String> collectInfo = collectMgmtService.selectCollect(null, deviceId, collectId);

		String collectType = (String) collectInfo.get("collect_type");

		// Strips dashes, colons and spaces, then keeps the first 8 characters. For example,
		// "yyyy-MM-dd HH:mm:ss" becomes "yyyyMMddHHmmss" and then "yyyyMMdd". Input with fewer
		// than 8 characters left throws StringIndexOutOfBoundsException.
		startDate = startDate.replaceAll("[-: ]", "").substring(0, 8);
		endDate = endDate.replaceAll("[-: ]", "").substring(0, 8);

		File dir = new File(channelHome + "/" + collectType + "/" + deviceId);
		// A missing directory returns null, which every caller treats like an empty list.
		if (!dir.exists()) {
			return null;
		}

		String[] extensions = new String[] { "gz", "enc" };
		// Lists only the top level of the directory, keeping files ending in gz or enc.
		Collection<File> filesCollection = FileUtils.listFiles(dir, extensions, false);

		List<File> targetFiles = Lists.newArrayList();
		for (File candidate : filesCollection) {
			String curFileName = candidate.getName();
			// Both replaceAll calls take regular expressions, and the file date is the first 8
			// characters left after them. A name with fewer than 8 characters left throws.
			String curFileDate = curFileName.replaceAll("lsc.", "");
			curFileDate = curFileDate.replaceAll(".log.gz", "").substring(0, 8);
			if (isTargetDateFile(curFileDate, startDate, endDate)) {
				targetFiles.add(candidate);
			}
		}

		List<File> files = Lists.newArrayList();
		// Sorted by name only; this is chronological when the names begin with the date after a
		// shared prefix.
		files.addAll(sortFileList(targetFiles.toArray(new File[] {}), COMPARETYPE_NAME, sortDesc));

		// 현재 기록 중인 lsc 파일 추가
		File currentLscFile = new File(dir, "lsc");
		String today = DateUtil.getCurrentDate("yyyyMMdd");

		if (isTargetDateFile(today, startDate, endDate)) {
			if (sortDesc == false) {
				files.add(currentLscFile);
			} else {
				files.add(0, currentLscFile);
			}
		}

		return files;
	}

	/**
	 * Re-parses each kept line with json-simple and turns it into a row of dte and msg. Lines that
	 * fail to parse are dropped from the rows but do not change existRowCount.
	 */
	protected ReadResponse buildResponse(int existRowCount, int rowNum, List<String> readLines) {
		ReadResponse response = new ReadResponse();
		List<List<String>> itemList = Lists.newArrayList();

		JSONParser parser = new JSONParser();
		for (String log : readLines) {
			try {
				JSONObject jsonObj = (JSONObject) parser.parse(log);
				List<String> item = new ArrayList<>();
				item.add((String) jsonObj.get("dte"));
				item.add((String) jsonObj.get("msg"));
				itemList.add(item);
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// rowNum must be above zero, or this division throws ArithmeticException. With
		// existRowCount 20 and rowNum 10, the page is 20 / 10 + 1 = 3.
		int currentPage = (existRowCount / rowNum) + 1;

		response.setCurrentPage(currentPage);
		response.setReadRowCount(existRowCount + itemList.size());
		response.setReadList(itemList);

		return response;
	}

	/**
	 * Picks the decoder from the file name: exactly "lsc" is read as plain UTF-8 text, "gz" is
	 * gunzipped, and "enc" is decrypted with the configured encrypt_password and then gunzipped.
	 * Any other extension, or any failure, which is logged, returns null and callers skip the
	 * file.
	 */
	protected BufferedReader getCompressedFileReader(File curFile) {
		BufferedReader reader = null;

		try {
			if (curFile.getName().equals("lsc")) {
				FileInputStream fileStream = new FileInputStream(curFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fileStream, "UTF-8");
				reader = new BufferedReader(inputStreamReader, 8192 * 1000); // 8M
			} else if (FilenameUtils.getExtension(curFile.getName()).equals("gz")) {
				FileInputStream fileStream = new FileInputStream(curFile);
				GZIPInputStream gzipStream = new GZIPInputStream(fileStream);
				InputStreamReader inputStreamReader = new InputStreamReader(gzipStream, "UTF-8");
				reader = new BufferedReader(inputStreamReader, 8192 * 1000); // 8M
			} else if (FilenameUtils.getExtension(curFile.getName()).equals("enc")) {
				String password = envMgmtService.getValue("encrypt_password", "");
				InputStream decStream = EncryptUtil.decryptFile(password, curFile);
				GZIPInputStream gzipStream = new GZIPInputStream(decStream);
				InputStreamReader inputStreamReader = new InputStreamReader(gzipStream, StandardCharsets.UTF_8);
				reader = new BufferedReader(inputStreamReader, 8192 * 1000); // 8M
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return reader;

	}

	/**
	 * Reads the file with FileReader, which uses the platform default charset, and skips to the
	 * end so getLineNumber holds the count of lines read. Any error is logged and 0 is returned.
	 */
	protected static int countLineNumber(File file) {
		int lines = 0;

		FileReader logReader = null;
		BufferedReader reader = null;
		LineNumberReader lineNumberReader = null;

		try {
			logReader = new FileReader(file);
			reader = new BufferedReader(logReader);

			lineNumberReader = new LineNumberReader(reader);
			lineNumberReader.skip(Long.MAX_VALUE);
			lines = lineNumberReader.getLineNumber();
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException Occured" + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException Occured" + e.getMessage());
		} finally {
			// Closing the outermost reader also closes the BufferedReader and FileReader it wraps.
			if (lineNumberReader != null) {
				try {
					lineNumberReader.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		return lines;
	}

	/**
	 * The (?i) prefix makes the match case-insensitive, DOTALL lets a dot span newlines, and find
	 * accepts a match anywhere in msg. An invalid pattern throws PatternSyntaxException to the
	 * caller.
	 */
	protected boolean isMatched(String msg, String regexp) {

		regexp = "(?i)" + regexp;
		int flag = Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS;
		Pattern p = Pattern.compile(regexp, flag);
		Matcher m = p.matcher(msg);

		if (m.find()) { // Regular Expression match
			return true;
		}

		return false;
	}

	public static final String DEFAULT_LINE_END = "\n";

	public static final int COMPARETYPE_NAME = 0;
	public static final int COMPARETYPE_DATE = 1;

	/**
	 * Sorts the given array in place and returns a fixed-size list backed by it. Dates are
	 * compared as the strings of their millisecond values. Any other compareType leaves both keys
	 * empty, so all files compare equal and keep their order.
	 */
	protected static List<File> sortFileList(File[] files, final int compareType, final boolean sortDesc) {
		Arrays.sort(files, new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				String s1 = "";
				String s2 = "";

				if (compareType == COMPARETYPE_NAME) {
					s1 = ((File) object1).getName();
					s2 = ((File) object2).getName();
				} else if (compareType == COMPARETYPE_DATE) {
					s1 = ((File) object1).lastModified() + "";
					s2 = ((File) object2).lastModified() + "";
				}
				if (sortDesc) {
					return s2.compareTo(s1);
				} else {
					return s1.compareTo(s2);
				}
			}
		});

		return Arrays.asList(files);
	}

	public int getMatchCount(List<Map<String, String>> conditionList, String msg) {
		// msg is lowercased once, so cases 1 to 6 compare case-insensitively against the
		// lowercased keyword; 7 and 8 match the pattern as typed against the message as read.
		String typedMsg = msg;
		msg = msg.toLowerCase();

		// Each condition adds at most one, and an unknown condType adds nothing. A null keyword or
		// condType throws NullPointerException. For example, conditions contains "err" (1) and
		// not-equals "ok" (4) against "Error ok" give 2.
		int matchCount = 0;
		for (Map<String, String> map : conditionList) {
			String typedKeyword = map.get("keyword");
			String keyword = typedKeyword.toLowerCase();
			String condType = map.get("condType");

			switch (condType) {
			case "1":
				if (msg.contains(keyword)) {
					matchCount++;
				}
				break;
			case "2":
				if (msg.toLowerCase().contains(keyword) == false) {
					matchCount++;
				}
				break;
			case "3":
				if (msg.equals(keyword)) {
					matchCount++;
				}
				break;
			case "4":
				if (msg.equals(keyword) == false) {
					matchCount++;
				}
				break;
			case "5":
				if (msg.startsWith(keyword)) {
					matchCount++;
				}
				break;
			case "6":
				if (msg.endsWith(keyword)) {
					matchCount++;
				}
				break;
			case "7":
				if (isMatched(typedMsg, typedKeyword)) {
					matchCount++;
				}
				break;
			case "8":
				if (isMatched(typedMsg, typedKeyword) == false) {
					matchCount++;
				}
				break;
			}
		}
		return matchCount;
	}

	protected void initialSaveTempFile() {
		try {
			// A fresh random subdirectory holds each export, so two exports never share a path.
			File tempDirectory = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString());
			if (!tempDirectory.exists()) {
				tempDirectory.mkdirs();
			}
			file = File.createTempFile("temp_", ".csv", tempDirectory);
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// cw wraps writer, so the BOM written straight to writer lands before the first CSV
			// row.
			cw = new CSVWriter(writer, ',', '"');
			writer.write(0xfeff); // BOM 추가
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Leaves cw as it was, so only textWrite and logWrite should write after this call.
	 */
	protected void initialSaveTempTxtFile() {

		try {
			File tempDirectory = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString());
			if (!tempDirectory.exists()) {
				tempDirectory.mkdirs();
			}
			file = File.createTempFile("temp_", ".log", tempDirectory);
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Accepts the live "lsc" file and archives alike, since both names begin with lsc; directories
	 * and missing files are rejected.
	 */
	protected boolean getCurFileCheck(File curFile) {
		if (curFile.isDirectory()) {
			return false;
		}

		if (!curFile.exists()) {
			return false;
		}

		if (!curFile.getName().startsWith("lsc")) {
			return false;
		}

		return true;
	}

	/**
	 * A line matches only when its cid equals the collect id. A keyword is then applied as a regex
	 * and takes precedence over any conditions. Otherwise searchTypeSelect "a" needs every
	 * condition to match, and any other value needs just one. For example, with 3 conditions of
	 * which 2 match, "a" gives false and any other value gives true.
	 */
	protected boolean isCatchAll(Any log, FindTarget findTarget, RequestParams requestParams) {
		boolean catchAll = true;

		Long cid = log.get("cid").toLong();
		String msg = log.get("msg").toString();

		if (cid.longValue() != findTarget.getCollectId().intValue()) {
			catchAll = false;
		}

		if (catchAll) {
			if (findTarget.getKeyword() != null || findTarget.getConditionList() != null) {
				if (findTarget.getKeyword() != null) {
					String keyword = findTarget.getKeyword();
					if (isMatched(msg, keyword) == false) {
						catchAll = false;
					}
				} else {
					int condCount = findTarget.getConditionList().size();
					int matchCount = getMatchCount(findTarget.getConditionList(), msg);
					// A null searchTypeSelect throws here when a condition list is present.
					if (requestParams.getSearchTypeSelect().equals("a")) {
						// and 검색
						if (condCount == matchCount) {
							catchAll = true;
						} else {
							catchAll = false;
						}
					} else {
						// or 검색
						if (matchCount > 0) {
							catchAll = true;
						} else {
							catchAll = false;
						}
					}
				}
			}
		}

		return catchAll;
	}

	protected void logClose(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Closes the reader before deleting, because the file is still open until then. A failed
	 * delete is only logged as a warning.
	 */
	protected void logClose(ReversedLinesFileReader reader, File decompressedFile) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (decompressedFile != null) {
			boolean result = decompressedFile.delete();
			if (!result) {
				logger.warn(decompressedFile.getAbsoluteFile() + " cannot delete.");
			}
		}
	}

	/**
	 * Writes one row with dte and msg as its cells. A null log throws inside the try block, so the
	 * error is logged and the row is skipped.
	 */
	protected void csvWrite(Any log) {
		try {
			String[] lines = { log.get("dte").toString(), log.get("msg").toString() };
			cw.writeNext(lines);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected void textWrite(Any log) {
		try {
			// Each msg becomes one line ending in "\n" and is flushed immediately, so output
			// written before a later failure is already on disk.
			writer.write(log.get("msg").toString() + DEFAULT_LINE_END);
			writer.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected void writeClose() {
		// cw is closed first so its buffered rows are written through to writer before writer is
		// closed.
		if (cw != null) {
			try {
				cw.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Needs both ids, and always writes the text form through logWrite. The outer finally closes
	 * the writers even when a runtime error escapes the loop.
	 */
	public File readLogsAndSaveLogFile(RequestParams requestParams, String collectType) {
		if (requestParams.getCollectId() == null || requestParams.getDeviceId() == null) {
			return null;
		}

		FindTarget findTarget = buildFindWords(requestParams.getCollectId(), requestParams.getSearchKeyword(),
				requestParams.getConditionList());

		List<File> files = buildTargetFiles(requestParams.getDeviceId(), requestParams.getCollectId(),
				requestParams.getStartDate(), requestParams.getEndDate(), false);
		if (files == null || files.isEmpty()) {
			return null;
		}

		initialSaveTempTxtFile();

		try {
			for (File curFile : files) {
				if (!getCurFileCheck(curFile)) {
					continue;
				}

				BufferedReader reader = null;
				try {
					reader = getCompressedFileReader(curFile);
					if (reader == null) {
						continue;
					}

					String line = null;
					while ((line = reader.readLine()) != null) {
						if (!isWithinSearchRange(requestParams.getStartDate(), requestParams.getEndDate(), line)) {
							continue;
						}
						Any log = getJSONObject(line);

						if (log == null) {
							logger.warn("corrupted log : " + line);
							continue;
						}
						// For these collect types, msg is parsed as JSON and the line is dropped
						// when it has an err field. When msg is not JSON, the line is dropped when
						// its text contains "err".
						if ("WEL".equals(collectType) || "MTC".equals(collectType) || "OFA".equals(collectType)
								|| "ACL".equals(collectType) || "BOX".equals(collectType) || "GWA".equals(collectType) || "CTO".equals(collectType) || "PLG".equals(collectType)) {
							Any msg = log.get("msg");
							if (msg != null && msg.valueType() == ValueType.STRING) {
								String msgContent = msg.toString();
								Any msgJson = getJSONObject(msgContent);
								if (msgJson == null ? msgContent.contains("err") : msgJson.get("err").valueType() != ValueType.INVALID) {
									continue;
								}

							}
						}
						if (findTarget == null) {
							logWrite(log);
						} else if (isCatchAll(log, findTarget, requestParams)) {
							logWrite(log);
						}
					}
					// Flushed once per file, so each finished file's lines reach disk before the
					// next file is opened.
					writer.flush();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					logClose(reader);
				}
			}
		} finally {
			writeClose();
		}
		return file;
	}

	protected void logWrite(Any log) {
		try {
			// Objects.toString turns a null field value into the empty string. Fields are joined
			// with bare commas and no quoting, followed by the platform line separator.
			String dte = Objects.toString(log.get("dte"), "");
			String msg = Objects.toString(log.get("msg"), "");
			String line = String.valueOf(dte) + "," + dte + "," + msg + System.lineSeparator();
			writer.write(line);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
