package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.vo.AclCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.VmwareMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.vmware.performance.VmwareGetCounters;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
public class CollectController extends BaseController {
  private Logger                       logger               = LogManager.getLogger(CollectController.class);

  private Map<String, Object> commonMonitoringRegisterNetStare(String reqCollectType, HttpServletRequest req, HttpServletResponse resp) throws IOException{
    Integer deviceId = null;
    int collectId = 0;
    String monModId = "";
    String monItemId = "";
    String monItemName = "";
    String collectName = "";
    String watchName = "";
    String analysisType = "";
    String moduleVersion = "";
    int cautionCount = 0;
    int warningCount = 0;
    JSONArray defChgWatchItemList = new JSONArray();
    JSONArray rawMonModParamList = new JSONArray();
    JSONArray chgMonModParamList = new JSONArray();
    JSONArray siteObjectList = new JSONArray();
    JSONArray matchObjectList = new JSONArray();
    JSONArray mailAddressList = new JSONArray();
    String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
    try{
      String jsonString = this.getParamBase64DecodedString(req, "json_data", "");
      String mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");
      JSONObject paramJsonObj = new JSONObject();

      JSONParser jParser = new JSONParser();
      paramJsonObj = (JSONObject) jParser.parse(jsonString);
      mailAddressList = (JSONArray) jParser.parse(mailAddr);

      deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
      monModId = (String) paramJsonObj.get("monModId");
      monItemId = (String) paramJsonObj.get("monItemId");
      monItemName = (String) paramJsonObj.get("monItemName");
      analysisType = (String) paramJsonObj.get("analysisType");
      collectName = (String) paramJsonObj.get("collectName");
      moduleVersion = (String) paramJsonObj.get("moduleVersion");
      cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
      warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

      if (reqCollectType.equals("MTC")
          || reqCollectType.equals("OFA")
          || reqCollectType.equals("ACL")
          || reqCollectType.equals("BOX")
          || reqCollectType.equals("GWA")
          || reqCollectType.equals("TAC")
          || reqCollectType.equals("CTO")){
        warningCount = 1;
        cautionCount = 1;
      }

      if (paramJsonObj.containsKey("defChgWatchItemList"))
        defChgWatchItemList = (JSONArray) paramJsonObj.get("defChgWatchItemList");

      if (paramJsonObj.containsKey("rawMonModParamList"))
        rawMonModParamList = (JSONArray) paramJsonObj.get("rawMonModParamList");

      if (paramJsonObj.containsKey("chgMonModParamList"))
        chgMonModParamList = (JSONArray) paramJsonObj.get("chgMonModParamList");

      if (paramJsonObj.containsKey("siteObjectList"))
        siteObjectList = (JSONArray) paramJsonObj.get("siteObjectList");

      if (paramJsonObj.containsKey("matchObjectList"))
        matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");


      watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
      if(watchName == null || watchName.equals("")){
        watchName = monItemName;
      }

    }catch(Exception e1){
      this.logger.error(e1.getMessage(), e1);
      Map<String, Object> model0 = new HashMap<String, Object>();
      model0.put("status", "f");
      model0.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
      return model0;
    }

    DeviceMgmtVO dev = this.groupDeviceMgmtService.selectDevice(deviceId);

    List<AlertEmailVO> alertEmailList = this.getAlertEmailList(mailAddressList, nowDate);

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


    /** 중복체크 **/
    if(CollectTypeConstants.isSettingTypeCollection(reqCollectType)
        || reqCollectType.equals("MTC")
        || reqCollectType.equals("ACL")
        || reqCollectType.equals("OFA")
        || reqCollectType.equals("BOX")
        || reqCollectType.equals("GWA")
        || reqCollectType.equals("TAC")
        || reqCollectType.equals("CTO")){
      if(this.collectMgmtService.isCollectDispNameExist(deviceId, reqCollectType, watchName)){
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", "f");
        model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));
        return model;
      }
    }else if(reqCollectType.equals("URL")
        || reqCollectType.equals("MTR")
        || reqCollectType.equals("ACW")
        || reqCollectType.equals("ARB")){

      if(this.collectMgmtService.isMonitoringDispNameExist(deviceId, reqCollectType, watchName)){
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", "f");
        model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));

        return model;
      }
    }else{
      if (this.collectMgmtService.isModuleExist(deviceId, mpmVo)) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", "f");
        model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
        return model;
      }
    }

    String status = "f";
    String message = "";

    if(reqCollectType.equals("URL")){
      /** NetStare Monitoring : URL **/
      // url_watch_type ETM 이면 analysis_type 1 사용
      String urlwatchType = this.getParamString(req, "url_watch_type", "");
      if(urlwatchType.equals("ETM")){
        analysisType = "1";
        mpmVo.setAnalysisType(analysisType);
      }
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);
      UrlMonitoringMgmtVO urlVo = new UrlMonitoringMgmtVO();
      urlVo.setCollectType(reqCollectType);
      urlVo.setDeviceIp(dev.getDeviceIp());
      urlVo.setDeviceId(dev.getDeviceId());
      urlVo.setGroupId(dev.getGroupId());
      urlVo.setDeviceName(dev.getDeviceName());
      urlVo.setProtocol("TCP");
      urlVo.setMonitorInterval(dev.getMonitorInterval());
      urlVo.setCollectName(collectName);
      urlVo.setTarget("0");
      urlVo.setRegDate(nowDate);
      urlVo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(urlVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("MTR")
        || reqCollectType.equals("MTC")
        || reqCollectType.equals("ARB")){

      /** NetStare Monitoring : MTR/MTC/ARB **/
      if(reqCollectType.equals("MTC")){
        collectName = watchName;
      }
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);

      MetricsMonitoringMgmtVO metricsVo = new MetricsMonitoringMgmtVO();
      metricsVo.setCollectType(reqCollectType);
      metricsVo.setDeviceIp(dev.getDeviceIp());
      metricsVo.setDeviceId(dev.getDeviceId());
      metricsVo.setGroupId(dev.getGroupId());
      metricsVo.setDeviceName(dev.getDeviceName());
      metricsVo.setProtocol("TCP");
      metricsVo.setMonitorInterval(dev.getMonitorInterval());  // 장비 Monitoring Interval 사용
      metricsVo.setCollectName(collectName);
      metricsVo.setTarget("0");
      metricsVo.setRegDate(nowDate);
      metricsVo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(metricsVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("OFA")
        ||reqCollectType.equals("GWA")
        ||reqCollectType.equals("BOX")
        ||reqCollectType.equals("TAC")
        ||reqCollectType.equals("CTO")){

      collectName = watchName;
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);

      MetricsMonitoringMgmtVO metricsVo = new MetricsMonitoringMgmtVO();
      metricsVo.setCollectType(reqCollectType);
      metricsVo.setDeviceIp(dev.getDeviceIp());
      metricsVo.setDeviceId(dev.getDeviceId());
      metricsVo.setGroupId(dev.getGroupId());
      metricsVo.setDeviceName(dev.getDeviceName());
      metricsVo.setProtocol("TCP");
      metricsVo.setMonitorInterval(dev.getMonitorInterval());
      metricsVo.setCollectName(collectName);
      metricsVo.setTarget("0");
      metricsVo.setRegDate(nowDate);
      metricsVo.setAlertConditionList(alertConditionList);
      // monitoring_interval: 2번째 MonParam 값(분)을 초로 변환
      JSONObject param = (JSONObject) chgMonModParamList.get(1);
      int monitorIntervalSec = (NumberUtils.toInt((String) param.get("mon_para_value"), 60) * 60);
      metricsVo.setMonitorInterval(monitorIntervalSec + "");

      collectId = this.collectMgmtService.insertCommonMonitoring(metricsVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }

    } else if(reqCollectType.equals("VMM")){
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);
      VmwareMonitoringMgmtVO vmVo = new VmwareMonitoringMgmtVO();
      vmVo.setCollectType(reqCollectType);
      vmVo.setDeviceIp(dev.getDeviceIp());
      vmVo.setDeviceId(dev.getDeviceId());
      vmVo.setGroupId(dev.getGroupId());
      vmVo.setDeviceName(dev.getDeviceName());
      vmVo.setProtocol("TCP");
      vmVo.setMonitorInterval(dev.getMonitorInterval());  // 장비 Monitoring Interval 사용
      vmVo.setCollectName(collectName);
      vmVo.setTarget("0");
      vmVo.setRegDate(nowDate);
      vmVo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(vmVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("ACW")){
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);

      AcwCloudWatchVO vo = new AcwCloudWatchVO();
      vo.setCollectType(reqCollectType);
      vo.setDeviceIp(dev.getDeviceIp());
      vo.setDeviceId(dev.getDeviceId());
      vo.setGroupId(dev.getGroupId());
      vo.setDeviceName(dev.getDeviceName());
      vo.setProtocol("CLI");                              // Client로 수집
      vo.setMonitorInterval(dev.getMonitorInterval());    // 장비 Monitoring Interval 사용
      vo.setCollectName(collectName);
      vo.setTarget("0");
      vo.setRegDate(nowDate);
      vo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(vo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("ACL")){
      collectName = watchName;
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);
      AclCloudWatchVO vo = new AclCloudWatchVO();
      vo.setCollectType(reqCollectType);
      vo.setDeviceIp(dev.getDeviceIp());
      vo.setDeviceId(dev.getDeviceId());
      vo.setGroupId(dev.getGroupId());
      vo.setDeviceName(dev.getDeviceName());
      vo.setProtocol("CLI");                              // Client로 수집
      vo.setMonitorInterval(dev.getMonitorInterval());
      vo.setCollectName(collectName);
      vo.setTarget("0");
      vo.setRegDate(nowDate);
      vo.setAlertConditionList(alertConditionList);

      // monitoring_interval: 5번째 MonParam 값(분)을 초로 변환
      JSONObject param = (JSONObject) chgMonModParamList.get(4);
      int monitorIntervalSec = (NumberUtils.toInt((String) param.get("mon_para_value"), 60) * 60);
      vo.setMonitorInterval(monitorIntervalSec + "");

      collectId = this.collectMgmtService.insertCommonMonitoring(vo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    }

    if(!status.equals("s")){
      message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
      status = "f";
    }
    Map<String, Object> model = new HashMap<String, Object>();
    model.put("status", status);
    model.put("message", message);
    model.put("collectId", collectId);
    return model;
  }

  /**
   * 수집항목 등록(입력) 정보
   */
  @RequestMapping("/col/vmwareMonitoringInfo.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
    return this.commonMonitoringInfo("VMM", req, resp);
  }

  /**
   * 수집항목 등록
   */
  @RequestMapping("/col/vmwareMonitoringRegister.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (!LicenseManager.isProLicense()) {
      Map<String, Object> model = new HashMap<String, Object>();
      model.put("status", "f");
      model.put("message", super.getMessages("lsc.title.port.require_pro_license", req.getLocale()).substring(1));
      return model;
    } else {
      Map<String, Object> model = new HashMap<String, Object>();
      model = this.vmwareMonitoringRegisterNetStare(req, resp);
      if(((String) model.get("status")).equals("s")){
        SyncManager.startSync();
        DeviceCache.getInstance().loadCollectList();
      }
      return model;
    }
  }

  /**
   * VMware 수집항목 등록
   */
  private Map<String, Object> vmwareMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    return this.commonMonitoringRegisterNetStare("VMM", req, resp);
  }

  /**
   * 수집항목 업데이트
   */
  @RequestMapping("/col/vmwareMonitoringUpdate.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Map<String, Object> model = new HashMap<String, Object>();
    model = this.vmwareMonitoringUpdateNetStare(req, resp);
    return model;
  }
  private Map<String, Object> vmwareMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    return this.commonMonitoringUpdateNetStare("VMM", req, resp);
  }

  /**
   * 수집항목 삭제
   */
  @RequestMapping("/col/vmwareMonitoringRemove.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Integer collectId = this.getParamInteger(req, "collect_id", null);
    String status = this.removeCollect(collectId, true);

    Map<String, Object> model = new HashMap<String, Object>();
    model.put("status", status);
    return model;
  }


  @RequestMapping(value = "/col/getVmmCountList.do")
  public @ResponseBody Map<String, Object> getVmmCountList(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Map<String, Object> model = new HashMap<String, Object>();

    String serverName = req.getParameter("ipAddress");
    String hostName = req.getParameter("vmHostName");
    String userName = req.getParameter("userName");
    String password = req.getParameter("userPW");
    Locale locale = req.getLocale();

    String status = "f";
    String message = "";

    try {
      List<String> counterNameList = Lists.newArrayList();

      try {
        VmwareGetCounters vmwareGetCounters = new VmwareGetCounters(serverName, hostName, userName, password);
        counterNameList = vmwareGetCounters.getCounternameList();
        status = "s";
      } catch (Exception e) {
        status = "f";
        message = e.getMessage();
        this.logger.error(e.getMessage(), e);
      }

      status = "s";
      model.put("vmmCountList", counterNameList);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    }
    model.put("status", status);
    model.put("message", message);
    return model;
  }

}
