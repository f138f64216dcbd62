package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

/**
 * collectMgmtService and groupDeviceMgmtService are not declared here, so they come from
 * BaseController or one of its ancestors.
 */
@Controller
public class GroupdevController extends BaseController {

    /*
     * Builds the watch-item parameter set for a device, covering the base watch item,
     * alert conditions, alert e-mails and SNMP options.
     */
    @SuppressWarnings("unchecked")
    protected JSONObject getSupportWatchItemParamResult(Integer deviceId, String collectType, String monItemId,
                                                        String monItemText, boolean existCheck, Locale locale) {

        // The device must exist, because its IP is read unconditionally.
        JSONObject jObject = new JSONObject();
        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
        // Empty strings are the "nothing saved" defaults. An empty watchOnOff produces option
        // values with no selection marker.
        String watchOnOff = "";
        String timeout = "";
        String analysisType = "";
        String monModId = "";
        String version = "";
        String ipAddress = dev.getDeviceIp();
        // Default error counts are used only when no saved parameter is found.
        int cautionCount = 1;
        int warningCount = 3;
        String snmpwalkStatus = "";
        MonitoringParamMgmtVO mpmVo = null;

        // With existCheck false, no saved parameter is read. Base values and the device's SNMP
        // settings are always used.
        if (existCheck) {
            mpmVo = collectMgmtService.selectCollectMonitoringParam(deviceId, monItemId);
        }

        if (mpmVo != null) {

            List<AlertConditionMgmtVO> alertConditionList = collectMgmtService
                    .selectAlertConditionList(mpmVo.getCollectId());
            List<AlertEmailVO> alertEmailList = collectMgmtService
                    .selectCollectAlertEmail(mpmVo.getCollectId());
            watchOnOff = mpmVo.getMonAction();
            // The saved display name replaces the monItemText passed in. The caller's text is only
            // used when no parameter is saved.
            monItemText = mpmVo.getCollectDispNameMod();
            timeout = mpmVo.getTimeout() + "";
            monModId = mpmVo.getMonModId();
            // The saved parameter's IP wins. The device IP is only the fallback for new items.
            ipAddress = mpmVo.getIpAddress();
            analysisType = mpmVo.getAnalysisType();
            version = mpmVo.getVersion();
            cautionCount = mpmVo.getCautionCount();
            warningCount = mpmVo.getWarningCount();
            JSONArray monModParamList = null;
            JSONArray monItemParamList = null;
            JSONArray rawMonModParamList = new JSONArray();
            JSONArray siteObjectList = new JSONArray();
            JSONArray matchObjectList = new JSONArray();

            monModParamList = MonParamJson.parseArray(mpmVo.getMonModParam());
            monItemParamList = MonParamJson.parseArray(mpmVo.getMonItemParam());

            // The round trip through JSON text gives rawMonModParamList its own objects, so it
            // keeps the module's default values while the merge below rewrites the entries of
            // monModParamList in place. It has to run before that merge. If monModParamList is
            // null, the raw list stays an empty array.
            if (monModParamList != null) {
                rawMonModParamList = MonParamJson.parseArray(monModParamList.toJSONString());
            }

            // Each module parameter takes mon_para_value from the item parameter with the same
            // mon_para_id. The inner loop never breaks, so the last match wins. For example,
            // module {a:"10"} with item {a:"20"} gives monModParamList a="20" while
            // rawMonModParamList keeps a="10".
            if (monModParamList != null && monModParamList.size() > 0) {
                for (int i = 0; i < monModParamList.size(); i++) {
                    JSONObject monModParam = (JSONObject) monModParamList.get(i);
                    String monParaId = (String) monModParam.get("mon_para_id");
                    // When the module list is non-empty, monItemParamList must also parse to a
                    // non-null array, and every module entry needs a mon_para_id.
                    for (int j = 0; j < monItemParamList.size(); j++) {
                        JSONObject obj = (JSONObject) monItemParamList.get(j);
                        String tmpParaId = (String) obj.get("mon_para_id");
                        if (monParaId.equals(tmpParaId)) {
                            // A value is copied either as a String or as a JSONArray. Any other
                            // type stored under mon_para_value throws ClassCastException here.
                            if (obj.get("mon_para_value") instanceof String) {
                                monModParam.put("mon_para_value", (String) obj.get("mon_para_value"));
                            } else {
                                monModParam.put("mon_para_value", (JSONArray) obj.get("mon_para_value"));
                            }
                        }
                    }
                }
            }

            // Conditions with the same group number are folded into one object. The first
            // condition in a group sets the schedule, the count and the type. Later conditions in
            // that group only add their own fields. Analysis types other than "1" and "2" leave
            // both lists empty.
            for (AlertConditionMgmtVO vo : alertConditionList) {
                // analysisType comes from the saved parameter and must be non-null here, as must
                // each condition's operator, alert type and group number.
                if (analysisType.equals("1")) {
                    boolean isGroup = false;
                    for (int i = 0; i < siteObjectList.size(); i++) {
                        JSONObject obj = (JSONObject) siteObjectList.get(i);
                        // Both sides are compared as strings, so num matches regardless of the
                        // type getGroupNum() returns.
                        if (String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())) {
                            // Operator "1" fills limitUp and "3" fills limitDown; any other
                            // operator adds neither. For example, group 2 with (1, 90) and (3, 10)
                            // gives a single entry {num:2, limitUp:90, limitDown:10}.
                            if (vo.getOperator().equals("1")) {
                                obj.put("limitUp", vo.getCondValue());
                            } else if (vo.getOperator().equals("3")) {
                                obj.put("limitDown", vo.getCondValue());
                            }
                            isGroup = true;
                            break;
                        }
                    }
                    if (isGroup) continue;
                    JSONObject siteObj = new JSONObject();
                    siteObj.put("month", vo.getMonth());
                    siteObj.put("week", vo.getDayOfWeek());
                    siteObj.put("day", vo.getDay());
                    siteObj.put("hour", vo.getHour());
                    siteObj.put("detectCount", vo.getJudgeCount());
                    siteObj.put("detectType", vo.getAlertType());
                    siteObj.put("num", vo.getGroupNum());
                    if (vo.getOperator().equals("1")) {
                        siteObj.put("limitUp", vo.getCondValue());
                    } else if (vo.getOperator().equals("3")) {
                        siteObj.put("limitDown", vo.getCondValue());
                    }
                    siteObjectList.add(siteObj);
                } else if (analysisType.equals("2")) {
                    boolean isGroup = false;
                    for (int i = 0; i < matchObjectList.size(); i++) {
                        JSONObject obj = (JSONObject) matchObjectList.get(i);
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
                        if (vo.getAlertType().equals("1")) {
                            matchObj.put("detectCautionCount", vo.getJudgeCount());
                        } else if (vo.getAlertType().equals("2")) {
                            matchObj.put("detectWarningCount", vo.getJudgeCount());
                        }
                        matchObj.put("num", vo.getGroupNum());
                        matchObjectList.add(matchObj);
                    }
                }
            }

            JSONArray mailAddrList = new JSONArray();
            // A null e-mail list yields an empty mailAddrList, not a missing key.
            if (alertEmailList != null) {
                for (AlertEmailVO vo : alertEmailList) {
                    JSONObject obj = new JSONObject();
                    obj.put("alert_email_id", vo.getAlertEmailId());
                    obj.put("mail_address", vo.getMailAddress());
                    obj.put("mail_use", vo.getMailUse());
                    mailAddrList.add(obj);
                }
            }

            // collectId, siteObjectList, matchObjectList and mailAddrList are only present for a
            // saved parameter. The base branch adds monAnaParamList instead.
            jObject.put("collectId", mpmVo.getCollectId());
            jObject.put("siteObjectList", siteObjectList);
            jObject.put("matchObjectList", matchObjectList);
            jObject.put("monModParamList", monModParamList);
            jObject.put("rawMonModParamList", rawMonModParamList);
            jObject.put("mailAddrList", mailAddrList);


        } else {
            JSONObject watchItemList = getSupportBaseWatchItem(dev, deviceId, collectType, monItemId,
                    locale);

            // If no base watch item is found, timeout, monModId, analysisType, version and
            // snmpwalkStatus stay empty strings and no parameter lists are added.
            if (watchItemList != null) {
                jObject.put("monModParamList", watchItemList.get("monModParamList"));
                jObject.put("monAnaParamList", watchItemList.get("monAnaParamList"));
                jObject.put("rawMonModParamList", watchItemList.get("rawMonModParamList"));
                // These entries are cast to String, so the base item must hold them as strings or
                // null.
                timeout = (String) watchItemList.get("timeout");
                monModId = (String) watchItemList.get("monModId");
                analysisType = (String) watchItemList.get("analysisType");
                version = (String) watchItemList.get("version");
                snmpwalkStatus = (String) watchItemList.get("snmpwalkStatus");
            }
        }

