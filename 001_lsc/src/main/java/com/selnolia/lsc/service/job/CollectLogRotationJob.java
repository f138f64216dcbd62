package com.selnolia.lsc.service.job;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.service.job.common.BaseJob;
import com.selnolia.lsc.utils.ModifiedTimeFile;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz does not start a second run of this job while one is still running, so two passes never
 * delete in the same directories at once.
 */
@DisallowConcurrentExecution
/**
 * 수집로그 로테이션 작업 (컬렉터에서 수집한 로그에 대한 로테이션 처리)
 */
public class CollectLogRotationJob extends BaseJob  implements InterruptableJob {
	private Logger logger = LogManager.getLogger(CollectLogRotationJob.class);
	
	/**
	 * Fallback for the lsc_log_keep_days setting. cleanDeviceLogs overwrites this field on every
	 * run, and getKeepDays falls back to it.
	 */
	private int defaultKeepDays = 10;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		
		this.cleanDeviceLogs();
		
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {}
	
	// 장비 로그 정리 (설정된 보관기간 초과 로그 삭제)
	protected void cleanDeviceLogs() {
		// This must run before any getKeepDays call, because that method reads this field as its
		// default.
		defaultKeepDays = environmentService.getInteger("lsc_log_keep_days", defaultKeepDays);		//전역 로그보관일수 조회
		
		// Without a Pro license this value is used unchanged for every device directory.
		int backupDays = defaultKeepDays;
		
		GroupDeviceMgmtService service = new GroupDeviceMgmtService();
		List<Map<String,Object>> list = service.selectDeviceLogKeepDayList(); //장비IP 및 보관일 리스트 조회
		
		String channelDir = ApplicationConfigUtil.getChannelDirectory();
		
		// The expected layout under the channel directory is collect type / device id / yyyyMM /
		// dd.
		List<File> collectTypeDirList = listChildDirs(channelDir);
		for (File collectTypeDir : collectTypeDirList) {
			List<File> deviceDirList = listChildDirs(collectTypeDir);
			for (File deviceDir : deviceDirList) {
				//pro 라이선스일 경우에만 장비별 보관일수 적용
				if (LicenseManager.isProLicense()) {
					String collectType = "";
					String deviceId = "";
					
					//디렉토리 구분자 : \ or / - 문자열 분리
					String pattern = Pattern.quote(System.getProperty("file.separator"));
					// The separator is quoted so that a backslash separator is not read as a regex
					// escape. The last two segments are the device id and the collect type. Fewer
					// than four segments falls back to the global days.
					String[] parts = deviceDir.getPath().split(pattern);
					
					if(parts != null && parts.length >= 4) {
						deviceId = parts[parts.length - 1];
						collectType = parts[parts.length - 2];
						backupDays = this.getKeepDays(list, deviceId, collectType);	//장비의 보관일수 조회 (수집구분(CollectType), 장비ID(DeviceId)로 조회)
					} else {
						backupDays = defaultKeepDays;
					}
				}
				
				// "lsc." is a file name prefix inside the device directory, not a subdirectory.
				String fileName = FilenameUtils.concat(deviceDir.getAbsolutePath(), "lsc.");	//장비대상 로그상세 파일명 조합
				this.removeLogFiles(fileName, backupDays);	//장비 로그상세 로테이션 처리
				
				List<File> yyyyMMDirList = listChildDirs(deviceDir);
				for (File yyyyMMDir : yyyyMMDirList) {
					List<File> dayDirList = listChildDirs(yyyyMMDir);
					for (File dayDir : dayDirList) {
						// The month and day folder names join into yyyyMMdd. String comparison
						// orders them by date only when the names are zero-padded digits.
						String folderDate = yyyyMMDir.getName() + dayDir.getName();
						try {
							// With backupDays 10 the cutoff is 11 days ago, and the comparison
							// below is <=, so folders dated 11 or more days back are removed. An
							// exception for one folder is logged and the next folder is still
							// processed.
							String leastDate = DateUtil.getDayAgoDate(backupDays + 1, "yyyyMMdd");	//조회 기준일 계산 (보관일 기준 디렉토리 폴더명과 비교를 위해 yyyyMMdd 형식으로 변환)
							if(folderDate.compareTo(leastDate) <= 0) {	//조회 기준일자 보다 작거나 같을경우 (보관일자 초과한 디렉토리는 삭제함)
								logger.info("removeDir : " + dayDir + ", backupDays : " + backupDays);
								try {
									FileUtils.deleteDirectory(dayDir);		//다이렉토리 폴더 삭제
									// This is reached only when deleteDirectory returned without
									// an IOException, so hash entries are kept for folders that
									// could not be removed.
									TamperHashService.getInstance().deleteByPathPrefix(dayDir.getAbsolutePath());
								} catch (IOException e) {
									logger.warn(e.getMessage());
								}
							}
						} catch(Exception ex) {
							logger.warn(ex.getMessage());
						}
					}
				}
			}
		}
		
		//Syslog Export 로테이션 처리
		Map<String, Object> curItem = null;
		// Export rotation walks the device list from the database, not the directory tree. It
		// always looks up days with collect type "SYS", so the watch-type override in getKeepDays
		// never applies here.
		for(int i=0; i < list.size(); i++){
			curItem = list.get(i);
			
			String curDeviceIp = String.valueOf(curItem.get("device_ip"));
			String exportHome = ApplicationConfigUtil.getExportDirectory();
			// Export file names carry the device IP with each '.' turned into '_'.
			String fileName = curDeviceIp.replaceAll("\\.", "_");
			String deviceId = String.valueOf(curItem.get("device_id"));
			int day = this.getKeepDays(list, deviceId, "SYS");	//장비의 보관일수 조회 (수집구분(CollectType), 장비ID(DeviceId)로 조회)
			this.rotateExportSyslogs(exportHome, fileName, day, deviceId);
		}
		
		// This runs once, after every deletion of this pass.
		TamperHashService.getInstance().maintainAfterLogRotation();
	}
	
