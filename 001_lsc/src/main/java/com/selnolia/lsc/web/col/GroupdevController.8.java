package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

/**
 * 장비 관리를 담당하는 Controller<br>
 */
@Controller
public class GroupdevController extends BaseController {
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();



	/**
	 * Netstare Appliance 등록 작업 과정에서 Ping 및 SNMP Monitor Service를 등록한다.
	 * @param req 요청
	 * @param resp 응답
	 * @return 처리 결과 모델
	 */
	private Map<String, Object> monitoringServiceRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) {
		// The model returns status "s" or "f", the last failure message, device_id, and fail_list
		// with the module copies that returned no plugin result.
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
		// The request value overrides the environment default, which in turn defaults to 10.
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
		String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");

		// Precedence is request first, then environment setting, then "180".
		String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));

		String targetMonItemId[] = req.getParameterValues("watchItem");
		// An empty monitor_item_list is passed on as null instead of an empty array.
		String arrayMonitorItem[] = getParamString(req, "monitor_item_list", "").isEmpty() ? null : getParamString(req, "monitor_item_list", "").split(",");

		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		// renameDevice runs while dev still holds the stored name; the new name is set on the next
		// line.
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

		// The device is saved before the SNMP settings are copied from it, so monitoring uses the
		// values just stored.
		groupDeviceMgmtService.updateDevice(dev);

		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(community);
		snmpMonitoringConfig.setIpAddress(dev.getDeviceIp());
		snmpMonitoringConfig.setSnmpSecurityLevel(dev.getSnmpSecurityLevel());
		snmpMonitoringConfig.setSnmpVersion(dev.getSnmpVersion());
		snmpMonitoringConfig.setSnmpUserId(dev.getSnmpUserId());
		snmpMonitoringConfig.setSnmpAuthProtocol(dev.getSnmpAuthProtocol());
		snmpMonitoringConfig.setSnmpAuthPassword(dev.getSnmpAuthPassword());
		snmpMonitoringConfig.setSnmpPrivProtocol(dev.getSnmpPrivProtocol());
		snmpMonitoringConfig.setSnmpPrivPassword(dev.getSnmpPrivPassword());
		snmpMonitoringConfig.setSnmpContextname(dev.getSnmpContextname());
		snmpMonitoringConfig.setSnmpEngineid(dev.getSnmpEngineid());

		String message = "";
		String status = "s";
		JSONArray failList = new JSONArray();

		// Without watchItem nothing is registered, but the device update above and the interval
		// update below still run.
		if (targetMonItemId != null && targetMonItemId.length > 0) {

			/* Ping MonitorItem 등록 */
			if (isContainMonitorItem("PNG", "", arrayMonitorItem)) {

				JSONArray monItemList = getSupportWatchItemResult(deviceId, "PNG", req.getLocale());

				for (int i=0; i<monItemList.size(); i++) {
					JSONObject obj = (JSONObject)monItemList.get(i);

					String monItemId = obj.get("id_mon_item") == null ? "" : (String)obj.get("id_mon_item");
					String collectName = obj.get("collect_name") == null ? "" : (String)obj.get("collect_name");
					String monItemName = obj.get("collect_disp_name") == null ? "" : (String)obj.get("collect_disp_name");
					JSONObject watchItemObj = getSupportWatchItemParamResult(deviceId, "PNG", monItemId, monItemName, true, req.getLocale());

					// Ping is registered only when the device has no collect parameters for this
					// item yet and the watch item has no collectId.
					if (collectMgmtService.selectCollectMonitoringParam(deviceId, monItemId) == null) {
						if (watchItemObj.containsKey("collectId") == false) {
							if (watchItemObj.containsKey("rawMonModParamList") == true) {
								String monModId = watchItemObj.get("monModId") == null ? "" : (String)watchItemObj.get("monModId");
								String analysisType = watchItemObj.get("analysisType") == null ? "" : (String)watchItemObj.get("analysisType");
								JSONArray rawMonModParamList = new JSONArray();
								JSONArray chgMonModParamList = new JSONArray();
								JSONArray defWatchItemList = new JSONArray();
								// One timestamp serves as both registration and modification date.
								String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
								if ((JSONArray)watchItemObj.get("defWatchItemList") != null)
									defWatchItemList = (JSONArray)watchItemObj.get("defWatchItemList");
								if ((JSONArray)watchItemObj.get("rawMonModParamList") != null)
									rawMonModParamList = (JSONArray)watchItemObj.get("rawMonModParamList");
								if ((JSONArray)watchItemObj.get("monModParamList") != null) {
									chgMonModParamList = (JSONArray)watchItemObj.get("monModParamList");
									for(int j=0; j<chgMonModParamList.size(); j++) {
										JSONObject chgObj = (JSONObject) chgMonModParamList.get(j);
										// mon_para_name and mon_para_exp are dropped before the
										// list is stored in MonItemParam, and a missing
										// mon_para_value is added as "". These edits change the
										// arrays inside watchItemObj in place.
										chgObj.remove("mon_para_name");
										chgObj.remove("mon_para_exp");
										if (chgObj.containsKey("mon_para_value") == false)
											chgObj.put("mon_para_value", "");
									}
								}

								// The ping timeout falls back to 1000 when defWatchItemList gives
								// none or a non-numeric value.
								int timeout = NumberUtils.toInt(getJsonArrayValue(defWatchItemList, "timeout"), 1000);

								/*
								 * MonitoringParamMgmtVO 설정
								 */
								MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
								mpmVo.setAnalysisType(analysisType);
								mpmVo.setCollectDispName(monItemName);
								mpmVo.setCollectDispNameMod(monItemName);
								mpmVo.setCollectId(null);
								mpmVo.setDel("0");
								mpmVo.setIpAddress(dev.getDeviceIp());
								mpmVo.setMonAction("1");
								mpmVo.setMonModId(monModId);
								mpmVo.setMonItemId(monItemId);
								mpmVo.setMonModParam(rawMonModParamList.toJSONString());
								mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
								mpmVo.setMonitoringId(null);
								mpmVo.setTimeout(timeout);
								mpmVo.setVersion("1.0.0");
								mpmVo.setCautionCount(1);
								mpmVo.setWarningCount(3);
								mpmVo.setRegDate(nowDate);
								mpmVo.setModDate(nowDate);

								if (!registerPingMonitorService(dev, mpmVo, collectName)) {
									message = "ping monitor registering failed";
									status = "f";
								}
							}
						}
					}
				}
			}

			// The SNMP items run only when no ping registration failed above.
			if (status.equals("s")) {
				JSONArray monItemList = getSupportWatchItemResult(deviceId, "SNP", req.getLocale());

				JSONObject object=null;

				for (int i=0; i<monItemList.size(); i++) {
					object = (JSONObject)monItemList.get(i);

					String monItemId = "";

					// Selected watchItem ids are matched against the supported item. A supported
					// entry with a null or empty id matches nothing and is skipped.
					for (String target : targetMonItemId) {
						if (object.get("id_mon_item") == null || ((String)object.get("id_mon_item")).equals("")) break;
						if (target.equals((String)object.get("id_mon_item"))) {
							monItemId = target;
							break;
						}
					}

					if (monItemId.isEmpty()) continue;
					if (isContainMonitorItem(monItemId, "", arrayMonitorItem) == false) continue;

					String collectName = object.get("collect_name") == null ? "" : (String)object.get("collect_name");
					String monItemName = object.get("collect_disp_name") == null ? "" : (String)object.get("collect_disp_name");
					JSONObject watchItemObj = getSupportWatchItemParamResult(deviceId, "SNP", monItemId, monItemName, false, req.getLocale());

							if (watchItemObj.containsKey("rawMonModParamList") == true) {
								String monModId = watchItemObj.get("monModId") == null ? "" : (String)watchItemObj.get("monModId");
								String analysisType = watchItemObj.get("analysisType") == null ? "" : (String)watchItemObj.get("analysisType");
								JSONArray rawMonModParamList = new JSONArray();
								JSONArray chgMonModParamList = new JSONArray();
								JSONArray defWatchItemList = new JSONArray();
								JSONArray monAnaParamList = new JSONArray();
								String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
								if ((JSONArray)watchItemObj.get("defWatchItemList") != null)
									defWatchItemList = (JSONArray)watchItemObj.get("defWatchItemList");
								if ((JSONArray)watchItemObj.get("rawMonModParamList") != null)
									rawMonModParamList = (JSONArray)watchItemObj.get("rawMonModParamList");
								if ((JSONArray)watchItemObj.get("monAnaParamList") != null)
									monAnaParamList = (JSONArray)watchItemObj.get("monAnaParamList");

								JSONArray moduleArray = new JSONArray();

								if ((JSONArray)watchItemObj.get("monModParamList") != null) {
									chgMonModParamList = (JSONArray)watchItemObj.get("monModParamList");
									for(int j=0; j<chgMonModParamList.size(); j++) {
										JSONObject chgObj = (JSONObject) chgMonModParamList.get(j);
										chgObj.remove("mon_para_name");
										chgObj.remove("mon_para_exp");
										if (chgObj.containsKey("mon_para_value") == false)
											chgObj.put("mon_para_value", "");
									}

									// 값 목록을 가진 파라미터는 값마다 파라미터 목록 사본을 만든다.
									for(int j=0; j<chgMonModParamList.size(); j++) {
										JSONObject chgObj = (JSONObject) chgMonModParamList.get(j);

										if (chgObj.get("mon_para_value") instanceof JSONArray) {
											JSONArray monParaValue = (JSONArray) chgObj.get("mon_para_value");

											for (int m=0; m<monParaValue.size(); m++) {
												JSONObject monParaObj = (JSONObject) monParaValue.get(m);
												chgObj.put("mon_para_value", (String)monParaObj.get("value"));
												// Each value in a list-valued parameter gets its own
												// module copy. The parameter is set to that one
												// value, then the whole list is serialized and
												// re-parsed, so each copy is a separate snapshot
												// that later passes cannot change. For example,
												// [{"value":"a"},{"value":"b"}] gives two copies,
												// one with "a" and one with "b". After the loop,
												// chgMonModParamList still holds the last value, and
												// copies made for a later list parameter carry that
												// value for earlier ones.
												moduleArray.add(MonParamJson.parseArray(chgMonModParamList.toJSONString()));
											}
										}
									}
								}
								// With no list-valued parameter there is one module, the parameter
								// list itself.
								if (moduleArray.size() == 0)
									moduleArray.add(chgMonModParamList);

								// The fallback divides the _MS constant by 1000. A constant of
								// 5000, for example, gives 5.
								int timeout = NumberUtils.toInt(getJsonArrayValue(defWatchItemList, "timeout"), SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS/1000);

								/*
								 * MonitoringParamMgmtVO 설정
								 */
								MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
								mpmVo.setAnalysisType(analysisType);
								mpmVo.setCollectDispName(monItemName);
								mpmVo.setCollectDispNameMod(monItemName);
								mpmVo.setCollectId(null);
								mpmVo.setDel("0");
								mpmVo.setIpAddress(dev.getDeviceIp());
								mpmVo.setMonAction("1");
								mpmVo.setMonModId(monModId);
								mpmVo.setMonItemId(monItemId);
								mpmVo.setMonModParam(rawMonModParamList.toJSONString());
								mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
								mpmVo.setMonitoringId(null);
								mpmVo.setTimeout(timeout);
								mpmVo.setVersion("1.0.0");
								mpmVo.setCautionCount(1);
								mpmVo.setWarningCount(3);
								mpmVo.setRegDate(nowDate);
								mpmVo.setModDate(nowDate);

								// One service VO per item, built from the saved device values, is
								// shared by all of its module copies.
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
								svcVo.setCollectName(collectName);

								for (int k=0; k<moduleArray.size(); k++) {
									JSONArray chgMonModParam = (JSONArray)moduleArray.get(k);

									// Parameter "4"'s value, paired with monItemId, is checked
									// against monitor_item_list again, so only chosen module
									// copies are registered.
									String paramVal = MonParamJson.getParamValueOrDefault(chgMonModParam.toJSONString(), "4", "");
									if (isContainMonitorItem(monItemId, paramVal, arrayMonitorItem) == false) continue;
									// A null plugin result means this module copy is not
									// registered. It is added to fail_list with the values needed
									// to try it again, but status stays "s".
									JSONObject rstObj = getModulePluginResult(monItemId, monModId, monItemName, chgMonModParam.toJSONString(), rawMonModParamList.toJSONString(), snmpMonitoringConfig);

									if (rstObj == null) {
										JSONObject json = new JSONObject();
										json.put("analysisType", analysisType);
										json.put("monItemName", monItemName);
										json.put("collectName", collectName);
										json.put("ipAddress", dev.getDeviceIp());
										json.put("monModId", monModId);
										json.put("monItemId", monItemId);
										json.put("rawMonModParamList", rawMonModParamList.toJSONString());
										json.put("chgMonModParam", chgMonModParam.toJSONString());
										json.put("monAnaParamList", monAnaParamList.toJSONString());
										json.put("timeout", timeout+"");
										failList.add(json);
									} else {

										// mpmVo is shared by every module copy of this item, so
										// MonItemParam must be overwritten before each existence
										// check and registration. Otherwise every copy would be
										// checked against the same parameters.
										mpmVo.setMonItemParam(chgMonModParam.toJSONString());
										// A module already registered for the device is skipped,
										// so repeated requests do not create duplicates.
										if (!collectMgmtService.isModuleExist(deviceId, mpmVo)) {
											// Priority counts up across all conditions built for
											// one module. Upper plus lower limit gives 1 and 2;
											// caution plus warning gives 1 and 2.
											int priority = 1;
											List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

											if (monAnaParamList != null && monAnaParamList.size() > 0) {
												for(int j=0; j<monAnaParamList.size(); j++) {
													JSONObject monAnaObj = (JSONObject) monAnaParamList.get(j);
													// Only analysis entries whose ana_type_id matches
													// this item's analysisType produce conditions.
													// String.valueOf lets a numeric id match as well as
													// a string one.
													if (analysisType.equals(String.valueOf(monAnaObj.get("ana_type_id")))) {
														/* 기간 설정 */
														JSONObject anaDetectPeriod = (JSONObject) monAnaObj.get("ana_detect_period");

														String anaParaId = String.valueOf(monAnaObj.get("ana_para_id"));
														String month = getInitPeriod((JSONObject) anaDetectPeriod.get("month"), 1, 12); // 01-12
														String week = getInitPeriod((JSONObject) anaDetectPeriod.get("dow"), 0, 6); // 00-06
														String day = getInitPeriod((JSONObject) anaDetectPeriod.get("day"), 1, 31); // 01-31
														String hour = getInitPeriod((JSONObject) anaDetectPeriod.get("hour"), 0, 23); // 00-23

														/* 숫자 설정 */
														if (analysisType.equals("1")) {
															JSONObject anaTypeNumber = (JSONObject) monAnaObj.get("ana_type_number");

															// A missing key becomes the string "null", not "",
															// and NumberUtils.toInt("null", 0) is 0. So a limit
															// is used only when it parses as an integer above 0;
															// "0", "12.5" or a missing value add no condition.
															String limitUp = String.valueOf(anaTypeNumber.get("ana_max_value"));
															String limitDown = String.valueOf(anaTypeNumber.get("ana_min_value"));
															String detectCount = String.valueOf(anaTypeNumber.get("ana_detect_count"));
															String detectKind = String.valueOf(anaTypeNumber.get("ana_detect_kind"));

															// 상한
															if (!limitUp.equals("") && NumberUtils.toInt(limitUp, 0) > 0) {	// numeric이 아니면 등록되지 않는다.
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType(detectKind);
																cond.setOperator("1");
																cond.setCondValue(limitUp);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}

															// 하한
															if (!limitDown.equals("") && NumberUtils.toInt(limitDown, 0) > 0) { // numeric이 아니면 등록되지 않는다.
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType(detectKind);
																cond.setOperator("3");
																cond.setCondValue(limitDown);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}

														/* 문자 설정 */
														} else if (analysisType.equals("2")) {
															JSONObject anaTypeText = (JSONObject) monAnaObj.get("ana_type_text");

															// ana_match_type "1" maps to operator "4"; any other
															// value, including a missing one, maps to "5".
															String matchType = String.valueOf(anaTypeText.get("ana_match_type")).equals("1") ? "4":"5";

															String anaTextValue = String.valueOf(anaTypeText.get("ana_text_value"));
															// Only an empty string skips a count. A missing
															// count key becomes "null", which is not empty, so
															// its condition is still created.
															String detectCautionCount = String.valueOf(anaTypeText.get("ana_caution_count"));
															String detectWarningCount = String.valueOf(anaTypeText.get("ana_warning_count"));

															// ST 명령이고 자동 스캔 결과가 up/down이면 그 반대값을 조건값으로 설정한다.
															if (monModId.startsWith("ST")) {
																String autoScanResVal=getScanResValue(monItemId, paramVal, arrayMonitorItem);
																if (!StringUtils.isEmpty(autoScanResVal)) {
																	if (autoScanResVal.equals("down") || autoScanResVal.equals("up")) {
																		if (autoScanResVal.equals("down"))
																			anaTextValue = "up";
																		else
																			anaTextValue = "down";
																	}
																}
															}

															// Detect Caution
															if (!detectCautionCount.equals("")) {
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType("1");
																cond.setOperator(matchType);
																cond.setCondValue(anaTextValue);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectCautionCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}

															// Detect Warning
															if (!detectWarningCount.equals("")) {
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType("2");
																cond.setOperator(matchType);
																cond.setCondValue(anaTextValue);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectWarningCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}
														}
													}
												}
											}

											// A failure sets status to "f" but the loop goes on,
											// so later modules are still attempted. message ends
											// up holding the last failure.
											if (!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertConditionList)) {
												message = "snmp monitor registering failed";
												status = "f";
											}
										}
									}
								}
							}
				}
			}
		}

		// The collect interval is updated whether or not registration succeeded.
		collectMgmtService.updateCollectInterval(deviceId, monitorInterval);

		model.put("message", message);
		model.put("status", status);
		model.put("device_id", deviceId);
		model.put("fail_list", failList);

		return model;
	}

}
