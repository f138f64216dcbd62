package com.selnolia.lsc.web.col;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.url.service.UrlContMgmtService;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.server.mqtt.MqttServerManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController {
	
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
		
		List<AlertEmailVO> alertEmailList;
	}
	
	
	
	private UrlContMgmtService urlContMgmtService = new UrlContMgmtService(); 
	
	// ,====================================
	// | UrlMonitoring
	// '====================================
	
	@RequestMapping(value = "/col/urlMonitoringInfo.do")
	public @ResponseBody Map<String, Object> urlMonitoringInfo(HttpServletRequest req, HttpServletResponse resp)
	{
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		model = commonMonitoringInfo("URL", req, resp);		
	
		// content info 획득
		int collectId = (int)model.get("collectId");
		
		Map<String, Object> originalContents = urlContMgmtService.selectOriginalContent(collectId);
		
		if(originalContents != null) {
			model.put("paramOriginal", originalContents.get("url_content"));
		}
		
		return model;
	}
	
	@RequestMapping(value = "/col/urlMonitoringRegister.do")
	public @ResponseBody Map<String, Object> urlMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{		
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");		

		if(ModuleVersionCheck.isUnsetVersion(moduleVersion))
			model = urlMonitoringRegisterNetStare(req, resp);
		else
			model = urlMonitoringRegisterNetStare(req, resp);
		
		if(((String)model.get("status")).equals("s")) {
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;
	}
	
	private Map<String, Object> urlMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		
		model = commonMonitoringRegisterNetStare("URL", req, resp);		
		
		// URL original 저장
		String urlwatchType = getParamString(req, "url_watch_type", "");
		if(((String)model.get("status")).equals("s") && urlwatchType.equals("ORG")) {
		
			String paramOriginal = getParamBase64DecodedString(req, "param_original", "").trim();
			
			int collectId = (int)model.get("collectId");
			
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("collectId", collectId);			
			param.put("urlContent", paramOriginal);
			param.put("urlContentSize", paramOriginal.length());
			param.put("urlHeader", "");
			param.put("urlHeaderSize", 0);
			param.put("originalFlg", 1);	
			
			urlContMgmtService.insertContentData(param);
		}		
		
		return model;
	}
	
	
	@RequestMapping(value = "/col/urlMonitoringUpdate.do")
	public @ResponseBody Map<String, Object> urlMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		
		Map<String, Object> model = new HashMap<String, Object>();		
		model = urlMonitoringUpdateNetStare(req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
		}
		
		return model;
	}
	
	private Map<String, Object> urlMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model = commonMonitoringUpdateNetStare("URL", req, resp);
		
		// URL original 저장
		String urlwatchType = getParamString(req, "url_watch_type", "");
		String saveGeneration = getParamString(req, "saveGeneration", "");
		
		if(((String)model.get("status")).equals("s")) {
		
			String paramOriginal = getParamBase64DecodedString(req, "param_original", "").trim();
		
			int collectId = (int)model.get("collectId");

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("collectId", collectId);			
			param.put("urlContent", paramOriginal);
			param.put("urlContentSize", paramOriginal.length());
			param.put("urlHeader", "");
			param.put("urlHeaderSize", 0);
			param.put("originalFlg", "1");	
			param.put("saveGeneration", saveGeneration);
			
			int rtn = urlContMgmtService.deleteUrlContentDataByGeneration(param);			
			rtn = urlContMgmtService.deleteUrlContentData(param);
			
			if(urlwatchType.equals("ORG"))
				rtn = urlContMgmtService.insertContentData(param);			
		}
		
		return model;
	}	
	
	private String urlMonitoringRemove(Integer collectId, java.util.Locale locale, boolean flush) throws IOException
	{	
		// Collect ID로 monitoringInfo 삭제
		if(collectMgmtService.removeCollectMonitoringParam(collectId)==0)
		{
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("collectId", collectId);
			// collect ID에 따른 url Contents 삭제
			urlContMgmtService.deleteUrlContentData(param);
			return removeCollect(collectId,flush);
		} 
		else 
		{
			return "f";
		}
	}
	


	// ,====================================
	// | MqttMonitoring
	// '====================================

	@RequestMapping(value = "/col/mqttMonitoringInfo.do")
	public @ResponseBody Map<String, Object>  mqttMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {		
	
		Integer groupId = getParamInteger(req, "group_id", null);
		Integer deviceId = getParamInteger(req, "device_id", null);
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		MqttMgmtVO m = collectMgmtService.selectMqttCollection(collectId);
		if (m != null) {
			model.put("mqtt_collect_name", m.getCollectName());
			model.put("mqtt_topic", m.getMqttTopic());
			model.put("user_id", m.getUserId());
			model.put("password", m.getUserPassword());
			model.put("app_rexp", m.getAppRexp());
			model.put("group_id", groupId);
			model.put("device_id", deviceId);
			model.put("status", "s");
			
			// get mail list
			List<AlertEmailVO> alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
			JSONArray mailAddrList = new JSONArray();
			JSONObject obj;
			if (alertEmailList != null) {
				for (AlertEmailVO vo : alertEmailList) {
					obj = new JSONObject();
					obj.put("alert_email_id", vo.getAlertEmailId());
					obj.put("mail_use",		vo.getMailUse());
					obj.put("mail_address",	vo.getMailAddress());
					mailAddrList.add(obj);
				}
				model.put("mailAddrList", mailAddrList);
			}
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}
		
		return model;		
	}

	@RequestMapping(value = "/col/mqttMonitoringRegister.do")
	public @ResponseBody Map<String, Object>  mqttMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String mqttCollectName = getParamBase64DecodedString(req, "mqtt_collect_name", "");
		String mqttTopic = getParamBase64DecodedString(req, "mqtt_topic", "");
		String userId = req.getParameter("user_id");
		String password = req.getParameter("password");
		String appRexp = getParamBase64DecodedString(req, "app_rexp", "");

		Integer deviceId = getParamInteger(req, "device_id", null);		
		String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
		
		mqttTopic = mqttTopic.trim();
		
		String status = "f";
	    String message = "";
		
		boolean isChanged = false;
		
		//device 기본 정보 획득
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);		
			
		String protocol="MQTT";			
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");			
		String deviceIp = dev.getDeviceIp();
		String deviceName = dev.getDeviceName();
			
		MqttMgmtVO vo = new MqttMgmtVO();
		vo.setCollectId(null);
		vo.setCollectType("MQT");
		vo.setCollectName(mqttCollectName);
		vo.setDeviceIp(deviceIp);
		vo.setDeviceId(deviceId);
		vo.setDeviceName(deviceName);
		vo.setProtocol(protocol);
		vo.setPort(1883);
		vo.setMqttTopic(mqttTopic);	
		vo.setUserId(userId);
		vo.setUserPassword(password);
		vo.setAppRexp(appRexp);
		vo.setRegDate(regDate);	
			
		JSONParser jParser = new JSONParser();
		JSONArray mailAddressList = new JSONArray();
		try {
			mailAddressList = (JSONArray) jParser.parse(mailAddr);
		} catch (ParseException e1) {
			//no operation
		}
		final String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);
		
		if (collectMgmtService.insertMqttCollection(vo) == 0) {
			if (collectMgmtService.insertCollectAlertEmail(vo.getCollectId(), alertEmailList) == 0) {
				status = "s";
				isChanged = true;
				MqttServerManager.getInstance().addSubscriber(vo);
			}
		} else {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			
		}
		
		if(isChanged) {
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("message", message);
		model.put("status", status);
		return model;		
	}
		
	@RequestMapping(value = "/col/mqttMonitoringUpdate.do")
	public @ResponseBody Map<String,Object> mqttMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Integer collectId = getParamInteger(req, "collect_id", null);
		String mqttCollectName = getParamBase64DecodedString(req, "mqtt_collect_name", "");
		String mqttTopic = getParamBase64DecodedString(req, "mqtt_topic", "");
		String userId = req.getParameter("user_id");
		String password = req.getParameter("password");
		String appRexp = getParamBase64DecodedString(req, "app_rexp", "");		
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
		
		mqttTopic = mqttTopic.trim();
		
		MqttMgmtVO voPrev = collectMgmtService.selectMqttCollection(collectId);
		MqttMgmtVO voNew = new MqttMgmtVO();
		
		voNew.setCollectId(collectId);
		voNew.setCollectType("MQT");		
		voNew.setDeviceId(voPrev.getDeviceId());
		voNew.setDeviceIp(voPrev.getDeviceIp());
		voNew.setDeviceName(voPrev.getDeviceName());
		voNew.setProtocol(voPrev.getProtocol());
		voNew.setCollectName(mqttCollectName);
		voNew.setMonitorInterval(voPrev.getMonitorInterval());
		voNew.setMqttTopic(mqttTopic);	
		voNew.setUserId(userId);
		voNew.setUserPassword(password);
		voNew.setAppRexp(appRexp);
		voNew.setRegDate(regDate);
		voNew.setModDate(regDate);
		
		String status = "s";		
		String message = "";
		
		JSONParser jParser = new JSONParser();
		JSONArray mailAddressList = new JSONArray();
		try {
			mailAddressList = (JSONArray) jParser.parse(mailAddr);
		}
		catch (ParseException e1) {
			//Nothing to do
		}
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, regDate);
		
		if (status.equals("s")) {
			if (collectMgmtService.updateMqttCollection(voNew) == 0) {
				collectMgmtService.updateCollectAlertEmail(collectId, alertEmailList);
				status = "s";
				MqttServerManager.getInstance().updateSubscriber(voNew);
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
	
	protected String mqttMonitoringRemove(Integer collectId, java.util.Locale locale, boolean flush) throws IOException
	{
		String status = removeCollect(collectId, flush);
		
		MqttMgmtVO mqtt = collectMgmtService.selectMqttCollection(collectId);
		if (collectMgmtService.removeMqttMonitoring(collectId) == 0) {
			status = "s";
			MqttServerManager.getInstance().deleteSubscriber(mqtt);
		} else {
			status = "f";
			logger.error(GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale));
		}
		
		return status;
	}	

	// ,====================================
	// |	CloudWatch Log Monitoring
	// '====================================	
	

	@RequestMapping(value = "/col/aclCloudWatchLogInfo.do")
	public @ResponseBody Map<String, Object>  aclCloudWatchLogInfo(HttpServletRequest req, HttpServletResponse resp) {		
	
		Map<String, Object> model = new HashMap<String, Object>();
		String colType = "ACL";
			
		Integer collectId = getParamInteger(req, "collect_id", null);
			
		// collectMgmt vo 가져오기			
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId,mpmVo, req.getLocale(),colType);
	
		if(jObject != null) {
				
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());
			model.put("collectId", collectId);
				
			// mon mod info 획득
			String deviceId = groupDeviceMgmtService.selectDeviceIdByCollectId(collectId+"");
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.valueOf(deviceId));
			JSONObject watchItemList = getSupportBaseWatchItem(dev, dev.getDeviceId(), colType, mpmVo.getMonItemId(),req.getLocale());
			
			if(watchItemList != null) {			
				model.put("monModParamList", watchItemList.get("monModParamList"));
				model.put("monAnaParamList", watchItemList.get("monAnaParamList"));
				model.put("rawMonModParamList", watchItemList.get("rawMonModParamList"));
			}
			
			model.put("status", "s");
				 
	   } else {			    	
		   model.put("status", "f");
		   model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));			    	
	   }	
		
		return model;				
	}
	
	@RequestMapping(value = "/col/aclCloudWatchLogRegister.do")
	public @ResponseBody Map<String, Object> aclCloudWatchLogRegister(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model = commonMonitoringRegisterNetStare("ACL", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;			
	}
	
	@RequestMapping(value = "/col/aclCloudWatchLogUpdate.do")
	public @ResponseBody Map<String,Object> aclCloudWatchLogUpdate(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();		
		model = commonMonitoringUpdateNetStare("ACL", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
		}		
		return model;	
	}
	
	// ,====================================
	// |	AWS CloudWatch Monitoring 
	// '====================================
	
	
	
	
	@RequestMapping(value = "/col/awsCloudWatchInfo.do")
	public @ResponseBody Map<String, Object> awsCloudWatchInfo(HttpServletRequest req, HttpServletResponse resp) {		
	
		Map<String, Object> model = new HashMap<String, Object>();
		String colType = "ACW";
			
		Integer collectId = getParamInteger(req, "collect_id", null);
			
		// collectMgmt vo 가져오기			
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId,mpmVo, req.getLocale(),colType);
	
		if(jObject != null) {
			
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());
			model.put("collectId", collectId);
			
			// mon mod info 획득
			String deviceId = groupDeviceMgmtService.selectDeviceIdByCollectId(collectId+"");
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.valueOf(deviceId));
			JSONObject watchItemList = getSupportBaseWatchItem(dev,dev.getDeviceId(), colType, mpmVo.getMonItemId(),req.getLocale());
			
			if(watchItemList != null) {			
				model.put("monModParamList", watchItemList.get("monModParamList"));
				model.put("monAnaParamList", watchItemList.get("monAnaParamList"));
				model.put("rawMonModParamList", watchItemList.get("rawMonModParamList"));
			}
			
			model.put("status", "s");
			 
		} else {			    	
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));			    	
		}	
		
		return model;				
	}	
	

	@RequestMapping(value = "/col/awsCloudWatchRegister.do")
	public @ResponseBody Map<String, Object> awsCloudWatchRegister(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model = commonMonitoringRegisterNetStare("ACW", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;			
	}
	
	@RequestMapping(value = "/col/awsCloudWatchUpdate.do")
	public @ResponseBody Map<String,Object> awsCloudWatchUpdate(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();		
		model = commonMonitoringUpdateNetStare("ACW", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
		}	
		
		return model;
	}

	// ,====================================
	// | Plugin Collection
	// '====================================

	@RequestMapping(value = "/col/pluginCollectionInfo.do")
	public @ResponseBody Map<String, Object> pluginCollectionInfo(HttpServletRequest req, HttpServletResponse resp) {

		Map<String, Object> model = new HashMap<String, Object>();
		Integer collectId = getParamInteger(req, "collect_id", null);

		PluginCollectionOptVO vo = collectMgmtService.selectCollectPluginOptByCollectId(collectId);
		if (vo == null) {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
			return model;
		}

		// 1) alert condition list
		final List<AlertConditionMgmtVO> alertConditionList = collectMgmtService.selectAlertConditionList(collectId);
		final JSONArray matchObjectList = buildMatchObjectList(alertConditionList);
		
		// 2) collect alert email list
		List<AlertEmailVO> alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
		JSONArray mailAddrList = buildMailAddrList(alertEmailList);

		// 3) exec interval (sec → min)
		int execIntervalMinutes = vo.getExecIntervalSec() / 60;

		model.put("status", "s");
		model.put("collectId", collectId);
		model.put("collectNm", vo.getCollectDispName());

		// plugin info
		model.put("pluginId", vo.getPluginId());
		model.put("pluginVersion", vo.getPluginVersion());
		model.put("pluginConfig", vo.getPluginConfig());

		// Proxy info
		model.put("proxyHost", vo.getProxyHost());
		model.put("proxyPort", vo.getProxyPort());
		model.put("proxyUser", vo.getProxyUser());
		model.put("proxyPassword", vo.getProxyPassword());

		// schedule
		model.put("execIntervalMinutes", "" + execIntervalMinutes);
		model.put("timezone", vo.getTimezoneOffset());

		// monitor options
		model.put("monAction", vo.getMonAction());
		model.put("timeout", vo.getTimeout());

		// alert info
		model.put("matchObjectList", matchObjectList);
		model.put("mailAddrList", mailAddrList);

		return model;
	}

	@RequestMapping(value = "/col/pluginCollectionRegister.do")
	public @ResponseBody Map<String, Object> pluginCollectionRegister(javax.servlet.http.HttpServletRequest req
			, javax.servlet.http.HttpServletResponse resp) throws IOException {
		Map<String, Object> model = pluginCollectionRegisterProcess(req, resp);

		// 성공한 경우	
		if (((String) model.get("status")).equals("s")) {
			// cache info update	
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}

		return model;
	}

	@RequestMapping(value = "/col/pluginCollectionUpdate.do")
	public @ResponseBody Map<String, Object> pluginCollectionUpdate(javax.servlet.http.HttpServletRequest req
			, javax.servlet.http.HttpServletResponse resp) throws IOException {
		Map<String, Object> model = pluginCollectionUpdateProcess(req, resp);

		if (((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}
		return model;
	}

}
