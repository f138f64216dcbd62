package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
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

/**
 * <br/>
 * &nbsp; 수집 관리 기능 컨트롤러
 */

@Controller
public class CollectController extends BaseController {

	private Logger logger = LogManager.getLogger(CollectController.class);

	/**
	 * 수집 > Ping 수집 추가 처리
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> pingMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		String jsonString;
		String mailAddr;
		Integer deviceId = null;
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

		// One timestamp is taken up front and reused for reg and mod dates and the alert email
		// list, so every row of one registration carries the same time.
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		try {
			/****** 파라미터 추출 ******/
			jsonString = this.getParamBase64DecodedString(req, "json_data", "");
			mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");

			JSONObject paramJsonObj = new JSONObject();

			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject) jParser.parse(jsonString);
			// mail_addr must decode to a JSON array. A JSON object here raises ClassCastException
			// and ends in the catch below.
			mailAddressList = (JSONArray) jParser.parse(mailAddr);

			// deviceId must arrive as a JSON string of digits. A JSON number fails the cast and a
			// missing or non-numeric value fails parseInt. Either way the catch below returns "f".
			deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
			monModId = (String) paramJsonObj.get("monModId");
			monItemId = (String) paramJsonObj.get("monItemId");
			monItemName = (String) paramJsonObj.get("monItemName");
			analysisType = (String) paramJsonObj.get("analysisType");
			collectName = (String) paramJsonObj.get("collectName");
			moduleVersion = (String) paramJsonObj.get("moduleVersion");
			// NumberUtils.toInt yields 0 for a missing or unparsable count, so absent thresholds
			// are stored as 0 rather than failing the request.
			cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

			// Each list is optional. A missing key keeps the empty array, which is later stored as
			// "[]".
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

			// The display name falls back to monItemName when watch_name is absent or empty.
			watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			if (watchName == null || watchName.equals(""))
				watchName = monItemName;
		} catch (Exception e) {
			// Nothing has been written to the database at this point, so a parse failure only logs
			// and returns the generic failure message.
			logger.error(e.getMessage(), e);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		/****** 메일주소 목록 리턴 ******/
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		/****** 알람 정책 추가 ******/
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);

		/****** 수집정보상세 파라미터 set ******/
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();

		mpmVo.setAnalysisType(analysisType);
		mpmVo.setCollectDispName(monItemName);
		mpmVo.setCollectDispNameMod(watchName);
		// collectId stays null until the collect insert below supplies it.
		mpmVo.setCollectId(null);
		mpmVo.setDel("0");
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonModId(monModId);
		mpmVo.setMonItemId(monItemId);
		// The unmodified parameter list goes to monModParam and the changed list to monItemParam,
		// each serialized as a JSON string.
		mpmVo.setMonModParam(rawMonModParamList.toJSONString());
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setMonitoringId(null);
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setVersion(moduleVersion);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setRegDate(nowDate);
		mpmVo.setModDate(nowDate);

		// The duplicate check is keyed by device, monItemId and the ip_addr from
		// defChgWatchItemList. It runs before any insert, so a duplicate writes nothing.
		if (this.collectMgmtService.selectCollectMonitoringParamByIpAddress(deviceId, monItemId, mpmVo.getIpAddress()) != null) {
			Map<String, Object> model = new HashMap<>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
			return model;
		}

		/****** ICMP 처리 ******/
		String status = "f";
		String message = "";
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

		/** 장비의 Ping 설정이 꺼져 있으면 삭제 상태로 등록 **/
		if (dev.getPing().equalsIgnoreCase("1"))
			pVo.setDeleted(false);
		else
			pVo.setDeleted(true);

		// insertPingMonitoring returns 0 on success and must fill in collectId. The parameter row
		// and the alert emails are then keyed by that id, each insert running only if the one
		// before returned 0. Any nonzero result, or a null id, leaves status at "f".
		if (this.collectMgmtService.insertPingMonitoring(pVo) == 0 && pVo.getCollectId() != null) {
			mpmVo.setCollectId(pVo.getCollectId());
			if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0)
				if (this.collectMgmtService.insertCollectAlertEmail(pVo.getCollectId(), alertEmailList) == 0)
					status = "s";
		}

		// Failure of any kind gets the generic message. On success the message stays empty.
		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	/**
	 * 수집 > Ping Monitoring 추가 처리 (독립형)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> pingMonitoringRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		Integer deviceId = this.getParamInteger(req, "device_id", null);
		String pingType = req.getParameter("ping_type");

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		boolean isChanged = false;
		// Any ping_type other than "run", including an unexpected value, takes the "ttl" branch.
		if (pingType.equals("run")) {
			// 이미 등록이 되어있는 지 여부를 판단
			String extCond = " and collect_name ='run' ";

			// Only one "run" ping collect is allowed per device. An existing one is reported by
			// its display title.
			if (collectMgmtService.isExistCollectExt(dev.getDeviceId(), "PNG", extCond)) {
				String existCollect = CollectDisplayUtil.buildCollectTitle("", "PNG", "", "run", "", "", req.getLocale(), "0");
				String[] args = { existCollect };
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated_oid", args, req.getLocale()));
				return model;
			}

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

			/** 장비의 Ping 설정이 꺼져 있으면 삭제 상태로 등록 **/
			if (dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);

			/***** 수집 장비 등록***/
			collectMgmtService.insertPingMonitoring(pVo);
			isChanged = true;
		} else {
			// 이미 등록이 되어있는 지 여부를 판단
			String extCond = " and collect_name ='ttl' ";

			// Only one "ttl" ping collect is allowed per device, checked the same way as "run".
			if (collectMgmtService.isExistCollectExt(dev.getDeviceId(), "PNG", extCond)) {
				String existCollect = CollectDisplayUtil.buildCollectTitle("", "PNG", "", "ttl", "", "", req.getLocale(), "0");
				String[] args = { existCollect };
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated_oid", args, req.getLocale()));
				return model;
			}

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

			/** 장비의 Ping 설정이 꺼져 있으면 삭제 상태로 등록 **/
			if (dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);

			/***** 수집 장비 등록***/
			collectMgmtService.insertPingMonitoring(pVo);
			isChanged = true;
		}

		Map<String, Object> model = new HashMap<String, Object>();

		// Both branches set isChanged once their duplicate check passes, so this reply is "s" in
		// every case that reaches it.
		if (isChanged)
			model.put("status", "s");
		else
			model.put("status", "f");

		return model;
	}

	/**
	 * 수집 > Port Monitoring 추가 처리 (NetStare)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> portMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		String jsonString;
		String mailAddr;
		Integer deviceId = null;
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

		try {
			/****** 파라미터 추출 ******/
			jsonString = this.getParamBase64DecodedString(req, "json_data", "");
			mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");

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
			if (watchName == null || watchName.equals(""))
				watchName = monItemName;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		/****** 메일주소 목록 리턴 ******/
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		/****** 알람 정책 추가 ******/
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);

		/****** 수집정보상세 파라미터 set ******/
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

		// Port registration checks for duplicates through isModuleExist with the whole parameter
		// VO, not by IP address as the ping path does.
		if (collectMgmtService.isModuleExist(deviceId, mpmVo)) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
			return model;
		}

		PortMonitoringMgmtVO svcVo = new PortMonitoringMgmtVO(dev.getMonitorInterval());

		svcVo.setCollectType("PMT");
		svcVo.setDeviceIp(dev.getDeviceIp());
		svcVo.setDeviceId(dev.getDeviceId());
		svcVo.setGroupId(dev.getGroupId());
		svcVo.setDeviceName(dev.getDeviceName());
		svcVo.setProtocol("TCP");
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setCollectName(collectName);
		// The NetStare port collect stores "0" as its target, while the standalone path stores the
		// actual port number.
		svcVo.setTarget("0");
		svcVo.setRegDate(nowDate);
		svcVo.setAlertConditionList(alertConditionList);

		String status = "f";
		String message = "";
		// Same chain as the ping case. The port insert must return 0 and yield a collectId before
		// the parameter row and the alert emails are written under it.
		if (this.collectMgmtService.insertPortMonitoring(svcVo) == 0 && svcVo.getCollectId() != null) {
			mpmVo.setCollectId(svcVo.getCollectId());
			if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0)
				if (this.collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0)
					status = "s";
		}

		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		// Besides status, the reply returns the display name and module/item ids so the caller can
		// identify what was registered.
		model.put("collectNm", mpmVo.getCollectDispName());
		model.put("monItemId", mpmVo.getMonItemId());
		model.put("monModId", mpmVo.getMonModId());
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	/**
	 * 수집 > Port Monitoring 추가 처리 (독립형)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> portMonitoringRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		Integer deviceId = this.getParamInteger(req, "device_id", null);
		String port = req.getParameter("port_num");

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		// status starts at "s" and is turned to "f" only when the insert returns nonzero.
		String status = "s";
		String message = "";

		// isDigits is false for null, empty, signed or decimal input, so only a run of digit
		// characters gets past here.
		if (!NumberUtils.isDigits(port)) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		// port has passed the isDigits check above, so only digit characters are appended into
		// this condition.
		String extCond = new StringBuilder(" and TARGET = '").append(port).append("' ").toString();

		// The duplicate test is per device and port number. An existing collect on the same port
		// returns the duplicated message without inserting.
		if (!collectMgmtService.isExistCollect(dev.getDeviceId(), "PMT", extCond)) {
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
			svcVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			/***** 수집 장비 등록***/
			if (this.collectMgmtService.insertPortMonitoring(svcVo) != 0) {
				message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
				status = "f";
			}
		} else {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
			return model;
		}

		Map<String, Object> model = new HashMap<String, Object>();

		if (status.equals("s"))
			model.put("status", "s");
		else
			model.put("status", "f");

		model.put("message", message);

		return model;
	}

	/**
	 * 수집 > Port Monitoring 수정 처리 (독립형)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> portMonitoringUpdateStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		Integer collectId = this.getParamInteger(req, "collect_id", null);
		String target = req.getParameter("port_num");
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// 기존 등록된 대상 가져오기
		PortMonitoringMgmtVO voPrev = collectMgmtService.selectPortMonitoring(collectId);

		/****** 수집 장비 업데이트 ******/
		PortMonitoringMgmtVO voNew = new PortMonitoringMgmtVO(voPrev.getMonitorInterval());
		// Every field except target and modDate is copied from the stored record, so an update
		// changes only the port and keeps the original regDate.
		voNew.setCollectId(collectId);
		voNew.setCollectType("PMT");
		voNew.setDeviceId(voPrev.getDeviceId());
		voNew.setDeviceIp(voPrev.getDeviceIp());
		voNew.setDeviceName(voPrev.getDeviceName());
		voNew.setProtocol(voPrev.getProtocol());
		voNew.setMonitorInterval(voPrev.getMonitorInterval());
		voNew.setTarget(target);
		voNew.setCollectName(voPrev.getCollectName());
		voNew.setModDate(modDate);
		voNew.setRegDate(voPrev.getRegDate());

		String status = "f";
		String message = "";

		// updatePortMonitoring returning 0 is treated as success. Any other value yields the
		// failure message.
		if (this.collectMgmtService.updatePortMonitoring(voNew) == 0)
			status = "s";
		else {
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	/**
	 * 모니터링 정보 파라미터 리스트중 변경하고자 id 관련한 객체를 세팅 한다.
	 *
	 * @param chgMonModParamList              : 모니터링 정보 파라미터
	 * @param jsonMonItem                     : 설정정보 변경용 객체
	 * @param idx                             : value값중 변경하고자하는 index에 해당
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private JSONArray setMonItemParam(JSONArray chgMonModParamList, JSONObject jsonMonItem, int idx) {
		// Changes are made on the array returned by MonParamJson.parseArray, and that array is
		// what this method returns.
		JSONArray jsonArray = MonParamJson.parseArray(chgMonModParamList.toJSONString());
		JSONObject jsonObj = null;
		for (int i = 0; i < jsonArray.size(); i++) {
			jsonObj = (JSONObject) jsonArray.get(i);

			// IDs are compared as strings, and only the first entry whose mon_para_id equals
			// paramId is changed. paramValue holds comma-separated values, and idx picks one:
			// "10,20,30" with idx 1 stores "20". An idx past the last value throws
			// ArrayIndexOutOfBoundsException.
			if (jsonObj.get("mon_para_id").toString().equals(jsonMonItem.get("paramId").toString())) {
				String values[] = jsonMonItem.get("paramValue").toString().split(",");
				jsonObj.put("mon_para_value", values[idx]);
				// Stop at the first match, so later entries with the same id keep their values.
				break;
			}
		}
		return jsonArray;
	}

	/**
	 * snmpItemSelected 의 [ "OID", "Value" ] 항목을 { "paramId", "paramValue" } 객체 목록으로 생성 한다.
	 *
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getSnmpItemSelectedList(JSONObject paramJsonObj) {
		JSONArray result = new JSONArray();
		// Without the snmpItemSelected key, the result is an empty array.
		if (paramJsonObj.containsKey("snmpItemSelected")) {
			JSONArray snmpItemSelectedList = (JSONArray) paramJsonObj.get("snmpItemSelected");

			JSONArray jsonObj = null;

			for (int i = 0; i < snmpItemSelectedList.size(); i++) {
				// Each snmpItemSelected entry must be a JSON array whose first element is the id
				// and second the value. ["p1", "10,20"] becomes
				// {"paramId":"p1","paramValue":"10,20"}, and elements after the second are
				// ignored.
				jsonObj = (JSONArray) snmpItemSelectedList.get(i);
				String paramId = jsonObj.get(0).toString();
				String values = jsonObj.get(1).toString();
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("paramId", paramId);
				jsonItem.put("paramValue", values);
				result.add(jsonItem);
			}
		}

		return result;
	}

}
