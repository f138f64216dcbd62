/*
 * Runs an SNMP connection test for a web page, offers the result text as a download, and tries to
 * identify the tested device's maker, model and OS. snmpTest builds an SnmpMonitoringConfig from
 * request parameters and walks the given OID. It escapes the returned values for display, then
 * runs the auto-judge chain. getDevAutoJudgeResult reads sysObjectID, and devAutoJudge matches it
 * against maker, device and OS master lists fetched through getList, reading sysDescr whenever a
 * level cannot be matched. Every SNMP call builds its own SnmpUtil from the same config and
 * timeout. The master lists come from the remote service when the license is authenticated and
 * available, and from a local source otherwise.
 */
package com.selnolia.lsc.web.sys;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.lsc.web.col.DevAutoJudgeResponse;

import java.io.StringReader;
import java.io.Writer;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * トラブルシューティング用のControllerクラス
 */
@Controller
public final class TroubleshootingController extends BaseController {

    /** the logger object. */
    private final Logger logger = LogManager.getLogger(TroubleshootingController.class);

    /**
     * SNMP接続設定チェックの制御を表します。
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param model the Model object.
     * @return View Name
     */
    @RequestMapping("/sys/snmpTest.html")
    public String snmpTest(HttpServletRequest req, final HttpServletResponse resp, final Model model) {

        // All test parameters arrive as strings; the numeric SNMPv3 protocol selectors are parsed
        // further down, and an unparseable value becomes 0.
        String deviceId = getParamString(req, "device_id");
        String deviceName = getParamString(req, "device_name");
        String deviceIp = getParamString(req, "device_ip");
        String community = getParamString(req, "community");
        String snmpVersion = getParamString(req, "snmp_version");
        String snmpUserid = getParamString(req, "snmp_userid");
        String snmpLevel = getParamString(req, "snmp_level");
        String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol");
        String snmpAuthPassword = getParamString(req, "snmp_auth_password");
        String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol");
        String snmpPrivPassword = getParamString(req, "snmp_priv_password");
        String snmpContextName = getParamString(req, "snmp_contextname");
        String snmpEngineId = getParamString(req, "snmp_engineid");
        String oidString = getParamString(req, "oid");

        // The port is not a request parameter; every SNMP call in this class reads the same
        // setting, which defaults to 161.
        final int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);

        // Unparseable max_rep or timeout values fall back to 50 repetitions and 5 seconds through
        // the NumberUtils defaults.
        final int maxRep = NumberUtils.toInt(getParamString(req, "max_rep", "50"), 50);
        long timeout = NumberUtils.toLong(getParamString(req, "timeout", "5"), 5);

        // From here on, timeout is in milliseconds and is passed unchanged to every SnmpUtil and
        // to the auto-judge calls; for example, timeout=5 becomes 5000.
        timeout = timeout * 1000; // 秒 → mSec

        final SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
        snmpMonitoringConfig.setCommunity(community);
        snmpMonitoringConfig.setIpAddress(deviceIp);
        snmpMonitoringConfig.setSnmpSecurityLevel(snmpLevel);
        snmpMonitoringConfig.setSnmpVersion(snmpVersion);
        snmpMonitoringConfig.setSnmpUserId(snmpUserid);
        snmpMonitoringConfig.setSnmpAuthProtocol(NumberUtils.toInt(snmpAuthProtocol, 0));
        snmpMonitoringConfig.setSnmpAuthPassword(snmpAuthPassword);
        snmpMonitoringConfig.setSnmpPrivProtocol(NumberUtils.toInt(snmpPrivProtocol, 0));
        snmpMonitoringConfig.setSnmpPrivPassword(snmpPrivPassword);
        snmpMonitoringConfig.setSnmpContextname(snmpContextName);
        snmpMonitoringConfig.setSnmpEngineid(snmpEngineId);

        // The start time is taken before the try so that both the success branch and the failure
        // branch can report elapsedMs.
        Instant start = Instant.now();

