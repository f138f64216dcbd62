/*
 * Pages through a device's daily compressed log files and its live "lsc" file, returning at most
 * rowNum parsed lines before or after a cursor made of a file name and a line number. readLogs
 * takes the ordered file list from buildTargetFiles and skips files until it reaches the cursor
 * file. It reads each file with the inherited reader, filters lines by date range and search
 * words, and merges each file's results into one bounded queue. buildResponse turns the surviving
 * entries into rows. The last entry gives the next cursor and the first gives the previous one,
 * and each entry carries dte, msg, lnum and fnm so that a later request can resume from them.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jsoniter.any.Any;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.JSONParser;

public class FileBufferReadReverseCompressedLogs extends ReadCompressedLogs {

	private final static Logger logger = LogManager.getLogger(FileBufferReadReverseCompressedLogs.class);
	
	@Override
	public ReadResponse readLogs(RequestParams requestParams) {
		// Returned as is, with no rows and no cursor fields set, when there is no collect id or no
		// file to read.
		ReadResponse response = new ReadResponse();
		
		//collectid 없으면 리턴
		if(requestParams.getCollectId() == null) {
			return response;
		}
		
		// isNext chooses which cursor pair from the request is used, and it also changes the line
		// skip rule, the merge order and the final trimming below.
		boolean isNext = requestParams.isNext();
		
		//Next : low pre+, pre- : hight pre-
		int preProcessedLineNumber = 0;
		String preProcessedFileName = "";
		if(isNext) {
			preProcessedLineNumber = requestParams.getNextLineNumber();
			preProcessedFileName = requestParams.getNextProcessedFileName();
		}else {
			preProcessedLineNumber = requestParams.getPrevLineNumber();
			preProcessedFileName = requestParams.getPrevProcessedFileName();
		}
		
		FindTarget findTarget = buildFindWords(
				requestParams.getCollectId(), 
				requestParams.getSearchKeyword(), 
				requestParams.getConditionList());
		
		// Uses the override below, so the list holds the dated archives in an order that depends
		// on isNext, plus the live file when its last log falls in range.
		List<File> files = buildTargetFiles(requestParams.getDeviceId(),
				requestParams.getCollectId(),
				requestParams.getStartDate(),
				requestParams.getEndDate(),
				requestParams.isNext());
		
		//읽을 파일 없으면 리턴
		if(files == null || files.size() == 0) {
			return response;
		}
		
		boolean searchStart = false;
		
		/** 최종적으로 읽은 로그를 넣을 CircularFifoQueue
		 * 최대 요청 로그 갯수 2배수로 설정
		 */
		Queue<Map<String, Object>> readLinesTotal = new CircularFifoQueue<Map<String, Object>>(requestParams.getRowNum() * 2);
		
		//temp variables
		File curFile;
		BufferedReader is;
		String line;
		Date start;
		Queue<Map<String, Object>> curFileReadLines;
		for(File curFile2 : files) {
			curFile = curFile2;
			if(!this.getCurFileCheck(curFile)) {
				continue;
			}
			
			// searchStart latches on. With no cursor file every file is read; otherwise reading
			// starts at the first file whose name equals the cursor and goes on through every
			// later file. If no name matches, nothing is read and the response has reset cursors.
			if(StringUtils.isEmpty(preProcessedFileName)) {
				searchStart = true;
			}
			
			if(!StringUtils.isEmpty(preProcessedFileName)) {
				if(curFile.getName().equals(preProcessedFileName)) {
					searchStart = true;
				}
			}
			
			//이전에 처리한 파일에 도달하기 전까지는 건너뛴다
			if(!searchStart) {
				continue;
			}
			
			/** 파일별로 읽을 로그를 넣을 CircularFifoQueue
			 * 최대 요청 로그 갯수 2배수로 설정
			 */
			curFileReadLines = new CircularFifoQueue<Map<String, Object>>(requestParams.getRowNum() * 2);
			
			//on off 했을때 이전 검색 파일과 현재파일과 다르면 preProcessedLineNumber 0으로 초기화
			if(!curFile.getName().equalsIgnoreCase(preProcessedFileName)) {
				preProcessedLineNumber = 0;
			}
			
			is = null;
			try {
				is = this.getCompressedFileReader(curFile);
				//파일을 읽어올 수 없는 경우 다음 파일을 검색한다.
				if(is == null) {
					continue;
				}
				new Date();
				start = new Date();
				// rcnt is the one-based position of the line in the reader's order, and it is what
				// gets stored as lnum.
				int rcnt = 0;
				
				l1:
				while(true) {
					line = null;
					try {
						line = is.readLine();
					} catch (Exception ex) {
						logger.warn("RF->" + ex.getMessage());
						line = null;
					}
					if(line == null) {
						break l1;
					}
					
					rcnt++;
					
					// hide line read, next search
					if(isNext) {
						if(preProcessedLineNumber != 0 && rcnt >= preProcessedLineNumber) {
							continue;
						}
					} else {
						if(preProcessedLineNumber != 0 && rcnt <= preProcessedLineNumber) {
							continue;
						}
					}
										
					// Lines that getJSONObject cannot parse are logged and skipped but are still
					// counted in rcnt, so stored line numbers stay aligned with positions in the
					// file.
					Any log = this.getJSONObject(line);
					if(log == null) {
						logger.warn("corrupted log : " + line);
						continue;
					}
					
					//검색 종료 시간 보다 나중일 경우 더이상 파일을 읽지않고 while token exit
					try {
						// A line outside the range is skipped, while EndReadMoreException ends
						// this file at once; the lines gathered so far are still merged.
						if(!isWithinSearchRange(requestParams.getStartDate(), requestParams.getEndDate(), log)) {
							continue;
						}
					} catch (EndReadMoreException e) {
						break l1;
					}
					
					if(findTarget == null) {
						Map<String,Object> data = Maps.newHashMap();
						data.put("dte", log.get("dte").toString());
						data.put("msg", log.get("msg").toString());
						data.put("lnum", rcnt);
						data.put("fnm", curFile.getName());
						curFileReadLines.add(data);
						// Only a previous read stops early. A next read scans the whole region
						// before the cursor, and the circular queue keeps just the last rowNum * 2
						// lines, which are the ones nearest the cursor.
						if(!isNext && curFileReadLines.size() >= requestParams.getRowNum()) {
							break l1;
						}
					}else {
						if(this.isCatchAll(log, findTarget, requestParams)) {
							Map<String,Object> data = Maps.newHashMap();
							data.put("dte", log.get("dte").toString());
							data.put("msg", log.get("msg").toString());
							data.put("lnum", rcnt);
							data.put("fnm", curFile.getName());
							curFileReadLines.add(data);
							
							// 이전 로그는 역순으로 읽기 때문에 마지막의 요청한 행개수부터 데이터를 읽었다.
							// 현재 읽은 로그 개수가 요청한 행개수 보다 크거나 같으면 검색 종료
							// 다음 로그는 정순으로 읽기 때문에 요청한 행개수 만큼 읽지 않음
							if(!isNext) {
								// An unfiltered previous read stops the same way once it holds
								// rowNum lines.
								if(curFileReadLines.size() >= requestParams.getRowNum()) {
									break l1;
								}
							}
						}	
					}
					
					if(rcnt % 100000 == 0) {
						new Date();
						start = new Date();
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				continue;
			}finally {
				this.logClose(is);
			}
			
			// next search
			if(isNext) {
				//순서 정순으로 역정렬된 파일 로그 모음 + 전체 로그 모음
				Queue<Map<String, Object>> temp = new CircularFifoQueue<Map<String, Object>>(requestParams.getRowNum() * 2);
				temp.addAll(curFileReadLines);
				temp.addAll(readLinesTotal);
				readLinesTotal.clear();
				readLinesTotal.addAll(temp);
			} else {
				Queue<Map<String, Object>> temp = new CircularFifoQueue<Map<String, Object>>(requestParams.getRowNum() * 2);
				temp.addAll(readLinesTotal);
				temp.addAll(curFileReadLines);
				readLinesTotal.clear();
				readLinesTotal.addAll(temp);
			}
			
			// 전체 읽은 로그 개수가 요청한 행개수보다 크거나 같으면 검색 종료
			if(readLinesTotal.size() >= requestParams.getRowNum()) {
				break;
			}
		}
 		
		//next search 데이터 재정렬
		if(isNext) {
			//다음 페이지에 나타나지 않도록
			while(readLinesTotal.size() > requestParams.getRowNum()){
				readLinesTotal.poll();
			}
		}
		this.reverse(readLinesTotal);
		// For previous, the trim happens after reversing. With rowNum 10, 4 lines from one file
		// and 10 from the next give 14; the four now at the head, the last four read from the
		// second file, are dropped.
		if(!isNext) {
			while(readLinesTotal.size() > requestParams.getRowNum()){
				readLinesTotal.poll();
			}
		}
		
		return 	this.buildResponse(requestParams.getRowNum(), readLinesTotal);
	}

	@Override
	public File readLogsAndSaveCsv(RequestParams requestParams) {
		//dummy method...
		return null;
	}
	
	/**
	 * Inverts the queue in place by draining it into a stack and refilling it; the queue is
	 * emptied first, so refilling never triggers eviction.
	 */
	private void reverse(Queue<Map<String, Object>> readLines) {
		Stack<Map<String, Object>> s = new Stack<Map<String, Object>>();
		while(!readLines.isEmpty()) {
			s.push(readLines.poll());
		}
		
		while(!s.isEmpty()) {
			readLines.add(s.pop());
		}
	}
	
	/**
	 * Each entry becomes a [dte, msg] row in queue order; paging here goes by the cursor fields,
	 * and currentPage is always 0.
	 */
	protected ReadResponse buildResponse(int rowNum, Queue<Map<String, Object>> readLines) {
		ReadResponse response = new ReadResponse();
		List<List<String>> itemList = Lists.newArrayList();
		List<String> item = null;
		
		JSONParser parser = new JSONParser();
    	
		for (Map<String, Object> log : readLines) {
			item = new ArrayList<String>();
			item.add((String)log.get("dte"));
	    	item.add((String)log.get("msg"));
	    	itemList.add(item);
		}
		
		response.setReadList(itemList);
		response.setCurrentPage(0);
		response.setReadRowCount(itemList.size());
		
		if(readLines.size() > 0) {
			//stack 마지막 로그의 nextLineNumber와 nextProcessedFileName, stack 처음 로그의 prevLineNumber와 prevProcessedFileName 저장
			Map<String, Object> nextLineInfo = readLines.toArray(new HashMap[] {})[readLines.size() - 1];
			Map<String, Object> prevLineInfo = readLines.peek();
			
			response.setNextProcessedFileName((String)nextLineInfo.get("fnm"));
			response.setNextLineNumber((Integer)nextLineInfo.get("lnum"));
			response.setPrevProcessedFileName((String)prevLineInfo.get("fnm"));
			response.setPrevLineNumber((Integer)prevLineInfo.get("lnum"));
		} else {
			//읽은 로그가 없으면 number, name 초기화
			response.setPrevProcessedFileName("");
			response.setNextProcessedFileName("");
			response.setNextLineNumber(0);
			response.setPrevLineNumber(0);
		}
		
		return response;
	}
	
	/**
	 * 파일을 변경하여 읽기 때문에 일자별 파일명 구현 및 현재 수집파일 구현
	 * 
	 * @param deviceId
	 * @param collectId
	 * @param startDate
	 * @param endDate
	 * @param isNext
	 * @return
	 */
	@Override
	protected List<File> buildTargetFiles(Integer deviceId, Integer collectId, String startDate, String endDate, boolean isNext) {
		//target directory 생성
		String channelHome = ApplicationConfigUtil.getChannelDirectory();
		Map<String, String> collectInfo = collectMgmtService.selectCollect(null, deviceId, collectId);
		String collectType = collectInfo.get("collect_type");
		
		// Both bounds are cut to their first eight characters after removing '-', ':' and spaces,
		// leaving the year-month-day part, so selection works on whole days.
		startDate = startDate.replaceAll("[-: ]", "").substring(0, 8);
		endDate = endDate.replaceAll("[-: ]", "").substring(0, 8);
		
		File dir = new File(channelHome + "/" + collectType + "/" + deviceId);
		String curFileName, curFileDate;
		List<File> targetFiles;
		List<File> files;
		if(!dir.exists()) {
			return null;
		}else {
			String[] extensions = {"gz", "enc"};
			// Only the top level of the directory is listed, keeping names whose extension is gz
			// or enc.
			Collection<File> filesCollection = FileUtils.listFiles(dir, extensions, false);
			targetFiles = Lists.newArrayList();
			for(File f : filesCollection) {
				curFileName = f.getName();
				// The date comes from the name after dropping "lsc." and the .log.gz or
				// .log.gz.enc suffix; names with neither suffix go to isTargetDateFile as they
				// stand.
				curFileDate = curFileName.replaceAll("lsc.", "");
				if(curFileDate.endsWith(".log.gz.enc")) {
					curFileDate = curFileDate.replaceAll(".log.gz.enc", "").substring(0, 8);						
				}else if(curFileDate.endsWith(".log.gz")) {
					curFileDate = curFileDate.replaceAll(".log.gz", "").substring(0, 8);
				}
				if(this.isTargetDateFile(curFileDate, startDate, endDate)) {
					targetFiles.add(f);	
				}
			}
		}
		
		files = Lists.newArrayList();
		// sortFileList receives isNext, so the file order depends on the paging direction.
		files.addAll(this.sortFileList(targetFiles.toArray(new File[]{}), 0, isNext));
		
		// The live "lsc" file is added only if the dte of its last line, read from the end of the
		// file, is in range; it goes first for next and last for previous.
		File currentLscFile = new File(dir, "lsc");
		ReversedLinesFileReader reader = null;
		Any any;
		String lastLogDate;
		try {
			
			reader = new ReversedLinesFileReader(currentLscFile, 8 * 1024, "UTF-8");
			String line = reader.readLine();
			
			if(line != null) {
				any = this.getJSONObject(line);
				lastLogDate = any.get("dte").toString().replaceAll("[-: ]", "").substring(0, 8);
				if(this.isTargetDateFile(lastLogDate, startDate, endDate)) {
					if(!isNext) {
						files.add(currentLscFile);
					}else {
						files.add(0, currentLscFile);
					}
				}
			}
			
		}catch (Exception e) {
    		logger.error(e);
		}finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
		
		return files;
	}
}
