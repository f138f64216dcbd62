package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.module.vo.ModuleMgmtVO;
import com.selnolia.lsc.monitor.func.snmp.InterfaceData;
import com.selnolia.lsc.monitor.func.snmp.SnmpInterfaceManager;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.plugin.JSPluginEngine_Rhino;
import com.selnolia.lsc.monitor.plugin.JSPluginQueryResult;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;

@Controller
public class GroupdevController extends BaseController {

//==============================================================================================================
//		변수 정의 (Starts)
//==============================================================================================================
	private Logger logger = LogManager.getLogger(GroupdevController.class);
	private SnmpInterfaceManager snmpInterfaceManager = new SnmpInterfaceManager();

//==============================================================================================================
//	변수 정의 (Ends)
//==============================================================================================================

	private Model getStandaloneAutoScanResult(String deviceId, String community, Model model) {
		// NumberUtils.toInt returns 0 for a null or non-numeric deviceId.
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(NumberUtils.toInt(deviceId));
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(community);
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
		String sysObjectId = getSystemObjectId(snmpMonitoringConfig);
		if (sysObjectId == null || sysObjectId.isEmpty()) {
			logger.info("------- cannot detect system object id -------");
			// When detection fails, the scan continues with this fixed id instead of stopping.
			sysObjectId = "0.0.0.0.0.0.0.0.0.0.0.0";
		}
		Map<String, List> scannedCollector = Maps.newLinkedHashMap();

		List<Integer> openPorts = Lists.newArrayList();

		List<InterfaceData> ifList = snmpInterfaceManager.getInterfaceList(snmpMonitoringConfig);

		JSPluginEngine_Rhino pluginEngine = new JSPluginEngine_Rhino(snmpMonitoringConfig);
		PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);
		Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();

