/*
 * Runs as a singleton that, on start-up, writes file-collection history rows for every available
 * file-type collection schedule up to the current time, then starts a MonitorThread.
 * registerCollectSchedules runs synchronously inside startWorker, so the thread starts only after
 * the history rows exist. Collections of types for which NristUtil.isLinuxMoveOperaionOfNRI is
 * true go through insertPendingHistory, which back-fills every day or hour since the last recorded
 * target with status "I" in batches. All others go through recordDueHistory, which records only
 * today's already-due times with status "Y". shutdown stops and joins the thread and drops the
 * instance.
 */
package com.selnolia.lsc.monitor.engine;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.system.NristUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectScheduler {
	protected static final Logger logger = LogManager.getLogger(CollectScheduler.class);
	
	/**
	 * Null until initialize and again after shutdown, so a later initialize builds a fresh
	 * scheduler.
	 */
	private static CollectScheduler instance = null;
	
	private MonitorThread worker = null; 

	protected CollectScheduler() {		
	}
	
	/**
	 * Double-checked locking; startWorker runs inside the lock, so schedule registration happens
	 * once per instance.
	 */
	public static void initialize() {		
		if(instance == null) {
			synchronized(CollectScheduler.class) {				
				if(instance == null) {					
					instance = new CollectScheduler();					
					instance.startWorker();
				}
			}
		}
	}

	public static void shutdown() {
		if(instance != null) {
			instance.stopWorker();
			instance = null;
		}
	}

	protected void startWorker() {
		
		// A second call is a no-op while a worker exists, so schedules are not registered twice.
		if(worker != null) {
			return;
		}
		
		registerCollectSchedules();
		
		worker = new MonitorThread();
		worker.start();
	}
	
	protected void stopWorker() {
		if(worker!= null) {
			worker.shutdown();
			
			try{
				// Waits for the thread to end; if interrupted, the error is logged and the
				// reference is still cleared.
				worker.join();
			}
			catch(InterruptedException e)
			{
				logger.error(e.getMessage(), e);
			}
			
			worker = null;
		}
	}

	/**
	 * 등록되어 있는 수집 스케쥴을 확인하여 프로그램 시작 시점(배포시점)까지의 파일 수집 스케쥴 등록
	 */
	protected void registerCollectSchedules() {
		
		CollectMgmtService collectMgmtService = new CollectMgmtService();
		
		// Only collections of these eight type codes are loaded.
		List<String> collecTypeList = Lists.newArrayList();
		collecTypeList.add("HTP");
		collecTypeList.add("HTS");
		collecTypeList.add("FPS");
		collecTypeList.add("FPT");
		collecTypeList.add("SCP");
		collecTypeList.add("FLC");
		collecTypeList.add("FLM");
		collecTypeList.add("FTS");
		
		List<Map<String,String>> collectList = collectMgmtService.selectCollectList(null, null, collecTypeList);
		
		for(Map<String,String> col : collectList) {
			
			// Compares the string form, so both Boolean false and the text "false" are skipped; a
			// missing value becomes "null" and is processed.
			if(String.valueOf(col.get("avail")).equals("false")) {
				continue;
			}
			
			// toInt yields 0 when the value is missing or not numeric.
			Integer collectId = NumberUtils.toInt(String.valueOf(col.get("collect_id")));
			String collectType = col.get("collect_type");
			
			FileCollectionMgmtVO fileCol = collectMgmtService.selectFileCollection(collectId);
			
			if (NristUtil.isLinuxMoveOperaionOfNRI(collectType)) {
				this.insertPendingHistory(fileCol.getCollectId(), fileCol.getFileIntervalType(), fileCol.getFileIntervalDow(), fileCol.getFileIntervalDom(), fileCol.getTimeList());
				continue;
			} else {
				this.recordDueHistory(fileCol.getCollectId(), fileCol.getFileIntervalType(), fileCol.getFileIntervalDow(), fileCol.getFileIntervalDom(), fileCol.getTimeList());
			}
		}
	}
	
	/**
	 * Splits the comma-separated time list and builds a target for each entry on today's date; a
	 * target not later than now (yyyyMMddHHmm compared as text) gets a "Y" row if none exists yet.
	 */
	private void recordDueHistory(Integer collectId, int intvType, int dayOfWeek, int dayOfMonth, String timeListStr) {
		List<String> timeList = Arrays.asList(timeListStr.split(","));
		
		String targetFile = "";
		String targetDate = "";
		
		String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
		String currentHourmin = DateUtil.getCurrentDate("HHmm");
		String currentHour = DateUtil.getCurrentDate("HH");
		
		for(String time: timeList) {
			// "09:00" becomes "0900".
			time = time.replaceAll(":", "");
			
			if (intvType == 3) {
				// Interval type 3 steps by hour elsewhere, so its entries are prefixed with the
				// hour: "30" during hour 14 becomes "1430".
				time = currentHour + time;
			}
			
			targetDate = FileNameUtil.buildScheduledName(intvType, dayOfWeek, dayOfMonth, currentDate, time);
			
			// A null result from buildScheduledName skips this time entry.
			if(targetDate == null) {
				continue;
			}
			
			String currentDateTime = (currentDate + currentHourmin);
			
			if(currentDateTime.compareTo(targetDate) >= 0) {
				targetFile = "";
				
				FileCollectHistoryVO fch = FileCollectHistoryService.instance().selectHistory(collectId, targetDate);
				
				// Rows are added only when no history exists for this target, so repeated
				// start-ups do not duplicate them.
				if(fch == null) {
					
					FileCollectHistoryVO vo = new FileCollectHistoryVO();
					vo.setCollectId(collectId);
					vo.setFileName(targetFile);
					vo.setTargetDate(targetDate);
					vo.setStatus("Y");
					vo.setRegDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));
					
					FileCollectHistoryService.instance().insertHistory(vo);
				}
			}
		}
	}
	
	private void insertPendingHistory(Integer collectId, int intvType, int dayOfWeek, int dayOfMonth, String timeListStr) {
		List<String> addDateList = findMissingDates(collectId, intvType);
		List<String> timeList = Arrays.asList(timeListStr.split(","));
		List<FileCollectHistoryVO> addList = Lists.newArrayList();
		
		// Runs before the selectHistory checks below, so rows removed here can be added again in
		// this pass.
		FileCollectHistoryService.instance().removeHistory(collectId, "I", "N");
		
		for (String d: addDateList) {
			try {
				String targetFile = "";
				String targetDate = "";
				
				String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
				String currentHourmin = DateUtil.getCurrentDate("HHmm");
				
				// Each d is yyyyMMddHH; its day and hour replace today's date and current hour
				// used by recordDueHistory.
				String dDate = DateUtil.convertToTargetFormatDateStringByPattern(d, "yyyyMMddHH", "yyyyMMdd");
				String dHour = DateUtil.convertToTargetFormatDateStringByPattern(d, "yyyyMMddHH", "HH");
				
				for (String time: timeList) {
					time = time.replaceAll(":", "");
					
					if (intvType == 3) {
						time = dHour + time;
					}
					
					targetDate = FileNameUtil.buildScheduledName(intvType, dayOfWeek, dayOfMonth, dDate, time);
					
					if(targetDate == null) {
						continue;
					}
					
					String currentDateTime = (currentDate + currentHourmin);
					
					if(currentDateTime.compareTo(targetDate) >= 0) {
						targetFile = "";
						
						FileCollectHistoryVO fch = FileCollectHistoryService.instance().selectHistory(collectId, targetDate);
						
						if(fch == null) {
							
							FileCollectHistoryVO vo = new FileCollectHistoryVO();
							vo.setCollectId(collectId);
							vo.setFileName(targetFile);
							vo.setTargetDate(targetDate);
							vo.setStatus("I");
							vo.setRegDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));
							
							// selectHistory sees only stored rows, so rows still queued in addList
							// are checked here to avoid queueing one target twice, e.g. from
							// repeated entries in the time list.
							boolean isExist = false;
							for (FileCollectHistoryVO v: addList) {
								if (v.getTargetDate().equals(vo.getTargetDate())) {
									isExist = true;
									break;
								}
							}
							
							if (!isExist) {
								addList.add(vo);
							}
						}
						
						// Flushes once more than 500 rows are queued, i.e. in batches of 501, to
						// keep the list bounded over long gaps.
						if (addList.size() > 500) {
							FileCollectHistoryService.instance().insertHistoryBatch(addList);
							addList.clear();
						}
					}
				}
			} catch (Exception e) {
				// A failure for one date is logged and the loop moves on; rows already queued are
				// kept.
				logger.error(e.getMessage(), e);
			}
		}
		
		// Writes whatever remains after the last full batch.
		if (addList.size() > 0) {
			FileCollectHistoryService.instance().insertHistoryBatch(addList);
		}
	}
	
	/**
	 * Lists yyyyMMddHH points from the last history target to the end of today, stepping one hour
	 * for type 3 and one day otherwise. Example: last target at 22:00 yesterday, type 3, gives 22
	 * and 23 yesterday plus 00 to 23 today, 26 entries; any other type gives yesterday 22 and
	 * today 22.
	 */
	private List<String> findMissingDates(Integer collectId, int intvType) {
		List<String> addDateList = Lists.newArrayList();
		
		try {
			String current = DateUtil.getCurrentDate("yyyyMMddHH");
			FileCollectHistoryVO fch = FileCollectHistoryService.instance().selectLastHistory(collectId);
			
			if (fch != null) {
				String target = fch.getTargetDate();
				Date targetDate = DateUtil.stringToDate(target, "yyyyMMddHHmm");
				Date currentDate = DateUtil.stringToDate(current, "yyyyMMddHH");
				
				Calendar targetCal = Calendar.getInstance();
				targetCal.setTime(targetDate);
				
				Calendar currentCal = Calendar.getInstance();
				currentCal.setTime(currentDate);
				// Extending the bound to 23:59:59 includes later hours of today;
				// insertPendingHistory then skips targets not yet due.
				currentCal.set(Calendar.HOUR_OF_DAY, 23);
				currentCal.set(Calendar.MINUTE, 59);
				currentCal.set(Calendar.SECOND, 59);
				
				while (targetCal.before(currentCal)) {
					Date date = new Date(targetCal.getTimeInMillis());
					String addDate = DateUtil.formatDate(date, "yyyyMMddHH");
					addDateList.add(addDate);
					
					if (intvType == 3) {
						targetCal.add(Calendar.HOUR_OF_DAY, 1);
					} else {
						targetCal.add(Calendar.DATE, 1);
					}
				}
			}
			
			// With no history, or an empty range, only the current hour is used; if an exception
			// occurs before this point the list may be empty and nothing is back-filled.
			if (addDateList.size() == 0) {
				addDateList.add(current);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return addDateList;
	}
}
