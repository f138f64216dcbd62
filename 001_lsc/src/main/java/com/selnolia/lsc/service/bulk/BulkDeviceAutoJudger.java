/*
 * Identifies an imported device's maker, model and OS version by reading its SNMP sysObjectId and
 * matching it against master lists fetched through DeviceQueryService. autoJudgeDevice builds the
 * SNMP settings from the device record, queries the sysObjectId, runs judgeDevice and copies the
 * identified IDs, names and OIDs back onto the record. judgeDevice narrows the match in three
 * stages, maker then device then OS, stops at the first stage with no match and records an unknown
 * code naming that stage. The maker list is kept in this object, while device and OS lists are
 * cached in maps the caller passes in, so one set of maps can serve a whole batch.
 */
package com.selnolia.lsc.service.bulk;

import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.col.DevAutoJudgeResponse;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * インポートされた機器に対して自動判定を行う。<br/>
 */
public final class BulkDeviceAutoJudger {

    private static final GlobalMessageSourceAccessor messageAccessor = GlobalMessageSourceAccessor
            .instance();

    private static final Logger logger = LogManager
            .getLogger(BulkDeviceAutoJudger.class);

    private final DeviceQueryService deviceAutoJudgeService;

    /**
     * Filled lazily by getMakerList; an empty list means not yet loaded, or the last load failed
     * or returned nothing.
     */
    private List<JSONObject> makerList = new ArrayList<JSONObject>();

    // ------------------------------------------------------
    // コンストラクタ

    public BulkDeviceAutoJudger(DeviceQueryService deviceAutoJudgeService) {
        this.deviceAutoJudgeService = deviceAutoJudgeService;
    }

    // ------------------------------------------------------
    // パブリックメソッド

    public List<JSONObject> getMakerList(boolean isAuthenticated) {
        // Loads only while the list is empty, so isAuthenticated matters only on the call that
        // actually fills it, and an empty result is fetched again next time.
        if (makerList.isEmpty()) {
            try {
                makerList = this.deviceAutoJudgeService
                        .getMakerList(isAuthenticated);
            } catch (Exception e) {
                logger.warn(messageAccessor.getMessage("lsc.bulk.device.maker.fail"), e);
                // Falling back to an empty list lets the batch continue with no maker matches and
                // lets the next call try again.
                makerList = new ArrayList<>();
            }
        }
        return this.makerList;
    }

