package com.selnolia.lsc.web.col;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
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
	private Logger logger = LogManager.getLogger(CollectController.class);

	// プラグイン収集リクエストのパラメータ
	private static class PluginJsonData {
		Integer deviceId;
		String watchName = "";
		String pluginId = "";
		String pluginVersion = "";
		String pluginConfig = "";
		String proxyHost = "";
		String proxyPort = "";
		String proxyUser = "";
		String proxyPassword = "";
		/**
		 * This is always overwritten by the parse. It matches the 60-minute fallback, 60 × 60 =
		 * 3600.
		 */
		int execIntervalSec = 3600;
		String timezone = "";
		String monAction = "";
		Integer timeout = 60;
		JSONArray matchObjectList = new JSONArray();
		List<AlertEmailVO> alertEmailList;
	}

	/**
	 * Builds the request data from the base64 "json_data" object and the "mail_addr" array. The
	 * interval arrives in minutes and is kept in seconds, and a missing or non-numeric value
	 * counts as 60 minutes. So "15" gives 900 and "abc" gives 3600. Any parse or cast error is
	 * thrown to the caller.
	 */
	private PluginJsonData parsePluginJsonData(HttpServletRequest req, String nowDate) throws Exception {
		PluginJsonData data = new PluginJsonData();

		String jsonString = getParamBase64DecodedString(req, "json_data", "");
		String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");

		JSONParser jParser = new JSONParser();
		JSONObject paramJsonObj = (JSONObject) jParser.parse(jsonString);
		JSONArray mailAddressList = (JSONArray) jParser.parse(mailAddr);

		if (paramJsonObj.containsKey("deviceId")) {
			// deviceId must arrive as a JSON string. A JSON number fails the cast, and the caller
			// turns that into the generic failure message.
			data.deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
		}
		// An absent key yields null here, not the empty-string default, because the JSON object
		// returns null for missing keys. Only deviceId and matchObjectList keep their defaults
		// when their keys are absent.
		data.watchName = (String) paramJsonObj.get("watchName");
		data.pluginId = (String) paramJsonObj.get("pluginId");
		data.pluginVersion = (String) paramJsonObj.get("pluginVersion");
		data.pluginConfig = (String) paramJsonObj.get("pluginConfig");
		data.proxyHost = (String) paramJsonObj.get("proxyHost");
		data.proxyPort = (String) paramJsonObj.get("proxyPort");
		data.proxyUser = (String) paramJsonObj.get("proxyUser");
		data.proxyPassword = (String) paramJsonObj.get("proxyPassword");
		// 分単位の実行間隔を秒に変換
		data.execIntervalSec = NumberUtils.toInt((String) paramJsonObj.get("execIntervalMinutes"), 60) * 60;
		data.timezone = (String) paramJsonObj.get("timezone");
		data.monAction = (String) paramJsonObj.get("monAction");
		// A missing or non-numeric timeout falls back to 60.
		data.timeout = NumberUtils.toInt((String) paramJsonObj.get("timeout"), 60);
		if (paramJsonObj.containsKey("matchObjectList")) {
			data.matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");
		}
		data.alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		return data;
	}

	// エラーがなければnull、あればエラーメッセージを返す
	private String validatePluginVersion(PluginJsonData data, Locale locale) {
		try {
			return validatePluginVersionInDb(data, locale);
		} catch (Exception e) {
			logger.error("plugin version check failed.", e);
			return GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale);
		}
	}

	private String validatePluginVersionInDb(PluginJsonData data, Locale locale) {
		String pluginId = StringUtils.defaultString(data.pluginId);
		String version = data.pluginVersion;

		// バージョン指定ありの場合は該当バージョンの存在をチェック
		if (!StringUtils.isEmpty(version) && !"active".equalsIgnoreCase(version)) {
			if (!StringUtils.isEmpty(pluginId) && syncDataService.selectPlugin(pluginId, version) != null) {
				return null;
			}
			return GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.plugin.msg.version_not_found",
							new Object[] { StringEscapeUtils.escapeHtml4(pluginId), StringEscapeUtils.escapeHtml4(version) },
							locale);
		}

		// それ以外はアクティブバージョンの存在をチェック
		if (!StringUtils.isEmpty(pluginId) && !StringUtils.isEmpty(syncDataService.selectActivePluginVersion(pluginId))) {
			return null;
		}
		return GlobalMessageSourceAccessor.instance()
				.getMessage("lsc.plugin.msg.active_version_not_found",
						new Object[] { StringEscapeUtils.escapeHtml4(pluginId) }, locale);
	}

	/**
	 * Steps run in this order: parse, version check, display-name check, then save. Each failing
	 * step returns "f" with a message before anything is written.
	 */
	private Map<String, Object> pluginCollectionRegisterProcess(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// One timestamp is used for the registration date, the modification date and the alert
		// email rows, so they all match.
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		PluginJsonData data;
		try {
			data = parsePluginJsonData(req, nowDate);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		String versionError = validatePluginVersion(data, req.getLocale());
		if (versionError != null) {
			model.put("status", "f");
			model.put("message", versionError);
			return model;
		}

		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(data.deviceId);

		// 表示名の重複チェック
		if (collectMgmtService.isCollectDispNameExist(data.deviceId, "PLG", data.watchName)) {
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));
			return model;
		}

		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList("2", new JSONArray(), data.matchObjectList);

		PluginMonitoringMgmtVO pluginMonitorVo = new PluginMonitoringMgmtVO();
		pluginMonitorVo.setCollectType("PLG");
		pluginMonitorVo.setDeviceIp(dev.getDeviceIp());
		pluginMonitorVo.setDeviceId(dev.getDeviceId());
		pluginMonitorVo.setGroupId(dev.getGroupId());
		pluginMonitorVo.setDeviceName(dev.getDeviceName());
		pluginMonitorVo.setProtocol("TCP");
		pluginMonitorVo.setCollectName(data.watchName);
		pluginMonitorVo.setTarget("0");
		pluginMonitorVo.setRegDate(nowDate);
		pluginMonitorVo.setAlertConditionList(alertConditionList);
		pluginMonitorVo.setMonitorInterval(String.valueOf(data.execIntervalSec));

		PluginCollectionOptVO vo = new PluginCollectionOptVO();
		vo.setCollectDispName(data.watchName);
		vo.setCollectDispNameMod(data.watchName);
		vo.setPluginId(data.pluginId);
		vo.setPluginVersion(data.pluginVersion);
		vo.setPluginConfig(data.pluginConfig);
		vo.setProxyHost(data.proxyHost);
		vo.setProxyPort(data.proxyPort);
		vo.setProxyUser(data.proxyUser);
		vo.setProxyPassword(data.proxyPassword);
		vo.setExecIntervalSec(data.execIntervalSec);
		vo.setTimezoneOffset(data.timezone);
		vo.setTimeout(data.timeout);
		vo.setMonAction(data.monAction);
		// Caution and warning counts are fixed at 1 for plugin collections.
		vo.setCautionCount(1);
		vo.setWarningCount(1);
		vo.setRegDate(nowDate);
		vo.setModDate(nowDate);
		vo.setDel("0");

		String status = "f";
		String message = "";
		int collectId = 0;
		try {
			// Only runtime exceptions are caught. On failure the status stays "f" and collectId
			// stays 0 in the reply.
			collectId = collectMgmtService.registerPluginCollection(pluginMonitorVo, alertConditionList, vo,
					data.alertEmailList);
			status = "s";
		} catch (RuntimeException e) {
			logger.error("pluginCollectionRegister failed. deviceId={} watchName={}", data.deviceId, data.watchName, e);
		}

		if (!"s".equals(status)) {
			message = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}

		model.put("status", status);
		model.put("message", message);
		model.put("collectId", collectId);

		return model;
	}

	private Map<String, Object> pluginCollectionUpdateProcess(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		Integer collectId = getParamInteger(req, "collect_id", null);
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		PluginJsonData data;
		try {
			data = parsePluginJsonData(req, modDate);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		PluginCollectionOptVO before = collectMgmtService.selectCollectPluginOptByCollectId(collectId);
		// This is reached when no option row exists for the id, including when collect_id was not
		// sent.
		if (before == null) {
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		// プラグインの変更は不可
		if (!StringUtils.equals(before.getPluginId(), data.pluginId)) {
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.plugin.msg.plugin_change_not_allowed", req.getLocale()));
			return model;
		}

		String versionError = validatePluginVersion(data, req.getLocale());
		if (versionError != null) {
			model.put("status", "f");
			model.put("message", versionError);
			return model;
		}

		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList("2", new JSONArray(), data.matchObjectList);

		PluginCollectionOptVO vo = new PluginCollectionOptVO();
		vo.setCollectId(collectId);
		vo.setCollectDispNameMod(data.watchName);
		vo.setPluginId(data.pluginId);
		vo.setPluginVersion(data.pluginVersion);
		vo.setPluginConfig(data.pluginConfig);
		vo.setProxyHost(data.proxyHost);
		vo.setProxyPort(data.proxyPort);
		vo.setProxyUser(data.proxyUser);
		vo.setProxyPassword(data.proxyPassword);
		vo.setExecIntervalSec(data.execIntervalSec);
		vo.setTimezoneOffset(data.timezone);
		vo.setTimeout(data.timeout);
		vo.setMonAction(data.monAction);
		vo.setCautionCount(1);
		vo.setWarningCount(1);
		vo.setModDate(modDate);

		String status = "f";
		String message = "";
		try {
			// The interval is passed both in the option row and as text in seconds. The update
			// flag is set only after the update returns, and a failure in either call leaves the
			// status "f".
			collectMgmtService.updatePluginCollection(vo, alertConditionList, data.alertEmailList, data.watchName,
					String.valueOf(data.execIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");
			status = "s";
		} catch (RuntimeException e) {
			logger.error("pluginCollectionUpdate failed. collectId={}", collectId, e);
		}

		if (!"s".equals(status)) {
			message = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}

		model.put("status", status);
		model.put("message", message);
		model.put("collectId", collectId);

		return model;
	}

	// アラート条件をグループ番号ごとにまとめて画面用のリストに変換
	private JSONArray buildMatchObjectList(List<AlertConditionMgmtVO> alertConditionList) {
		JSONArray matchObjectList = new JSONArray();
		// A null list gives an empty array.
		if (alertConditionList == null) {
			return matchObjectList;
		}

		for (AlertConditionMgmtVO vo : alertConditionList) {
			boolean isGroup = false;

			for (int i = 0; i < matchObjectList.size(); i++) {
				JSONObject obj = (JSONObject) matchObjectList.get(i);
				// Rows are merged by group number, compared as text. The first row of a group
				// supplies the schedule, pattern and match type, and later rows only add a count.
				// Example: (group 3, type 1, count 2) then (group 3, type 2, count 5) give one
				// entry with num 3, detectCautionCount 2 and detectWarningCount 5.
				if (String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())) {
					if (vo.getAlertType().equals("1")) {
						obj.put("detectCautionCount", vo.getJudgeCount());
					} else if (vo.getAlertType().equals("2")) {
						obj.put("detectWarningCount", vo.getJudgeCount());
					}
					isGroup = true;
					break;
				}
			}

			if (!isGroup) {
				JSONObject matchObj = new JSONObject();
				matchObj.put("month", vo.getMonth());
				matchObj.put("week", vo.getDayOfWeek());
				matchObj.put("day", vo.getDay());
				matchObj.put("hour", vo.getHour());
				matchObj.put("rexp", vo.getCondValue());
				matchObj.put("matchType", vo.getOperator());
				// Alert type "1" fills the caution count and "2" the warning count. Any other type
				// adds neither.
				if (vo.getAlertType().equals("1")) {
					matchObj.put("detectCautionCount", vo.getJudgeCount());
				} else if (vo.getAlertType().equals("2")) {
					matchObj.put("detectWarningCount", vo.getJudgeCount());
				}
				matchObj.put("num", vo.getGroupNum());
				matchObjectList.add(matchObj);
			}
		}

		return matchObjectList;
	}

	private JSONArray buildMailAddrList(List<AlertEmailVO> alertEmailList) {
		JSONArray mailAddrList = new JSONArray();
		// A null list gives an empty array. Otherwise there is one entry per row, in list order.
		if (alertEmailList == null) {
			return mailAddrList;
		}

		for (AlertEmailVO vo : alertEmailList) {
			JSONObject obj = new JSONObject();
			obj.put("alert_email_id", vo.getAlertEmailId());
			obj.put("mail_use", vo.getMailUse());
			obj.put("mail_address", vo.getMailAddress());
			mailAddrList.add(obj);
		}

		return mailAddrList;
	}

	@RequestMapping("/col/metricsMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> metricsMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();

		String colType = req.getParameter("col_type");

		// A missing or empty col_type defaults to "MTR".
		if (StringUtils.isEmpty(colType)) {
			colType = "MTR";
		}

		model = commonMonitoringInfo(colType, req, resp);

		return model;
	}

	// MetricsMonitoringの登録
	@RequestMapping("/col/metricsMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> metricsMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス登録
		model = metricsMonitoringRegisterNetStare(req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {

			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新させる
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	private Map<String, Object> metricsMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		String colType = req.getParameter("col_type");

		if (StringUtils.isEmpty(colType)) {
			colType = "MTR";
		}

		model = commonMonitoringRegisterNetStare(colType, req, resp);

		return model;
	}

	// MetricsMonitoringの編集
	@RequestMapping("/col/metricsMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> metricsMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス更新
		model = metricsMonitoringUpdateNetStare(req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private Map<String, Object> metricsMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		String colType = req.getParameter("col_type");

		if (StringUtils.isEmpty(colType)) {
			colType = "MTR";
		}

		model = commonMonitoringUpdateNetStare(colType, req, resp);

		return model;
	}

	private String metricsMonitoringRemove(Integer collectId, Locale locale, boolean isFinal) throws IOException {
		// The collection itself is removed only when this returns 0. Any other count returns "f"
		// and leaves the collection in place.
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);

		if (chkCount == 0) {
			return removeCollect(collectId, isFinal);
		} else {
			return "f";
		}
	}

	private String pluginCollectionRemove(Integer collectId, boolean isFinal) throws IOException {
		// The plugin option row is removed without a count check before the collection itself.
		collectMgmtService.removeCollectPluginOpt(collectId);
		return removeCollect(collectId, isFinal);
	}

	// O365MonitoringInfo
	@RequestMapping("/col/office365MonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> office365MonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("OFA", req,
				resp);
	}

	// O365Monitoringの登録
	@RequestMapping("/col/office365MonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> office365MonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス登録
		model = commonMonitoringRegisterNetStare("OFA", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {

			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新させる
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	// O365Monitoringの編集
	@RequestMapping("/col/office365MonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> office365MonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス更新
		model = commonMonitoringUpdateNetStare("OFA", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String office365MonitoringRemove(Integer collectId, Locale locale, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);

		if (chkCount == 0) {
			return removeCollect(collectId, isFinal);
		} else {
			return "f";
		}
	}

	@RequestMapping("/col/boxMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> boxMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("BOX",
				req, resp);
	}

	@RequestMapping("/col/boxMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> boxMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス登録
		model = commonMonitoringRegisterNetStare("BOX", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {

			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新させる
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/boxMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> boxMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス更新
		model = commonMonitoringUpdateNetStare("BOX", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String boxMonitoringRemove(Integer collectId, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);

		if (chkCount == 0) {
			return removeCollect(collectId, isFinal);
		} else {
			return "f";
		}
	}

	@RequestMapping("/col/gwaMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> gwaMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("GWA", req, resp);
	}

	@RequestMapping("/col/gwaMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> gwaMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス登録
		Map<String, Object> model = commonMonitoringRegisterNetStare("GWA", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新する
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/gwaMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> gwaMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス更新
		Map<String, Object> model = commonMonitoringUpdateNetStare("GWA", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String gwaMonitoringRemove(Integer collectId, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);
		// This follows the same rule as the other removals: the collection is removed only when no
		// monitoring parameters remain.
		return (chkCount == 0) ? removeCollect(collectId, isFinal) : "f";
	}

	@RequestMapping("/col/arubaMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> arubaMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("ARB", req, resp);
	}

	@RequestMapping("/col/arubaMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> arubaMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス登録
		Map<String, Object> model = commonMonitoringRegisterNetStare("ARB", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新する
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/arubaMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> arubaMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス更新
		Map<String, Object> model = commonMonitoringUpdateNetStare("ARB", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String arubaMonitoringRemove(Integer collectId, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);
		return (chkCount == 0) ? removeCollect(collectId, isFinal) : "f";
	}

	@RequestMapping("/col/tacMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> tacMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("TAC", req, resp);
	}

	@RequestMapping("/col/tacMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> tacMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス登録
		Map<String, Object> model = commonMonitoringRegisterNetStare("TAC", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新する
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

}