        JSONArray defWatchItemList = new JSONArray();
        JSONObject defItemWatchUse = new JSONObject();

        JSONObject obj1 = new JSONObject();
        obj1.put("id", "action_y");
        obj1.put("name", "mon_action");
        obj1.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale) + "ON");
        // The option value is the code alone when nothing is saved, giving "1" and "0". Otherwise
        // a selection marker is appended: saved "1" gives "1:Y" and "0:N". A saved value other
        // than "0" or "1" marks both ":N".
        obj1.put("value",
                "1" + (watchOnOff.equals("") ? "" : (watchOnOff.equals("1")
                        ? ":Y"
                        : ":N")));

        JSONObject obj2 = new JSONObject();
        obj2.put("id", "action_n");
        obj2.put("name", "mon_action");
        obj2.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale) + "OFF");
        obj2.put("value",
                "0" + (watchOnOff.equals("") ? "" : (watchOnOff.equals("0")
                        ? ":Y"
                        : ":N")));
        JSONArray arry = new JSONArray();
        arry.add(obj1);
        arry.add(obj2);

        defItemWatchUse.put("view_type", "R");
        defItemWatchUse.put("title",
                GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)
                        + "ON/OFF");
        defItemWatchUse.put("value", arry);
        defItemWatchUse.put("req", "1");

        JSONObject defItemErrorCount = new JSONObject();

        JSONObject obj11 = new JSONObject();
        obj11.put("id", "caution_count");
        obj11.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution", locale));
        // The counts are stored as numbers, while timeout is a string.
        obj11.put("value", cautionCount);

        JSONObject obj21 = new JSONObject();
        obj21.put("id", "warning_count");
        obj21.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning", locale));
        obj21.put("value", warningCount);
        JSONArray arry1 = new JSONArray();
        arry1.add(obj11);
        arry1.add(obj21);

        defItemErrorCount.put("view_type", "I");
        defItemErrorCount
                .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch.error.count", locale));
        defItemErrorCount.put("value", arry1);

        JSONObject defItemWatchName = new JSONObject();
        defItemWatchName.put("id", "watch_name");
        defItemWatchName.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch_name", locale)
                + GlobalMessageSourceAccessor.instance().getMessage("lsc.title.name", locale));
        defItemWatchName.put("value", monItemText);
        defItemWatchName.put("view_type", "T");
        defItemWatchName.put("size", "variable");
        defItemWatchName.put("req", "1");

        JSONObject defItemIpAddr = new JSONObject();
        defItemIpAddr.put("id", "ip_addr");
        defItemIpAddr.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ip_address", locale));
        defItemIpAddr.put("value", ipAddress);
        defItemIpAddr.put("view_type", "T");
        defItemIpAddr.put("size", "variable");
        defItemIpAddr.put("req", "1");

        JSONObject defItemTimeout = new JSONObject();
        defItemTimeout.put("id", "timeout");
        defItemTimeout.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.timeout", locale));
        defItemTimeout.put("value", timeout);
        defItemTimeout.put("view_type", "T");
        defItemTimeout.put("size", "4");
        defItemTimeout.put("cls", "text_right cls_chk_num_val");
        defItemTimeout.put("req", "1");

        // Insertion order is the form order. SNMP items, when present, are appended after these
        // five.
        defWatchItemList.add(defItemWatchUse);
        defWatchItemList.add(defItemErrorCount);
        defWatchItemList.add(defItemWatchName);
        defWatchItemList.add(defItemIpAddr);
        defWatchItemList.add(defItemTimeout);

        // collectType must be non-null. Only "SNP" adds the SNMP fields.
        if (collectType.equals("SNP")) {
            // Concatenating with "" turns each numeric getter into a String for the equals checks
            // below. A null value becomes "null", which matches no option, so every option is
            // marked ":N".
            String snmpVersion = dev.getSnmpVersion() + "";
            String snmpCommunity = dev.getCommunity();
            String snmpUserId = dev.getSnmpUserId();
            String snmpLevel = dev.getSnmpSecurityLevel() + "";
            String snmpPauthProtocol = dev.getSnmpAuthProtocol() + "";
            String snmpPauthPassword = dev.getSnmpAuthPassword();
            String snmpPrivProtocol = dev.getSnmpPrivProtocol() + "";
            String snmpPrivPassword = dev.getSnmpPrivPassword();
            String snmpContextName = dev.getSnmpContextname();
            String snmpEngined = dev.getSnmpEngineid();

            // Saved SNMP settings replace the device's own, but only when a saved parameter
            // exists. selectSnmpMonitoring must then return a non-null object.
            if (mpmVo != null) {
                SnmpMonitoringMgmtVO smmVo = collectMgmtService
                        .selectSnmpMonitoring(mpmVo.getCollectId(), false);
                snmpVersion = smmVo.getSnmpVersion();
                snmpCommunity = smmVo.getCommunity();
                snmpVersion = smmVo.getSnmpVersion();
                snmpCommunity = smmVo.getCommunity();
                snmpUserId = smmVo.getSnmpUserId();
                snmpLevel = smmVo.getSnmpLevel();
                snmpPauthProtocol = smmVo.getpAuthProtocol();
                snmpPauthPassword = smmVo.getpAuthPassword();
                snmpPrivProtocol = smmVo.getSnmpPrivProtocol();
                snmpPrivPassword = smmVo.getSnmpPrivPassword();
                snmpContextName = smmVo.getSnmpContextname();
                snmpEngined = smmVo.getSnmpEngined();
            }

            JSONObject defItemSnmpVersion = new JSONObject();

            JSONObject obj12 = new JSONObject();
            obj12.put("title", "1");
            // The displayed title and the stored code differ here. Title "1" carries code 0, "2"
            // carries 1, and "3" carries 3, so a stored "1" selects the option titled "2".
            obj12.put("value", 0 + (snmpVersion.equals("0") ? ":Y" : ":N"));

            JSONObject obj22 = new JSONObject();
            obj22.put("title", "2");
            obj22.put("value", 1 + (snmpVersion.equals("1") ? ":Y" : ":N"));

            JSONObject obj3 = new JSONObject();
            obj3.put("title", "3");
            obj3.put("value", 3 + (snmpVersion.equals("3") ? ":Y" : ":N"));

            JSONArray arry2 = new JSONArray();
            arry2.add(obj12);
            arry2.add(obj22);
            arry2.add(obj3);

            defItemSnmpVersion.put("id", "watch_snmp_version");
            defItemSnmpVersion
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.version", locale));
            defItemSnmpVersion.put("value", arry2);
            defItemSnmpVersion.put("view_type", "S");
            // The version and level selects both carry this event. The protocol selects carry an
            // empty one.
            defItemSnmpVersion.put("event", "snmpOptShowAndHide()");

            JSONObject defItemCommunity = new JSONObject();
            defItemCommunity.put("id", "watch_community");
            defItemCommunity
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.community", locale));
            defItemCommunity.put("value", snmpCommunity);
            defItemCommunity.put("size", "variable");
            defItemCommunity.put("view_type", "T");

            JSONObject defItemSnmpUserId = new JSONObject();
            defItemSnmpUserId.put("id", "watch_snmp_user_id");
            defItemSnmpUserId
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.username", locale));
            defItemSnmpUserId.put("value", snmpUserId);
            defItemSnmpUserId.put("view_type", "T");
            defItemSnmpUserId.put("size", "variable");
            defItemSnmpUserId.put("cls", "");

            JSONObject defItemSnmpLevel = new JSONObject();
            JSONObject obj13 = new JSONObject();
            obj13.put("title", "noAuthNoPriv");
            // Security level codes start at 1, not 0.
            obj13.put("value", 1 + (snmpLevel.equals("1") ? ":Y" : ":N"));
            JSONObject obj23 = new JSONObject();
            obj23.put("title", "authNoPriv");
            obj23.put("value", 2 + (snmpLevel.equals("2") ? ":Y" : ":N"));
            JSONObject obj31 = new JSONObject();
            obj31.put("title", "authPriv");
            obj31.put("value", 3 + (snmpLevel.equals("3") ? ":Y" : ":N"));

            JSONArray arry3 = new JSONArray();
            arry3.add(obj13);
            arry3.add(obj23);
            arry3.add(obj31);

            defItemSnmpLevel.put("id", "watch_snmp_level");
            defItemSnmpLevel
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.level", locale));
            defItemSnmpLevel.put("value", arry3);
            defItemSnmpLevel.put("view_type", "S");
            defItemSnmpLevel.put("event", "snmpOptShowAndHide()");

            JSONObject defItemPauthProtocol = new JSONObject();
            JSONObject obj14 = new JSONObject();
            obj14.put("title", "MD5");
            // Auth protocol codes run from 0 to 5 in list order. A stored code outside that range
            // leaves every option ":N".
            obj14.put("value", "0" + (snmpPauthProtocol.equals(String.valueOf(0)) ? ":Y" : ":N"));
            JSONObject obj24 = new JSONObject();
            obj24.put("title", "SHA");
            obj24.put("value", "1" + (snmpPauthProtocol.equals(String.valueOf(1)) ? ":Y" : ":N"));
            JSONObject obj32 = new JSONObject();
            obj32.put("title", "SHA224");
            obj32.put("value", "2" + (snmpPauthProtocol.equals(String.valueOf(2)) ? ":Y" : ":N"));
            JSONObject obj4 = new JSONObject();
            obj4.put("title", "SHA256");
            obj4.put("value", "3" + (snmpPauthProtocol.equals(String.valueOf(3)) ? ":Y" : ":N"));
            JSONObject obj5 = new JSONObject();
            obj5.put("title", "SHA384");
            obj5.put("value", "4" + (snmpPauthProtocol.equals(String.valueOf(4)) ? ":Y" : ":N"));
            JSONObject obj6 = new JSONObject();
            obj6.put("title", "SHA512");
            obj6.put("value", "5" + (snmpPauthProtocol.equals(String.valueOf(5)) ? ":Y" : ":N"));

            JSONArray arry4 = new JSONArray();
            arry4.add(obj14);
            arry4.add(obj24);
            arry4.add(obj32);
            arry4.add(obj4);
            arry4.add(obj5);
            arry4.add(obj6);

            defItemPauthProtocol.put("id", "watch_p_auth_protocol");
            defItemPauthProtocol
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.protocol",
                            locale));
            defItemPauthProtocol.put("value", arry4);
            defItemPauthProtocol.put("view_type", "S");
            defItemPauthProtocol.put("event", "");

            JSONObject defItemPauthPassword = new JSONObject();
            defItemPauthPassword.put("id", "watch_p_auth_password");
            defItemPauthPassword
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.password",
                            locale));
            defItemPauthPassword.put("value", snmpPauthPassword);
            defItemPauthPassword.put("view_type", "T");
            defItemPauthPassword.put("size", "variable");
            defItemPauthPassword.put("cls", "");

            JSONObject defItemSnmpPrivProtocol = new JSONObject();
            JSONObject obj15 = new JSONObject();
            obj15.put("title", "DES");
            // Privacy protocol codes run from 0 to 6 in list order, with 3DES last as 6.
            obj15.put("value", "0" + (snmpPrivProtocol.equals(String.valueOf(0)) ? ":Y" : ":N"));

            JSONObject obj25 = new JSONObject();
            obj25.put("title", "AES");
            obj25.put("value", "1" + (snmpPrivProtocol.equals(String.valueOf(1)) ? ":Y" : ":N"));

            JSONObject obj33 = new JSONObject();
            obj33.put("title", "AES192");
            obj33.put("value",
                    "2" + (snmpPrivProtocol.equals(String.valueOf(2)) ? ":Y" : ":N"));

            JSONObject obj41 = new JSONObject();
            obj41.put("title", "AES192With3DESKeyExtension");
            obj41.put("value",
                    "3" + (snmpPrivProtocol.equals(String.valueOf(3)) ? ":Y" : ":N"));

            JSONObject obj51 = new JSONObject();
            obj51.put("title", "AES256");
            obj51.put("value",
                    "4" + (snmpPrivProtocol.equals(String.valueOf(4)) ? ":Y" : ":N"));

            JSONObject obj61 = new JSONObject();
            obj61.put("title", "AES256With3DESKeyExtension");
            obj61.put("value",
                    "5" + (snmpPrivProtocol.equals(String.valueOf(5)) ? ":Y" : ":N"));


            JSONObject obj7 = new JSONObject();
            obj7.put("title", "3DES");
            obj7.put("value", "6" + (snmpPrivProtocol.equals(String.valueOf(6)) ? ":Y" : ":N"));

            JSONArray arry5 = new JSONArray();
            arry5.add(obj15);
            arry5.add(obj25);
            arry5.add(obj33);
            arry5.add(obj41);
            arry5.add(obj51);
            arry5.add(obj61);
            arry5.add(obj7);


            defItemSnmpPrivProtocol.put("id", "watch_snmp_priv_protocol");
            defItemSnmpPrivProtocol
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.protocol",
                            locale));
            defItemSnmpPrivProtocol.put("value", arry5);
            defItemSnmpPrivProtocol.put("view_type", "S");
            defItemSnmpPrivProtocol.put("event", "");


            JSONObject defItemSnmpPrivPassword = new JSONObject();
            defItemSnmpPrivPassword.put("id", "watch_snmp_priv_password");
            defItemSnmpPrivPassword
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.password",
                            locale));
            defItemSnmpPrivPassword.put("value", snmpPrivPassword);
            defItemSnmpPrivPassword.put("view_type", "T");
            defItemSnmpPrivPassword.put("size", "variable");
            defItemSnmpPrivPassword.put("cls", "");

            JSONObject defItemSnmpContextName = new JSONObject();
            defItemSnmpContextName.put("id", "watch_snmp_contextname");
            defItemSnmpContextName
                    .put("title",
                            GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.contextname", locale));
            defItemSnmpContextName.put("value", snmpContextName);
            defItemSnmpContextName.put("view_type", "T");
            defItemSnmpContextName.put("size", "variable");
            defItemSnmpContextName.put("cls", "");

            JSONObject defItemSnmpEngined = new JSONObject();
            defItemSnmpEngined.put("id", "watch_snmp_engined");
            defItemSnmpEngined
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.engineid", locale));
            defItemSnmpEngined.put("value", snmpEngined);
            defItemSnmpEngined.put("view_type", "T");
            defItemSnmpEngined.put("size", "variable");
            defItemSnmpEngined.put("cls", "");

            defWatchItemList.add(defItemSnmpVersion);
            defWatchItemList.add(defItemCommunity);
            defWatchItemList.add(defItemSnmpUserId);
            defWatchItemList.add(defItemSnmpLevel);
            defWatchItemList.add(defItemPauthProtocol);
            defWatchItemList.add(defItemPauthPassword);
            defWatchItemList.add(defItemSnmpPrivProtocol);
            defWatchItemList.add(defItemSnmpPrivPassword);
            defWatchItemList.add(defItemSnmpContextName);
            defWatchItemList.add(defItemSnmpEngined);
        }

        jObject.put("defWatchItemList", defWatchItemList);
        jObject.put("analysisType", analysisType);
        jObject.put("monModId", monModId);
        // monItemId is returned as passed, even when other fields were replaced from the saved
        // parameter.
        jObject.put("monItemId", monItemId);
        jObject.put("version", version);
        // Only the base branch sets snmpwalkStatus. For a saved parameter it stays "".
        jObject.put("snmpwalkStatus", snmpwalkStatus);
        // A missing or non-numeric config value becomes 0.
        jObject.put("snmpResponseCheck", NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"),
                0));

        return jObject;
    }

}
