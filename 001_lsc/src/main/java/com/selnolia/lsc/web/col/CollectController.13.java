package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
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

@Controller
public class CollectController extends BaseController {

	/**
	 * LOGGER
	 */
	private Logger logger = LogManager.getLogger(CollectController.class);

	// standalone registering of SNMP monitoring items
	private Map<String, Object> snmpMonitoringRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// Stays "s" unless a registration step fails. The message is empty on success.
		String status = "s";

		Integer deviceId = getParamInteger(req, "device_id", null);
		String snmpOid = req.getParameter("oid");

		Integer cautionDetectUse = getParamInteger(req, "caution_detect_use", 0);
		String cautionDetectType = getParamString(req, "caution_detect_type", "");
		Integer catutionInteger = getParamInteger(req, "caution_integer", 0);
		Integer catutionFraction = getParamInteger(req, "caution_fraction", 0);
		String cautionValueString = new StringBuilder(String.valueOf(getParamString(req, "caution_integer")))
			.append(getParamString(req, "caution_fraction")).toString();

		Integer warningDetectUse = getParamInteger(req, "warning_detect_use", 0);
		String warningDetectType = getParamString(req, "warning_detect_type", "");
		Integer warningInteger = getParamInteger(req, "warning_integer", 0);
		Integer warningFraction = getParamInteger(req, "warning_fraction", 0);
		String warningValueString = new StringBuilder(String.valueOf(getParamString(req, "warning_integer")))
			.append(getParamString(req, "warning_fraction")).toString();

		Integer abnormalityDetectUse = getParamInteger(req, "abnormality_detect_use", 0);

		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
		// The test uses the raw text of both fields, so a caution condition is built whenever
		// either field was sent with any text.
		if (!cautionValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("1");
			cond.setOperator(cautionDetectType);
			// Built from the parsed integers, not the raw text: integer 85 and fraction 5 give
			// "85.5". A half that is absent uses its default of 0, so an integer alone gives
			// "85.0".
			cond.setCondValue(catutionInteger + "." + catutionFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(cautionDetectUse));

			alertConditionList.add(cond);
		}
		if (!warningValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("2");
			cond.setOperator(warningDetectType);
			cond.setCondValue(warningInteger + "." + warningFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(warningDetectUse));

			alertConditionList.add(cond);
		}
		// Abnormality shares alert type "1" with caution and uses the fixed operator "2" and value
		// "2". No detect-use flag is set. The info view tells the two apart only by the collect
		// name "if_sts".
		if (abnormalityDetectUse == 1) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("1");
			cond.setOperator("2");
			cond.setCondValue("2");
			cond.setJudgeCount(0);
			cond.setPriority(0);