        try {
            // These display attributes are added first so they reach the view even if the walk
            // fails; testTimeout is converted back to seconds.
            model.addAttribute("testIpAddress", deviceIp);
            model.addAttribute("testOid", oidString);
            model.addAttribute("testTimeout", (timeout / 1000));
            model.addAttribute("device_name", deviceName);

            // The walk uses the protocol, version and v3 options derived by the config, while
            // community and port are passed to snmpwalk directly.
            SnmpUtil snmpUtils = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(), snmpMonitoringConfig.getSnmpV3Option());
            snmpUtils.setTimeout(timeout);
            List<QueryData> result = snmpUtils.snmpwalk(deviceIp, port, community, oidString, maxRep);

            // Values are escaped before serialization, so the JSON placed in the model carries the
            // HTML-escaped text.
            result = snmpResultEscape(result);
            Instant end = Instant.now();
            long elapsedMs = Duration.between(start, end).toMillis();

            // An empty walk on its own counts as success, since the subtree may be empty; only an
            // empty result whose elapsed time reached the timeout is a timeout. With timeout=5000,
            // an empty result after 5012 ms fails, and one after 40 ms succeeds.
            if (result.isEmpty() && elapsedMs >= timeout) {
                throw new TimeoutException(String.format("snmpTest() ng, ip=%s, oid=%s, error=the walk request timed out. elapsed=%d(ms)", deviceIp, oidString, elapsedMs));
            }

            // 成功
            model.addAttribute("device_id", deviceId);
            // Status s marks success for the view; device_id is added only on this path.
            model.addAttribute("status", "s");
            model.addAttribute("testResult", new ObjectMapper().writeValueAsString(result));
            model.addAttribute("elapsedMs", elapsedMs);

