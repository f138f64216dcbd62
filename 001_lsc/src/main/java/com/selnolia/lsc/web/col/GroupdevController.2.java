package com.selnolia.lsc.web.col;

import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.DuplicateDeviceNameException;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GroupdevController extends BaseController {
	private Logger logger = LogManager.getLogger(GroupdevController.class);
	
	// 환경정보 관리
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	
	@Autowired
	private DeviceQueryService deviceAutoJudgeService;
	
	//---------- 장비 등록
	@RequestMapping(value="/col/deviceRegister.do")
	public @ResponseBody Map<String, Object> deviceRegister(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<>();
		
		Integer groupId = null;

		String tmpGroupId = req.getParameter("group_id");
		// Only the last ":"-separated segment is the group id, so "3:17" gives 17. A non-numeric
		// segment gives 0.
		String[] grps = tmpGroupId.split(":");
		groupId = NumberUtils.toInt(grps[grps.length - 1]);

		String deviceName		= req.getParameter("device_name");
		String deviceIp			= req.getParameter("device_ip");
		String timeZone			= req.getParameter("time_zone");
		String deviceType		= req.getParameter("device_type");
		String community		= req.getParameter("community");
		String icon				= getParamString(req, "icon", "");

		String snmpVersion			= getParamString(req, "snmp_version", "1");
		// SNMPv3
		String snmpUserid	= getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel	= getParamString(req, "snmp_level", "1");
		String snmpAuthProtocol		= getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword		= getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol		= getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword		= getParamString(req, "snmp_priv_password", "");
		String snmpContextname		= getParamString(req, "snmp_contextname", "");
		String snmpEngineid			= getParamString(req, "snmp_engineid", "");
		
		int watchLogKeepDay		= envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay		= envMgmtService.getInteger("lsc_log_keep_days", 10);
		// 수집 로그 보관 주기
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);

		String collLogKeepUnit	= getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond	= getParamString(req, "coll_log_keep_cond", "");
		// The environment value is used as the default, or "180" if it is unset.
		String monitorInterval	= getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));
		String regDate			= DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
	
		String skipTimeList 	= getParamString(req, "skip_time_list", "");
		
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(community);
		snmpMonitoringConfig.setIpAddress(deviceIp);
		// SNMPv3 fields are applied only for version "3". For other versions only community and IP
		// are set.
		if(snmpVersion.equals("3")) {
			snmpMonitoringConfig.setSnmpVersion(snmpVersion);
			snmpMonitoringConfig.setSnmpSecurityLevel(NumberUtils.toInt(snmpSecurityLevel));
			snmpMonitoringConfig.setSnmpUserId(snmpUserid);
			snmpMonitoringConfig.setSnmpAuthProtocol(NumberUtils.toInt(snmpAuthProtocol));
			snmpMonitoringConfig.setSnmpAuthPassword(snmpAuthPassword);
			snmpMonitoringConfig.setSnmpPrivProtocol(NumberUtils.toInt(snmpPrivProtocol));
			snmpMonitoringConfig.setSnmpPrivPassword(snmpPrivPassword);
			snmpMonitoringConfig.setSnmpContextname(snmpContextname);
			snmpMonitoringConfig.setSnmpEngineid(snmpEngineid);
		}
		
		//SystemObjectId 조회
		String sysObjectId = getSystemObjectId(snmpMonitoringConfig);
		if(sysObjectId == null || sysObjectId.isEmpty()) {
			logger.warn("cannot detect system object id.");
			// Registration continues with a fixed placeholder OID when detection fails. Auto-judge
			// later queries the device again on its own.
			sysObjectId ="0.0.0.0.0.0.0.0.0.0.0.0";
		}
		
		DeviceMgmtVO vo = new DeviceMgmtVO();
		vo.setGroupId(groupId);
		// The device id used from here on is the one registerDevice returns.
		vo.setDeviceId((Integer)null);
		vo.setDeviceName(deviceName);
		vo.setDeviceIp(deviceIp);
		vo.setTimezone(timeZone);
		vo.setDeviceType(deviceType);
		vo.setSysObjectId(sysObjectId);
		vo.setPing("1");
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
		vo.setRegDate(regDate);
		vo.setCommunity(community);

		String status = "f";
		String message = "";
		int deviceId;
		// On failure the response has status "f" and a localized message. Skip times, auto-judge,
		// sync and trace are not run.
		try {
			deviceId = groupDeviceMgmtService.registerDevice(vo);
		} catch(DuplicateDeviceNameException e){
			message = super.getMessages("lsc.device.device.duplicated",req.getLocale());
			model.put("message", message);
			model.put("status", status);
			return model;
		} catch (Exception e) {
			logger.error(GlobalMessageSourceAccessor.instance().getMessage("lsc.device.register.process.fail"), e);
			message = super.getMessages("lsc.device.register.process.fail",req.getLocale());
			model.put("message", message);
			model.put("status", status);
			return model;
		}
		
        // 장비 스킵 타임리스트 등록
        upsertSkipTimeList(deviceId, skipTimeList);

		status = "s";
		// 장비 자동 판단
		Map<String,Object> autoJudgeResult = null;
		// authFlg is true exactly when authenticate() returns non-null.
		if(AuthManager.getInstance().authenticate() != null) {
			autoJudgeResult = getAppDevAutoJudgeResult(deviceId,true);
		} else {
			autoJudgeResult = getAppDevAutoJudgeResult(deviceId,false);
		}

		// "s" here only means sysObjectId was read. The vo may be updated with partial maker,
		// device or OS values.
		if(autoJudgeResult.get("status").equals("s")) {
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
		}

		// Sync starts after the auto-judge update, so it runs once the maker, device and OS codes
		// are stored.
		SyncManager.startSync();

		// Status is always "s" here, because every failure path returned earlier.
		if(status.equals("s")) {
			// DNS registration and traceroute run on a separate thread so the response doesn't
			// wait. With the defaults of 30 hops and a 3 s timeout, that can take up to about 90
			// s.
			Thread t = new Thread() {
				@Override
				public void run(){
					DnsLookupCache.getInstance().addDomain(vo.getDeviceIp());
					// Trace 실행
					int maxHop = envMgmtService.getInteger("trace_count", 30);
					int timeoutSec	= envMgmtService.getInteger("trace_timeout", 3);
					TraceRouteRunner tracer = new TraceRouteRunner();
					String log = tracer.traceRoute(vo.getDeviceIp(), maxHop, timeoutSec);
		      
					TraceLogMgmtService traceLogMgmtService = new TraceLogMgmtService();
					traceLogMgmtService.insertDeviceTraceLog(vo, log);
				}
			};
			
			t.start();
		}

		model.put("message", message);
		model.put("status", status);
		
		return model;
	}
	
	// API 기반 장비 자동 판단
	protected Map<String, Object> getAppDevAutoJudgeResult(int deviceId, boolean authFlg){
		Map<String, Object> result = new HashMap<>();
		result.put("status", "f");
		
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		
		// SNMP 설정 정보 로드
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(device.getCommunity());
		snmpMonitoringConfig.setIpAddress(device.getDeviceIp());
		snmpMonitoringConfig.setSnmpSecurityLevel(device.getSnmpSecurityLevel());
		snmpMonitoringConfig.setSnmpVersion(device.getSnmpVersion());
		snmpMonitoringConfig.setSnmpUserId(device.getSnmpUserId());
		snmpMonitoringConfig.setSnmpAuthProtocol(device.getSnmpAuthProtocol());
		snmpMonitoringConfig.setSnmpAuthPassword(device.getSnmpAuthPassword());
		snmpMonitoringConfig.setSnmpPrivProtocol(device.getSnmpPrivProtocol());
		snmpMonitoringConfig.setSnmpPrivPassword(device.getSnmpPrivPassword());
		snmpMonitoringConfig.setSnmpContextname(device.getSnmpContextname());
		snmpMonitoringConfig.setSnmpEngineid(device.getSnmpEngineid());

		//SystemObjectId 조회
		String sysObjectId = getSystemObjectId(snmpMonitoringConfig);
		if(sysObjectId == null || sysObjectId.isEmpty()) {
			logger.info("------- cannot detect system object id -------");
			result.put("devAutoJudgeResult", new DevAutoJudgeResponse());
			return result;
		}
		
		Map<String,Object> devAutoJudgeResult = null;
		devAutoJudgeResult = this.getDevAutoJugeResult(snmpMonitoringConfig, sysObjectId, authFlg);
		result.put("devAutoJudgeResult", devAutoJudgeResult.get("result"));
		
		// Unknown-device info is sent only when judgement failed and the caller is authenticated.
		if(devAutoJudgeResult.get("status").equals("f") && authFlg) {
			sendUnKnownDevInfo((DevAutoJudgeResponse)devAutoJudgeResult.get("result"));
		} 
		
		result.put("status", "s");
		return result;
	}
	
	protected JSONObject findMakerById(List<JSONObject> makerList,String makerId) {
		// The key passed is an OID string, either the extracted prefix or the whole sysObjectId.
		return deviceAutoJudgeService.findMakerByOid(makerList, makerId);
	}
	
	//Maker-Device-OS 조합 자동 판단
	protected Map<String,Object> getDevAutoJugeResult(SnmpMonitoringConfig snmpMonitoringConfig
												, String sysObjectId, boolean authFlg){
		DevAutoJudgeResponse devAutoJudgeResponse = new DevAutoJudgeResponse();
		Map<String,Object> result = new HashMap<>();
		result.put("status", "f");
		
		boolean makerFlg=false, deviceFlg=false, osVerFlg=false;
		
		try {
			/***********************************************************
			 * (1) sysObjectID에서 MakerID를 정규식으로 추출
			 * (2) maker, device, os 정보 목록에서 데이터 판단
			 ***********************************************************/
			
			// sysObjectId 앞에 "." 인 경우에도 makerId 추출 가능
			String regex = "1.3.6.1.4.1.(\\d+)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(sysObjectId);
			String makerId = "";
			if(m.find()) {
				makerId = m.group();
			}

			List<JSONObject> makerList = null;
			//(1) maker_id로 자동 판단
			makerList = getMakerList(authFlg);
			JSONObject makerObj = findMakerById(makerList, makerId);
			if(makerObj==null) {
				// 예외케이스
				// 접두어 1.3.6.1.4.1(1.3.6.1.4.1.{maker_id}.*)를 제외하고는 구분 불가능한 장비
				// 전체적으로 sysObjectId가 유일한 OID인 케이스(1.3.6.1.4.1.{maker_id} only)
				makerObj = findMakerById(makerList, sysObjectId);
			}
			if(makerObj !=null ) {
				devAutoJudgeResponse.setMakerOid((String)makerObj.get("maker_oid"));
				devAutoJudgeResponse.setMakerName((String)makerObj.get("maker_name"));
				devAutoJudgeResponse.setMakerId(NumberUtils.toInt(String.valueOf(makerObj.get("device_maker_id"))));
				makerFlg = true;
			}
			if(!makerFlg) {
				// null이면 장비 미판단
				// 장비, os 정보 없이 makerid만 input
				devAutoJudgeResponse.setMakerOid(makerId);
				devAutoJudgeResponse.setDeviceOid(sysObjectId);
				devAutoJudgeResponse.setUnKnownCode(0);
				
				String sysDescr = getSystemDescr(snmpMonitoringConfig);
				devAutoJudgeResponse.setSysDescr(sysDescr);
				
				result.put("result", devAutoJudgeResponse);
				return result;
			}
			
			List<JSONObject> deviceList = null;
			//(2) device_oid로 자동 판단
			deviceList = getDeviceList(devAutoJudgeResponse.getMakerOid(), authFlg);
			for(JSONObject obj : deviceList) {
				if(obj.get("device_oid")==null) {
					continue;
				}
				
				String oid = (String)obj.get("device_oid");
				// The leading dot is stripped only for comparison. The stored DeviceOid keeps the
				// list's original form.
				if(oid.startsWith(".")) {
					oid = oid.substring(1,oid.length());
				}
				if(sysObjectId.equals(oid)) {
					devAutoJudgeResponse.setDeviceOid((String)obj.get("device_oid"));
					devAutoJudgeResponse.setDeviceName((String)obj.get("device_name"));
					devAutoJudgeResponse.setDeviceId(NumberUtils.toInt(String.valueOf(obj.get("device_code_id"))));
					deviceFlg = true;
					break;
				}
			}
			
			if(!deviceFlg) {
				// null이면 장비 미판단
				// makerId정보와 sysObjectId(DeviceOid)정보 input
				devAutoJudgeResponse.setDeviceOid(sysObjectId);
				devAutoJudgeResponse.setUnKnownCode(1);
				
				String sysDescr = getSystemDescr(snmpMonitoringConfig);
				devAutoJudgeResponse.setSysDescr(sysDescr);
				
				result.put("result", devAutoJudgeResponse);
				return result;
			}	
			
			List<JSONObject> osList = null;
			  //(3) OS oid값을 SNMP로 조회해 OS 버전 판단
			  osList = getOsList(devAutoJudgeResponse.getMakerOid(), devAutoJudgeResponse.getDeviceOid(), authFlg);
			
			  String tmpOid = "";
			  String tmpForwardMatch = "";
			  String tmpPartialMatch = "";
			  String originOsTypeName = "";
			  QueryData r = null;
			  for(JSONObject obj : osList) {
				  if(obj.get("os_oid")==null) {
						continue;
					}
				  String oid = (String)obj.get("os_oid");
				  // The SNMP get runs only when os_oid differs from the previous entry. Adjacent
				  // entries sharing an oid reuse the last value, so list order decides how many
				  // queries are made. A failed query leaves r null, and those entries are skipped.
				  if(!tmpOid.equals(oid)) {
					  tmpOid = oid;  
					  r = null;
					  try {
						    SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(), snmpMonitoringConfig.getSnmpV3Option());
							snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
							// 161 is the standard SNMP agent port.
							r = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), 161, snmpMonitoringConfig.getCommunity(), oid);
					  } catch(Exception e) {
						  logger.error(e.getMessage());
					  }
				  }

				  if(r==null || r.getValue()=="") {
					 continue;
				  }

				  
				  String osTypeName = (String)obj.get("os_type_name");
				  // An exact match wins and ends the loop. Among prefix matches the longest
				  // os_type_name wins: for value "7.4(2)", "7.4" beats "7". A prefix match
				  // replaces any earlier contains match.
				  if(r.getValue().equals(osTypeName)) {
					  devAutoJudgeResponse.setOsOid((String)obj.get("os_oid"));
					  devAutoJudgeResponse.setOsName((String)obj.get("os_name"));
					  devAutoJudgeResponse.setOsTypeName(osTypeName);
					  devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
					  osVerFlg = true;
					  
					  break;
				  } else if(r.getValue().startsWith(osTypeName)) {//SNMP 수집 값이 os_type_name으로 시작, 서브 버전 있는 경우
					  if(tmpForwardMatch.length()<osTypeName.length()) {
						  tmpForwardMatch = osTypeName;
						  devAutoJudgeResponse.setOsOid((String)obj.get("os_oid"));
						  devAutoJudgeResponse.setOsName((String)obj.get("os_name"));
						  devAutoJudgeResponse.setOsTypeName(osTypeName);
						  devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
						  osVerFlg = true;
					  }
				  } else if(tmpForwardMatch.isEmpty() && r.getValue().contains(osTypeName)) {//SNMP 수집 값에 os_type_name 포함
					  if(tmpPartialMatch.length()<osTypeName.length()) {
						  tmpPartialMatch = osTypeName;
						  devAutoJudgeResponse.setOsOid((String)obj.get("os_oid"));
						  devAutoJudgeResponse.setOsName((String)obj.get("os_name"));
						  devAutoJudgeResponse.setOsTypeName(osTypeName);
						  devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
						  osVerFlg = true;
					  }
				  } else { //SNMP 수집 값 존재, 버전 매치 못할 경우
					  // This keeps the last value read that matched nothing. If no OS is matched,
					  // it is reported as the OS type name.
					  originOsTypeName = r.getValue();
				  }
			  }
			  
			if(!osVerFlg) {
				// null이면 장비 미판단
				// makerId정보, sysObjectId(DeviceOid)정보, oidvalue(OsTypeName)정보 입력
				// osTypeName 이 있으면서 빈값이 아닐 경우 조회한 oid값을 같이 준다
				devAutoJudgeResponse.setOsTypeName(originOsTypeName);
				// Code 3 means a value was read but matched no OS, and OsOid is then the last oid
				// queried. Code 2 means nothing usable was read.
				if(originOsTypeName != null && originOsTypeName != "") {
					devAutoJudgeResponse.setOsOid(tmpOid); 
					devAutoJudgeResponse.setUnKnownCode(3);
				} else {
					devAutoJudgeResponse.setUnKnownCode(2);
				}
				
				
				String sysDescr = getSystemDescr(snmpMonitoringConfig);
				devAutoJudgeResponse.setSysDescr(sysDescr);
			}
			
			if(makerFlg && deviceFlg && osVerFlg) {
				result.put("status", "s");
			}
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		} 
		
		result.put("result", devAutoJudgeResponse);
		return result;
	}
	
	protected List<JSONObject> getMakerList(boolean authFlg){
		return deviceAutoJudgeService.getMakerList(authFlg);
	}
	
	protected List<JSONObject> getDeviceList(String makerOid, boolean authFlg){
		return deviceAutoJudgeService.getDeviceList(makerOid, authFlg);
	}
	
	protected List<JSONObject> getOsList(String makerOid, String deviceOid, boolean authFlg){
		return deviceAutoJudgeService.getOsList(makerOid, deviceOid, authFlg);
	}
	
	private Map<String,Object> sendUnKnownDevInfo(DevAutoJudgeResponse devAutoJudgeResponse) {
		return deviceAutoJudgeService.sendAutoJudgeResult(devAutoJudgeResponse);
	}
	
	/**
	 * monitoring service register
	 * 모니터링 서비스 등록
	 * 
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @return 처리 결과(status)
	 */
	@RequestMapping("/col/monitoringServiceRegister.do")
	public @ResponseBody Map<String, Object> monitoringServiceRegister(HttpServletRequest req, HttpServletResponse resp) {
		String scanMode = req.getParameter("scan_mode");
		Map<String, Object> model = new HashMap<>();
		
		//네트스테어 및 monitor에서  요청한 모니터링 서비스 등록 요청인지 구분
		if(scanMode.equalsIgnoreCase("nss")) {
			model = monitoringServiceRegisterNetStare(req, resp);			
		}else {
			model = monitoringServiceRegisterStandalone(req, resp);
		}
		// Sync and the collect-list reload happen only on success.
		if(((String)model.get("status")).equals("s")) {
			
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;
	}	
}
