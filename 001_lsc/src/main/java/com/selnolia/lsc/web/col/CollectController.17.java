package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoCollector;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoMonitorParameter;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoParameterException;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoParameterParser;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController {

	private Logger logger = LogManager.getLogger(CollectController.class);

	private String lineSep = System.getProperty("line.separator");

	@RequestMapping("/col/tacMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> tacMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = commonMonitoringUpdateNetStare("TAC", req, resp);

		// Sync starts only when the shared update reports status "s".
		if (((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}

		return model;
	}

	/**
	 * The collect itself is removed only when removing its monitoring parameters returns 0. Any
	 * other count returns "f" and leaves the collect in place.
	 */
	private String tacMonitoringRemove(Integer collectId, boolean isSaveFileAtOnce) throws IOException {
		if (collectMgmtService.removeCollectMonitoringParam(collectId) == 0) // 모니터링정보 key는 collect_id와 매칭됨
			return removeCollect(collectId, isSaveFileAtOnce);
		else
			return "f";
	}

	@RequestMapping("/col/ctoMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> ctoMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("CTO", req, resp);
	}

	@RequestMapping("/col/ctoMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> ctoMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> model = commonMonitoringRegisterNetStare("CTO", req, resp);

		// Only on success: sync first, then the cached collect list is reloaded.
		if ("s".equals(model.get("status"))) {
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}

		return model;
	}

	@RequestMapping("/col/ctoMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> ctoMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = commonMonitoringUpdateNetStare("CTO", req, resp);

		if ("s".equals(model.get("status"))) {
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}

		return model;
	}

	private String ctoMonitoringRemove(Integer collectId, boolean isSaveFileAtOnce) throws IOException {
		if (collectMgmtService.removeCollectMonitoringParam(collectId) == 0) // 모니터링정보 key는 collect_id와 매칭됨
			return removeCollect(collectId, isSaveFileAtOnce);
		else
			return "f";
	}

	@RequestMapping("/col/selectCtoResult.do")
	@ResponseBody
	public Map<String, Object> selectCtoResult(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new LinkedHashMap<>();
		Map<String, Object> result = new LinkedHashMap<>();

		try {
			// eight parameter slots; slots without a request parameter stay empty
			JSONArray rawParameterList = new JSONArray();
			// The order of these entries is the order handed to the parser. Slots 1, 5 and 7 never
			// read the request.
			rawParameterList.add(createJSONObject("mon_para_value", ""));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param2", "")));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param3", "")));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param4", "")));
			rawParameterList.add(createJSONObject("mon_para_value", ""));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param6", "")));
			rawParameterList.add(createJSONObject("mon_para_value", ""));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param8", "")));

			CatoMonitorParameter parameter = CatoParameterParser.parseParameters(toCatoParameterList(rawParameterList));
			CatoCollector catoCollector = new CatoCollector();

			// Both timeouts are 10000 and are passed only to this one collect call.
			int connectTimeout = 10000;
			int readTimeout = 10000;
			Map<String, String> resultMessages = catoCollector.collect(parameter, Instant.now(), connectTimeout,
					readTimeout);
			// The check passes only when every feed has a message and each one is exactly "OK".
			// With no feeds both sizes are 0, but the empty map still makes it false.
			boolean checkResult = resultMessages.size() == parameter.getFeeds().size()
					&& allCatoCommunicationSucceeded(resultMessages);

			StringBuilder responseData = new StringBuilder();
			// A feed with no entry in resultMessages is printed as "message=null".
			for (String feed : parameter.getFeeds()) {
				responseData.append("ContentType=").append(feed).append(lineSep).append("--> message=")
						.append(resultMessages.get(feed)).append(lineSep);
			}

			// Both branches print the same per-feed listing; only the heading differs.
			String resultMessage = checkResult
					? new StringBuilder("> Retrieving data succeeded!").append(lineSep).append(lineSep)
							.append("> ResponseData : ").append(lineSep).append((Object) responseData).toString()
					: new StringBuilder("> Retrieving data failed!").append(lineSep).append(lineSep)
							.append("> Error : ").append(lineSep).append((Object) responseData).toString();

			result.put("result", checkResult);
			result.put("message", resultMessage);
		} catch (CatoParameterException e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			result.put("result", false);
			result.put("message", e.getMessage());
		} catch (Exception e) {
			logger.error("Cato communication check failed", e);

			String resultMessage = new StringBuilder("> Retrieve data from Cato Networks failed!").append(lineSep)
					.append("> Error : ")
					.append(GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()))
					.toString();

			result.put("result", false);
			result.put("message", resultMessage);
		}

		model.put("svcResult", result);

		return model;
	}

	/**
	 * A missing (null) or non-"OK" message counts as failure, and so does an empty map.
	 */
	private boolean allCatoCommunicationSucceeded(Map<String, String> resultMessages) {
		for (String resultMessage : resultMessages.values()) {
			if (!"OK".equals(resultMessage)) {
				return false;
			}
		}
		return !resultMessages.isEmpty();
	}

	private List<JSONObject> toCatoParameterList(JSONArray jsonArray) {
		// Exactly eight entries are required, so adding or dropping a slot in selectCtoResult
		// makes every request end in a 400 through this exception.
		if (jsonArray == null || jsonArray.size() != 8) {
			throw new CatoParameterException("Cato parameter count must be 8");
		}

		List<JSONObject> parameterList = new ArrayList<>();
		for (Object object : jsonArray) {
			if (!(object instanceof JSONObject)) {
				throw new CatoParameterException("Cato parameter is invalid");
			}
			parameterList.add((JSONObject) object);
		}
		return parameterList;
	}

	@ResponseBody
	private Map<String, Object> commonMonitoringInfo(String reqCollectType, HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<>();
		// collect_id may be absent, in which case null is passed on to the lookup.
		Integer collectId = getParamInteger(req, "collect_id", null);

		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);

		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), reqCollectType);

		// mpmVo fields are read only on this branch, once the watch item info was built.
		if (jObject != null) {
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());
			model.put("collectId", collectId);
			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}

		return model;
	}

}