            // Whether AuthManager returns an authentication result decides whether getList asks
            // the remote service or the local source.
            Map<String, Object> devAutoJudgeResult;
            // 認証チェック
            if (AuthManager.getInstance().authenticate() != null) {
                // 認証済み
                devAutoJudgeResult = getDevAutoJudgeResult(snmpMonitoringConfig, true, timeout);
            } else {
                // 未認証
                devAutoJudgeResult = getDevAutoJudgeResult(snmpMonitoringConfig, false, timeout);
            }
            // Only the DevAutoJudgeResponse goes to the view; the status entry of the auto-judge
            // map is not read here.
            model.addAttribute("devAutoJudgeResult", devAutoJudgeResult.get("devAutoJudgeResult"));
        } catch (Exception e) {
            // Any exception lands here, including the TimeoutException above and failures during
            // auto-judging; status then becomes f even if testResult was already added.
            Instant end = Instant.now();
            long elapsedMs = Duration.between(start, end).toMillis();
            logger.error(e.getMessage(), e);
            model.addAttribute("elapsedMs", elapsedMs);

            // 失敗
            model.addAttribute("status", "f");
        }

        // Both outcomes render the same view, told apart by the status attribute.
        return "sys/snmp_test_res";
    }

    /**
     * SNMP接続設定チェック結果のファイルダウンロード用メソッド
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param model the Model object.
     */
    @SneakyThrows
    @RequestMapping("/sys/resultDownload.do")
    public void resultDownload(HttpServletRequest req, final HttpServletResponse resp, final Model model) {

        // ダウンロードするfile名と内容
        String resultString = getParamBase64DecodedString(req, "result_string", "");
        // The result text arrives Base64-encoded and is decoded by the inherited helper with an
        // empty default, so an absent parameter yields an empty file.
        String fileName = getParamString(req, "file_name");

        try (StringReader sr = new StringReader(resultString);) {

            // URL-encoding keeps non-ASCII or reserved characters from breaking the
            // Content-Disposition header; URLEncoder turns spaces into plus signs.
            fileName = URLEncoder.encode(fileName, "utf-8");

            resp.setHeader("Content-Type", "application/octet-stream;");
            resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            resp.setHeader("Content-Description", "LogFile Download");
            resp.setHeader("X-Frame-Options", "SAMEORIGIN");
            // setCharacterEncoding only affects the writer if it is called before getWriter, which
            // is why it comes first.
            resp.setCharacterEncoding("UTF-8"); // UTF-8で出力

            Writer writer = resp.getWriter();
            char[] buffer = new char[1024];
            int len;
            // The text is copied in chunks of 1024 chars; read returns -1 at the end of the
            // string, which ends the loop.
            while ((len = sr.read(buffer, 0, buffer.length)) > 0) {
                writer.write(buffer, 0, len);
            }
            // Only the StringReader is closed by the try-with-resources; the response writer is
            // flushed but not closed here.
            writer.flush();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            try {
                // sendError can itself throw, for example once the response has been committed, so
                // it has its own catch and the handler never rethrows.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            } catch (Exception ex2) {
                logger.error(ex2.getMessage(), ex2);
            }
        }
    }

    /** 制御文字の正規表現Pattern */
    private static final Pattern CONTROL_CHAR_PATTERN = Pattern.compile("[\\x00-\\x1F]");

    /**
     * SNMP接続設定チェックの結果をエスケープ処理します。
     *
     * @param result SNMP Walkの結果
     * @return エスケープ処理の済んだSNMP Walkの結果
     */
    protected List<QueryData> snmpResultEscape(List<QueryData> result) {
        // New QueryData objects go into a new list, so the walk result itself is left unmodified.
        // Only the value is escaped; oid, syntax string and value type are copied as they are.
        // Each value must be non-null, because escapeString hands it straight to a Matcher.
        List<QueryData> escapeQueryData = new ArrayList<>();
        for (QueryData queryData : result) {
            QueryData escapeQuery = new QueryData();
            escapeQuery.setOid(queryData.getOid());
            escapeQuery.setSyntaxString(queryData.getSyntaxString());
            escapeQuery.setValueType(queryData.getValueType());

            // 取得値
            String value = queryData.getValue();

            // エスケープ処理を実行
            value = escapeString(value);

            escapeQuery.setValue(value);
            escapeQueryData.add(escapeQuery);
        }
        return escapeQueryData;
    }

    /**
     * SNMP接続設定チェックの結果のエスケープ処理を行います。
     *
     * @param input 処理対象文字列
     * @return エスケープ処理の済んだ文字列
     */
    private String escapeString(String input) {
        // Control characters U+0000 to U+001F, including tab, CR and LF, are removed first; a null
        // input makes matcher throw.
        input = CONTROL_CHAR_PATTERN.matcher(input).replaceAll("");
        // Backslashes are doubled, and & is replaced before the other entities so that the
        // ampersands they introduce are not escaped again. For example, a<b"\ becomes
        // a&lt;b&quot;\\, whereas replacing & last would turn &lt; into &amp;lt;.
        return input.replace("\\", "\\\\")
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * SNMP値取得->装置自動判定処理までを実行します。
     * @param snmpMonitoringConfig SNMP監視設定情報
     * @param authFlg 認証の有無（true：認証済み false：未認証）
     * @param timeout タイムアウト時間(ms)
     * @return Map<String, Object>
     */
    protected Map<String, Object> getDevAutoJudgeResult(SnmpMonitoringConfig snmpMonitoringConfig, boolean authFlg, long timeout) {

        // The status becomes s once devAutoJudge has run, whether or not the OS was identified.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "f"); // デフォルトは「失敗」

        // sysObjectIdを取得
        String sysObjectId = getSystemObjectId(snmpMonitoringConfig, timeout);

        // Without a sysObjectID nothing can be matched, so an empty DevAutoJudgeResponse is
        // returned under the key snmpTest reads.
        if (sysObjectId == null || sysObjectId.isEmpty()) {
            logger.info("------- cannot detect system object id -------");
            result.put("devAutoJudgeResult", new DevAutoJudgeResponse());
            return result;
        }

        // devAutoJudge puts a DevAutoJudgeResponse under result on every path, including after an
        // internal exception, so the lookup below finds one.
        Map<String, Object> devAutoJudgeResult = null;

        // 装置種別自動判別処理
        devAutoJudgeResult = devAutoJudge(snmpMonitoringConfig, sysObjectId, authFlg, timeout);

        // 装置種別自動判別処理結果
        result.put("devAutoJudgeResult", devAutoJudgeResult.get("result"));

        // 成功
        result.put("status", "s");

        return result;
    }

    /**
     * SNMPで自動判定処理を実行します。
     * @param snmpMonitoringConfig SNMP監視設定情報
     * @param sysObjectId system object id
     * @param authFlg 認証の有無（true：認証済み false：未認証）
     * @param timeout タイムアウト時間(ms)
     * @return Map<String, Object>
     */
    protected Map<String, Object> devAutoJudge(SnmpMonitoringConfig snmpMonitoringConfig, String sysObjectId, boolean authFlg, long timeout) {

        // The response is filled in stages (maker, then device, then OS), and unKnownCode records
        // where the chain stopped: 0 at the maker, 1 at the device, 2 or 3 at the OS.
        DevAutoJudgeResponse devAutoJudgeResponse = new DevAutoJudgeResponse();
        Map<String, Object> result = new HashMap<String, Object>();
        // Status stays f unless an OS match is found; an exception inside the try is logged, and
        // the partly filled response is still returned.
        result.put("status", "f");

        boolean makerFlg = false;
        boolean deviceFlg = false;
        boolean osVerFlg = false;

        try {
            // sysObjectIdからメーカー部分(1.3.6.1.4.1.N)を切り出し
            String regex = "1.3.6.1.4.1.(\\d+)";
            // find is not anchored, so a leading dot in sysObjectId is skipped, and group()
            // returns the whole match rather than the captured number; for example,
            // 1.3.6.1.4.1.9.1.516 yields makerId 1.3.6.1.4.1.9.
            Matcher m = Pattern.compile(regex).matcher(sysObjectId);
            // makerId stays empty when the pattern does not match, leaving the full-sysObjectId
            // lookup below as the only way to find a maker.
            String makerId = ""; // 切り出し結果
            if (m.find()) {
                makerId = m.group();
            }

            List<JSONObject> makerList = null;

            // マスタなどからdeviceMakerの一覧を取得する。jsonのリスト型。
            makerList = getMakerList(authFlg);

            // 切り出したmakerIdに対応するデータを取得
            JSONObject makerObj = findMakerById(makerList, makerId);

            // When the prefix finds nothing, the whole sysObjectId is tried, so a maker entry
            // whose maker_oid equals the full object ID still matches.
            if (makerObj == null) {
                // sysObjectIdの全文でfind
                makerObj = findMakerById(makerList, sysObjectId);
            }

            if (makerObj != null) {
                // maker_oidに対応したmaker_nameとdevice_maker_idから装置の製造者を判定
                devAutoJudgeResponse.setMakerOid((String) makerObj.get("maker_oid"));
                devAutoJudgeResponse.setMakerName((String) makerObj.get("maker_name"));
                // String.valueOf turns a missing id into the text null, which toInt maps to 0; a
                // value such as 12 gives 12.
                devAutoJudgeResponse.setMakerId(NumberUtils.toInt(String.valueOf(makerObj.get("device_maker_id"))));
                makerFlg = true;
            }

            if (!makerFlg) {
                // メーカー不明
                devAutoJudgeResponse.setMakerOid(makerId);
                devAutoJudgeResponse.setDeviceOid(sysObjectId);
                devAutoJudgeResponse.setUnKnownCode(0);
                // sysDescr取得
                String sysDescr = getSystemDescr(snmpMonitoringConfig, timeout);
                devAutoJudgeResponse.setSysDescr(sysDescr);
                result.put("result", devAutoJudgeResponse);
                return result;
            }

            List<JSONObject> deviceList = null;

            // メーカーOIDから装置の一覧を取得する。jsonのリスト型。
            deviceList = getDeviceList(devAutoJudgeResponse.getMakerOid(), authFlg);

            for (JSONObject obj : deviceList) {
                if (obj.get("device_oid") == null) {
                    continue;
                }

                String _oid = (String) obj.get("device_oid");
                // One leading dot is stripped from the master's device_oid before comparing, while
                // sysObjectId is compared as read; the first equal entry wins.
                if (_oid.startsWith(".")) {
                    _oid = _oid.substring(1, _oid.length());
                }
                if (sysObjectId.equals(_oid)) {
                    // The original device_oid, dot included, is stored and later passed to
                    // getOsList.
                    devAutoJudgeResponse.setDeviceOid((String) obj.get("device_oid"));
                    devAutoJudgeResponse.setDeviceName((String) obj.get("device_name"));
                    devAutoJudgeResponse.setDeviceId(NumberUtils.toInt(String.valueOf(obj.get("device_code_id"))));
                    deviceFlg = true;
                    break;
                }
            }

            if (!deviceFlg) {
                // Code 1 means the maker is known but the exact object ID is not in its device
                // list.
                devAutoJudgeResponse.setDeviceOid(sysObjectId);
                devAutoJudgeResponse.setUnKnownCode(1);
                // sysDescr取得
                String sysDescr = getSystemDescr(snmpMonitoringConfig, timeout);
                devAutoJudgeResponse.setSysDescr(sysDescr);
                result.put("result", devAutoJudgeResponse);
                return result;
            }

            // マスタなどからdeviceとosOidの一覧を取得する。jsonのリスト型。
            List<JSONObject> osList = null;
            // OS rows are scanned in list order; each gives an os_oid to query and an os_type_name
            // to compare with the returned value.
            osList = getOsList(devAutoJudgeResponse.getMakerOid(), devAutoJudgeResponse.getDeviceOid(), authFlg);
            // tmpOid remembers the last queried OID, so consecutive rows sharing an os_oid reuse
            // one SNMP get; the same OID appearing again after a different one is queried again.
            String tmpOid = "";
            String tmpForwardMatch = ""; // os_type_nameによる前方一致用
            String tmpPartialMatch = ""; // os_type_nameによる部分一致用
            // Holds the last read value that matched its row in none of the three ways; it feeds
            // the unknown-OS report.
            String originOsTypeName = "";
            QueryData r = null;
            for (JSONObject obj : osList) {
                if (obj.get("os_oid") == null) {
                    continue;
                }

                String oid = (String) obj.get("os_oid");
                // 前回とOIDが異なるときのみ実行
                if (!tmpOid.equals(oid)) {
                    tmpOid = oid;
                    // r is reset before the get, so a failed query for a new OID makes its rows
                    // skip instead of reusing the previous OID's value.
                    r = null;
                    try {
                        SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(), snmpMonitoringConfig.getSnmpV3Option());
                        snmpUtil.setTimeout(timeout);

                        // A failure here is logged and only affects the rows sharing this OID.
                        final int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
                        r = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), port, snmpMonitoringConfig.getCommunity(), oid);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // A missing or empty value gives nothing to compare, so the row neither matches
                // nor counts as unmatched.
                if (r == null || r.getValue().equals("")) {
                    continue;
                }
                String osTypeName = (String) obj.get("os_type_name");

                // An exact match ends the scan at once and overwrites any prefix or partial match
                // recorded earlier.
                if (r.getValue().equals(osTypeName)) {
                    // 完全一致
                    devAutoJudgeResponse.setOsOid((String) obj.get("os_oid"));
                    devAutoJudgeResponse.setOsName((String) obj.get("os_name"));
                    devAutoJudgeResponse.setOsTypeName(osTypeName);
                    devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
                    osVerFlg = true;
                    break;
                }

                // For example, the value OS 15.2 against rows OS and then OS 15 selects OS 15. A
                // later, shorter prefix fails the length check, and a new prefix match overwrites
                // an earlier partial match.
                if (r.getValue().startsWith(osTypeName)) {
                    // 前方一致
                    // length()の大きい方を一致文字列とする。前回値より小さいときは無視する。
                    if (tmpForwardMatch.length() < osTypeName.length()) {
                        tmpForwardMatch = osTypeName;
                        devAutoJudgeResponse.setOsOid((String) obj.get("os_oid"));
                        devAutoJudgeResponse.setOsName((String) obj.get("os_name"));
                        devAutoJudgeResponse.setOsTypeName(osTypeName);
                        devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
                        osVerFlg = true;
                    }
                    continue;
                }

                // 前方一致が無い場合だけ、部分一致する。
                if (tmpForwardMatch.isEmpty()
                        && r.getValue().contains(osTypeName)) {
                    // length()の大きい方を一致文字列とする。前回値より小さいときは無視する。
                    if (tmpPartialMatch.length() < osTypeName.length()) {
                        // Partial matches are taken only while no prefix match is recorded; after
                        // one is, later containing rows fall through to the unmatched assignment
                        // below.
                        tmpPartialMatch = osTypeName;
                        devAutoJudgeResponse.setOsOid((String) obj.get("os_oid"));
                        devAutoJudgeResponse.setOsName((String) obj.get("os_name"));
                        devAutoJudgeResponse.setOsTypeName(osTypeName);
                        devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
                        osVerFlg = true;
                    }
                    continue;
                }
                // This is reached only when the value is non-empty and matches the row neither
                // exactly, nor as a prefix, nor (while allowed) as a part.
                originOsTypeName = r.getValue();
            }

            if (!osVerFlg) {
                // osVerFlgが立っていない時(完全一致、前方一致、部分一致のどれでもマッチしなかった)は未登録とする。
                devAutoJudgeResponse.setOsTypeName(originOsTypeName);
                if (originOsTypeName != null && !originOsTypeName.equals("")) {
                    devAutoJudgeResponse.setOsOid(tmpOid);
                    devAutoJudgeResponse.setUnKnownCode(3);
                } else {
                    devAutoJudgeResponse.setUnKnownCode(2);
                }
                // sysDescr取得
                String sysDescr = getSystemDescr(snmpMonitoringConfig, timeout);
                devAutoJudgeResponse.setSysDescr(sysDescr);
            }

            if (osVerFlg) {
                // Success requires an OS match of some kind; maker and device matches alone leave
                // status f.
                result.put("status", "s");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        result.put("result", devAutoJudgeResponse);

        return result;
    }

    /**
     * sysObjectIdを取得します。
     * @param snmpMonitoringConfig SNMP監視設定情報
     * @param timeout タイムアウト時間(ms)
     * @return sysObjectId
     */
    private String getSystemObjectId(SnmpMonitoringConfig snmpMonitoringConfig, long timeout) {

        // Like the other SNMP calls, this builds its own SnmpUtil from the config and the
        // millisecond timeout.
        SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(), snmpMonitoringConfig.getSnmpV3Option());
        snmpUtil.setTimeout(timeout);

        final int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);

        String sysObjectId = null;

        try {
            // sysObjectId ( .1.3.6.1.2.1.1.2.0 )
            QueryData r1 = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), port, snmpMonitoringConfig.getCommunity(), "1.3.6.1.2.1.1.2.0");

            // The OID queried is sysObjectID.0 from the standard system group. No response returns
            // null, which getDevAutoJudgeResult treats like an empty value.
            if (r1 == null) return null;
            sysObjectId = r1.getValue();

            // The plugin lookup only logs; whether PluginManager knows the ID does not change the
            // returned value.
            if (!PluginManager.containSysObjectId(sysObjectId)) {
                logger.warn("No objectId database exist : {" + sysObjectId + "}");
            } else {
                PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);
                logger.info(scannedpluginObject.getObjectGroup() + "," + scannedpluginObject.getObjectName() + "," + scannedpluginObject.getSysObjectId());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // An exception before the value is read leaves null, while one thrown during the plugin
        // logging still returns the value already read.
        return sysObjectId;
    }

    /**
     * snmp自動判別機能に必要なメーカーのマスタデータの一覧を取得します。
     * @param authFlg 認証の有無（true：認証済み false：未認証）
     * @return List<JSONObject>
     */
    protected List<JSONObject> getMakerList(boolean authFlg) {
        // Maker lists take no filter, so both parameter maps stay empty.
        final String target = "makerList";
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();

        return getList(headerParams, requestParams, target, authFlg);
    }

    /**
     * 自動判別機能に必要な装置のマスタデータの一覧を取得します。
     * @param makerOid メーカーOID
     * @param authFlg 認証の有無（true：認証済み false：未認証）
     * @return List<JSONObject>
     */
    protected List<JSONObject> getDeviceList(String makerOid, boolean authFlg) {
        final String target = "deviceList";
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        // The maker OID is the only filter sent for the device list.
        requestParams.put("maker", makerOid);

        return getList(headerParams, requestParams, target, authFlg);
    }

    /**
     * 自動判別機能に必要なマスタデータの一覧を取得します。
     * 認証済みの場合はサービスから、未認証の場合はローカルから取得します。
     * @param headerParams Map<String, String>
     * @param requestParams Map<String, String>
     * @param target 取得対象の種類
     * @param authFlg 認証の有無（true：ライセンス認証済み、false:ライセンス未認証）
     * @return List<JSONObject>
     */
    @SuppressWarnings("unchecked")
    protected List<JSONObject> getList(Map<String, String> headerParams, Map<String, String> requestParams, String target, boolean authFlg) {

        List<JSONObject> jList = Lists.newArrayList();
        // Both the caller's authentication result and LicenseManager must allow the service;
        // otherwise the local list is used.
        if (authFlg && LicenseManager.isServiceAvailable()) {
            // 認証済
            PacificApi connection = new PacificApi();

            // The service gets 60 s to connect and 30 s to read, independent of the SNMP timeout
            // entered for the test.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(30 * 1000);

            PacificResult response = connection.requestSnmpInfo(headerParams, requestParams, target);
            // A failed request, or an empty field, leaves the empty list, which makes devAutoJudge
            // report the maker, device or OS as unknown.
            if (!response.isSuccess()) {
                logger.error("getList " + target + " ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());

            } else {
                logger.info("getList " + target + " ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                String jString = response.getField(target);
                if (jString != null && !jString.isEmpty()) {
                    // The field named like target holds a JSON array string; json-simple's
                    // JSONArray is a raw ArrayList, hence the assignment to List<JSONObject> under
                    // the unchecked suppression.
                    JSONArray jArray = MonParamJson.parseArray(jString);
                    jList = jArray;
                }
            }
        } else {
            // 未認証
            JSONArray jArray = getLocalAutoJudgeList(requestParams, target);
            jList = jArray;
        }
        return jList;
    }

    /**
     * 装置のsystemDescrを取得します。
     * @param snmpMonitoringConfig SNMP監視設定情報
     * @param timeout タイムアウト時間(ms)
     * @return sysDescr
     */
    private String getSystemDescr(SnmpMonitoringConfig snmpMonitoringConfig, long timeout) {

        // Same SnmpUtil setup as getSystemObjectId; the OID read below is sysDescr.0.
        SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(), snmpMonitoringConfig.getSnmpV3Option());
        snmpUtil.setTimeout(timeout);

        final int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);

        String sysDescr = null;

        try {
            // sysDesc ( .1.3.6.1.2.1.1.1.0 )
            QueryData r1 = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), port, snmpMonitoringConfig.getCommunity(), "1.3.6.1.2.1.1.1.0");

            // sysDescr is null when there is no response or the get throws; devAutoJudge stores it
            // as it is.
            if (r1 == null) return null;
            sysDescr = r1.getValue();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return sysDescr;
    }

    /**
     * メーカー一覧からmaker_oidが一致するjsonオブジェクトを取り出します
     * @param makerList メーカー一覧
     * @param makerId メーカーOID
     * @return JSONObject
     */
    protected JSONObject findMakerById(List<JSONObject> makerList, String makerId) {
        // One leading dot is stripped on both sides, so .1.3.6.1.4.1.9 and 1.3.6.1.4.1.9 compare
        // equal; after that the comparison is exact, so a prefix of a longer OID does not match.
        if (makerId.startsWith(".")) {
            // “.”がある場合除去をする
            makerId = makerId.substring(1, makerId.length());
        }

        for (JSONObject obj : makerList) {
            // Entries without maker_oid are skipped before the String cast.
            if (obj.get("maker_oid") == null) {
                continue;
            }

            String oid = (String) obj.get("maker_oid");

            if (oid.startsWith(".")) {
                // “.”がある場合除去をする
                oid = oid.substring(1, oid.length());
            }

            // The first equal entry is returned; null results when none matches, including for an
            // empty list.
            if (makerId.equals(oid)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * snmp自動判別機能に必要なOSのマスタデータの一覧を取得します。
     * @param makerOid メーカーOID
     * @param deviceOid デバイスOID
     * @param authFlg 認証の有無（true：認証済み false：未認証）
     * @return List<JSONObject>
     */
    protected List<JSONObject> getOsList(String makerOid, String deviceOid, boolean authFlg) {
        final String target = "osList";
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        // The OS list is filtered by both the maker OID and the device OID stored by devAutoJudge,
        // leading dot included.
        requestParams.put("maker", makerOid);
        requestParams.put("device", deviceOid);
        return getList(headerParams, requestParams, target, authFlg);
    }

}
