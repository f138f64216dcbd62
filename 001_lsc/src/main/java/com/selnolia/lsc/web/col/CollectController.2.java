package com.selnolia.lsc.web.col;
import com.selnolia.lsc.db.collect.service.ApplicationMasterMgmtService;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;
import com.selnolia.lsc.writer.SyslogWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController {
	private ApplicationMasterMgmtService applicationMasterMgmtService = new ApplicationMasterMgmtService();
		

	@RequestMapping("/col/syslogApplicationUpdate.do")
	@ResponseBody
	public Map<String, Object> syslogApplicationUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String status = "f";
		Integer collectId = getParamInteger(req, "collect_id", null);

		String appId = getParamBase64DecodedString(req, "app_id", "");
		Integer codeset = getParamInteger(req, "codeset", 0);
		String facilities = getParamString(req, "facilities", "");
		String priorities = getParamString(req, "priorities", "");
		String[] filters = req.getParameterValues("filters[]");
		
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				String f = (String) filters[i];
				f = getBase64DecodedString(f, "");
				filters[i] = f;
			}
		} else {
			filters = new String[0];
		}
		
		String[] excFilters = req.getParameterValues("excFilters[]");
		if (excFilters != null) {
			for (int i = 0; i < excFilters.length; i++) {
				String f = (String) excFilters[i];
				f = getBase64DecodedString(f, "");
				excFilters[i] = f;
			}
		} else {
			excFilters = new String[0];
		}
		
		Integer caseInsensitive = getParamInteger(req, "caseInsensitive", 0);
		Integer excCaseInsensitive = getParamInteger(req, "excCaseInsensitive", 0);
		Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);
		Integer watchUse = getParamInteger(req, "watchUse", 0);
		Integer watchInterval = getParamInteger(req, "watchInterval", 10);

		String appRexp = "";
		String[] appRexpFilters = req.getParameterValues("appRexpFilters[]");
		if (appRexpFilters != null) {
			for (int i = 0; i < appRexpFilters.length; i++) {
				String f = (String) appRexpFilters[i];
				if (i == 0) {
					appRexp += getBase64DecodedString(f, "");
				} else {
					appRexp += "θ";	// 0xCE, 0xB8
					appRexp += getBase64DecodedString(f, "");
				}
			}
		} else {
			appRexpFilters = new String[0];
		}

		SyslogApplicationMgmtVO voPrev = collectMgmtService.selectSyslogApplication(collectId);

		String collectName = "";
		List<Map<String, String>> appMasterList = applicationMasterMgmtService.selectApplicationMasterList();
		for (Map<String, String> app : appMasterList) {
			String curAppId = app.get("app_id");
			if (curAppId.equalsIgnoreCase(appId)) {
				collectName = app.get("app_name");
				break;
			}
		}
		if (collectName.isEmpty() == true && appId.startsWith("99:") == true) {
			collectName = appId.substring("99:".length());
		}

		if (!appId.equals(voPrev.getOption().getAppId())) {
	        for (SyslogApplicationMgmtVO v : collectMgmtService.selectSyslogApplicationList()) {
	        	if (v.getDeviceId().intValue() == voPrev.getDeviceId().intValue()
	        			&& v.getCollectName().equalsIgnoreCase(collectName)) {
					Map<String, Object> model = new HashMap<String, Object>();
					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.device.duplicated", req.getLocale()));
					return model;
	        	}
	        }
		}
		
		for (int i = 0; i < filters.length; i++) {
			if (!checkRegex(filters[i])) {
				Map<String, Object> model = new HashMap<String, Object>();
				String[] args = { filters[i] };
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
				model.put("message", message);
				model.put("status", "f");
				return model;
			}
		}
		
		for (int i = 0; i < excFilters.length; i++) {
			if (!checkRegex(excFilters[i])) {
				Map<String, Object> model = new HashMap<String, Object>();
				String[] args = { excFilters[i] };
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
				model.put("message", message);
				model.put("status", "f");
				return model;
			}
		}
		
		// 0xC2, 0xA0, 0x3A, 0x3A, 0xC2, 0xA0
		for (int i = 0; i < appRexpFilters.length; i++) {
			String temp = appRexpFilters[i];
			temp = getBase64DecodedString(temp, "");
			String[] tempArray = temp.split("\u00A0::\u00A0");
			temp = tempArray[0];
			if (!checkRegex(temp)) {
				Map<String, Object> model = new HashMap<String, Object>();
				String[] args = { appRexpFilters[i] };
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
				model.put("message", message);
				model.put("status", "f");
				return model;
			}
		}
		
		SyslogOptionMgmtVO option = new SyslogOptionMgmtVO();
		option.setCollectId(collectId);
		option.setAppId(appId);
		option.setAppRexp(appRexp);
		option.setCodeset(codeset);
		option.setFacilities(facilities);
		option.setPriorities(priorities);
		option.setFilters(Arrays.asList(filters));
		option.setExcFilters(Arrays.asList(excFilters));
		option.setCaseInsensitive(caseInsensitive);
		option.setExcCaseInsensitive(excCaseInsensitive);
		option.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
		option.setWatchUse(watchUse);
		option.setWatchInterval(watchInterval);

		voPrev.setOption(option);
		voPrev.setCollectName(collectName);
		voPrev.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

		String message = "";
		if (collectMgmtService.updateSyslogApplication(voPrev) == 0) {
			SyslogApplicationManager.instance().updateSyslogApplication(voPrev);
			status = "s";
			SyncManager.startSync();
		} else {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}
		if (voPrev.getOption().getWatchUse() == 0) {
			SyslogApplicationManager.instance().removeWatch(voPrev.getCollectId());
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	@RequestMapping("/col/syslogApplicationRemove.do")
	@ResponseBody
	public Map<String, Object> syslogApplicationRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		Integer collectId = getParamInteger(req, "collect_id", null);
		Locale locale = req.getLocale();
		
		return syslogApplicationRemove(collectId, locale, true);
	}
	
	protected Map<String, Object> syslogApplicationRemove(Integer collectId, Locale locale, boolean flush) throws IOException { 
		String message = "";
		
		SyslogApplicationMgmtVO v = collectMgmtService.selectSyslogApplication(collectId);
		Integer deviceId = v.getDeviceId();
		
		String status = removeCollect(collectId, flush);
		
		if (collectMgmtService.removeSyslogDevice(collectId) == 0) {
			
			MonitorLogWriter.getInstance().removeAppender(deviceId, "SYS");
			CollectLogWriter.getInstance().removeAppender(deviceId, collectId);
			SyslogWriter.getInstance().removeAppender(v.getDeviceIp(), collectId);
			SyslogApplicationManager.instance().removeSyslogApplication(v);
			SyslogApplicationManager.instance().removeWatch(collectId);
			status = "s";
		} else {
			status = "f";
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale);
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	@RequestMapping("/col/syslogServerUpdate.do")
	@ResponseBody
	public Map<String, Object> syslogServerUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		String port = req.getParameter("port");
		String reg_date = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String status;
		String message = "";
		boolean isRestart = false;
		boolean isStop = false;

		List<SyslogServerMgmtVO> voPrevList = serverMgmtService.selectSyslogList();
		status = "f";

		for (SyslogServerMgmtVO voPrev : voPrevList) {
			SyslogServerMgmtVO voNew = new SyslogServerMgmtVO();

			voNew.setProtocol(voPrev.getProtocol());
			voNew.setPort(port);
			voNew.setStatus(voPrev.getStatus());
			voNew.setRegDate(reg_date);
			
			if (serverMgmtService.updateSyslog(voNew) == 0) {
				if (voPrev.getPort().equals(port)) {//port 변화가 없을 경우
				} else {//port가 변화가 있을 경우
					if (voPrev.getStatus().equals("A")) {
						isRestart = true;
					} else {
						isStop = true;
					}
				}
				status = "s";
				SyncManager.startSync();
			} else {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			}
		}
		if (isStop == true) {
			ServerManager.stopSyslog();	
		}
		if (isRestart == true) {
			ServerManager.restartSyslog();
		}
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	@RequestMapping("/col/syslogServerControl.do")
	@ResponseBody
	public Map<String, Object> syslogServerControl(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		String status;
		String message = "";
		
		String serverStatus = req.getParameter("status");
		boolean isRestart = false;
		boolean isStop = false;

		List<SyslogServerMgmtVO> voPrevList = serverMgmtService.selectSyslogList();
		status = "f";
		
		for(SyslogServerMgmtVO voPrev : voPrevList){
			voPrev.setStatus(serverStatus);
			if (serverMgmtService.updateSyslog(voPrev) == 0) {
				if (serverStatus.equals("A")) {
					isRestart = true;
				} else {
					isStop = true;
				}
				status = "s";
				SyncManager.startSync();
			}  else {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			}
		}

		if (isStop == true) {
			ServerManager.stopSyslog();	
		}
		if (isRestart == true) {
			ServerManager.restartSyslog();
		}
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}
	
	private boolean checkRegex(String regex) throws IllegalArgumentException {
		try {
			Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
		} catch (PatternSyntaxException ex) {
			return false;
		}
		return true;
	}
	
	private boolean isValidSnmpTrapOidExpression(String oid) {
		if (StringUtils.isEmpty(oid)) {
			return false;
		}
		
		if (oid.contains("*")) {
			return oid.matches("[0-9*.]+");
		} else {
			return isValidOidExpression(oid);	
		}
	}
	
	private TrapOptMgmtVO buildTrapObjectByRequest(HttpServletRequest req) {
		getParamInteger(req, "device_id", null);
		
		String choiceType = getParamString(req, "choice_type", "0");
		String community = getParamBase64DecodedString(req, "community", "");
		
		// snmp v3
		Integer snmpVersion = getParamInteger(req, "snmp_version", 0);
		String snmpUserid = getParamBase64DecodedString(req, "snmp_userid", "");
		Integer snmpSecurityLevel = getParamInteger(req, "snmp_level", 0);
		
		Integer snmpAuthProtocol = getParamInteger(req, "snmp_auth_protocol", 0);
		String snmpAuthPassword = getParamBase64DecodedString(req, "snmp_auth_password", "");
		
		Integer snmpPrivProtocol = getParamInteger(req, "snmp_priv_protocol", 0);
		String snmpPrivPassword = getParamBase64DecodedString(req, "snmp_priv_password", "");
		
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");

		Integer instCount = getParamInteger(req, "inst_count", 0);

		TrapOptMgmtVO trapOpt = new TrapOptMgmtVO();
		trapOpt.setCollectId(null);
		trapOpt.setOptId(null);
		trapOpt.setCommunity(community);
		trapOpt.setOptType(choiceType);
		
		trapOpt.setSnmpVersion(snmpVersion);
		trapOpt.setSnmpUserId(snmpUserid);
		trapOpt.setSnmpSecurityLevel(snmpSecurityLevel);
		trapOpt.setSnmpAuthProtocol(snmpAuthProtocol);
		trapOpt.setSnmpAuthPassword(snmpAuthPassword);
		trapOpt.setSnmpPrivProtocol(snmpPrivProtocol);
		trapOpt.setSnmpPrivPassword(snmpPrivPassword);
		trapOpt.setSnmpContextname(snmpContextname);
		trapOpt.setSnmpEngineid(snmpEngineid);

		for (int i = 1;  i <= instCount; i++) {
			TrapOptInstance inst = new TrapOptInstance();
			inst.setOid( getParamString(req, "inst"+i, ""));
			inst.setVal( getParamBase64DecodedString(req, "inst_val"+i, ""));
			inst.setText( getParamBase64DecodedString(req, "inst_text"+i, ""));
			trapOpt.getInstances().add(inst);
		}
		return trapOpt;	
	}
	
	/**
	 * SNMP TRAP
	 */
	@RequestMapping("/col/snmpTrapMonitoringInfoPeek.do")
	@ResponseBody
	public Map<String, Object> snmpTrapMonitoringInfoPeek(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		Map<String, Object> model = new HashMap<String, Object>();

		Integer deviceId = getParamInteger(req, "device_id", null);
		Integer collectId = getParamInteger(req, "collect_id", null);
		TrapOptMgmtVO trapOpt = buildTrapObjectByRequest(req);
		DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
		String extCond = "";
		if (collectMgmtService.isExistCollect(vo.getDeviceId(), "SNT", extCond)) {
			
			model.put("exist", 1);
		} else {
			model.put("exist", 0);
		}
		
		if (trapOpt != null) {
			for (TrapOptInstance optVo : trapOpt.getInstances()) {
				if (isValidSnmpTrapOidExpression(optVo.getOid()) == false) {
					String message = super.getMessages("lsc.oid.check_oid_msg", req.getLocale());
					model.put("message", message);
					model.put("mismatch", 2);
					model.put("status", "f");
					return model;
				}
			}				
		}
	
		// security level 비교 
		if (trapOpt.getSnmpVersion() != 3) {
			// SNMP version 3 이 아닐 경우
			model.put("mismatch", 0);
			
		} else {
			// the user id is matched case-insensitively against the stored v3 users
			extCond = "";
			if (collectId != null) {
				extCond += String.format(" and COLLECT_ID != %d", collectId);
			}
			// SNMP version 3
			String userId = trapOpt.getSnmpUserId().toUpperCase();
			List<TrapOptMgmtVO> trapOptList = new ArrayList<TrapOptMgmtVO>();
			for (TrapOptMgmtVO candidate : collectMgmtService.selectSnmpTrapMonitoringV3UserList(extCond, false)) {
				if (userId.equals(StringUtils.upperCase(candidate.getSnmpUserId()))) {
					trapOptList.add(candidate);
				}
			}
			
			if (trapOptList.size() == 0) {
				// 기존 정보 없음
				model.put("mismatch", 0);
			} else {
				// 기존정보와 security level 불일치시
				TrapOptMgmtVO v = trapOptList.get(0);
				
				// level 비교
				if (v.getSnmpSecurityLevel().intValue() != trapOpt.getSnmpSecurityLevel().intValue()) {
					model.put("mismatch", 1);
					return model;
				}

				// auth protocol 비교
				if (v.getSnmpAuthProtocol().intValue() != trapOpt.getSnmpAuthProtocol().intValue()) {
					model.put("mismatch", 1);
					return model;
				}
				
				// auth password 비교
				if (v.getSnmpAuthPassword().equals(trapOpt.getSnmpAuthPassword()) == false) {
					model.put("mismatch", 1);
					return model;
				}					
				
				// priv protocol 비교
				if (v.getSnmpPrivProtocol().intValue() != trapOpt.getSnmpPrivProtocol().intValue()) {
					model.put("mismatch", 1);
					return model;
				}
				
				// priv password 비교
				if (v.getSnmpPrivPassword().equals(trapOpt.getSnmpPrivPassword()) == false) {
					model.put("mismatch", 1);
					return model;
				}					
				
				model.put("mismatch", 0);
			}
		}
		return model;
	}
	
}
