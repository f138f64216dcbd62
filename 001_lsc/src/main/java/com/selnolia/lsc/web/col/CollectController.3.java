package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.server.snmptrap.SnmpTrapReceiver;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.lsc.writer.MonitorLogWriter;
import java.io.IOException;
import java.util.ArrayList;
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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles SNMP trap collect settings ("SNT") per device. Every response is a map whose "status" is
 * "s" on success or "f" on failure, with a "message" for the user.
 */
@Controller
public class CollectController extends BaseController {
	private Logger logger = LogManager.getLogger(CollectController.class);

	@RequestMapping(value = "/col/snmpTrapMonitoringRegister.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";
		String message = "";

		List<AlertEmailVO> alertEmailList;

		Integer deviceId = getParamInteger(req, "device_id", null);
		TrapOptMgmtVO trapOpt = buildTrapObjectByRequest(req);

		DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
		JSONArray mailAddressList = new JSONArray();
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try{
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");

			JSONParser jParser = new JSONParser();
			// mail_addr is Base64, then a JSON array. A missing value (empty string) or a
			// non-array value ends the request with the generic failure before any write.
			mailAddressList = (JSONArray) jParser.parse(mailAddr);

		}catch (Exception e){
			logger.error(e.getMessage(), e);
			model.put("status","f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		//한개 디바이스에 동일한 SNMP Trap 모니터링 등록할수 없음.
		String extCond = "";
		// This runs after the mail list is parsed, so a malformed mail list is reported before a
		// duplicate device.
		if(collectMgmtService.isExistCollect(vo.getDeviceId(), "SNT", extCond)){
			message = super.getMessages("lsc.col.snmptrap.device.duplicated", req.getLocale());
			status = "f";
			model.put("status", status);
			model.put("message", message);
			return model;
		}
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		SnmpTrapMonitoringMgmtVO v = new SnmpTrapMonitoringMgmtVO();
		v.setCollectType("SNT");
		v.setDeviceIp(vo.getDeviceIp());
		v.setDeviceId(vo.getDeviceId());
		v.setGroupId(vo.getGroupId());
		v.setDeviceName(vo.getDeviceName());
		v.setCollectName("trap");
		v.setTrapOpt(trapOpt);
		v.setModDate(regDate);
		v.setRegDate(regDate);

		// Every instance value is checked before anything is written, so a bad pattern leaves no
		// rows behind. "*" and ".*" are accepted without calling checkRegex.
		for(TrapOptInstance opt : trapOpt.getInstances()){
			String val = opt.getVal();
			if("*".equals(val) || ".*".equals(val) || checkRegex(val)){

			}else{
				String[] args = {val};
				String message2 = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.regexp.syntax.error", args );
				Map<String, Object> mav2 = new HashMap<String, Object>();
				mav2.put("message", message2);
				mav2.put("status", "f");
				return mav2;
			}
		}

		if(collectMgmtService.insertSnmpTrapMonitoring(v) != 0){
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
			model.put("status", status);
			model.put("message", message);
			return model;
		}

		// A nonzero return means failure. The trap row was already inserted, so it is removed
		// again (flush false) before reporting failure.
		if(collectMgmtService.insertCollectAlertEmail(v.getCollectId(),alertEmailList)!=0){
			snmpTrapMonitoringRemove(v.getCollectId(), req.getLocale(), false);
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
			model.put("status", status);
			model.put("message", message);
			return model;
		}

		// Only SNMPv3 registers a user with the trap receiver and overwrites the v3 config. If
		// either step fails or throws, both the collect and its alert emails are removed, which
		// leaves the device free to register again.
		if(trapOpt.getSnmpVersion() == 3){
			try{
				SnmpTrapReceiver.getInstance().addUser2(
						trapOpt.getSnmpUserId(),
						trapOpt.getSnmpSecurityLevel(),
						SnmpUtil.getSnmpAuthProtocol(trapOpt.getSnmpAuthProtocol()),
						trapOpt.getSnmpAuthPassword(),
						SnmpUtil.getSnmpPrivProtocol(trapOpt.getSnmpPrivProtocol()),
						trapOpt.getSnmpPrivPassword());
				if(collectMgmtService.updateSnmpTrapMonitoringV3CfgOverwrite(trapOpt) != 0){
					snmpTrapMonitoringRemove(v.getCollectId(), req.getLocale(), true);
					collectMgmtService.removeCollectAlertEmail(v.getCollectId());

					model.put("status", "f");
					model.put("message", super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale()));
					return model;
				}
			} catch(Exception e) {
				snmpTrapMonitoringRemove(v.getCollectId(), req.getLocale(), true);
				collectMgmtService.removeCollectAlertEmail(v.getCollectId());

				model.put("status", "f");
				// On an exception the raw exception message is returned instead of the localized
				// failure text.
				model.put("message", e.getMessage());
				return model;
			}
		}

		// Only registration reloads the cached collect list; update and remove go straight to
		// startSync.
		DeviceCache.getInstance().loadCollectList();
		SyncManager.startSync();
		model.put("status", "s");
		model.put("message", "");
		return model;
	}

	@RequestMapping(value = "/col/snmpTrapMonitoringUpdate.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);
		String choiceType = getParamString(req, "choice_type", "0");
		String community = getParamBase64DecodedString(req, "community", "");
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

		List<AlertEmailVO> alertEmailList;
		JSONArray mailAddressList = new JSONArray();
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try{
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
			JSONParser jParser = new JSONParser();
			mailAddressList = (JSONArray) jParser.parse(mailAddr);
		}catch (Exception e){
			logger.error(e.getMessage(), e);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status","f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}
		alertEmailList = getAlertEmailList(mailAddressList, modDate);

		TrapOptMgmtVO trapOpt = new TrapOptMgmtVO();
		trapOpt.setCollectId(collectId);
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

		// Instance parameters are numbered from 1, e.g. inst_count=2 reads
		// inst1/inst_val1/inst_text1 and inst2/inst_val2/inst_text2. When inst_count is 0 the
		// option has no instances.
		for(int i = 1; i <= instCount; i++){
			TrapOptInstance inst = new TrapOptInstance();
			inst.setOid(getParamString(req, "inst"+i, ""));
			inst.setVal(getParamBase64DecodedString(req, "inst_val"+i, ""));
			inst.setText(getParamBase64DecodedString(req, "inst_text"+i, ""));
			String val = inst.getVal();

			// The first invalid value stops the request before any database update.
			if("*".equals(val) || ".*".equals(val) || checkRegex(val)){

			}else{
				String[] args = {val};
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.regexp.syntax.error", args );
				Map<String, Object> mav = new HashMap<String, Object>();
				mav.put("message", message);
				mav.put("status", "f");
				return mav;
			}
			trapOpt.getInstances().add(inst);
		}

		String message = "";
		String status = "s";

		SnmpTrapMonitoringMgmtVO v = collectMgmtService.selectSnmpTrapMonitoring(collectId);
		String oldUserId = v.getTrapOpt().getSnmpUserId();		//수정전 UserID
		v.setTrapOpt(trapOpt);		//수정한 데이터셋
		v.setModDate(modDate);		//수정일 저장

		List<AlertEmailVO> oldAlertEmailList;
		oldAlertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
		// oldAlertEmailList and oldVO are read before any write. They are what every failure path
		// below restores.
		SnmpTrapMonitoringMgmtVO oldVO = collectMgmtService.selectSnmpTrapMonitoring(collectId);
		// Alert emails are updated before the main table, so a later failure must restore both.
		if(collectMgmtService.updateCollectAlertEmail(v.getCollectId(), alertEmailList)!=0){
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";

			Map<String, Object> mav = new HashMap<String, Object>();
			mav.put("status", "f");
			mav.put("message", message);
			return mav;
		}

		// 메인테이블 UPDATE
		if(collectMgmtService.updateSnmpTrapMonitoring(v) != 0){
			// The main update failed after the emails changed. Both the old row and the old email
			// list are written back, and their results are not checked.
			collectMgmtService.updateSnmpTrapMonitoring(oldVO);
			collectMgmtService.updateCollectAlertEmail(v.getCollectId(), oldAlertEmailList);

			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";

			Map<String, Object> mav = new HashMap<String, Object>();
			mav.put("status", "f");
			mav.put("message", message);
			return mav;
		}

		if(trapOpt.getSnmpVersion() == 3){
			try {
				SnmpTrapReceiver.getInstance().addUser2(
						trapOpt.getSnmpUserId(),
						trapOpt.getSnmpSecurityLevel(),
						SnmpUtil.getSnmpAuthProtocol(trapOpt.getSnmpAuthProtocol()),
						trapOpt.getSnmpAuthPassword(),
						SnmpUtil.getSnmpPrivProtocol(trapOpt.getSnmpPrivProtocol()),
						trapOpt.getSnmpPrivPassword());
				// If the v3 config overwrite fails, the row and emails are restored and the old
				// user's credentials are registered with the receiver again.
				if(collectMgmtService.updateSnmpTrapMonitoringV3CfgOverwrite(trapOpt) != 0){
					collectMgmtService.updateSnmpTrapMonitoring(oldVO);
					collectMgmtService.updateCollectAlertEmail(v.getCollectId(), oldAlertEmailList);

					TrapOptMgmtVO oldTrapOpt = oldVO.getTrapOpt();
					SnmpTrapReceiver.getInstance().addUser2(
							oldTrapOpt.getSnmpUserId(),
							oldTrapOpt.getSnmpSecurityLevel(),
							SnmpUtil.getSnmpAuthProtocol(oldTrapOpt.getSnmpAuthProtocol()),
							oldTrapOpt.getSnmpAuthPassword(),
							SnmpUtil.getSnmpPrivProtocol(oldTrapOpt.getSnmpPrivProtocol()),
							oldTrapOpt.getSnmpPrivPassword());
					
					Map<String, Object> model = new HashMap<String, Object>();
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale()));
					return model;
				}
			} catch(Exception e) {
				collectMgmtService.updateSnmpTrapMonitoring(oldVO);
				collectMgmtService.updateCollectAlertEmail(v.getCollectId(), oldAlertEmailList);

				TrapOptMgmtVO oldTrapOpt = oldVO.getTrapOpt();
				// Same rollback as above for an exception from either addUser2 or the config
				// overwrite.
				SnmpTrapReceiver.getInstance().addUser2(
						oldTrapOpt.getSnmpUserId(),
						oldTrapOpt.getSnmpSecurityLevel(),
						SnmpUtil.getSnmpAuthProtocol(oldTrapOpt.getSnmpAuthProtocol()),
						oldTrapOpt.getSnmpAuthPassword(),
						SnmpUtil.getSnmpPrivProtocol(oldTrapOpt.getSnmpPrivProtocol()),
						oldTrapOpt.getSnmpPrivPassword());

				Map<String, Object> model = new HashMap<String, Object>();
				model.put("status", "f");
				model.put("message", e.getMessage());
				return model;
			}
		}