    /**
     * Updates vo in place and does not propagate exceptions: any failure is logged with the device
     * IP and leaves the record with whatever fields were set before it.
     */
    public void autoJudgeDevice(DeviceMgmtVO vo, boolean isAuthenticated, List<JSONObject> cachedMakerList,
            Map<String, List<JSONObject>> deviceListCache, Map<String, List<JSONObject>> osListCache) {

        try {

            SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
            snmpMonitoringConfig.setCommunity(vo.getCommunity());
            snmpMonitoringConfig.setIpAddress(vo.getDeviceIp());
            snmpMonitoringConfig.setSnmpSecurityLevel(vo.getSnmpSecurityLevel());
            snmpMonitoringConfig.setSnmpVersion(vo.getSnmpVersion());
            snmpMonitoringConfig.setSnmpUserId(vo.getSnmpUserId());
            snmpMonitoringConfig.setSnmpAuthProtocol(vo.getSnmpAuthProtocol());
            snmpMonitoringConfig.setSnmpAuthPassword(vo.getSnmpAuthPassword());
            snmpMonitoringConfig.setSnmpPrivProtocol(vo.getSnmpPrivProtocol());
            snmpMonitoringConfig.setSnmpPrivPassword(vo.getSnmpPrivPassword());
            snmpMonitoringConfig.setSnmpContextname(vo.getSnmpContextname());
            snmpMonitoringConfig.setSnmpEngineid(vo.getSnmpEngineid());

            String sysObjectId = this.deviceAutoJudgeService
                    .querySysObjectId(snmpMonitoringConfig);

            // With no sysObjectId nothing can be judged, so the record is left untouched and
            // nothing is reported.
            if (StringUtils.isEmpty(sysObjectId)) {
                return;
            }
            vo.setSysObjectId(sysObjectId);

            // judgeDevice puts a response under result on every exit path, including early stops
            // and its own exception handler, so resp below is not null.
            Map<String, Object> devAutoJudgeResult = judgeDevice(snmpMonitoringConfig, sysObjectId, isAuthenticated, cachedMakerList, deviceListCache, osListCache);

            DevAutoJudgeResponse resp = (DevAutoJudgeResponse) devAutoJudgeResult.get("result");
            // Only incomplete judgements (status f) are reported back to the service, and only for
            // authenticated callers; a full match is not sent.
            if (devAutoJudgeResult.get("status").equals("f") && isAuthenticated) {
                this.deviceAutoJudgeService.sendAutoJudgeResult(resp);
            }

            // メーカーID
            vo.setDeviceMakerId(resp.getMakerId());
            // メーカー名
            vo.setDeviceMakerName(resp.getMakerName());
            // メーカーOID
            vo.setDeviceMakerOid(resp.getMakerOid());
            // 機器種別
            vo.setDeviceCodeId(resp.getDeviceId());
            // 機器種別名
            vo.setDeviceCodeName(resp.getDeviceName());
            // 機器種別OID
            vo.setDeviceCodeOid(resp.getDeviceOid());
            // OS種別ID
            vo.setDeviceOsId(resp.getOsId());
            // OS種別名
            vo.setDeviceOsName(resp.getOsName());
            // OS種別名OID
            vo.setDeviceOsOid(resp.getOsOid());

        } catch (Exception e) {
            logger.warn(messageAccessor.getMessage("lsc.bulk.device.auto.check.fail") + ", ip=" + vo.getDeviceIp(), e);
        }
    }

    // ------------------------------------------------------