			alertConditionList.add(cond);
		}

		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		String sysObjectId = dev.getSysObjectId();
		String community = dev.getCommunity();

		String message = "";
		String oid = "";
		String targetName = "";

		// 인터페이스 모니터링의 경우 OID와 target이 : 로 붙어있으므로 분리가 필요함
		int pos = snmpOid.indexOf(":");

		if (pos > 0) {
			oid = snmpOid.substring(0, pos);

			targetName = snmpOid.substring(pos + 1);
		} else {
			oid = snmpOid;
		}

		// Registration tries the fixed interface OIDs, then plugin modules, then the OID table,
		// and each later stage runs only while this is false. A failed registration still sets it,
		// so a later stage never retries.
		boolean registerProcessCompleted = false; //등록여부
		
		//중복인지 체크
		Integer collectId = collectMgmtService.selectExistSnmpCollectId(dev.getDeviceId(), oid, targetName);
		if(collectId != null) {
			Map<String, String> collectInfo = collectMgmtService.selectCollect(null, deviceId, collectId);
			
			String collectType = collectInfo.get("collect_type");
			String collectName = collectInfo.get("collect_name");
			
			String existCollect = CollectDisplayUtil.buildCollectTitle(dev.getSysObjectId(), collectType, "", collectName, "", targetName, req.getLocale(), "0");
			String args[] = {existCollect};
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated_oid", args, req.getLocale());
			
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", message);
			
			return model;
		}

		// IF_STS
		if (oid.startsWith("1.3.6.1.4.1.9999.100.0.4.0")) {
			String collectName = "if_sts";
			String ifName = targetName;

			if (!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.0", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}

			registerProcessCompleted = true;
		}
		// BPS_I
		else if (oid.startsWith("1.3.6.1.4.1.9999.100.0.4.2")) {
			String collectName = "bps_i";
			String ifName = targetName;

			if (!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}

			registerProcessCompleted = true;
		}
		// BPS_O
		else if (oid.startsWith("1.3.6.1.4.1.9999.100.0.5.2")) {
			String collectName = "bps_o";
			String ifName = targetName;

			if (!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.5.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}

			registerProcessCompleted = true;
		}

		// plugin 에 등록된 모듈인지 확인하여 등록함
		if (!registerProcessCompleted) {
			// The plugin is chosen by the device's sysObjectId. The first module whose OID
			// prefixes the requested OID is used, and the loop stops there.
			PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

			for (String curOid : scannedpluginObject.getPluginModules().keySet()) {
				PluginModule module = scannedpluginObject.getPluginModules().get(curOid);

				/*
				 * PluginModule 에서 지원하는 OID 와 현재 모니터 동록하려는 OID 가 맞는지 확인 <br/>
				 */
				if (oid.startsWith(module.getOid())) {
					String collectName = module.getOidTitle();

					if (!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
						message = "snmp monitor registering failed";
						status = "f";
					}

					registerProcessCompleted = true;
					break;
				}
			}
		}

		// OID 테이블을 검색하여 등록함
		if (!registerProcessCompleted) {
			OidMgmtService oidMgmtService = new OidMgmtService();

			// Exact lookup. When no row matches, the reply is a failure naming the OID, and the
			// error is logged.
			OidMgmtVO oidObject = oidMgmtService.selectOid(oid);

			if (oidObject != null) {
				String collectName = oidObject.getTitle();

				if (!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
					message = "snmp monitor registering failed";
					status = "f";
				}
			} else {
				message = new StringBuilder("[").append(oid).append("] is not registed.").toString();
				status = "f";

				logger.error(message);
			}

			registerProcessCompleted = true;
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	// NetStare Client 에서 온 요청에 대한 Action 역할을 처리하는 메소드<br/>
	private Map<String, Object> snmpMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		Integer collectId = getParamInteger(req, "collect_id", null);

		String analysisType = "";
		int cautionCount = 0;
		int warningCount = 0;

		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();

		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// 수신된 파라미터를 parsing 하여 필요한 형태의 데이터셋으로 변경하도록 한다.
		try {

			JSONObject paramJsonObj = new JSONObject();

			// Both parameters are Base64-decoded before parsing. A decode or parse error, or a
			// value of the wrong JSON type, lands in the catch and nothing is saved.
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");

			JSONParser jParser = new JSONParser();

			paramJsonObj = (JSONObject) jParser.parse(jsonString);

			mailAddressList = (JSONArray) jParser.parse(mailAddr);

			analysisType = (String) paramJsonObj.get("analysisType");
			// Counts must arrive as JSON strings, because a JSON number fails the String cast and
			// the catch below answers with the generic failure. A missing or non-numeric string
			// gives 0.
			cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

			if (paramJsonObj.containsKey("defChgWatchItemList")) {
				defChgWatchItemList = (JSONArray) paramJsonObj.get("defChgWatchItemList");
			}
			if (paramJsonObj.containsKey("chgMonModParamList")) {
				chgMonModParamList = (JSONArray) paramJsonObj.get("chgMonModParamList");
			}
			if (paramJsonObj.containsKey("siteObjectList")) {
				siteObjectList = (JSONArray) paramJsonObj.get("siteObjectList");
			}
			if (paramJsonObj.containsKey("matchObjectList")) {
				matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");
			}

		} catch (Exception ex) {

			logger.error(ex.getMessage(), ex);

			Map<String, Object> model = new HashMap<String, Object>();

			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));

			return model;
		}

		String monAction = MonParamJson.getParamValue(defChgWatchItemList, "mon_action");

		// snmp monitoring일경우 snmp response 점검을 실시함
		if (monAction.equals("1")) {

			// Missing or non-numeric config yields 0, which skips the SNMP response check.
			int snmpCheckSkip = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"), 0);

			// snmp_response_check 설정이 1인 경우에만 점검함
			if (snmpCheckSkip == 1) {

				MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);

				boolean isOk = watchItemSnmpCheck(vo.getMonModId(), vo.getMonItemId(), MonParamJson.parseArray(vo.getMonModParam()), chgMonModParamList, defChgWatchItemList);

				if (!isOk) {

					Map<String, Object> model = new HashMap<String, Object>();

					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));

					return model;
				}
			}
		}

		// Starts as failure and becomes "s" only when all three updates return 0. They run in this
		// order, and each runs only if the one before returned 0. Nothing here undoes an earlier
		// update when a later one does not return 0.
		String status = "f";
		String message = "";

		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, modDate);
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);

		// save monitoring param!!!

		// netstare 에서는 edit의 경우 감시이름,ip주소, mon action, 설정변경값, timeout,caution,warning count 정보만
		// 변경할 수 있음
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setCollectId(collectId);
		mpmVo.setCollectDispNameMod(MonParamJson.getParamValue(defChgWatchItemList, "watch_name"));
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(monAction);
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setModDate(modDate);

		// The stored record is loaded first so that fields not set below keep their saved values.
		// The alert email update uses the collect ID from this loaded record.
		SnmpMonitoringMgmtVO svcVo = collectMgmtService.selectSnmpMonitoring(collectId);

		svcVo.setCommunity(MonParamJson.getParamValue(defChgWatchItemList, "watch_community"));

		// snmp monitoring일경우
		svcVo.setSnmpLevel(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_level"));
		svcVo.setSnmpVersion(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_version"));
		svcVo.setSnmpUserId(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_user_id"));
		// Protocol fields fall back to "0" when the key is absent. The other SNMP fields are
		// copied as given.
		svcVo.setpAuthProtocol((MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_p_auth_protocol", "0")));
		svcVo.setpAuthPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_p_auth_password"));
		svcVo.setSnmpPrivProtocol((MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_snmp_priv_protocol", "0")));
		svcVo.setSnmpPrivPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_priv_password"));
		svcVo.setSnmpContextname(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_contextname"));
		svcVo.setSnmpEngined(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_engined"));

		svcVo.setModDate(modDate);

		// change conditions
		svcVo.setAlertConditionList(alertConditionList);

		// save
		if (collectMgmtService.updateSnmpMonitoring(svcVo) == 0) {
			if (collectMgmtService.updateCollectMonitoringParam(mpmVo) == 0) {
				if (collectMgmtService.updateCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0) {
					status = "s";
				}
			}
		}

		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	// standalone SNMP monitoring itemm 변경
	private Map<String, Object> snmpMonitoringUpdateStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);

		Integer cautionDetectUse = getParamInteger(req, "caution_detect_use", 0);
		String cautionDetectType = getParamString(req, "caution_detect_type", "");
		Integer catutionInteger = getParamInteger(req, "caution_integer", 0);
		Integer catutionFraction = getParamInteger(req, "caution_fraction", 0);
		String cautionValueString = new StringBuilder(String.valueOf(getParamString(req, "caution_integer")))
			.append(getParamString(req, "caution_fraction")).toString();

		Integer warningDetectUse = getParamInteger(req, "warning_detect_use", 0);
		String warningDetectType = getParamString(req, "warning_detect_type", "");
		Integer warningInteger = getParamInteger(req, "warning_integer", 0);
		Integer warningFraction = getParamInteger(req, "warning_fraction", 0);
		String warningValueString = new StringBuilder(String.valueOf(getParamString(req, "warning_integer")))
			.append(getParamString(req, "warning_fraction")).toString();

		Integer abnormalityDetectUse = getParamInteger(req, "abnormality_detect_use", 0);

		// The whole condition list is rebuilt from the request and replaces the stored one, so a
		// condition left out of the request is dropped.
		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
		if (!cautionValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(collectId);
			cond.setAlertType("1");
			cond.setOperator(cautionDetectType);
			cond.setCondValue(catutionInteger + "." + catutionFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(cautionDetectUse));

			alertConditionList.add(cond);
		}
		if (!warningValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(collectId);
			cond.setAlertType("2");
			cond.setOperator(warningDetectType);
			cond.setCondValue(warningInteger + "." + warningFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(warningDetectUse));

			alertConditionList.add(cond);
		}
		if (abnormalityDetectUse == 1) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(collectId);
			cond.setAlertType("1");
			cond.setOperator("2");
			cond.setCondValue("2");
			cond.setJudgeCount(0);
			cond.setPriority(0);

			alertConditionList.add(cond);
		}

		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// update alert & condition
		SnmpMonitoringMgmtVO voPrev = collectMgmtService.selectSnmpMonitoring(collectId);
		voPrev.setAlertConditionList(alertConditionList);
		voPrev.setModDate(modDate);

		String status = "s";
		String message = "";

		if (status.equals("s")) {
			// A return of 0 is treated as success, matching the NetStare update.
			if (collectMgmtService.updateSnmpMonitoring(voPrev) == 0) {
				status = "s";
			} else {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
				status = "f";
			}
		}

		Map<String, Object> model = new HashMap<String, Object>();

		model.put("status", status);
		model.put("message", message);

		return model;
	}

	// NetStare Client 에서 온 요청에 대한 Action 역할을 처리하는 메소드<br/>
	private Map<String, Object> snmpMonitoringInfoNetStare(Integer collectId, MonitoringParamMgmtVO mpmVo, Locale locale) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();

		// A null result means the collect item was not found. When it is found, mpmVo is read
		// directly, so it must not be null then.
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, locale, "SNP");

		if (jObject != null) {
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());

			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", locale));
		}

		return model;
	}

	// standalone SNMP monitoring item 정보 보기
	private Map<String, Object> snmpMonitoringInfoStandalone(Integer collectId, Locale locale) throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		SnmpMonitoringMgmtVO m = collectMgmtService.selectSnmpMonitoring(collectId);

		if (m != null) {

			// Defaults of "0" leave a type unchecked when no condition of that type exists.
			model.put("checkCautionDetect", "0");
			model.put("checkWarningDetect", "0");
			model.put("checkAbnormalityDetect", "0");

			model.put("collectName", m.getCollectName());

			List<AlertConditionMgmtVO> alerts = m.getAlertConditionList();

			for (AlertConditionMgmtVO v : alerts) {
				String val = v.getCondValue();

				String integer = "";
				String fraction = "";

				// "85.5" gives the integer "85" and the fraction "5". "80" gives "80" and an empty
				// fraction.
				if (val.contains(".")) {
					String tmp[] = val.split("\\.");

					integer = tmp[0];
					fraction = tmp[1];
				} else {
					integer = val;
				}

				// For if_sts, any type "1" condition is shown as abnormality instead of caution.
				// When several conditions share a type, the last one in the list sets the values.
				if (v.getAlertType().equals("1")) {
					if (m.getCollectName().equalsIgnoreCase("if_sts")) {
						model.put("checkAbnormalityDetect", "1");
					} else {
						model.put("checkCautionDetect", v.getDetectUse());
						model.put("cautionDetectType", v.getOperator());
						model.put("catutionInteger", integer);
						model.put("catutionFraction", fraction);
					}
				} else if (v.getAlertType().equals("2")) {
					model.put("checkWarningDetect", v.getDetectUse());
					model.put("warningDetectType", v.getOperator());
					model.put("warningInteger", integer);
					model.put("warningFraction", fraction);
				}
			}

			model.put("status", "s");

			return model;
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", locale));

			return model;
		}
	}
}
