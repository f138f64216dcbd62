/*
 * Reads lines from the gzip backup files named by collect-history entries, decrypting them first
 * when needed, and either returns one page of matching lines or writes every match to a CSV or
 * text export file. createTargetFiles maps each history entry to its stored file in a map ordered
 * by the entry's date-time string. For each file, getDecompressedFiles produces a temporary copy,
 * getFileReader opens it, the lines are scanned, and the copy is then deleted.
 * isCollectLogCatchAll applies the keyword or condition filter to the raw line text. The export
 * methods depend on inherited file and writer state: an initialSave method must run before any
 * write, and writeClose must run after the last one.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jsoniter.any.Any;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;
import com.selnolia.lsc.utils.file.ArchiveUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.rauschig.jarchivelib.CompressionType;

/**
 * 압축된 파일내 로그 읽기
 *
 */
public class ReadCompressedCollectLogs extends ReadCompressedLogs {

	protected final static Logger logger = LogManager.getLogger(ReadCompressedCollectLogs.class);
	
	/**
	 * Scratch root for decrypted and decompressed copies; each call to getDecompressedFiles
	 * creates a UUID-named subdirectory here.
	 */
	protected String appTemp = ApplicationConfigUtil.getHomeDirectory() + "/app_tmp";
	

	public ReadResponse readLogs(List<List<String>> fileHistoryLogList, RequestParams requestParams) {
		ReadResponse response = new ReadResponse();
		
		//collectid 없으면 리턴
		if(requestParams.getCollectId() == null) {
			return response;
		}
		
		// 읽을 이력 및 파일 구하기
		Map<String, File> targetFiles = createTargetFiles(fileHistoryLogList,requestParams);				
		FindTarget findTarget = buildFindWords(
				requestParams.getCollectId(), 
				requestParams.getSearchKeyword(), 
				requestParams.getConditionList());
		
		// 3. 읽을 행 수 만큼 적재할 리스트 생성
		// 읽을 파일들의 이력 기준..읽을 행 수 만큼 반복 수행
		List<JSONObject> readLines = Lists.newArrayList();
		int existRowCount = 0;
		
		// A null map means the device directory does not exist.
		if(targetFiles == null) {
			return response;
		}
		
		File curFile = null;
		BufferedReader is;
		String line;
		for(Map.Entry<String, File> entry : targetFiles.entrySet()) {
			String key = entry.getKey();
			File savedFile = entry.getValue();
			
			curFile = null;
			is = null;
			try {
				// When decompression fails curFile is null; getFileReader then catches the
				// resulting exception and returns null, so this entry is skipped.
				curFile = getDecompressedFiles(savedFile);
				is = getFileReader(curFile);
				//파일을 읽어올 수 없는 경우 다음 파일을 검색한다.
				if(is == null) {
					continue;
				}
				
				line = null;
				while(true) {
					line = is.readLine();
					if(line == null) {
						break;
					}
					// 읽는 행 수 만큼 적재 하고 종료
					// 동일한 이력을 페이지를 변경해서 읽고자 할때 이미 읽은 행 개수만큼 스킵시켜야 함
					if(findTarget == null) {
						// Without filters every line counts toward startNum; with filters only
						// matching lines do, so the offset is always measured in lines that would
						// be shown.
						if(existRowCount < requestParams.getStartNum()) {
							existRowCount++;
							continue;
						}
						JSONObject o = new JSONObject();
						o.put("dte", key);
						o.put("msg", line);
						readLines.add(o);
					}else {
						if(this.isCollectLogCatchAll(line, findTarget, requestParams)) {
							if(existRowCount < requestParams.getStartNum()) {
		    	            	existRowCount++;
		    	            }else {
		    	            	JSONObject o = new JSONObject();
								o.put("dte", key);
								o.put("msg", line);
								readLines.add(o);
		    	            }
						}	
					}
					
					// Stops inside the file as soon as the page is full, and the outer check below
					// then stops the file loop.
					if(readLines.size() >= requestParams.getRowNum()) {
						break;
					}
					
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
			}finally {
				// The finally block runs on continue and on exceptions, so every temporary copy is
				// closed and deleted whether or not reading succeeded.
				this.logClose(is);
				// 파일을 삭제한다.
				if(curFile != null) {
					curFile.delete();
				}
			}
			
			if(readLines.size() >= requestParams.getRowNum()) {
				break;
			}
		}
		
		return 	this.buildCollectLogResponse(existRowCount, requestParams.getRowNum(), readLines);
	}


	/**
	 * Exports every matching line without paging; csvDteYn chooses between a CSV and a text temp
	 * file, and the inherited file is returned.
	 */
	public File readLogsAndSaveCsv(List<List<String>> fileHistoryLogList, RequestParams requestParams) {
		
		// A group id is copied into subGroupIds as a one-item list before the target files are
		// built.
		if(requestParams.getGroupId() != null) {
			List<Integer> subGroupIds = Lists.newArrayList();
			subGroupIds.add(requestParams.getGroupId());
			requestParams.setSubGroupIds(subGroupIds);
		}
 		
		// 읽을 이력 및 파일 구하기
		Map<String, File> targetFiles = createTargetFiles(fileHistoryLogList,requestParams);
		
		FindTarget findTarget = buildFindWords(
				requestParams.getCollectId(), 
				requestParams.getSearchKeyword(), 
				requestParams.getConditionList());
		
		if(requestParams.isCsvDteYn()) {
			this.initialSaveTempFile();
		}else {
			this.initialSaveTempTxtFile();
		}
		
		if(targetFiles == null) {
			this.writeClose();
			// When the device directory is missing, the temp file is closed and returned with
			// nothing written to it.
			return file;
		}
		
		File curFile = null;
		BufferedReader is;
		String line;
		for(Map.Entry<String, File> entry : targetFiles.entrySet()) {
			String key = entry.getKey();
			File savedFile = entry.getValue();
			
			curFile = null;
			is = null;
			try {
				curFile = getDecompressedFiles(savedFile);
				is = getFileReader(curFile);
				//파일을 읽어올 수 없는 경우 다음 파일을 검색한다.
				if(is == null) {
					continue;
				}
				
				line = null;
				while(true) {
					line = is.readLine();
					if(line == null) {
						break;
					}
					if(findTarget == null) {
						
						// Each line is wrapped with its history date-time in a JSON object and
						// parsed back with getJSONObject, so csvWrite and textWrite receive an Any
						// with dte and msg fields.
						JSONObject o = new JSONObject();
						o.put("dte", key);
						o.put("msg", line);
						Any log = this.getJSONObject(o.toJSONString());
						if(requestParams.isCsvDteYn()) {
							this.csvWrite(log);
						}else {
							this.textWrite(log);
						}
						
					}else {
						if(this.isCollectLogCatchAll(line, findTarget, requestParams)) {
							JSONObject o = new JSONObject();
							o.put("dte", key);
							o.put("msg", line);
							Any log = this.getJSONObject(o.toJSONString());
							if(requestParams.isCsvDteYn()) {
								this.csvWrite(log);
							}else {
								this.textWrite(log);
							}
						}		
					}	
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				continue;
			}finally {
				this.logClose(is);
				if(curFile != null) {
					curFile.delete();
				}
			}
		}
		this.writeClose();
		return file;
	}
	
	/**
	 * 수집된 백업파일에서 읽어올 목록 및 파일 구하기
	 * @param fileHistoryLogList
	 * @param requestParams
	 * @return
	 */
	protected Map<String, File> createTargetFiles(List<List<String>> fileHistoryLogList, RequestParams requestParams) {
		String channelHome = ApplicationConfigUtil.getChannelDirectory();
		Map<String, String> collectInfo = collectMgmtService.selectCollect(null, requestParams.getDeviceId(), requestParams.getCollectId());
		String collectType = collectInfo.get("collect_type");
		
		File dir = new File(channelHome + "/" + collectType + "/" + requestParams.getDeviceId());
		if(!dir.exists()) {
			return null;
		}
		 
		// A TreeMap orders the files by ascending date-time string; when two entries share the
		// same string, only the later one is kept.
		Map<String, File> targetFiles = Maps.newTreeMap();
		for (List<String> fileHistory : fileHistoryLogList) {
			String dateTime = fileHistory.get(0);
			String logData = fileHistory.get(1);
			String[] items = logData.split(",");
			String fileStatus = items[1];
			String orgFileName = items[5];
			String saveFileName = items[6] + ".gz";
			
			if(fileStatus.equals(MonitorStatus.FAIL.getValue()+"")) {
				continue;
			}
			
			// For a value shaped yyyy-MM-dd..., the first ten characters without dashes give
			// yyyyMMdd, which is split into a six-character year-month directory and a
			// two-character day directory above the collect id.
			String date = dateTime.substring( 0, 10 );
			date = date.replaceAll("-", "");
			
			//년월/일자/수집아이디/저장파일명 경로
			String yearMonth = date.substring( 0, 6 );
			String day = date.substring( 6, 8 );
			File targetFile = new File(dir, yearMonth + "/" + day + "/" + requestParams.getCollectId() + "/" + saveFileName);
			
			if(!targetFile.exists()) {
				File encFile = new File(targetFile.getAbsolutePath() + ".enc");
				if(!encFile.exists()) {
					logger.warn("[" + targetFile.getAbsoluteFile() + "] is not exist!!");
					continue;
				}else {
					targetFile = encFile;					
				}
			}
			
			String key = dateTime;
			targetFiles.put(key, targetFile);
		}
		
		return targetFiles;
	}
	
	/**
	 * Opens a gzip stream when the extension is gz and a plain stream otherwise, both decoded as
	 * UTF-8 with an 8,192,000-char buffer. Any failure, including a null file, is logged and null
	 * is returned, which callers treat as a signal to skip the entry.
	 */
	protected BufferedReader getFileReader(File curFile) {
		BufferedReader reader = null;
		try {
			if(FilenameUtils.getExtension(curFile.getName()).equals("gz")) {
				FileInputStream fin = new FileInputStream(curFile);
				GZIPInputStream gzis = new GZIPInputStream(fin);
				InputStreamReader xover = new InputStreamReader(gzis, "UTF-8");
				reader = new BufferedReader(xover, (1000 * 8 * 1024));
			}else {
				FileInputStream fin = new FileInputStream(curFile);
				InputStreamReader xover = new InputStreamReader(fin, "UTF-8");
				reader = new BufferedReader(xover, (1000 * 8 * 1024));
			}
			
		}catch (Exception e) {
			logger.error(e);
		}
		
		return reader;
	}
	
	/**
	 * 압축된 파일을 tmp 디렉토리에 생성한다.
	 * gz 파일을 처리한다.
	 * 
	 * @param savedFile
	 * 		files/channel/압축 파일명.gz
	 * 
	 * @return 압축 해제된 파일
	 */
	protected File getDecompressedFiles(File savedFile) {
		File tempDirectory = null;
 		File outputDirectory = null;
 		
		try {
			tempDirectory = new File(appTemp, UUID.randomUUID().toString());
			if(!tempDirectory.exists()) {
				tempDirectory.mkdir();
			}
			
			if(FilenameUtils.getExtension(savedFile.getName()).equals("enc")) {
				savedFile = decryptEncryptedFile(savedFile, tempDirectory);
            }
			
			File decompressedFile = ArchiveUtil.decompressFile(savedFile, tempDirectory, CompressionType.GZIP);
			
			// Output goes to appTemp itself rather than to the temp subdirectory, so the returned
			// file survives the finally block that deletes that subdirectory; the caller must
			// delete it.
			outputDirectory = new File(appTemp);
			List<File> files = CompressionTool.decompressFile(outputDirectory, decompressedFile);
			
			if (files != null && files.size() > 0) {
				return files.get(0);
			}
		} catch (CompressionTool.UnsupportedCompressionType e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// cleanDirectory followed by deleteDirectory removes the decrypted and gunzipped
			// intermediate files.
			if(tempDirectory != null && tempDirectory.exists()) {
				try {
					FileUtils.cleanDirectory(tempDirectory);
					FileUtils.deleteDirectory(tempDirectory);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return null;
	}

	//enc 파일이 있을 경우 복호화 
	//fileName.enc -> fileName
	protected File decryptEncryptedFile(File savedFile, File tempDirectory) throws Exception{
		String password = this.envMgmtService.getValue("encrypt_password", "");
		String fileName = savedFile.getName();
		int pos = fileName.indexOf(".enc");
		fileName = fileName.substring(0, pos);
		
		FileOutputStream outputFile = null;
		try{
			outputFile = new FileOutputStream(new File(tempDirectory, fileName));
			boolean succ = EncryptUtil.decryptToStream(password, savedFile, outputFile);
			//복호화 실패 (bad decrypt)
			if(!succ) {
				logger.error("Decrypt log fail : " + savedFile.getAbsolutePath());
				return savedFile;
			}
		}finally {
			if(outputFile != null) {
				outputFile.close();
				outputFile = null;
			}
		}
		
		return new File(tempDirectory, fileName);
	}	
	
	
	/**
	 * 수집 이력 상세 로그를 버퍼로 읽어오며 조건에 맞는 로그로 규칙을 설정한다
	 * 
	 * @param log
	 * @param findTarget
	 * @param requestParams
	 * @return
	 */
	protected boolean isCollectLogCatchAll(String log, FindTarget findTarget, RequestParams requestParams) {
		boolean catchAll = true;
		
		if(findTarget.getKeyword() != null || findTarget.getConditionList() != null) {
			
			if(findTarget.getKeyword() != null) {
				if(!this.isMatched(log, findTarget.getKeyword())) {
					catchAll = false;
				}
			}else {
				int condCount = findTarget.getConditionList().size();
				int matchCount = this.getMatchCount(findTarget.getConditionList(), log);
				
				if(requestParams.getSearchTypeSelect().equals("a")) {
					if(condCount == matchCount) {
						catchAll = true;
					}else {
						catchAll = false;
					}
				}else {
					if(matchCount > 0) {
						catchAll = true;
					}else {
						catchAll = false;
					}
				}
			}
		}
		return catchAll;
	}
	

	/**
	 * currentPage is the one-based page on which the skipped rows end, and readRowCount is the
	 * total number of rows consumed: existRowCount 20, rowNum 10 and 10 rows give page 3 and a
	 * count of 30. rowNum must be nonzero, or the division throws ArithmeticException.
	 */
	protected ReadResponse buildCollectLogResponse(int existRowCount, int rowNum, List<JSONObject> readLines) {
		ReadResponse response = new ReadResponse();
		List<List<String>> itemList = Lists.newArrayList();
		List<String> item;
		
		for (JSONObject log : readLines) {
			try {
				item = new ArrayList<String>();
				item.add((String)log.get("dte"));
	        	item.add((String)log.get("msg"));
	        	itemList.add(item);
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		int currentPage = (existRowCount / rowNum) + 1;
		
		response.setCurrentPage(currentPage);
		response.setReadRowCount(existRowCount + itemList.size());
		response.setReadList(itemList);
		
		return response;
	}
	
	
	/**
	 * 로그를 읽어 검색된 결과를 로그 파일로 저장한다.
	 * 
	 * @param fileHistoryLogList
	 * @param requestParams
	 * @return
	 */
	public File readLogsAndSaveLogFile(List<List<String>> fileHistoryLogList, RequestParams requestParams) {
		if(requestParams.getGroupId() != null) {
			List<Integer> subGroupIds = Lists.newArrayList();
			subGroupIds.add(requestParams.getGroupId());
			requestParams.setSubGroupIds(subGroupIds);
		}
		
		// 읽을 이력 및 파일 구하기
		Map<String, File> targetFiles = createTargetFiles(fileHistoryLogList,requestParams);
		FindTarget findTarget = buildFindWords(
				requestParams.getCollectId(), 
				requestParams.getSearchKeyword(), 
				requestParams.getConditionList());
		
		this.initialSaveTempTxtFile();
		
		try {
			if(targetFiles == null) {
				return file;
			}
			File curFile = null;
			BufferedReader is;
			String line;
			for(Map.Entry<String, File> entry : targetFiles.entrySet()) {
				String key = entry.getKey();
				File savedFile = entry.getValue();
				
				curFile = null;
				is = null;
				try {
					curFile = getDecompressedFiles(savedFile);
					is = getFileReader(curFile);
					//파일을 읽어올 수 없는 경우 다음 파일을 검색한다.
					if(is == null) {
						continue;
					}
					
					line = null;
					while((line = is.readLine()) != null) {
						
						JSONObject o = new JSONObject();
						o.put("dte", key);
						o.put("msg", line);
						// Unlike the CSV export, the Any is built for every line before the filter
						// is applied.
						Any log = this.getJSONObject(o.toJSONString());
						if(findTarget == null) {
							this.logWrite(log);
						}else {
							if(this.isCollectLogCatchAll(line, findTarget, requestParams)) {
								this.logWrite(log);
							}
						}
					}
					writer.flush();
				}catch (Exception e) {
					logger.error(e.getMessage(), e);
					continue;
				}finally {
					this.logClose(is);
					if(curFile != null) {
						curFile.delete();
					}
				}
			}
		}finally {
			this.writeClose();
		}
		
		return file;
	}
}