		// Extra threads beyond the 10 core threads start only once these 40 queue slots are full.
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(40);
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, queue);

		// When all threads are busy and the 40-slot queue is full, the submitting thread blocks on
		// put until a slot frees, so no plugin task is dropped.
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// this will block if the queue is full
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});

		// Effectively final copy, because sysObjectId may be reassigned above and the anonymous
		// task classes can only capture final values.
		final String finalSysObjectId = sysObjectId;
		Collection<Future<?>> futures = new LinkedList<Future<?>>();
		while (iter.hasNext()) {
			final String oid = iter.next();
			Callable<Object> scanTask = new Callable<Object>() {
				public Map<String, Object> scanPlugin() {
					Map<String, Object> result = Maps.newHashMap();
					PluginModule module = (PluginModule) scannedpluginObject.getPluginModules().get(oid);
					JSPluginQueryResult r = pluginEngine.getResponse(finalSysObjectId, oid);
					if (r.isResult()) {
						List<Map<String, String>> itemList = Lists.newArrayList();
						for (Map<String, String> o : r.getResultList()) {
							Map<String, String> item = Maps.newHashMap();
							item.put("section", module.getSection());
							item.put("dispName", module.getDispName());
							item.put("oidTitle", module.getOidTitle());
							item.put("oid", module.getOid());
							if (o.containsKey("name")) {
								item.put("name", o.get("name"));
							}
							if (o.containsKey("value")) {
								item.put("value", o.get("value"));
							}
							String theValue = item.get("value");
							// Rows with no value or a "NaN" value are left out. A module with no
							// remaining rows returns an empty map and is ignored by the collector.
							if (theValue == null || theValue.equalsIgnoreCase("NaN")) {
								logger.debug(module.getDispName() + " Skip...not supported");
								continue;
							} else {
								itemList.add(item);
							}
						}
						if (itemList.isEmpty() == false) {
							result.put("Module", module);
							result.put("Items", itemList);
						}
						return result;
					} else {
						return result;
					}
				}

				@Override
				public Object call() throws Exception {
					return scanPlugin();
				}

			};
			Future<?> result = threadPool.submit(scanTask);
			futures.add(result);
		}

		int iQue = futures.size();

		// f.get() blocks, so a single pass over the futures waits for every task and brings iQue
		// to zero; the sleep branch runs only if that count is off.
		while (true) {
			for (Future<?> f : futures) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>) f.get();
					if (result.isEmpty() == false) {
						PluginModule module = (PluginModule) result.get("Module");
						@SuppressWarnings("unchecked")
						List<Map<String, String>> resultList = (List<Map<String, String>>) result.get("Items");
						if (module != null && resultList != null) {
							// Several modules can share a section, so their rows are appended to
							// one list. The LinkedHashMap keeps sections in the order their
							// futures are read, which is the module key order.
							if (scannedCollector.containsKey(module.getSection())) {
								scannedCollector.get(module.getSection()).addAll(resultList);
							} else {
								scannedCollector.put(module.getSection(), resultList);
							}
						}
					}
				} catch (InterruptedException | ExecutionException e) {
					logger.debug(e.getMessage());
					// Any failing plugin task aborts the whole scan with a RuntimeException. The
					// monitoring-item scan below only logs and skips a failed task instead.
					throw new RuntimeException(e);
				} finally {
					iQue--;
				}
			}
			if (iQue <= 0) {
				break;
			} else {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}
		// Each call builds its own pool, and it is shut down only after every future has been
		// read.
		threadPool.shutdown();

		model.addAttribute("deviceIp", device.getDeviceIp());
		model.addAttribute("sysObjectId", sysObjectId);
		model.addAttribute("ifList", ifList);
		model.addAttribute("openPorts", openPorts);
		model.addAttribute("scannedCollector", scannedCollector);

		return model;
	}

	/**
	 * Maximum pool size taken from the inherited ThreadPoolSize. ThreadPoolExecutor throws
	 * IllegalArgumentException if this is below the core size of 10 used in both scans.
	 */
	final int maximumPoolSize = ThreadPoolSize;

	/**
	 * 그룹에 포함된 장치 목록을 조회하여 장치아이디,장치명,수집개수 목록을 리스트로 반환 한다.
	 * 
	 * @param devList 장치 목록
	 * @param groupId 그룹아이디
	 * @return 선택된 그룹에 포함된 장치 목록
	 */
	protected List<Map> getDeviceListOfGroupId(List<DeviceMgmtVO> devList, Integer groupId) {
		List<Map> devsOfGroup = new ArrayList<Map>();
		for (DeviceMgmtVO vo : devList) {
			if (vo.getGroupId() == groupId) {
				devsOfGroup.add(getDeviceMap(vo));
			}
		}

		return devsOfGroup;
	}

	/**
	 * 선택된 그룹에 포함된 장치 정보를 반환 한다.
	 * 
	 * @param vo 장치 정보
	 * @return 장치 정보
	 */
	protected Map<String, Object> getDeviceMap(DeviceMgmtVO vo) {
		Map<String, Object> dev = new HashMap<String, Object>();
		dev.put("deviceId", vo.getDeviceId());
		dev.put("deviceName", vo.getDeviceName());
		// Runs one service query per device, so building a group's list costs one query per
		// member.
		dev.put("collectCount", collectMgmtService.selectCollectCount(vo.getGroupId(), vo.getDeviceId()));
		return dev;
	}

	/**
	 * 선택된 장치 상세 정보를 조회 한다.
	 * 
	 * @param devList [Array] 장치 목록
	 * @param deviceId [Integer] 장치아이디
	 * @return DeviceMgmtVO 선택된 장치 상세 정보
	 */
	protected DeviceMgmtVO getDevice(List<DeviceMgmtVO> devList, Integer deviceId) {
		for (DeviceMgmtVO vo : devList) {
			// Returns the first device with a matching id, or null if none matches. A null
			// deviceId throws.
			if (vo.getDeviceId().intValue() == deviceId.intValue()) {
				return vo;
			}
		}
		return null;
	}

	/**
	 * 그룹 목록에서 그룹아이디가 일치하는 그룹을 반환 한다.
	 * 
	 * @param grpList 그룹 목록
	 * @param groupId 그룹아이디
	 * @return 일치하는 그룹, 없으면 null
	 */
	protected GroupMgmtVO getGroup(List<GroupMgmtVO> grpList, Integer groupId) {
		for (GroupMgmtVO vo : grpList) {
			// The first match wins if ids repeat. A null groupId throws.
			if (vo.getGroupId().intValue() == groupId.intValue()) {
				return vo;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getAutoScanMonItemResult(String deviceId, SnmpMonitoringConfig snmpMonitoringConfig, DeviceMgmtVO device, Locale locale) {
		JSONObject retObject = new JSONObject();
		// The "SNP" collect type is passed here and also used as the key of the returned object.
		JSONArray monItemList = getSupportWatchItemResult(NumberUtils.toInt(deviceId), "SNP", locale);
		JSONArray retArray = new JSONArray();
		// Thread pool에 작업 등록
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(40);
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, queue);
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// this will block if the queue is full
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
		Collection<Future<?>> futures = new LinkedList<Future<?>>();
		for (int i = 0; i < monItemList.size(); i++) {
			JSONObject monItem = (JSONObject) monItemList.get(i);
			Callable<Object> scanTask = new Callable<Object>() {
				public JSONArray scanMonItem() {
					String monItemId = (String) monItem.get("id_mon_item");
					JSONObject watchItemObj = getSupportBaseWatchItem(device, NumberUtils.toInt(deviceId), "SNP", monItemId);
					JSONArray rstArray = new JSONArray();
					if (watchItemObj.containsKey("monModParamList")) {
						JSONArray monModParamList = (JSONArray) watchItemObj.get("monModParamList");
						String monModId = (String) watchItemObj.get("monModId");
						String monItemNm = (String) monItem.get("collect_disp_name");
						JSONArray rawMonModParamList = (JSONArray) watchItemObj.get("rawMonModParamList");
						// Without raw parameters or a module id the item cannot be scanned. A null
						// result is skipped when results are collected.
						if (rawMonModParamList == null || monModId == null || monModId.equals("")) {
							return null;
						}
						// 동적 OID 처리 로직 시작
						if (watchItemObj.containsKey("oidMergeList")) {
							// 기존 OID 와 merge 되지 않은 resource oid가 포함된 특정 모니터링
							JSONArray monModParamArray = getMonModParamList(monModParamList, (JSONArray) watchItemObj.get("oidMergeList"));
							rstArray = getInterfaceModulePluginResult(monModParamArray, monItemId, monModId, monItemNm, rawMonModParamList, snmpMonitoringConfig);
						} else {
							JSONObject rstObj = getModulePluginResult(monItemId, monModId, monItemNm, monModParamList.toJSONString(), rawMonModParamList.toJSONString(), snmpMonitoringConfig);
							if (rstObj != null) {
								rstArray.add(rstObj);
							}
						}
					}
					if (rstArray.size() > 0) {
						return rstArray;
					}
					return null;
				}

				@Override
				public Object call() throws Exception {
					return scanMonItem();
				}

			};
			Future<?> result = threadPool.submit(scanTask);
			futures.add(result);
		}
		int iQue = futures.size();
		while (true) {
			for (Future<?> f : futures) {
				try {
					JSONArray result = (JSONArray) f.get();
					if (result != null) {
						boolean isExist = false;
						for (int i = 0; i < retArray.size(); i++) {
							// Results are compared by their JSON text. A task result identical to
							// one already collected is added only once.
							if (result.toJSONString().equals(((JSONArray) retArray.get(i)).toJSONString())) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							retArray.add(result);
						}
					}
				} catch (Exception e) {
					logger.debug(e.getMessage());
				} finally {
					iQue--;
				}
			}
			if (iQue <= 0) {
				break;
			} else {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}
		threadPool.shutdown();
		retObject.put("SNP", retArray);
		return retObject;
	}

	/**
	 * 장치가 지원하는 모니터링 항목정보를 조회한다.
	 */
	protected JSONArray getSupportWatchItemResult(int deviceId, String collectType, Locale locale) {

		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		Map<String, String> headerParams = Maps.newHashMap();
		Map<String, String> requestParams = Maps.newHashMap();
		requestParams.put("deviceMakerId", String.valueOf(device.getDeviceMakerId()));
		requestParams.put("deviceCodeId", String.valueOf(device.getDeviceCodeId()));
		requestParams.put("deviceOsId", String.valueOf(device.getDeviceOsId()));
		requestParams.put("collectType", collectType);

		JSONArray jArray = new JSONArray();

		// Monitoring items come from local module data or from the remote API, depending on the
		// collect type.
		if (isLocalModuleYN(collectType)) {
			ModuleMgmtVO vo = new ModuleMgmtVO();
			vo.setDeviceMakerId(device.getDeviceMakerId());
			vo.setDeviceCodeId(device.getDeviceCodeId());
			vo.setDeviceOsId(device.getDeviceOsId());
			vo.setCollectType(collectType);
			jArray = getLocalMonItemList(vo, locale);
		} else {
			PacificApi connection = new PacificApi();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(30000);
			PacificResult response = connection.getMonItemList(headerParams, requestParams);
			// If the API call fails, an empty array is returned, so no monitoring items are
			// scanned.
			if (!response.isSuccess()) {
				logger.error(new StringBuilder().append("getMonItemList ng. responseCode=").append(response.getResponseCode()).append(", message=").append(response.getMessage()).toString());
			} else {
				logger.info(new StringBuilder().append("getMonItemList ok. responseCode=").append(response.getResponseCode()).append(", message=").append(response.getMessage()).toString());
				jArray = MonParamJson.parseArray(response.getField("monItemList"));
				// 해외 로케일일 경우 일본어 -> 영어로 변경
				if (!locale.getLanguage().equals("ja")) {
					chgLangMonItemToEn(jArray);
				}
			}
		}
		return jArray;
	}

	/**
	 * Reads a sample file under the home directory. A read or parse failure is logged, and an
	 * empty object is returned.
	 */
	@Deprecated
	protected JSONObject getSupportWatchItemResult(int deviceId) {
		String deviceMakerId = "1";
		String deviceCodeId = "1";
		String deviceOsId = "1";

		JSONObject jObject = new JSONObject();
		try {
			if (deviceCodeId.equals("1") && deviceMakerId.equals("1")) {
				JSONParser p = new JSONParser();
				jObject = (JSONObject) p.parse(FileUtils.readFileToString(new File(new StringBuilder().append(ApplicationConfigUtil.getHomeDirectory()).append("/etc/json_sample/dummy_watch_info.txt").toString()), "UTF-8"));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return jObject;
	}
}
