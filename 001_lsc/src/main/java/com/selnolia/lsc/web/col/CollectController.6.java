package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.server.ftp.FtpServerManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Collection settings endpoints for WMI event log and file collection. Every handler answers with
 * a map whose "status" is "s" on success or "f" on failure, and most also add a "message".
 */
@Controller
public class CollectController extends BaseController {

    private Logger logger = LogManager.getLogger(CollectController.class);

    /**
     * Rewrites a WMI event log collection from the request. Every pattern is checked before
     * anything is stored, so one bad pattern leaves the stored record unchanged.
     */
    @RequestMapping("/col/wmiMonitoringUpdate.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Integer collectId = getParamInteger(req, "collect_id", null);
        String domain = getBase64DecodedString(getParamString(req, "domain"), "");
        String userId = getBase64DecodedString(req.getParameter("user_id"), "");
        String userPassword = getBase64DecodedString(req.getParameter("password"), "");
        Integer maxCount = getParamInteger(req, "max_count", 1000);
        Integer monAction = getParamInteger(req, "mon_action", 1);

        String appRexp = "";
        
        // Each filters[] entry arrives Base64 encoded and is replaced in place by its decoded
        // text, so the regex check and the stored list both see the decoded pattern.
        String[] filters = req.getParameterValues("filters[]");
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                String f = filters[i];
                filters[i] = getBase64DecodedString(f, "");
            }
        } else {
            // A missing parameter becomes an empty array, so the loops and Arrays.asList below
            // need no null check and the record is stored with no filters.
            filters = new String[] {};
        }
        
        String[] excFilters = req.getParameterValues("excFilters[]");
        if (excFilters != null) {
            for (int i = 0; i < excFilters.length; i++) {
                String f = excFilters[i];
                excFilters[i] = getBase64DecodedString(f, "");
            }
        } else {
            excFilters = new String[] {};
        }

        Integer caseInsensitive = getParamInteger(req, "caseInsensitive", 0);
        Integer excCaseInsensitive = getParamInteger(req, "excCaseInsensitive", 0);
        Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);

        // Decoded appRexpFilters entries are joined into one string with "θ" between them: entries
        // decoding to "a" and "b" give "aθb", a single entry gives just its text, and none gives
        // "". The separator has to stay a character the patterns never contain, or the joined
        // value cannot be split apart again.
        String[] appRexpFilters = req.getParameterValues("appRexpFilters[]");
        if (appRexpFilters != null) {
            for (int i = 0; i < appRexpFilters.length; i++) {
                String f = appRexpFilters[i];
                if (i == 0) {
                    appRexp += getBase64DecodedString(f, "");
                } else {
                    appRexp += "θ";
                    appRexp += getBase64DecodedString(f, "");
                }
            }
        } else {
            appRexpFilters = new String[] {};
        }
        
        // The first invalid pattern ends the request with status "f" and that pattern in the
        // message. Later patterns are not checked.
        for (int i = 0; i < filters.length; i++) {
            if (!checkRegex(filters[i])) {
                Map<String, Object> model = new HashMap<String, Object>();
                String[] args = { filters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");
                return model;
            }
        }
        
        for (int i = 0; i < excFilters.length; i++) {
            if (!checkRegex(excFilters[i])) {
                Map<String, Object> model = new HashMap<String, Object>();
                String[] args = { excFilters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");
                return model;
            }
        }
        
        for (int i = 0; i < appRexpFilters.length; i++) {
            if (!checkRegex(appRexpFilters[i])) {
                Map<String, Object> model = new HashMap<String, Object>();
                String[] args = { appRexpFilters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");
                return model;
            }
        }

        // 등록 일자 설정
        String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

        // 입력된 정보를 적용한다.
        WmiEventLogMgmtVO voPrev = collectMgmtService.selectWmiEventLogMonitoring(collectId);
        // Device, protocol, collect name and monitor interval are copied from the stored record,
        // so this request cannot change them. Every other field takes the request value, and an
        // omitted parameter falls back to its default rather than to the previous setting.
        WmiEventLogMgmtVO voNew = new WmiEventLogMgmtVO(null);
        voNew.setCollectId(collectId);
        // The collect type is always written as "SNP" here, whatever the stored record held.
        voNew.setCollectType("SNP");
        voNew.setDeviceId(voPrev.getDeviceId());
        voNew.setDeviceIp(voPrev.getDeviceIp());
        voNew.setDeviceName(voPrev.getDeviceName());
        voNew.setProtocol(voPrev.getProtocol());
        voNew.setMaxCount(maxCount);
        voNew.setCollectName(voPrev.getCollectName());
        voNew.setMonitorInterval(voPrev.getMonitorInterval());
        voNew.setUserId(userId);
        voNew.setUserPassword(userPassword);
        voNew.setDomain(domain);
        voNew.setAppRexp(appRexp);
        voNew.setFilters(Arrays.asList(filters));
        voNew.setExcFilters(Arrays.asList(excFilters));
        voNew.setCaseInsensitive(caseInsensitive);
        voNew.setExcCaseInsensitive(excCaseInsensitive);
        voNew.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        voNew.setRegDate(regDate);
        voNew.setMonAction(monAction);
        String status = "s";
        String message = "";

        // 정보 설정시 오류가 발생한 경우 정보 수정을 중단한다.
        if (status.equals("s")) {

            // A return of 0 counts as success, and only then is a sync started.
            if (collectMgmtService.updateWmiEventLogMonitoring(voNew) == 0) {
                status = "s";
                SyncManager.startSync();
            } else {
                message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
                status = "f";
            }

        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        return model;
    }

    /**
     * Removes a WMI collection. The status string comes straight from removeCollect.
     */
    @RequestMapping("/col/wmiMonitoringRemove.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Integer collectId = getParamInteger(req, "collect_id", null);

        // 서비스를 삭제한다.
        String status = removeCollect(collectId, true);

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        return model;
    }

    @RequestMapping("/col/fileCollectionInfo.do")
    @ResponseBody
    public Map<String, Object> fileCollectionInfo(HttpServletRequest req, HttpServletResponse resp) {

        getParamInteger(req, "group_id", null);
        getParamInteger(req, "device_id", null);
        Integer collectId = getParamInteger(req, "collect_id", null);

        // 이 함수에서 돌려줄 정보를 설정한다.
        Map<String, Object> model = new HashMap<String, Object>();

        // 수집 ID의 정보를 얻는다.
        FileCollectionMgmtVO vo = collectMgmtService.selectFileCollection(collectId);
        // A missing record gives status "f" with a not-exist message instead of an empty "file"
        // entry.
        if (vo != null) {
            model.put("file", vo);

            model.put("status", "s");
            model.put("app_rexp_filters", vo.getAppRexpFilters());
            model.put("app_rexp_case_insensitive", vo.getAppRexpCaseInsensitive());
        } else {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
        }

        return model;
    }

    /**
     * Registers a new file collection for a device. The order is license check, pattern check,
     * duplicate-name check, then insert. Any early failure returns before anything is written.
     */
    @RequestMapping("/col/fileCollectionRegister.do")
    @ResponseBody
    public Map<String, Object> fileCollectionRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // Outside the license grace period nothing is registered. FTS gets the FTP-specific
        // message and all other types get the file message. In both cases the first character of
        // the looked-up text is dropped.
        if(!LicenseManager.isWithinGracePeriod()) {
            String message = super.getMessages("lsc.title.file.require_pro_license", req.getLocale()).substring(1);
            if(getParamString(req, "file_type", "").equals("FTS")) {
                message = super.getMessages("lsc.title.ftp.require_pro_license", req.getLocale()).substring(1);
            }
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", message);
            return model;
        }

        String status = "s";


        // 디바이스 정보를 얻는다.
        Integer deviceId = getParamInteger(req, "device_id", null);

        String collectName = getParamBase64DecodedString(req, "collect_name", "");

        // 파일 수집의 종류를 얻는다.
        String fileType = getParamString(req, "file_type", "");
        // Defaults are target "0", day of month 1, time list "00:00" and mon_action 1. All other
        // numeric options default to 0 and strings to "".
        String targetPort = getParamString(req, "target_port", "0");
        String targetDir = getParamBase64DecodedString(req, "target_dir", "");
        String userId = getParamBase64DecodedString(req, "login_user", "");
        String password = getParamBase64DecodedString(req, "login_password", "");
        Integer compressType = getParamInteger(req, "file_compress_type", 0);
        Integer codeset = getParamInteger(req, "file_codeset", 0);


        String appRexp = "";

        Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);
        String fileNamePrefix = getParamBase64DecodedString(req, "file_name_prefix", "");
        Integer fileNameMiddle = getParamInteger(req, "file_name_middle", 0);
        String fileNameSuffix = getParamBase64DecodedString(req, "file_name_suffix", "");
        Integer dateDiff = getParamInteger(req, "date_diff", 0);
        Integer hourDiff = getParamInteger(req, "hour_diff", 0);
        String fileSaveNamePrefix = getParamBase64DecodedString(req, "file_save_name_prefix", "");
        Integer fileSaveNameMiddle = getParamInteger(req, "file_save_name_middle", 0);
        String fileSaveNameSuffix = getParamBase64DecodedString(req, "file_save_name_suffix", "");
        Integer fileIntervalType = getParamInteger(req, "file_interval_type", 0);
        Integer fileIntervalDow = getParamInteger(req, "file_interval_dayofweek", 0);
        Integer fileIntervalDom = getParamInteger(req, "file_interval_dayofmonth", 1);
        Integer fileSizeMax = getParamInteger(req, "file_size_max", 0);
        Integer fileSizeMaxType = getParamInteger(req, "file_size_max_type", 0);
        Integer fileSizeMin = getParamInteger(req, "file_size_min", 0);
        Integer fileSizeMinType = getParamInteger(req, "file_size_min_type", 0);
        String timeList = getParamString(req, "file_time_list", "00:00");
        Integer monAction = getParamInteger(req, "mon_action", 1);
        // 정규표현식 체크

        String tmpAppRexpFilters = getParamString(req, "appRexpFilters", "");
        // appRexpFilters arrives as one comma-separated parameter of Base64 entries. Base64 text
        // never contains a comma, so splitting on it keeps each entry whole. An empty parameter
        // skips both the join and the check, leaving appRexp as "".
        if(!StringUtils.isEmpty(tmpAppRexpFilters)) {
            String[] appRexpFilters = tmpAppRexpFilters.split(",");
            if (appRexpFilters != null) {
                for (int i = 0; i < appRexpFilters.length; i++) {
                    String f = appRexpFilters[i];
                    // This is the same "θ" join as the WMI update: entries decoding to "a", "b"
                    // and "c" give "aθbθc".
                    if (i == 0) {
                        appRexp += getBase64DecodedString(f, "");
                    } else {
                        appRexp += "θ";
                        appRexp += getBase64DecodedString(f, "");
                    }
                }
            } else {
                appRexpFilters = new String[]{};
            }
            for (int i = 0; i < appRexpFilters.length; i++) {
                if (!checkRegex(appRexpFilters[i])) {
                    Map<String, Object> model = new HashMap<String, Object>();
                    String[] args = {appRexpFilters[i]};
                    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                    model.put("message", message);
                    model.put("status", "f");
                    return model;
                }
            }
        }
        // 파일 수집명이 이미 존재하면 에러를 발생한다.
        if (collectMgmtService.isCollectDispNameExist(deviceId, fileType, collectName)) {
            // Names must be unique per device and file type. The check runs before the device is
            // read, so a duplicate is rejected without further lookups.
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));
            return model;
        }

        // 디바이스 정보를 얻는다.
        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

        // 입력된 정보를 적용한다.
        FileCollectionMgmtVO svcVo = new FileCollectionMgmtVO(dev.getMonitorInterval());
        // Device IP, ID, group and name all come from the device record, not from the request.
        svcVo.setCollectType(fileType);
        svcVo.setDeviceIp(dev.getDeviceIp());
        // 디바이스 그룹 아이디를 설정한다.
        svcVo.setDeviceId(dev.getDeviceId());
        svcVo.setGroupId(dev.getGroupId());
        svcVo.setDeviceName(dev.getDeviceName());
        svcVo.setTarget(targetPort);
        svcVo.setTargetDir(targetDir);
        svcVo.setUserId(userId);
        svcVo.setPassword(password);
        svcVo.setCompressType(compressType);
        svcVo.setCodeset(codeset);
        svcVo.setAppRexp(appRexp);
        svcVo.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        svcVo.setFileNamePrefix(fileNamePrefix);
        svcVo.setFileNameMiddle(fileNameMiddle);
        svcVo.setFileNameSuffix(fileNameSuffix);
        svcVo.setDateDiff(dateDiff);
        svcVo.setHourDiff(hourDiff);
        svcVo.setFileSaveNamePrefix(fileSaveNamePrefix);
        svcVo.setFileSaveNameMiddle(fileSaveNameMiddle);
        svcVo.setFileSaveNameSuffix(fileSaveNameSuffix);
        svcVo.setFileIntervalType(fileIntervalType);
        svcVo.setFileIntervalDow(fileIntervalDow);
        svcVo.setFileIntervalDom(fileIntervalDom);
        svcVo.setFileSizeMax(fileSizeMax);
        svcVo.setFileSizeMaxType(fileSizeMaxType);
        svcVo.setFileSizeMin(fileSizeMin);
        svcVo.setFileSizeMinType(fileSizeMinType);
        svcVo.setTimeList(timeList);
        svcVo.setMonAction(monAction);

        // 파일 수집 종류에 따라 연결방법을 설정한다.
        if (fileType.equals("FPS") || fileType.equals("FPT") || fileType.equals("FTS")) {
            // FPS, FPT and FTS map to FTP, HTP and HTS to HTTP, and SCP to SCP. Any other file
            // type leaves the protocol unset.
            svcVo.setProtocol("FTP");
        } else if (fileType.equals("HTP") || fileType.equals("HTS")){
            svcVo.setProtocol("HTTP");
        } else if (fileType.equals("SCP")) {
            svcVo.setProtocol("SCP");
        }

        svcVo.setCollectName(collectName);

        // 모니터링 서비스 항목의 현재 등록 일자를 설정한다.
        svcVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

        String message = "";
        // A return of 0 means the insert succeeded. No collect ID is set in this method, so the
        // history update below gets whatever ID svcVo carries after the insert.
        if (collectMgmtService.insertFileCollection(svcVo) == 0) {
            // 성공적으로 서비스가 등록된 경우, 서비스 등록 히스토리 정보를 업데이트 한다.
            this.updateFileCollectionHistory(svcVo.getCollectId(), svcVo.getFileIntervalType(), svcVo.getFileIntervalDow(), svcVo.getFileIntervalDom(), timeList);

            // FTS 모니터링 타입의 등록인 경우 FTP 서버의 사용자 정보를 다시 읽는다.
            if (fileType.equals("FTS")) {
                try {
                    // Only FTS registrations reload the FTP server users. A reload failure is only
                    // logged and the response still reports success.
                    FtpServerManager.getInstance().reloadUsers();
                } catch (FtpException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
            // Only a successful insert starts a sync and reloads the cached collection list.
            SyncManager.startSync();
            DeviceCache.getInstance().loadCollectList();
        } else {
            message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
            status = "f";
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        return model;

    }

    /**
     * Replaces a file collection's settings. Unlike registration, there is no license or
     * duplicate-name check. Device fields and protocol are copied from the stored record, so a new
     * file_type does not change the protocol.
     */
    @RequestMapping("/col/fileCollectionUpdate.do")
    @ResponseBody
    public Map<String, Object> fileCollectionUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String status = "s";

        // 수집 ID를 얻는다.
        Integer collectId = getParamInteger(req, "collect_id", null);
        String collectName = getParamBase64DecodedString(req, "collect_name", "");

        // 파일 수집의 종류를 얻는다.
        String fileType = getParamString(req, "file_type", "");
        String targetPort = getParamString(req, "target_port", "0");
        String targetDir = getParamBase64DecodedString(req, "target_dir", "");
        String userId = getParamBase64DecodedString(req, "login_user", "");
        String password = getParamBase64DecodedString(req, "login_password", "");
        Integer compressType = getParamInteger(req, "file_compress_type", 0);
        Integer codeset = getParamInteger(req, "file_codeset", 0);
        String appRexp = "";
        Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);
        String fileNamePrefix = getParamBase64DecodedString(req, "file_name_prefix", "");
        Integer fileNameMiddle = getParamInteger(req, "file_name_middle", 0);
        String fileNameSuffix = getParamBase64DecodedString(req, "file_name_suffix", "");
        Integer dateDiff = getParamInteger(req, "date_diff", 0);
        Integer hourDiff = getParamInteger(req, "hour_diff", 0);
        String fileSaveNamePrefix = getParamBase64DecodedString(req, "file_save_name_prefix", "");
        Integer fileSaveNameMiddle = getParamInteger(req, "file_save_name_middle", 0);
        String fileSaveNameSuffix = getParamBase64DecodedString(req, "file_save_name_suffix", "");
        Integer fileIntervalType = getParamInteger(req, "file_interval_type", 0);
        Integer fileIntervalDow = getParamInteger(req, "file_interval_dayofweek", 0);
        Integer fileIntervalDom = getParamInteger(req, "file_interval_dayofmonth", 1);
        Integer fileSizeMax = getParamInteger(req, "file_size_max", 0);
        Integer fileSizeMaxType = getParamInteger(req, "file_size_max_type", 0);
        Integer fileSizeMin = getParamInteger(req, "file_size_min", 0);
        Integer fileSizeMinType = getParamInteger(req, "file_size_min_type", 0);
        String timeList = getParamString(req, "file_time_list", "00:00");
        Integer monAction = getParamInteger(req, "mon_action", 1);
        String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");


        String tmpAppRexpFilters = getParamString(req, "appRexpFilters", "");
        // This uses the same comma split and "θ" join as registration, and the same early return
        // on the first invalid entry.
        if(!StringUtils.isEmpty(tmpAppRexpFilters)) {
            String[] appRexpFilters = tmpAppRexpFilters.split(",");
            if (appRexpFilters != null) {
                for (int i = 0; i < appRexpFilters.length; i++) {
                    String f = appRexpFilters[i];
                    if (i == 0) {
                        appRexp += getBase64DecodedString(f, "");
                    } else {
                        appRexp += "θ";
                        appRexp += getBase64DecodedString(f, "");
                    }
                }
            } else {
                appRexpFilters = new String[]{};
            }
            for (int i = 0; i < appRexpFilters.length; i++) {
                if (!checkRegex(appRexpFilters[i])) {
                    Map<String, Object> model = new HashMap<String, Object>();
                    String[] args = {appRexpFilters[i]};
                    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                    model.put("message", message);
                    model.put("status", "f");
                    return model;
                }
            }
        }

        // voNew is built from scratch. Each field not copied from voPrev takes the request value
        // or its default, so an omitted parameter resets that setting.
        FileCollectionMgmtVO voPrev = collectMgmtService.selectFileCollection(collectId);
        FileCollectionMgmtVO voNew = new FileCollectionMgmtVO(null);
        voNew.setCollectId(collectId);
        voNew.setCollectName(collectName);
        voNew.setCollectType(fileType);
        voNew.setDeviceId(voPrev.getDeviceId());
        voNew.setDeviceIp(voPrev.getDeviceIp());
        voNew.setDeviceName(voPrev.getDeviceName());
        voNew.setProtocol(voPrev.getProtocol());
        voNew.setMonitorInterval(voPrev.getMonitorInterval());
        voNew.setTarget(targetPort);
        voNew.setTargetDir(targetDir);
        voNew.setUserId(userId);
        voNew.setPassword(password);
        voNew.setCompressType(compressType);
        voNew.setCodeset(codeset);
        voNew.setAppRexp(appRexp);
        voNew.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        voNew.setFileNamePrefix(fileNamePrefix);
        voNew.setFileNameMiddle(fileNameMiddle);
        voNew.setFileNameSuffix(fileNameSuffix);
        voNew.setDateDiff(dateDiff);
        voNew.setHourDiff(hourDiff);
        voNew.setFileSaveNamePrefix(fileSaveNamePrefix);
        voNew.setFileSaveNameMiddle(fileSaveNameMiddle);
        voNew.setFileSaveNameSuffix(fileSaveNameSuffix);
        voNew.setFileIntervalType(fileIntervalType);
        voNew.setFileIntervalDow(fileIntervalDow);
        voNew.setFileIntervalDom(fileIntervalDom);
        voNew.setFileSizeMax(fileSizeMax);
        voNew.setFileSizeMaxType(fileSizeMaxType);
        voNew.setFileSizeMin(fileSizeMin);
        voNew.setFileSizeMinType(fileSizeMinType);
        voNew.setTimeList(timeList);
        voNew.setMonAction(monAction);
        voNew.setModDate(modDate);
        String message = "";
        if (status.equals("s")) {
            // A return of 0 means success. The history is then rewritten with the new schedule.
            // The FTP reload keys on the new file_type, so an update that moves a collection away
            // from FTS does not reload.
            if (collectMgmtService.updateFileCollection(voNew) == 0) {
                // 성공적으로 서비스가 수정된 경우, 서비스 등록 히스토리 정보를 업데이트 한다.
                this.updateFileCollectionHistory(voNew.getCollectId(), voNew.getFileIntervalType(), voNew.getFileIntervalDow(), voNew.getFileIntervalDom(), timeList);

                // FTS 모니터링 타입인 경우 FTP 서버의 사용자 정보를 다시 읽는다.
                if (fileType.equals("FTS")) {

                    try {
                        // A reload failure is only logged and the update still reports success.
                        FtpServerManager.getInstance().reloadUsers();
                    } catch (FtpException e) {
                        logger.error(e.getMessage(), e);
                    }

                }

                status = "s";
                SyncManager.startSync();
            } else {
                message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
                status = "f";
            }
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        return model;

    }

    /**
     * Deletes a file collection, then reloads the FTP server users if it was an FTS one.
     */
    @RequestMapping("/col/fileCollectionRemove.do")
    @ResponseBody
    public Map<String, Object> fileCollectionRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // 삭제할 수집 ID를 얻는다.
        Integer collectId = getParamInteger(req, "collect_id", null);

        // 수집 종류를 얻는다.
        FileCollectionMgmtVO vo = collectMgmtService.selectFileCollection(collectId);
        // The type is read before removeCollect runs, because the reload decision below depends on
        // the record as it was before removal.
        String collectType = vo.getCollectType();

        // 수집 서비스를 삭제한다.
        String status = removeCollect(collectId, true);

        // FTS 모니터링 타입을 삭제했을때 FTP 서버의 사용자 정보를 다시 읽는다.
        if (status.equals("s") && collectType.equals("FTS")) {
            // The reload runs only after a successful removal. A reload failure is logged and
            // status "s" is still returned.
            try {
                FtpServerManager.getInstance().reloadUsers();
            } catch (FtpException e) {
                logger.error(e.getMessage(), e);
            }
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        return model;
    }
}
