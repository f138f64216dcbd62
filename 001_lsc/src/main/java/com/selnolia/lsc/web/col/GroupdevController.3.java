package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GroupdevController extends BaseController {		
	
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	
	
	@RequestMapping(value = "/col/monitoringServiceForceRegister.do")
	public @ResponseBody Map<String, Object> monitoringServiceForceRegister(HttpServletRequest req, HttpServletResponse resp){				
		Map<String, Object> model = new HashMap<String, Object>();
		
		Integer deviceId = getParamInteger(req, "device_id", null);
		String deviceName = getParamString(req, "device_name", "");
		String community = req.getParameter("community");
		String snmpVersion = getParamString(req, "snmp_version", "1");
		String snmpUserid = getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel = getParamString(req, "snmp_level", "1");			
		String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");
		int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
		String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");
		String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));
		
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		renameDevice(dev, deviceName);
		dev.setDeviceName(deviceName);
		dev.setCommunity(community);
		dev.setSnmpVersion(snmpVersion);
		dev.setSnmpUserId(snmpUserid);
		dev.setSnmpSecurityLevel(snmpSecurityLevel);
		dev.setSnmpAuthProtocol(snmpAuthProtocol);
		dev.setSnmpAuthPassword(snmpAuthPassword);
		dev.setSnmpPrivProtocol(snmpPrivProtocol);
		dev.setSnmpPrivPassword(snmpPrivPassword);
		dev.setSnmpContextname(snmpContextname);
		dev.setSnmpEngineid(snmpEngineid);
		dev.setWatchLogKeepDay(watchLogKeepDay);
		dev.setCollLogKeepDay(collLogKeepDay);
		dev.setCollLogKeepUnit(collLogKeepUnit);
		dev.setCollLogKeepCond(collLogKeepCond);		
		dev.setMonitorInterval(monitorInterval);
		
		String message = "";
		String status = "s";
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		JSONArray array = MonParamJson.parseArray(getParamBase64DecodedString(req, "watchData", ""));
		for (int i = 0 ; i < array.size() ; i++){
			JSONObject json = (JSONObject) array.get(i);
			
			SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
			svcVo.setCommunity(dev.getCommunity());
			svcVo.setSnmpLevel(dev.getSnmpSecurityLevel() + "");
			svcVo.setSnmpVersion(dev.getSnmpVersion() + "");
			svcVo.setSnmpUserId(dev.getSnmpUserId());
			svcVo.setpAuthProtocol(dev.getSnmpAuthProtocol() + "");
			svcVo.setpAuthPassword(dev.getSnmpAuthPassword());
			svcVo.setSnmpPrivProtocol(dev.getSnmpPrivProtocol() + "");
			svcVo.setSnmpPrivPassword(dev.getSnmpPrivPassword());
			svcVo.setSnmpContextname(dev.getSnmpContextname());
			svcVo.setSnmpEngined(dev.getSnmpEngineid());
			svcVo.setMonitorInterval(dev.getMonitorInterval());
			svcVo.setCollectName((String)json.get("collectName"));
			
			MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();			
			mpmVo.setAnalysisType((String) json.get("analysisType"));
			mpmVo.setCollectDispName((String) json.get("monItemName"));
			mpmVo.setCollectDispNameMod((String) json.get("monItemName"));
			mpmVo.setCollectId(null);
			mpmVo.setDel("0"); // 삭제 플래그
			mpmVo.setIpAddress((String) json.get("ipAddress"));
			mpmVo.setMonAction("1"); // 모니터링 액션
			mpmVo.setMonModId((String) json.get("monModId"));
			mpmVo.setMonItemId((String) json.get("monItemId"));
			mpmVo.setMonModParam((String)json.get("rawMonModParamList")); // real monitoring param . collect_monitoring_param에 저장될 값
			mpmVo.setMonItemParam((String)json.get("chgMonModParam")); // real monitoring param . collect_monitoring_param에 저장될 값
			mpmVo.setMonitoringId(null);
			mpmVo.setTimeout((String) json.get("timeout"));
			mpmVo.setVersion("1.0.0");
			mpmVo.setCautionCount(1);
			mpmVo.setWarningCount(3);
			mpmVo.setRegDate(nowDate);
			mpmVo.setModDate(nowDate);
			
			if(!collectMgmtService.isModuleExist(deviceId, mpmVo)) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				
				if(!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertConditionList)) {
					message = "snmp monitor registering failed";
					status = "f";
				}
			}
		}
		DeviceCache.getInstance().loadCollectList();
		
		model.put("message", message);
		model.put("status", status);
		
		return model;
	}	
	
	private boolean registerSnmpMonitoringService(DeviceMgmtVO vo, 
			MonitoringParamMgmtVO mpmVo, SnmpMonitoringMgmtVO svcVo, List<AlertConditionMgmtVO> alertConditionList){
		
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		Integer groupId = vo.getGroupId();
		Integer deviceId = vo.getDeviceId();		
		String protocol = "UDP";
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String deviceIp = groupDeviceMgmtService.selectDevice(deviceId).getDeviceIp();
		
		svcVo.setGroupId(groupId);
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(deviceIp);
		svcVo.setDeviceId(deviceId);
		svcVo.setDeviceName(groupDeviceMgmtService.selectDevice(deviceId).getDeviceName());
		svcVo.setSysObjectId(vo.getSysObjectId());
		svcVo.setProtocol(protocol);
		svcVo.setOid("");
		svcVo.setOidOptValue("");
		svcVo.setModDate(regDate);
		svcVo.setRegDate(regDate);
		svcVo.setAlertConditionList(alertConditionList);
		
		if(collectMgmtService.insertSnmpMonitoring(svcVo) == 0) {
			if(svcVo.getCollectId() != null) {				
				mpmVo.setCollectId(svcVo.getCollectId());
				if(collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0) {
					if(collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0){
						
						return true;
					}
				}				
			}
		}
		
		return false;
	}
	
	private boolean registerSnmpMonitoringService(DeviceMgmtVO dev, String collectName, String community, String oid, String oidOpt, List<AlertConditionMgmtVO> alertConditionList){
		Integer collectId = collectMgmtService.selectExistSnmpCollectId(dev.getDeviceId(), oid, oidOpt);
		
		if (collectId != null) {
			return true;			
		}
		
		Integer groupId = dev.getGroupId();
		Integer deviceId = dev.getDeviceId();
		String protocol = "UDP";
		String reg_date = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String deviceIp = groupDeviceMgmtService.selectDevice(deviceId).getDeviceIp();
		SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
		
		svcVo.setGroupId(groupId);
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(deviceIp);
		svcVo.setDeviceId(deviceId);		
		svcVo.setDeviceName(groupDeviceMgmtService.selectDevice(deviceId).getDeviceName());
		svcVo.setSysObjectId(dev.getSysObjectId());
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setProtocol(protocol);
		svcVo.setTarget(oidOpt);
		svcVo.setCollectName(collectName);
		svcVo.setCommunity(community);
		svcVo.setOid(oid);
		svcVo.setOidOptValue(oidOpt);
		svcVo.setRegDate(reg_date);
		svcVo.setAlertConditionList(alertConditionList);

		if (collectMgmtService.insertSnmpMonitoring(svcVo) == 0) {	
			return true;
		}
		
		return false;
	}
	
	private boolean registerPingMonitorService(DeviceMgmtVO dev, MonitoringParamMgmtVO mpmVo, String collectName) {
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());			
		pVo.setCollectType("PNG");
		pVo.setGroupId(dev.getGroupId());
		pVo.setDeviceId(dev.getDeviceId());
		pVo.setDeviceName(dev.getDeviceName());
		pVo.setDeviceIp(dev.getDeviceIp());
		pVo.setMonitorInterval(dev.getMonitorInterval());
		pVo.setCollectName(collectName);
		pVo.setModDate(nowDate);
		pVo.setRegDate(nowDate);
		pVo.setAlertConditionList(alertConditionList);
		
		if(dev.getPing().equalsIgnoreCase("1")) {
			pVo.setDeleted(false);
		} else {
			pVo.setDeleted(true);
		}
		
		if(collectMgmtService.insertPingMonitoring(pVo) == 0) {
			if(pVo.getCollectId() != null) {
				mpmVo.setCollectId(pVo.getCollectId());
				if(collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0) {
					if(collectMgmtService.insertCollectAlertEmail(pVo.getCollectId(), alertEmailList) == 0) {						
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	

	private void registerPingMonitorService(DeviceMgmtVO dev, Locale locale) {
		
		String extCond = " and collect_name ='run' ";
		if (!collectMgmtService.isExistCollect(dev.getDeviceId(), "PNG", extCond)) {
			PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());
			pVo.setCollectType("PNG");
			pVo.setGroupId(dev.getGroupId());
			pVo.setDeviceId(dev.getDeviceId());
			pVo.setDeviceName(dev.getDeviceName());
			pVo.setDeviceIp(dev.getDeviceIp());
			pVo.setMonitorInterval(dev.getMonitorInterval());
			pVo.setCollectName("run");
			pVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			pVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			if(dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);
			
			collectMgmtService.insertPingMonitoring(pVo);
		}
		
		extCond = " and collect_name ='ttl' ";
		if (!collectMgmtService.isExistCollect(dev.getDeviceId(), "PNG", extCond)) {
			PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());
			pVo.setCollectType("PNG");
			pVo.setGroupId(dev.getGroupId());
			pVo.setDeviceId(dev.getDeviceId());
			pVo.setDeviceName(dev.getDeviceName());
			pVo.setDeviceIp(dev.getDeviceIp());
			pVo.setMonitorInterval(dev.getMonitorInterval());
			pVo.setCollectName("ttl");
			pVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			pVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			if(dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);
			
			collectMgmtService.insertPingMonitoring(pVo);
		}
	}	
	
	private boolean registerPortMonitorService(DeviceMgmtVO vo, List<String> openPortList) {
		
		if(openPortList.size() == 0) {
			
			return true;
		}
				
		boolean result = false;
		for(String port : openPortList) {
			result = registerPortMonitorService(vo, port);
			if(result == false){
				break;
			}
		}
		
		return result;
	}

	private boolean registerPortMonitorService(DeviceMgmtVO dev, String port) {
		
		String extCond = new StringBuilder(" and TARGET = '").append(port).append("' ").toString();
		if (collectMgmtService.isExistCollect(dev.getDeviceId(), "PMT", extCond)) {
			
			return true;
		}
				
		PortMonitoringMgmtVO svcVo = new PortMonitoringMgmtVO(dev.getMonitorInterval());
		svcVo.setCollectType("PMT");
		svcVo.setDeviceIp(dev.getDeviceIp());
		svcVo.setDeviceId(dev.getDeviceId());
		svcVo.setGroupId(dev.getGroupId());
		svcVo.setDeviceName(dev.getDeviceName());
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setProtocol("TCP");
		svcVo.setCollectName("port");
		svcVo.setTarget(port);
		svcVo.setRegDate(dev.getRegDate());
		
		if(collectMgmtService.insertPortMonitoring(svcVo) == 0) {
			
			return true;
		}
		
		return false;
	}
	
	@RequestMapping(value = "/col/deviceUpdate.do")
	public @ResponseBody Map<String, Object> deviceUpdate(HttpServletRequest req, HttpServletResponse resp){
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";

		Integer deviceId = getParamInteger(req, "device_id", null);		
		String deviceName = getParamString(req, "device_name", "");
		String deviceIp = getParamString(req, "device_ip", "");
		String timeZone = getParamString(req, "time_zone", "");
		String icon = getParamString(req, "icon", "");
		String community = req.getParameter("community");
		String snmpVersion = getParamString(req, "snmp_version", "1");
		String snmpUserid = getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel = getParamString(req, "snmp_level", "1");			
		String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");
		int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
		String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");		
		String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));
		String skipTimeList = getParamString(req, "skip_time_list", "");
		
		if(community == null || community.isEmpty() == true)
			community = "public";

		DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);		
		upsertSkipTimeList(deviceId, skipTimeList);
		renameDevice(vo, deviceName);
		
		/* DeviceIp 변경 됨을 판단하기 위해 vo의 값을 설정해주기전에 변경 플레그 설정 */
		boolean deviceIpChanged = false;
		boolean communityChanged = false;
		String prevDeviceIp = vo.getDeviceIp();
		String prevCommunity = vo.getCommunity();
		
		if(!deviceIp.equals(prevDeviceIp))
			deviceIpChanged = true;
		
		if(!prevCommunity.equals(community))
			communityChanged = true;

		vo.setCommunity(community);
		vo.setDeviceIp(deviceIp);
		vo.setDeviceName(deviceName);
		vo.setTimezone(timeZone);
		vo.setIcon(icon);

		vo.setSnmpVersion(snmpVersion);
		vo.setSnmpUserId(snmpUserid);
		vo.setSnmpSecurityLevel(snmpSecurityLevel);
		vo.setSnmpAuthProtocol(snmpAuthProtocol);
		vo.setSnmpAuthPassword(snmpAuthPassword);
		vo.setSnmpPrivProtocol(snmpPrivProtocol);
		vo.setSnmpPrivPassword(snmpPrivPassword);
		vo.setSnmpContextname(snmpContextname);
		vo.setSnmpEngineid(snmpEngineid);
		vo.setWatchLogKeepDay(watchLogKeepDay);
		vo.setCollLogKeepDay(collLogKeepDay);
		vo.setCollLogKeepUnit(collLogKeepUnit);
		vo.setCollLogKeepCond(collLogKeepCond);
		vo.setMonitorInterval(monitorInterval);

		if(groupDeviceMgmtService.updateDevice(vo) == 0){
			Map<String, Object> autoJudgeResult = null;
			if(AuthManager.getInstance().authenticate() != null)
				autoJudgeResult = getAppDevAutoJudgeResult(deviceId, true);
			else
				autoJudgeResult = getAppDevAutoJudgeResult(deviceId, false);
			DevAutoJudgeResponse autoJudgeResponse = (DevAutoJudgeResponse)autoJudgeResult.get("devAutoJudgeResult");
			vo.setDeviceMakerId(autoJudgeResponse.getMakerId());
			vo.setDeviceMakerName(autoJudgeResponse.getMakerName());
			vo.setDeviceMakerOid(autoJudgeResponse.getMakerOid());
			vo.setDeviceCodeId(autoJudgeResponse.getDeviceId());
			vo.setDeviceCodeName(autoJudgeResponse.getDeviceName());
			vo.setDeviceCodeOid(autoJudgeResponse.getDeviceOid());
			vo.setDeviceOsId(autoJudgeResponse.getOsId());
			vo.setDeviceOsName(autoJudgeResponse.getOsName());
			vo.setDeviceOsOid(autoJudgeResponse.getOsOid());
			
			groupDeviceMgmtService.updateDevice(vo);
			status = "s";
			
			/* 모니터링 인터벌 값을 DEVICE_MGMT 테이블과 일치 시킨다. */
			List<String> collectTypeList = Lists.newArrayList();
			collectTypeList.add("ACL");
			collectTypeList.add("OFA");
			collectTypeList.add("BOX");
			collectTypeList.add("GWA");
			collectTypeList.add("TAC");
			collectTypeList.add("CTO");
			collectTypeList.add("PLG");
			collectMgmtService.updateCollectIntervalEx(deviceId, null, collectTypeList, monitorInterval);
			
			String userId = SecurityLoginInfo.instance().getUserId();
			DsvMgmtService dsvMgmtService = new DsvMgmtService();
			dsvMgmtService.updateDeviceName(userId, vo.getGroupId(), deviceId, deviceName);
			
			/* IP 주소가 변경 되었으면, 모니터링 파라미터의 IP를 바꾸고 syslog 애플리케이션을 다시 등록해야 한다. */
			/* 인스턴스를 멀게 가진 SyslogApplicationInstance 들이 존재하므로 이들을 모두 지운다. */
			if(deviceIpChanged == true){
				
				collectMgmtService.updateCollectMonitoringParamDeviceIp(deviceId, prevDeviceIp, deviceIp);
				SyslogApplicationManager.instance().destroy();
				List<SyslogApplicationMgmtVO> syslogDeviceApplicationList = collectMgmtService.selectSyslogApplicationList();
				
				for(SyslogApplicationMgmtVO v : syslogDeviceApplicationList) {
					SyslogApplicationManager.instance().addSyslogApplication(v);
				}
				
			} else {
				
				/* 모두 지우지 않고 해당 디바이스의 인스턴스만 업데이트 한다. */
				String subCondition = new StringBuilder(" and  d.DEVICE_ID = ").append(deviceId).append(" ").toString();			
				List<SyslogApplicationMgmtVO> syslogListOfDevice = collectMgmtService.selectSyslogApplicationList(subCondition, 0, 1000);
				for(SyslogApplicationMgmtVO syslog : syslogListOfDevice) {
					SyslogApplicationManager.instance().updateSyslogApplication(syslog);
				}
			}
			
			if(communityChanged == true) {
				collectMgmtService.updateCollectMonitoringParamCommunity(deviceId, community);
			}
		}
		
		DnsLookupCache.getInstance().addDomain(vo.getDeviceIp());
		SyncManager.startSync();
		
		model.put("status", status);
	
		return model;
	}

}