    Map<String, Object> judgeDevice(SnmpMonitoringConfig snmpMonitoringConfig, String sysObjectId, boolean authFlg, List<JSONObject> cachedMakerList,
            Map<String, List<JSONObject>> deviceListCache, Map<String, List<JSONObject>> osListCache) {

        // SNMP自動判定用
        DevAutoJudgeResponse devAutoJudgeResponse = new DevAutoJudgeResponse();
        // status starts as f so every early return and the exception path report an incomplete
        // judgement; it becomes s only when maker, device and OS all matched.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", "f");
        boolean makerFlg = false;
        boolean deviceFlg = false;
        boolean osVerFlg = false;
        try {

            /* 判定用メーカーOIDを切り出す */
            String regex = "1.3.6.1.4.1.(\\d+)";
            // m.group() takes the whole match, not the digit group: for sysObjectId
            // 1.3.6.1.4.1.9.1.516 the maker key becomes 1.3.6.1.4.1.9. find() also locates the
            // prefix after a leading dot. With no match makerId stays empty.
            Matcher m = Pattern.compile(regex).matcher(sysObjectId);
            String makerId = "";
            if (m.find()) {
                makerId =  m.group();
            }
            /* メーカーOID、デバイスOID、OS種別OID判定 */
            JSONObject makerObj = this.deviceAutoJudgeService.findMakerByOid(cachedMakerList, makerId);
            if (makerObj == null) {
                /* OIDがみつからない場合はsysObjectId全体で再検索 */
                makerObj = this.deviceAutoJudgeService.findMakerByOid(cachedMakerList, sysObjectId);
            }
            if (makerObj != null) {
                devAutoJudgeResponse.setMakerOid((String) makerObj.get("maker_oid"));
                devAutoJudgeResponse.setMakerName((String) makerObj.get("maker_name"));
                devAutoJudgeResponse.setMakerId(NumberUtils.toInt(String.valueOf(makerObj.get("device_maker_id"))));
                makerFlg = true;
            }

            /* どの機種にも該当しない場合（S1） */
            if (!makerFlg) {
                // Unknown code 0: no maker found. The extracted prefix, the full sysObjectId and
                // the device's sysDescr, fetched over SNMP, are kept so the report carries the raw
                // data.
                devAutoJudgeResponse.setMakerOid(makerId);
                devAutoJudgeResponse.setDeviceOid(sysObjectId);
                devAutoJudgeResponse.setUnKnownCode(0);
                String sysDescr = this.deviceAutoJudgeService.querySysDescr(snmpMonitoringConfig);
                devAutoJudgeResponse.setSysDescr(sysDescr);
                result.put("result", devAutoJudgeResponse);
                return result;
            }
            /* デバイスOIDリストから一致するデバイスを選択する。 */
            String makerOid = devAutoJudgeResponse.getMakerOid();
            // Device lists are cached per maker OID in the caller's map, so devices of the same
            // maker fetch the list only once per batch.
            List<JSONObject> deviceList = deviceListCache.get(makerOid);
            if (deviceList == null) {
                deviceList = this.deviceAutoJudgeService.getDeviceList(makerOid, authFlg);
                deviceListCache.put(makerOid, deviceList);
            }
            for (JSONObject obj : deviceList) {
                if (obj.get("device_oid") == null) {
                    continue;
                }
                String oid = (String) obj.get("device_oid");
                // Master OIDs may carry a leading dot while the queried sysObjectId has none; the
                // response keeps the master's original string, dot included, and that string
                // becomes part of the OS cache key below.
                if (oid.startsWith(".")) {
                    /* 先頭に"."がついていたら取り除く */
                    oid = oid.substring(1, oid.length());
                }
                if (sysObjectId.equals(oid)) {
                    devAutoJudgeResponse.setDeviceOid((String) obj.get("device_oid"));
                    devAutoJudgeResponse.setDeviceName((String) obj.get("device_name"));
                    devAutoJudgeResponse.setDeviceId(NumberUtils.toInt(String.valueOf(obj.get("device_code_id"))));
                    deviceFlg = true;
                    break;
                }
            }

            /* 該当のデバイスがない場合（S2） */
            if (!deviceFlg) {
                devAutoJudgeResponse.setDeviceOid(sysObjectId);
                // Unknown code 1: the maker is known but no device OID equals the sysObjectId
                // exactly.
                devAutoJudgeResponse.setUnKnownCode(1);
                String sysDescr = this.deviceAutoJudgeService.querySysDescr(snmpMonitoringConfig);
                devAutoJudgeResponse.setSysDescr(sysDescr);
                result.put("result", devAutoJudgeResponse);
                return result;
            }

            /* デバイスOIDと一致するOS種別OIDに紐づくバージョンOIDとバージョン文字列をすべて取得する。 */
            String osListKey = String.valueOf(devAutoJudgeResponse.getMakerOid()) + ":" + devAutoJudgeResponse.getDeviceOid();
            List<JSONObject> osList = osListCache.get(osListKey);
            if (osList == null) {
                osList = this.deviceAutoJudgeService.getOsList(devAutoJudgeResponse.getMakerOid(),
                        devAutoJudgeResponse.getDeviceOid(), authFlg);
                osListCache.put(osListKey, osList);
            }

            /* バージョンOIDのリストを評価して一致するOS種別(バージョン)を選択する。 */
            String tmpOid = "";
            /* 前方一致・部分一致用 */
            String tmpForwardMatch = "";
            String tmpPartialMatch = "";
            /* バージョン文字列保存用 */
            String originOsTypeName = "";
            QueryData r = null;
            // Each row pairs an OS OID to query with the version text expected there. tmpOid
            // remembers only the last OID queried, so rows sharing an OID reuse the earlier reply
            // only when they are adjacent in the list.
            for (JSONObject obj : osList) {
                if (obj.get("os_oid") == null) {
                    continue;
                }
                String oid = (String) obj.get("os_oid");
                /* 同じoidで繰り返さないように */
                if (!tmpOid.equals(oid)) {
                    tmpOid = oid;
                    // r is cleared before each new query so a failed get cannot leave the reply
                    // for another OID in place.
                    r = null;
                    SnmpUtil snmpUtil;
                    try {
                        snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(),
                                snmpMonitoringConfig.getSnmpVersion(),
                                snmpMonitoringConfig.getSnmpV3Option());
                        snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
                        // The port comes from the collect_snmp_port setting, with the standard
                        // SNMP port 161 as the given default; a query error is only logged and
                        // leaves r null, so the row is skipped.
                        r = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), ApplicationConfigUtil.getIntValue("collect_snmp_port", 161),
                                snmpMonitoringConfig.getCommunity(), oid);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                // Rows with no reply or an empty reply are skipped and do not touch
                // originOsTypeName.
                if (r != null && !r.getValue().isEmpty()) {
                    /*
                     * 取得値とマスターのOS種別名を比較して一致するものを選択する
                     */
                    String osTypeName = (String) obj.get("os_type_name");
                    /* 完全一致か判定 */
                    if (r.getValue().equals(osTypeName)) {
                        // An exact match ends the loop at once and overrides any earlier prefix or
                        // substring pick.
                        devAutoJudgeResponse.setOsOid((String) obj.get("os_oid"));
                        devAutoJudgeResponse.setOsName((String) obj.get("os_name"));
                        devAutoJudgeResponse.setOsTypeName(osTypeName);
                        devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
                        osVerFlg = true;
                        break;
                    } else if (r.getValue().startsWith(osTypeName)) {
                        /* 前方一致の場合 */
                        if (tmpForwardMatch.length() < osTypeName.length()) {
                            tmpForwardMatch = osTypeName;
                            devAutoJudgeResponse.setOsOid((String) obj.get("os_oid"));
                            devAutoJudgeResponse.setOsName((String) obj.get("os_name"));
                            devAutoJudgeResponse.setOsTypeName(osTypeName);
                            devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
                            osVerFlg = true;
                        }
                    } else if (tmpForwardMatch.isEmpty() && r.getValue().contains(osTypeName)) {
                        /* 部分一致の場合 */
                        if (tmpPartialMatch.length() < osTypeName.length()) {
                            tmpPartialMatch = osTypeName;
                            devAutoJudgeResponse.setOsOid((String) obj.get("os_oid"));
                            devAutoJudgeResponse.setOsName((String) obj.get("os_name"));
                            devAutoJudgeResponse.setOsTypeName(osTypeName);
                            devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
                            osVerFlg = true;
                        }
                    } else {
                        // Holds the last reply that matched no row; it is used only if no row
                        // matched at all.
                        originOsTypeName = r.getValue();
                    }
                }
            }

            // 完全一致、前方一致、どちらも該当しない場合はS3、S4
            if (!osVerFlg) {
                String sysDescr;
                devAutoJudgeResponse.setOsTypeName(originOsTypeName);
                // Code 2 covers an empty OS list and cases where no query returned a value; code 3
                // means values were read but none matched, and records the last OID queried with
                // the last unmatched value.
                if (originOsTypeName == null || originOsTypeName.isEmpty()) {
                    // 完全に取得失敗の場合S4 sysDecrを取れなかった場合などもここにくる
                    devAutoJudgeResponse.setUnKnownCode(2);
                } else {
                    // マッチする自動判定結果なし
                    devAutoJudgeResponse.setOsOid(tmpOid);
                    devAutoJudgeResponse.setUnKnownCode(3);
                }
                sysDescr = this.deviceAutoJudgeService.querySysDescr(snmpMonitoringConfig);
                devAutoJudgeResponse.setSysDescr(sysDescr);
            }
            if (makerFlg && deviceFlg && osVerFlg) {
                result.put("status", "s");
            }

        } catch (Exception ex) {
            // Any exception ends judgement early; the partly filled response is still returned,
            // with status f.
            logger.error(ex.getMessage(), ex);
        }
        result.put("result", devAutoJudgeResponse);
        return result;
    }
}
