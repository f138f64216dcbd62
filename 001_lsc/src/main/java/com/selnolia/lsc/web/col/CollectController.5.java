package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController{
    private Logger logger = LogManager.getLogger(CollectController.class);
    
    private static class AlertSettings {
        Integer collectId;
        String collectName = ""; 
        String collectName2 = ""; 
        String deviceIp = "";
        String body = "";
        String monItemParam = "";
        String ipAddress = "";
        String appRexp = "";
        String regDate = "";
        int monitorInterval = 3600;
        String matchValue = "";
        String deviceName = "";
        Integer timeout = 60;
        JSONArray alertTargets = new JSONArray();
        List<AlertEmailVO> alertEmailList; // email targets
    }

    @RequestMapping("/col/portMonitoringRemove.do")
    @ResponseBody
    public Map<String, Object> portMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        Integer collectId = this.getParamInteger(req, "collect_id", null);
        
        String status = removeCollect(collectId, true);
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        
        return model;
    }
    
    
    @RequestMapping("/col/wmmMonitoringRegister.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        Integer deviceId=null; 
        String monModId="";
        String monItemId="";
        String monItemName="";
        String collectName="";  
        String watchName="";       
        String analysisType="";
        String moduleVersion="";
        int cautionCount=0;        
        int warningCount=0;

        JSONArray defChgWatchItemList = new JSONArray();
        JSONArray rawMonModParamList = new JSONArray();
        JSONArray chgMonModParamList = new JSONArray();
        JSONArray siteObjectList = new JSONArray();
        JSONArray matchObjectList = new JSONArray();
        JSONArray mailAddressList = new JSONArray();
        
        String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");    
        
        // 서비스별 알람설정 처리
        List<AlertEmailVO> alertEmailList;
        List<AlertConditionMgmtVO> alertConditionList;
        
        try {
            String jsonString = this.getParamBase64DecodedString(req, "json_data", "");
            String mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");
            
            JSONObject paramJsonObj = new JSONObject();
            JSONParser jParser = new JSONParser(); 
            
            // 아래를 jParser 를 이용해서 String을 Object로 만들고 정보를 전달한다. 
            paramJsonObj = (JSONObject)jParser.parse(jsonString);
            mailAddressList = (JSONArray)jParser.parse(mailAddr);
            
            deviceId= Integer.parseInt((String)paramJsonObj.get("deviceId"));
            monModId = (String)paramJsonObj.get("monModId");
            monItemId = (String)paramJsonObj.get("monItemId");
            monItemName = (String)paramJsonObj.get("monItemName");
            analysisType = (String)paramJsonObj.get("analysisType");
            collectName = (String)paramJsonObj.get("collectName");
            moduleVersion = (String)paramJsonObj.get("moduleVersion");
            cautionCount = NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
            warningCount = NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
            if (paramJsonObj.containsKey("defChgWatchItemList")) {
                defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
            }
            if (paramJsonObj.containsKey("rawMonModParamList")) {
                rawMonModParamList = (JSONArray)paramJsonObj.get("rawMonModParamList");
            }
            if (paramJsonObj.containsKey("chgMonModParamList")) {
                chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
            }
            if (paramJsonObj.containsKey("siteObjectList")) {
                siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
            }
            if (paramJsonObj.containsKey("matchObjectList")) {
                matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
            }
                
            watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
            if (watchName==null || watchName.equals(""))
                watchName = monItemName; 
            
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);      
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg",req.getLocale()));
            return model;
        }

        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);                          
        
        // mail targets
        alertEmailList = getAlertEmailList(mailAddressList, nowDate);
        alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
        
        MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
        
        mpmVo.setAnalysisType(analysisType);
        mpmVo.setCollectDispName(monItemName);
        mpmVo.setCollectDispNameMod(watchName); 
        mpmVo.setCollectId(null);
        mpmVo.setDel("0");  
        mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
        mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
        mpmVo.setMonModId(monModId);
        mpmVo.setMonItemId(monItemId);
        mpmVo.setMonModParam(rawMonModParamList.toJSONString());
        mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
        mpmVo.setMonitoringId(null);
        mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
        mpmVo.setVersion(moduleVersion);
        mpmVo.setCautionCount(cautionCount);
        mpmVo.setWarningCount(warningCount);   
        mpmVo.setRegDate(nowDate);
        mpmVo.setModDate(nowDate);          
                    
        // 모니터링 정보 중복 조건 체크 
        if (collectMgmtService.isModuleExist(deviceId, mpmVo)) {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
            return model;
        }
        WmmMonitoringMgmtVO svcVo = new WmmMonitoringMgmtVO(dev.getMonitorInterval());
        svcVo.setCollectType("WMM");
        svcVo.setDeviceIp(dev.getDeviceIp());
        svcVo.setDeviceId(dev.getDeviceId());
        svcVo.setGroupId(dev.getGroupId());
        svcVo.setDeviceName(dev.getDeviceName());
        svcVo.setProtocol("WMI");
        svcVo.setMonitorInterval(dev.getMonitorInterval());
        svcVo.setCollectName(collectName);
        svcVo.setTarget("0");
        svcVo.setRegDate(nowDate);
        svcVo.setAlertConditionList(alertConditionList);
        
        String status = "s"; 
        String message =  "";               
        if( collectMgmtService.insertWmmMonitoring(svcVo) == 0 && svcVo.getCollectId()!=null) {
            mpmVo.setCollectId(svcVo.getCollectId());
            
            if( collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0 && collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0) {
                status = "s";
            }       
        }   
                         
        
        if (status.equals("s") == false) {
            message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg",req.getLocale());
            status = "f";
        } else {
            // 서비스 모니터링 등록 정보로 즉시 동기화 
            SyncManager.startSync();
            DeviceCache.getInstance().reloadAll();
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        
        model.put("status", status);
        model.put("message", message);
        
        return model;   
    }
    
    @RequestMapping("/col/wmmMonitoringUpdate.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = commonMonitoringUpdateNetStare("WMM", req, resp);
        if(((String)model.get("status")).equals("s"))
            SyncManager.startSync();
        return model;
    }
    
    @RequestMapping("/col/wmmMonitoringInfo.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        
        Integer collectId = this.getParamInteger(req, "collect_id", null);          
        
        MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);

        JSONObject jObject=getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), "WMM");
        if (jObject!=null) {
            model.put("watchItemInfo", jObject);
            model.put("collectNm", mpmVo.getCollectDispName());
            model.put("monItemId", mpmVo.getMonItemId());
            model.put("monModId", mpmVo.getMonModId());                        
            model.put("status", "s");
        } else {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist",req.getLocale()));
        } 
        return model;
    }    

    // wmm 모니터링 제거 (by collectid)
    @RequestMapping("/col/wmmMonitoringRemove.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        Integer collectId = this.getParamInteger(req, "collect_id", null);          
        
        String status = this.removeCollect(collectId, true);
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        
        return model;   
    }     
    
    
    //-------------------------------------------------- 이벤트 로그 모니터링(wmi)
    @RequestMapping("/col/wmiMonitoringInfo.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {

        Integer groupId = this.getParamInteger(req, "group_id", null);
        Integer deviceId = this.getParamInteger(req, "device_id", null);     
        Integer collectId = this.getParamInteger(req, "collect_id", null);
        Map<String, Object> model = new HashMap<String, Object>();  
        
        WmiEventLogMgmtVO m = collectMgmtService.selectWmiEventLogMonitoring(collectId);
        if (m!=null) {              
            model.put("domain", m.getDomain());
            model.put("user_id", m.getUserId());
            model.put("password", m.getUserPassword());
            model.put("max_count", m.getMaxCount());
            model.put("app_rexp", m.getAppRexp());
            model.put("filters", m.getFilters());
            model.put("exc_filters", m.getExcFilters());

            model.put("case_insensitive", m.getCaseInsensitive());
            model.put("exc_case_insensitive", m.getExcCaseInsensitive());
            model.put("app_rexp_case_insensitive", m.getAppRexpCaseInsensitive());
            model.put("app_rexp_filters", m.getAppRexpFilters());
        
            model.put("group_id", groupId);          
            model.put("device_id", deviceId);
            model.put("mon_action", m.getMonAction());
            model.put("status", "s");
        } else {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist",req.getLocale()));
        } 
        return model;
    }

    
    @RequestMapping("/col/wmiMonitoringSelect.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringSelect(HttpServletRequest req, HttpServletResponse resp) {
        
        String drawParam = req.getParameter("draw");
        int draw = Integer.valueOf(drawParam);
              
        String startParam = req.getParameter("start");
        int startNum = Integer.valueOf(startParam);

        String lengthParam = req.getParameter("length");
        int len = Integer.valueOf(lengthParam);
        Integer groupId = this.getParamInteger(req, "group_id", null);
        Integer deviceId = this.getParamInteger(req, "device_id", null);
        
        String subquery = "";
        if (groupId!=null)
            subquery += " and g.GROUP_ID = " + groupId + " ";
        if (deviceId!=null)
            subquery += " and c.DEVICE_ID = " + deviceId + " ";
        int totalCount = collectMgmtService.selectWmiEventLogMonitoringListCount("WEL", subquery);       
        
        List<WmiEventLogMgmtVO> logList = collectMgmtService.selectWmiEventLogMonitoringList(subquery, startNum, len);
        List<List> list = new ArrayList();

        // 1. 선택 페이지부터 row 개수만큼 데이터 생성 
        if (logList!=null)
        for (WmiEventLogMgmtVO m: logList) {

            List<String> item = new ArrayList<String>();
            item.add(m.getGroupName());
            item.add(m.getDeviceName());
            item.add(m.getCollectName());
            item.add(m.getDomain());
            item.add(m.getUserId());
            item.add(m.getUserPassword());
            item.add(m.getDeviceIp());
            item.add(m.getCollectId()+""); // collect_id
            item.add(m.getTarget());
            item.add(m.getRegDate());
            item.add(m.getDeviceId()+"");
            item.add(m.getAppRexpCaseInsensitive()+"");  
            list.add(item);
         } 
        
        // 2. sorting
        final int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
        final boolean isAsc = req.getParameter("order[0][dir]").equals("asc");
        
        Collections.sort(list, 
            new Comparator() {
                @SuppressWarnings("unchecked")
                public int compareByColumn(List o1, List o2) {
                   String v1 = String.valueOf(o1.get(columnIndex));
                   String v2 = String.valueOf(o2.get(columnIndex));
                   if(isAsc) // 오름차순
                       return v1.compareTo(v2);
                   else // 내림차순
                       return v2.compareTo(v1);
                }

                @Override
                public int compare(Object o, Object o1) {
                    return compareByColumn((List)o,(List)o1);
                }                       
             });
        
        List<DeviceMgmtVO> deviceList=new ArrayList<DeviceMgmtVO>(); 
        if ( groupId!=null)
            deviceList = groupDeviceMgmtService.selectDeviceList(groupId, 1000);
            
        Map<String, Object> model = new HashMap<String, Object>();   
        model.put("group_id", groupId);
        model.put("device_id", deviceId);
        model.put("deviceList", deviceList);
        model.put("pollingList", logList);
        model.put("draw", draw);
        model.put("recordsTotal", totalCount);
        model.put("recordsFiltered", totalCount);
        model.put("data", list);

        return model;           
    }

    @RequestMapping("/col/wmiMonitoringRegister.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         
        String domain = this.getBase64DecodedString((req.getParameter("domain")), "");
        String userId = this.getBase64DecodedString((req.getParameter("user_id")), "");
        String password = this.getBase64DecodedString((req.getParameter("password")), "");
        Integer maxCount = this.getParamInteger(req, "max_count", 1000);
        String appRexp = "";
        Integer monAction = this.getParamInteger(req, "mon_action", 1);
        Integer deviceId = this.getParamInteger(req, "device_id", null);
        String [] filters = req.getParameterValues("filters[]");
        if(filters != null) {
            for(int i = 0; i < filters.length; i++) {
                String filter = filters[i];             
                filters[i] = this.getBase64DecodedString(filter, "");
            }
        } else {
            filters = new String []{};
        }
        String [] excFilters = req.getParameterValues("excFilters[]");
        if(excFilters != null) {
            for(int i = 0; i < excFilters.length; i++) {
                String filter = excFilters[i];              
                excFilters[i] = this.getBase64DecodedString(filter, "");
            }
        } else {
            excFilters = new String []{};
        }
        Integer caseInsensitive = this.getParamInteger(req, "caseInsensitive", 0);
        Integer excCaseInsensitive = this.getParamInteger(req, "excCaseInsensitive", 0);
                
        Integer appRexpCaseInsensitive = this.getParamInteger(req, "appRexpCaseInsensitive", 0);        
        String [] appRexpFilters = req.getParameterValues("appRexpFilters[]");
        if(appRexpFilters != null) {
            // joined with "θ" as separator
            for(int i = 0; i < appRexpFilters.length; i++) {
                String filter = appRexpFilters[i];              
                if ( i==0 ) 
                    appRexp += this.getBase64DecodedString(filter, "");
                else
                    appRexp += "θ"+this.getBase64DecodedString(filter, "");
            }
        } else {
            appRexpFilters = new String []{};
        }
               
        // regex 유효성 검사 
        for(int i = 0; i < filters.length; i++) {
            if (checkRegex(filters[i]) == false) {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String[]{ filters[i]};
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);                
                model.put("message", message);
                model.put("status", "f");
                return model;                   
            }
        }
        for(int i = 0; i < excFilters.length; i++) {
            if (checkRegex(excFilters[i]) == false) {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String[]{ excFilters[i]};
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);                
                model.put("message", message);
                model.put("status", "f");
                return model;                   
            }
        }        
        for(int i = 0; i < appRexpFilters.length; i++) {
            if (checkRegex(appRexpFilters[i]) == false) {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String[]{ appRexpFilters[i]};
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);                
                model.put("message", message);
                model.put("status", "f");
                return model;                   
            }
        } 
        
        String status = "f"; 
        String message =  "";
        boolean isChanged=false; 

        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);     

        
        // 모니터링 정보 중복 조건 체크
        if (collectMgmtService.isExistCollect(dev.getDeviceId(), "WEL"))
        {
            message =  GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.duplicated", req.getLocale());
        }          
        else {
            String protocol = "WMI";
            String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
            String deviceIp = dev.getDeviceIp();
            String deviceName = dev.getDeviceName();    
            
            WmiEventLogMgmtVO vo = new WmiEventLogMgmtVO(dev.getMonitorInterval());
            vo.setCollectId(null);
            vo.setCollectType("WEL");
            vo.setCollectName("WMI");
            vo.setDeviceIp(deviceIp);
            vo.setDeviceId(deviceId);
            vo.setDeviceName(deviceName);  
            vo.setProtocol(protocol);
            vo.setMaxCount(maxCount);
            vo.setUserId(userId);
            vo.setUserPassword(password);
            vo.setDomain(domain);
            vo.setAppRexp(appRexp);
            vo.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
            
            vo.setFilters(Arrays.asList(filters));       
            vo.setExcFilters(Arrays.asList(excFilters));
            vo.setCaseInsensitive(caseInsensitive);
            vo.setExcCaseInsensitive(excCaseInsensitive);
            vo.setMonAction(monAction);
            vo.setRegDate(regDate);

            
             if (collectMgmtService.insertWmiEventLogPolling(vo)==0) {
             status = "s";
             isChanged=true;
             }else {
             message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg",req.getLocale());
             }       
        }            
        
        if (isChanged) {
            // 서비스 모니터링 등록 정보로 즉시 동기화 
            SyncManager.startSync();
            DeviceCache.getInstance().reloadAll();
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        
        model.put("message", message);
        model.put("status", status);
        
        return model;   
        
    }
    
}