	// 장비별 Syslog Export 파일 로테이션 작업 처리
	protected void rotateExportSyslogs(String perentDirectory, final String fileName, int backupDays, String deviceId) {
		// A missing export directory means there is nothing to rotate, and the database is not
		// queried.
		File dir = new File(perentDirectory);
		if(dir.exists() == false) {
			return;
		}
		
		String logPattern = ApplicationConfigUtil.getSysLogPattern();
		// Unlike the day folders, no extra day is added and the comparison below is strict. With
		// 10 days, only files stamped before the date 10 days ago are deleted.
		String leastDate = DateUtil.getDayAgoDate(backupDays, logPattern);
		
		String subquery = "";
		// An empty device id leaves the filter off, so syslog applications of all devices count as
		// matches.
		if(deviceId != null && !deviceId.isEmpty()){
			// 작은따옴표 이스케이프 처리
			subquery += (" and c.DEVICE_ID = '"+deviceId.replace("'", "''")+"' ");
		}
		CollectMgmtService collectMgmtService = new CollectMgmtService();
		List<SyslogApplicationMgmtVO> syslogList = collectMgmtService.selectSyslogApplicationList(subquery,0,1000);
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				
				String directoryName = dir.getPath();
				
				// When fileName has no directory part, as with the underscored IP passed from
				// cleanDeviceLogs, the second branch decides: the name must start with "syslog"
				// and contain fileName.
				File file = new File(fileName);
				String perentDirectory = file.getParent();
				
				if(perentDirectory != null) {
					String localFile = fileName.substring(directoryName.length() + 1);
					return name.startsWith(localFile);	
				} else if(name.startsWith("syslog") && name.contains(fileName)) {
					return true;
				} else {
					return false;
				}
			}
		};
		
		List<ModifiedTimeFile> files = Lists.newArrayList();
		String[] names = dir.list(filter);
		if (names != null) {
			for(int i = 0; i < names.length; i++){
				files.add(new ModifiedTimeFile(dir + System.getProperty("file.separator") + names[i]));
			}
		}
		Collections.sort(files);
		
		for (ModifiedTimeFile file : files) {
			// A name needs at least three dot-separated parts. Its first part, split on '_', needs
			// at least four fields, and the second field is the collect id. Other names are
			// skipped.
			String[] parts = file.getName().split("\\.");
			if(parts.length < 3) continue;
			String[] nameParts = parts[0].split("_");
			if(nameParts.length < 4) continue;
			int collectId = Integer.parseInt(nameParts[1]);
			
			boolean collectExistsFlg = false;
			for (SyslogApplicationMgmtVO syslog : syslogList) {
				if(collectId == syslog.getCollectId().intValue()){
					collectExistsFlg = true;
					break;
				}
			}
			
			// Only files whose collect id belongs to one of this device's syslog applications are
			// rotated. All others are left as they are.
			if(collectExistsFlg) {
				// 날짜 포맷은 이전 사용중인 포맷과 동일해야 비교가 가능함 
				String datePart = parts[1];
				// Stamps longer than the cutoff are cut to its length. For example, with an
				// 8-character cutoff a 10-character stamp is compared by its first 8 characters.
				if(datePart.length() > leastDate.length()) {
					datePart = datePart.substring(0, leastDate.length());
				}

				if(datePart.compareTo(leastDate) < 0) {
					logger.info("rotateExportSyslogs : " + file + "*, backupDays : " + backupDays);
					if(!file.delete()) {
						logger.error("[" + file.getAbsolutePath() + "] cannot delete.");
					} else {
						logger.info("[" + file.getAbsolutePath() + "] deleted.");
						TamperHashService.getInstance().deleteByPath(file.getAbsolutePath());
					}
				}
			}
		}
	}
	
	// 로그 파일 로테이션 작업 처리 (보관일 초과한 로그는 삭제처리)
	protected void removeLogFiles(String fileName, int backupDays) {
		String logPattern = ApplicationConfigUtil.getChannelLogPattern();
		// The second dot-separated part of each file name must use the channel log pattern, or the
		// string comparison below does not order by date.
		String leastDate = DateUtil.getDayAgoDate(backupDays, logPattern);
		
		List<ModifiedTimeFile> files = listFiles(fileName);
		Collections.sort(files);
		
		for (ModifiedTimeFile file : files) {
			String[] parts = file.getName().split("\\.");
			// Names with no dot after the prefix are skipped.
			if(parts.length < 2) continue;
			String datePart = parts[1];
			if(datePart.length() > leastDate.length()) {
				datePart = datePart.substring(0, leastDate.length());
			}

			if(datePart.compareTo(leastDate) < 0) {
				logger.info("removeLogs : " + file + "*, backupDays : " + backupDays);
				if(!file.delete()) {
					logger.error("[" + file.getAbsolutePath() + "] cannot delete.");
				} else {
					logger.info("[" + file.getAbsolutePath() + "] deleted.");
					TamperHashService.getInstance().deleteByPath(file.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * 장비의 로그 보관기간 계산 (설정값 확인 후 일단위로 변환처리)
	 * @param list
	 * @param deviceId
	 * @param collectType
	 * @return
	 */
	protected int getKeepDays(List<Map<String, Object>> list, String deviceId, String collectType) {
		// Every early return, and a device missing from the list, yields the global days read at
		// the start of cleanDeviceLogs.
		int keepDay = this.defaultKeepDays;
		
		if (deviceId == null || deviceId.equals("")) {
			return keepDay;
		}
		if (collectType == null || collectType.equals("")) {
			return keepDay;
		}
		if (list == null || list.size() <= 0) {
			return keepDay;
		}
		
		int watchLogKeepDay;
		int collLogKeepDay;
		String collLogKeepUnit;
		int collLogKeepCond;
		
		Map<String, Object> curItem = null;
		String curDeviceId = "";
		
		for(int i=0; i < list.size(); i++){
			curItem = list.get(i);
			curDeviceId = String.valueOf(curItem.get("device_id"));
			// This is read for every row. Without a Pro license the watch types always keep 10
			// days.
			watchLogKeepDay = environmentService.getInteger("watch_log_keep_days", 90); // Watch용 보관일수
			if(!LicenseManager.isProLicense()){
				watchLogKeepDay = 10;
			}
			// NumberUtils.toInt gives 0 for a missing or non-numeric value.
			collLogKeepDay = NumberUtils.toInt(String.valueOf(curItem.get("coll_log_keep_day")));
			if(deviceId.equals(curDeviceId)){	//장비ID가 일치할경우
				//수집로그 보관기간 계산
				if (collectType.equalsIgnoreCase("PNG") //ICMP
						|| collectType.equalsIgnoreCase("PMT") //Port
						|| collectType.equalsIgnoreCase("SNP") //SNMP
						|| collectType.equalsIgnoreCase("URL") //URL
						|| collectType.equalsIgnoreCase("MTR") //MTR
						|| collectType.equalsIgnoreCase("SNT")) //SNTP 관련 수집로그는 Watch 공용 옵션에 있는 값으로 대치
				{
					keepDay = watchLogKeepDay;
					return keepDay;
				}
				
				collLogKeepUnit = String.valueOf(curItem.get("coll_log_keep_unit"));
				collLogKeepCond = NumberUtils.toInt(String.valueOf(curItem.get("coll_log_keep_cond")));
				// Zero or negative values are returned unchanged as days, including the 0 that
				// comes from a missing value.
				if(collLogKeepDay < 1){	//보관일수가 1보다 작으면 그대로 반환
					keepDay = collLogKeepDay;
					return keepDay;
				}
				
				// Weekly: coll_log_keep_cond + 1 is compared with Calendar.DAY_OF_WEEK (Sunday 1
				// to Saturday 7). Example: today is Wednesday (4), a stored cond of 5 becomes 6,
				// and 4 < 6 raises 2 weeks to 3, so keep = |4 - 6 + 21| = 19.
				if(collLogKeepUnit.equalsIgnoreCase("W")) {	//주단위 기간입력시
					collLogKeepCond = collLogKeepCond + 1;
					Calendar c = Calendar.getInstance();
					
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					if(dayOfWeek < collLogKeepCond){ //오늘 요일보다 지정된 요일이 크면 한주 증가함
						collLogKeepDay++;
					}
					keepDay = Math.abs(dayOfWeek - collLogKeepCond + (7*collLogKeepDay)); //오늘날짜로 계산되므로 오늘요일을 빼주고 보관기간 요일을 더해줌.
					return keepDay;
				} else if(collLogKeepUnit.equalsIgnoreCase("M")){ //월단위 보관기간 입력일 경우
					// Monthly: the result is the day count from today back to day
					// coll_log_keep_cond of the month N months ago. It goes one month further if
					// that day has not yet come this month. Example: today is day 10, cond is 15
					// and N is 1, so the target is day 15 two months back.
					Calendar c1 = Calendar.getInstance(); // now
					Calendar c2 = Calendar.getInstance(); // now	
					
					int curDay = c1.get(Calendar.DAY_OF_MONTH);
					if(curDay < collLogKeepCond){ //이번달 지정된 날짜가 아직 넘지지 않았으면 한달 증가함
						collLogKeepDay++;
					}
					c2.add(Calendar.MONTH, -collLogKeepDay);
					int lastDay = c2.getActualMaximum(Calendar.DAY_OF_MONTH); // 조회월의 마지막 날짜 값
					if(lastDay < collLogKeepCond){ //조회월의 마지막 날짜가 보관기간 날짜보다 작을경우 (날짜가 ex) 30일 보관일 경우, 조회된 월의 마지막 날이 29일일경우) - 마지막 날짜로 계산처리
						collLogKeepCond = lastDay;
					}else if(lastDay == collLogKeepCond){ //조회월의 마지막 날짜가 보관기간 날짜와 같은경우 (한달전달로 계산할 경우 -1달이기 때문에 마지막날 보다 하루 값을 구해야함)
						collLogKeepCond++;
					}
					// When cond equals the month's last day it is now lastDay + 1. The default
					// lenient Calendar rolls that to the 1st of the next month.
					c2.set(Calendar.DAY_OF_MONTH, collLogKeepCond);
					
					String start = DateUtil.calendarToString(c1, "yyyy-MM-dd");
					String end = DateUtil.calendarToString(c2, "yyyy-MM-dd");
					
					// abs makes the result independent of the order of start and end.
					keepDay = Math.abs((int) DateUtil.diffDaysOfDate(start, end, "yyyy-MM-dd"));
					return keepDay;
				} else if(collLogKeepUnit.equalsIgnoreCase("Y")){
					// For example, 2 years keep 732 days.
					keepDay = (collLogKeepDay*366); // 년도를 366일로 계산.
					return keepDay;
				} else {	//입력된 필드이외의 값으로 들어올 경우 일자로 계산
					keepDay = collLogKeepDay;
					return keepDay;
				}
			}
		}
		// The device id is not in the list, so the global days apply.
		return keepDay;
	}	
}
