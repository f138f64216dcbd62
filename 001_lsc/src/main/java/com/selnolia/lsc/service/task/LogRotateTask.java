/*
 * Deletes logs that are past their retention period in two places, then lets TamperHashService
 * tidy its records. Channel logs sit under channel/<collect type>/<device id>/, both as flat files
 * starting with lsc. and as yyyyMM/dd day folders. Exported syslog files sit in the export
 * directory, one set per device IP. Retention comes from getKeepDays, which reads per-device rows
 * and falls back to defaultKeepDays, so run must refresh that field first. Each removed file or
 * folder also has its tamper-hash entries deleted, by path or by path prefix.
 */
package com.selnolia.lsc.service.task;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.global.LicenseManager;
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

public class LogRotateTask extends AbstractConfigTask {

    private Logger logger = LogManager.getLogger(LogRotateTask.class);
    
    /**
     * Fallback retention in days. It is replaced by lsc_log_keep_days at the start of each run and
     * read by getKeepDays; if the key is absent, the previous value (initially 10) stays.
     */
    private int defaultKeepDays = 10;
    
    @Override
    public void run() {

        Thread.currentThread().setName(getClass().getSimpleName());
        
        defaultKeepDays = configService.getInteger("lsc_log_keep_days", defaultKeepDays);
        // backupDays carries over from one device to the next. Without a pro license it is never
        // changed, so every channel device uses the configured default.
        int backupDays = defaultKeepDays;
        
        GroupDeviceMgmtService service = new GroupDeviceMgmtService();
        List<Map<String, Object>> list = service.selectDeviceLogKeepDayList();
        
        // Channelログのローテーション
        String channelDir = ApplicationConfigUtil.getChannelDirectory();
        List<File> collectTypeDirList = listDirectories(channelDir);
        for(File collectTypeDir : collectTypeDirList) {
            List<File> deviceDirList = listDirectories(collectTypeDir);
            for(File deviceDir : deviceDirList) {
                
                if(LicenseManager.isProLicense()) {
                    String collectType = "";
                    String deviceId = "";
                    // Splits the device path on the platform separator and takes the last two
                    // segments as device id and collect type. With fewer than four segments the
                    // default applies. For example, a/b/SYS/12 yields device 12 and type SYS.
                    String pattern = Pattern.quote(System.getProperty("file.separator"));
                    String[] parts = deviceDir.getPath().split(pattern);
                    if(parts != null && parts.length >= 4) {                    
                        deviceId = parts[parts.length - 1];
                        collectType = parts[parts.length - 2];
                        backupDays = getKeepDays(list, deviceId, collectType);
                    } else {
                        backupDays = defaultKeepDays;
                    }
                }

                // Builds the <device dir>/lsc. prefix that removeChannelLogs uses to find this
                // device's flat log files.
                String fileName = FilenameUtils.concat(deviceDir.getAbsolutePath(), "lsc.");
                removeChannelLogs(fileName, backupDays);

                List<File> yyyyMMDirList = listDirectories(deviceDir);
                for(File yyyyMMDir : yyyyMMDirList) {
                    List<File> dayDirList = listDirectories(yyyyMMDir);
                    for(File dayDir : dayDirList) {
                        // Joins the month and day folder names into one yyyyMMdd key and compares
                        // it as text with the date getDayAgoDate gives for backupDays+1.
                        // Fixed-width digits make text order match date order. A key equal to the
                        // cut-off is also removed.
                        String folderDate = yyyyMMDir.getName() + dayDir.getName();
                        try {
                            String leastDate = DateUtil.getDayAgoDate(backupDays+1, "yyyyMMdd");
                            if(folderDate.compareTo(leastDate) <= 0) {
                                logger.info("removeDir : " + dayDir +", backupDays : "+backupDays);
                                try{
                                    FileUtils.deleteDirectory(dayDir);
                                    // Hash records under the folder are dropped only after
                                    // deleteDirectory succeeds. An IOException skips that step, so
                                    // the folder's records remain.
                                    TamperHashService.getInstance().deleteByPathPrefix(dayDir.getAbsolutePath());
                                }catch (IOException e){
                                    logger.warn(e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            logger.warn(e.getMessage());
                        }
                    }
                }
            }
        }

        // Syslogのエクスポートログのローテーション
        for(Map<String, Object> curItem : list) {
            // Runs for each row of the device keep-day list regardless of license, using that
            // device's SYS retention. Dots in the IP become underscores, so a.b.c.d matches export
            // files whose names contain a_b_c_d.
            String curDeviceIp     = String.valueOf(curItem.get("device_ip"));
            String exportHome      = ApplicationConfigUtil.getExportDirectory();
            String fileName        = curDeviceIp.replaceAll("\\.", "_");
            String deviceId        = String.valueOf(curItem.get("device_id"));
            int day = getKeepDays(list, deviceId, "SYS");
            rotateExportSyslogs(exportHome, fileName, day, deviceId);
        }

        TamperHashService.getInstance().maintainAfterLogRotation();
    }

    protected void rotateExportSyslogs(String perentDirectory, String fileName, int backupDays, String deviceId) {

        File dir = new File(perentDirectory);
        if(!dir.exists()) {
            return;
        }

        String logPattern = ApplicationConfigUtil.getSysLogPattern();
        // The cut-off is formatted with the syslog file pattern so it can be compared as text with
        // the date segment of each file name.
        String leastDate = DateUtil.getDayAgoDate(backupDays, logPattern);

        String subquery = "";
        // Restricts the collect lookup to this device, with single quotes in the id doubled. Files
        // whose collect id is not in the returned list are kept.
        if(deviceId != null && !deviceId.isEmpty()) {
            subquery += " and c.DEVICE_ID = '" + deviceId.replace("'", "''") + "' ";
        }

        CollectMgmtService collectMgmtService = new CollectMgmtService();
        List<SyslogApplicationMgmtVO> syslogList = collectMgmtService.selectSyslogApplicationList(subquery, 0, 1000);

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String directoryName = dir.getPath();
                File file = new File(fileName);
                String perentDirectory = file.getParent();
                // For a bare name such as a_b_c_d, getParent is null, so a file is accepted when
                // its name starts with syslog and contains that name. A name with a directory has
                // the directory part stripped and is matched as a prefix.
                if(perentDirectory != null) {
                    String localFile = fileName.substring(directoryName.length() + 1);
                    return name.startsWith(localFile);
                } else {
                    if (name.startsWith("syslog") && name.contains(fileName)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        };

        List<ModifiedTimeFile> files = Lists.newArrayList();
        String[] str = dir.list(filter);
        if(str != null) {
            for(int i = 0; i < str.length; i++){
                files.add(new ModifiedTimeFile(dir + System.getProperty("file.separator") + str[i]));
            }
        }
        Collections.sort(files);

        for(ModifiedTimeFile file : files) {
            // A name needs at least three dot-separated parts, the second holding the date. Its
            // first part needs at least four underscore-separated fields, the second of which is
            // the collect id; for example, syslog_7_a_b.<date>.log gives collect id 7.
            String[] parts = file.getName().split("\\.");
            if(parts.length < 3) continue;

            // 収集IDが存在しなければスキップ
            String[] nameParts = parts[0].split("_");
            if(nameParts.length < 4) continue;
            int collectId = Integer.parseInt(nameParts[1]);
            boolean collectExistsFlg = false;
            for(SyslogApplicationMgmtVO syslog : syslogList) {
                if(collectId == syslog.getCollectId()) {
                    collectExistsFlg = true;
                    break;
                }
            }
            if(!collectExistsFlg) continue;

            // 保存期間判定
            String datePart = parts[1];
            // The date segment is cut to the cut-off's length, so extra time digits are ignored.
            // Only a segment strictly earlier than the cut-off is deleted.
            if(datePart.length()>leastDate.length())
                datePart = datePart.substring(0, leastDate.length());
            if(datePart.compareTo(leastDate) < 0) {
                logger.info("rotateExportSyslogs : "+file+"*, backupDays : "+backupDays);
                // A failed delete is logged and leaves the hash record in place; only a deleted
                // file has its record removed.
                if(!file.delete()) {
                    logger.error("["+file.getAbsolutePath()+"] cannot delete.");
                } else {
                    logger.info("["+file.getAbsolutePath()+"] deleted.");
                    TamperHashService.getInstance().deleteByPath(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Applies the same text comparison as rotateExportSyslogs to the flat lsc. channel files,
     * using the channel log pattern and no collect-id check.
     */
    protected void removeChannelLogs(String fileName, int backupDays) {
        String logPattern = ApplicationConfigUtil.getChannelLogPattern();
        String leastDate = DateUtil.getDayAgoDate(backupDays, logPattern);

        List<ModifiedTimeFile> files = listFiles(fileName);
        Collections.sort(files);
        
        for(ModifiedTimeFile file : files) {
            String[] parts = file.getName().split("\\.");
            if(parts.length < 2) continue;

            String datePart = parts[1];
            if(datePart.length()>leastDate.length())
                datePart = datePart.substring(0, leastDate.length());
            if(datePart.compareTo(leastDate) < 0) {
                logger.info("removeLogs : "+file+"*, backupDays : "+backupDays);
                if(!file.delete()) {
                    logger.error("["+file.getAbsolutePath()+"] cannot delete.");
                } else {
                    logger.info("["+file.getAbsolutePath()+"] deleted.");
                    TamperHashService.getInstance().deleteByPath(file.getAbsolutePath());
                }
            }
        }
    }

    protected int getKeepDays(List<Map<String, Object>> list, String deviceId, String collectType) {

        // Returns defaultKeepDays when the device id or collect type is empty, when the list is
        // empty, or when no row has a matching device_id. Otherwise the first matching row
        // decides.
        int ret = defaultKeepDays;

        if(deviceId == null || deviceId.equals("")) {
            return ret;
        }
        if(collectType == null || collectType.equals("")) {
            return ret;
        }
        if(list == null || list.size()<=0) {
            return ret;
        }

        for(Map<String, Object> curItem : list) {
            String curDeviceId = String.valueOf(curItem.get("device_id"));
            // The watch types PNG, PMT, SNP, URL, MTR and SNT use watch_log_keep_days, default 90,
            // or a fixed 10 without a pro license.
            int watchLogKeepDay = configService.getInteger("watch_log_keep_days", 90);
            if(!LicenseManager.isProLicense()) {
                watchLogKeepDay = 10;
            }
            // Map values pass through String.valueOf, so a missing or non-numeric
            // coll_log_keep_day becomes 0. A missing unit becomes the text null, which falls into
            // the day branch.
            int collLogKeepDay     = NumberUtils.toInt(String.valueOf(curItem.get("coll_log_keep_day")));

            if(deviceId.equals(curDeviceId)) {
                
                // 監視デバイスの場合
                if(collectType.equalsIgnoreCase("PNG") ||
                    collectType.equalsIgnoreCase("PMT") ||
                    collectType.equalsIgnoreCase("SNP") ||
                    collectType.equalsIgnoreCase("URL") ||
                    collectType.equalsIgnoreCase("MTR") ||
                    collectType.equalsIgnoreCase("SNT")) {
                    ret = watchLogKeepDay;
                    break;
                }
                
                // 監視デバイス以外の場合
                String collLogKeepUnit = String.valueOf(curItem.get("coll_log_keep_unit"));
                int collLogKeepCond = NumberUtils.toInt(String.valueOf(curItem.get("coll_log_keep_cond")));
                // A keep value below 1, including 0, is returned as is, without applying the unit.
                if(collLogKeepDay < 1) {
                    ret = collLogKeepDay; 
                    break;
                }
                if(collLogKeepUnit.equalsIgnoreCase("W")) { // week
                    // Raising the condition by one aligns it with Calendar.DAY_OF_WEEK, where
                    // Sunday is 1. For example, keep 2 with condition 3 gives 4; on a Monday (2),
                    // 2<4 adds a week, and ret = |2-4+21| = 19.
                    collLogKeepCond++;
                    Calendar calendar = Calendar.getInstance();
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    if(dayOfWeek < collLogKeepCond) {
                        collLogKeepDay ++;
                    }
                    ret = Math.abs(dayOfWeek - collLogKeepCond + 7*collLogKeepDay);
                    break;
                } else if(collLogKeepUnit.equalsIgnoreCase("M")) { // month
                    Calendar calendar = Calendar.getInstance();
                    Calendar pastCal = Calendar.getInstance();
                    int curDay = calendar.get(Calendar.DATE);
                    // If today's day of month is before the condition day, one more month is kept.
                    // The past date is moved back that many months and set to the condition day,
                    // clamped to the month's last day, or one past it when equal. ret is the day
                    // distance to today from diffDaysOfDate.
                    if(curDay < collLogKeepCond) {
                        collLogKeepDay ++;
                    }
                    pastCal.add(Calendar.MONTH, -collLogKeepDay);
                    int lastDay = pastCal.getActualMaximum(Calendar.DATE);
                    if(lastDay < collLogKeepCond) {
                        collLogKeepCond = lastDay;
                    } else if(lastDay == collLogKeepCond) {
                        collLogKeepCond++;
                    }
                    pastCal.set(Calendar.DATE, collLogKeepCond);
                    String start = DateUtil.calendarToString(calendar, "yyyy-MM-dd");
                    String end = DateUtil.calendarToString(pastCal, "yyyy-MM-dd");
                    ret = Math.abs((int)DateUtil.diffDaysOfDate(start, end, "yyyy-MM-dd"));
                    break;
                } else if(collLogKeepUnit.equalsIgnoreCase("Y")) { // year
                    // Years count as 366 days each, so a keep value of 2 gives 732.
                    ret = (collLogKeepDay * 366);
                    break;
                } else { // day
                    ret = collLogKeepDay;
                    break;
                }
            }
        }

        return ret;
    }
}
