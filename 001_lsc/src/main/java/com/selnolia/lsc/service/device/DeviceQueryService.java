/*
 * Looks up the SNMP device catalogue (makers, device models, OS entries) and queries single
 * devices over SNMP. The three list getters all go through requestList, which calls the remote
 * PacificApi only when the caller asks for a service call and LicenseManager reports the service
 * available. Otherwise loadListFromDb reads the same list from ModuleMgmtService and converts it
 * to JSON, so both paths return lists of json-simple JSONObjects. sendAutoJudgeResult sends an
 * auto-judged device identity to the same remote API and reports "s" or "f". querySysObjectId and
 * querySysDescr each build a fresh SnmpUtil from the monitoring config and perform one SNMP GET.
 */
package com.selnolia.lsc.service.device;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.module.service.ModuleMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.web.col.DevAutoJudgeResponse;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class DeviceQueryService
{

	private static final Logger logger = LogManager.getLogger(DeviceQueryService.class);

	/**
	 * Used only by loadListFromDb, when requestList takes the database path instead of the remote
	 * API.
	 */
	private final ModuleMgmtService moduleMgmtService;

	public DeviceQueryService()
	{
		// The default constructor builds its own ModuleMgmtService, while the protected
		// constructor accepts any instance.
		this(new ModuleMgmtService());
	}

	protected DeviceQueryService(ModuleMgmtService moduleMgmtService)
	{
		this.moduleMgmtService = moduleMgmtService;
	}

	/**
	 * 제조사 정보를 제조사별 OID를 기반으로 반환한다.
	 *
	 * @param deviceMakerList 모든 제조사정보
	 * @param makerOid 찾는 제조사 oid
	 *
	 * @return 제조사 정보, 없으면 null
	 */
	public JSONObject findMakerByOid(List<JSONObject> deviceMakerList, String makerOid)
	{
		// A leading dot is stripped from both the target and each entry, so ".1.3.6.1.4.1.9"
		// matches "1.3.6.1.4.1.9" in either form; a null makerOid throws NullPointerException
		// here.
		if (makerOid.startsWith("."))
		{
			makerOid = makerOid.substring(1);
		}

		for (JSONObject maker : deviceMakerList)
		{
			// Entries with no maker_oid are skipped; a non-String value would fail the cast on the
			// next line with ClassCastException.
			if (maker.get("maker_oid") == null)
			{
				continue;
			}

			String _makerOid = (String) maker.get("maker_oid");

			if (_makerOid.startsWith("."))
			{
				_makerOid = _makerOid.substring(1);
			}

			if (makerOid.equals(_makerOid))
			{
				// The first match wins, so a later entry with the same OID is never returned; no
				// match gives null.
				return maker;
			}
		}

		return null;
	}

	public List<JSONObject> getMakerList(boolean bServiceCall)
	{
		// The root key "makerList" picks both the field read from the remote response and the
		// database query in loadListFromDb.
		return requestList(new HashMap<String, String>(), new HashMap<String, String>(), "makerList", bServiceCall);
	}

	public List<JSONObject> getDeviceList(String makerOid, boolean bServiceCall)
	{
		Map<String, String> params = new HashMap<String, String>();
		// The same map is the remote request parameters and the filter passed to the database
		// select.
		params.put("maker", makerOid);

		return requestList(new HashMap<String, String>(), params, "deviceList", bServiceCall);
	}

	public List<JSONObject> getOsList(String makerOid, String deviceOid, boolean bServiceCall)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("maker", makerOid);
		params.put("device", deviceOid);

		return requestList(new HashMap<String, String>(), params, "osList", bServiceCall);
	}

	public Map<String, Object> sendAutoJudgeResult(DevAutoJudgeResponse paramVO)
	{
		Map<String, Object> resultMap = Maps.newHashMap();

		// Status starts as "f", so the early return on a failed call reports failure without any
		// exception.
		resultMap.put("status", "f");

		Map<String, String> params = Maps.newHashMap();

		params.put("makerOid", paramVO.getMakerOid());
		params.put("deviceOid", paramVO.getDeviceOid());
		params.put("osOid", paramVO.getOsOid());
		params.put("osTypeName", paramVO.getOsTypeName());
		// Converted to text because the request parameter map holds only strings.
		params.put("unKnownCode", String.valueOf(paramVO.getUnKnownCode()));
		params.put("sysDescr", paramVO.getSysDescr());

		PacificApi api = this.createConnection();
		PacificResult result = api.getUnknownSnmpInfo(Maps.newHashMap(), params);

		if (!result.isSuccess())
		{
			logger.error("getList ng. responseCode=" + result.getResponseCode() + ", message=" + result.getMessage());
			return resultMap;
		}

		logger.info("getList ok. responseCode=" + result.getResponseCode() + ", message=" + result.getMessage());

		resultMap.put("status", "s");

		return resultMap;
	}

	public String querySysObjectId(SnmpMonitoringConfig monitoringConfig)
	{
		SnmpUtil snmpUtil = createSnmpUtil(monitoringConfig);

		try
		{
			// The agent port is collect_snmp_port (default 161). 1.3.6.1.2.1.1.2.0 is MIB-II sysObjectID.0.
			QueryData queryData = snmpUtil.snmpget(monitoringConfig.getIpAddress(), ApplicationConfigUtil.getIntValue("collect_snmp_port", 161),
				monitoringConfig.getCommunity(), "1.3.6.1.2.1.1.2.0");

			// A null result means no usable answer; null is returned and the plugin lookup is
			// skipped.
			if (queryData == null)
			{
				return null;
			}

			String sysObjectId = queryData.getValue();
			// An unknown sysObjectId is still returned and only causes a warning; a known one is
			// logged with its plugin group and name.
			if (!PluginManager.containSysObjectId(sysObjectId))
			{
				logger.warn("No objectId database exist : {" + sysObjectId + "}");
			}
			else
			{
				PluginObject plugin = PluginManager.getPlugin(sysObjectId);

				logger.info(plugin.getObjectGroup() + "," + plugin.getObjectName() + "," + plugin.getSysObjectId());
			}

			return sysObjectId;
		}
		catch (Exception e)
		{
			// Any exception logs just its message and yields null, so callers see the same null as
			// for an empty reply.
			logger.error(e.getMessage());

			return null;
		}
	}

	/**
	 * Same flow as querySysObjectId but reads MIB-II sysDescr.0 and does no plugin lookup.
	 */
	public String querySysDescr(SnmpMonitoringConfig monitoringConfig)
	{
		SnmpUtil snmpUtil = createSnmpUtil(monitoringConfig);

		try
		{
			QueryData queryData = snmpUtil.snmpget(monitoringConfig.getIpAddress(), ApplicationConfigUtil.getIntValue("collect_snmp_port", 161),
				monitoringConfig.getCommunity(), "1.3.6.1.2.1.1.1.0");

			if (queryData == null)
			{
				return null;
			}

			return queryData.getValue();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());

			return null;
		}
	}

	private List<JSONObject> requestList(Map<String, String> requestHeaderMap, Map<String, String> requestParamMap,
		String rootKeyName, boolean bServiceCall)
	{
		// Both conditions must hold for the remote call; a false flag or an unavailable service
		// falls back to the database.
		if (bServiceCall && LicenseManager.isServiceAvailable())
		{
			PacificApi api = this.createConnection();
			PacificResult result = api.requestSnmpInfo(requestHeaderMap, requestParamMap, rootKeyName);

			if (!result.isSuccess())
			{
				logger.error("getList " + rootKeyName + " ng. responseCode=" + result.getResponseCode() + ", message=" + result.getMessage());

				// A failed remote call returns an empty list rather than null.
				return Lists.newArrayList();
			}

			logger.info("getList " + rootKeyName + " ok. responseCode=" + result.getResponseCode() + ", message=" + result.getMessage());

			// The list text is read from the response field named after the root key, for example
			// "deviceList", and parsed as a JSON array.
			String resultText = result.getField(rootKeyName);

			if (resultText == null || resultText.isEmpty())
			{
				return Lists.newArrayList();
			}

			JSONArray list = MonParamJson.parseArray(resultText);

			// The JSONArray is returned as the list, so its elements are expected to be JSON
			// objects.
			return list;
		}
		else
		{
			return this.loadListFromDb(requestParamMap, rootKeyName);
		}
	}

	private List<JSONObject> loadListFromDb(Map<String, String> requestParamMap, String rootKeyname)
	{
		List<Map<String, String>> dataList = Lists.newArrayList();

		// An unrecognised key leaves dataList as the empty list from above, which serialises to
		// "[]" and gives an empty result.
		switch (rootKeyname)
		{
			case "makerList":

				dataList = this.moduleMgmtService.selectDeviceMakerList(requestParamMap);
				break;
			case "deviceList":

				dataList = this.moduleMgmtService.selectDeviceCodeList(requestParamMap);
				break;
			case "osList":

				dataList = this.moduleMgmtService.selectDeviceOSList(requestParamMap);
				break;
		}

		try
		{
			// Serialising with Jackson and reparsing with MonParamJson turns the database rows
			// into the same JSONObject form as the remote path.
			String jsonData = (new ObjectMapper()).writeValueAsString(dataList);

			return MonParamJson.parseArray(jsonData);
		}
		catch (JsonProcessingException e)
		{
			logger.error(e.getMessage());
			return Lists.newArrayList();
		}
	}

	private PacificApi createConnection()
	{
		// Each call builds a new PacificApi with a 60,000 ms connect timeout and a 30,000 ms read
		// timeout, and no connection is reused.
		PacificApi api = new PacificApi();

		api.setConnectTimeout(1 * 60 * 1000); // 1min
		api.setReadTimeout(30 * 1000); //30 sec

		return api;
	}

	private SnmpUtil createSnmpUtil(SnmpMonitoringConfig monitoringConfig)
	{
		// Protocol, SNMP version and v3 options come from the monitoring config, and the shared
		// default query timeout is applied.
		SnmpUtil snmpUtil = new SnmpUtil(monitoringConfig.getProtocol(), monitoringConfig.getSnmpVersion(), monitoringConfig.getSnmpV3Option());
		snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);

		return snmpUtil;
	}
}