		SyncManager.startSync();

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}


	@RequestMapping(value = "/col/snmpTrapMonitoringRemove.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);
		Locale locale = req.getLocale();
		return snmpTrapMonitoringRemove(collectId, locale, true);
	}
	/**
	 * Removes the collect and then its trap row. A zero return from removeSnmpTrapMonitoring
	 * counts as success and also drops the device's "SNT" log appender. Alert emails are not
	 * removed here, so registration rollbacks remove them separately.
	 */
	protected Map<String, Object> snmpTrapMonitoringRemove(Integer collectId, Locale locale, boolean flush) throws IOException {
		String status = "";
		String message = "";

		SnmpTrapMonitoringMgmtVO v = collectMgmtService.selectSnmpTrapMonitoring(collectId);
		Integer deviceId = v.getDeviceId();

		// The status from removeCollect is replaced by the result of the trap row removal below.
		status = removeCollect(collectId, flush);

		if(collectMgmtService.removeSnmpTrapMonitoring(collectId) == 0){
			MonitorLogWriter.getInstance().removeAppender(deviceId, "SNT");
			status = "s";
		}else{
			status = "f";
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale );
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}


	@RequestMapping(value = "/col/snmpTrapMonitoringInfo.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);

		Map<String, Object> model = new HashMap<String, Object>();
		SnmpTrapMonitoringMgmtVO v = collectMgmtService.selectSnmpTrapMonitoring(collectId);

		List<AlertEmailVO> alertEmailList;
		alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);

		JSONArray mailAddrList = new JSONArray();

		if(alertEmailList != null){
			for(AlertEmailVO vo: alertEmailList) {
				JSONObject obj = new JSONObject();
				obj.put("alert_email_id", vo.getAlertEmailId());
				obj.put("mail_use", vo.getMailUse());
				obj.put("mail_address", vo.getMailAddress());
				mailAddrList.add(obj);
			}
		}

		model.put("trap", v);
		model.put("mailAddrList", mailAddrList);
		model.put("status", "s");
		return model;
	}

	@RequestMapping(value = "/col/snmpTrapMonitoringInfoUid.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringInfoUid(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String snmpUserid = getParamString(req, "snmp_userid", "");

		Map<String, Object> model = new HashMap<String, Object>();
		TrapOptMgmtVO v = collectMgmtService.selectSnmpTrapMonitoringV3User(snmpUserid);

		// "exist" is 1 when a v3 trap option with this user id is found, otherwise 0.
		if(v == null)
			model.put("exist", 0);		//없음
		else
			model.put("exist", 1);		//있음

		model.put("trapOpt", v);
		model.put("status", "s");
		return model;
	}

	@RequestMapping(value = "/col/snmpMonitoringSelect.do")
	public @ResponseBody Map<String, Object> snmpMonitoringSelect(HttpServletRequest req, HttpServletResponse resp) {
		Integer groupId = getParamInteger(req, "group_id", null);
		Integer deviceId = getParamInteger(req, "device_id", null);

		//-- 검색 리스트
		String subquery = "";
		// Each given id adds an AND filter; a null id leaves that filter out. The same subquery
		// drives both the count and the list.
		if(groupId != null) {
			subquery += " and g.GROUP_ID = " + groupId + " ";
		}
		if(deviceId != null) {
			subquery += " and c.DEVICE_ID = " + deviceId + " ";
		}
		//-- 페이지 번호
		int page = getParamInteger(req, "page", 1);
		//-- 총 갯수
		int totalCount = collectMgmtService.selectPollingListCount("SNP", subquery);
		//-- 페이지 값 조작
		int totalPage = (int) Math.ceil(totalCount / 40.0);
		if(page < 1) {
			page = 1;
		}
		// This check runs after the lower bound. With no rows, totalPage is 0 and page ends up as
		// 0.
		if(page > totalPage) {
			page = totalPage;
		}
		int offset = (page - 1) * 40;
		// When page is 0 (no rows), offset would be -40, so it is clamped to 0.
		if(offset < 0) {
			offset = 0;
		}

		List<DeviceMgmtVO> deviceList = new ArrayList<DeviceMgmtVO>();
		if(groupId != null) {
			// The device list is filled only when a group is given; otherwise an empty list is
			// returned.
			deviceList = groupDeviceMgmtService.selectDeviceList(groupId, 1000);
		}

		int startNum = (page - 1) * 40 + 1;

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("message", "");
		model.put("status", "s");
		model.put("startNum", startNum);
		model.put("curPage", page);
		model.put("totalCount", totalCount);
		model.put("totalPage", totalPage);
		model.put("group_id", groupId);
		model.put("device_id", deviceId);
		model.put("deviceList", deviceList);
		model.put("pollingList", collectMgmtService.selectSnmpMonitoringList(subquery, offset, 40));
		return model;
	}

}
