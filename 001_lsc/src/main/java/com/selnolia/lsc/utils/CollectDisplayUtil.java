/*
 * Builds the localized text that a monitoring screen shows for one collected result: a title
 * naming what was monitored, a display form of the measured value, and a display name for URL
 * monitors. Each public method branches on a three-letter collection type code and assembles text
 * from message keys resolved through the shared message accessor for the given locale, together
 * with the module name, target and value passed in. getCollectTitle wraps buildCollectTitle and
 * prefixes the type name from getCollectTypeName. The SNP title path can defer to a plugin's
 * display name and then to getInterfaceTitle. The static logger and device service are the only
 * shared state, and the SYS title path queries the device list through that service whenever it
 * needs a lookup.
 */
package com.selnolia.lsc.utils;

import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 監視結果表示ユーティリティクラス
 */
public class CollectDisplayUtil {
    /**
     * Used only to record JSON parse failures in getUrlDisplayName; the exception is logged and
     * the method carries on with what it has.
     */
    private static final Logger logger = LogManager.getLogger(CollectDisplayUtil.class);

    /**
     * One service instance is created when the class loads and shared by all callers. Only the SYS
     * branch of buildCollectTitle uses it, to resolve a device ID to its maker name.
     */
    protected static final GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();

    /**
     * 監視結果の表示名を取得
     *
     * @param sysObjectId SysObjectId
     * @param collectType 監視種別
     * @param devicvdId DeviceID
     * @param collectName 監視結果名
     * @param moduleName モジュール名
     * @param target 監視対象
     * @param locale ロケール
     * @param moduleVersion モジュールバージョン
     * @return 表示名
     */
    public static String getCollectTitle(final String sysObjectId,
                                            final String collectType,
                                            final String devicvdId,
                                            final String collectName,
                                            final String moduleName,
                                            final String target,
                                            final Locale locale,
                                            final String moduleVersion) {
        // The raw title is built first because an empty result decides whether only the type name
        // is shown.
        String fmtCollectName = buildCollectTitle(sysObjectId,
                                                    collectType,
                                                    devicvdId,
                                                    collectName,
                                                    moduleName,
                                                    target,
                                                    locale,
                                                    moduleVersion);

        // A null or empty title falls back to the bare type name, so a branch that produced an
        // empty module name or target still shows something. collectType must be non-null here and
        // in every method below, since each branch calls a method on it.
        if (fmtCollectName == null || fmtCollectName.isEmpty()) return getCollectTypeName(collectType, locale);

        // SNMPはそのまま fmtCollectNameを返却
        if (collectType.equalsIgnoreCase("SNP")) {
            return fmtCollectName;
        }

        // Other types get the localized type name, a hyphen, then the title. For example, PMT with
        // a version set, module "Web" and target "80" gives the PMT type name followed by "-Web
        // (80)". An unknown code "XYZ" comes back unchanged from both helpers, giving "XYZ-XYZ".
        return new StringBuilder(String.valueOf(getCollectTypeName(collectType, locale))).append("-").append(fmtCollectName).toString();
    }

    /**
     * Returns the detail part of a title without the type-name prefix, chosen by one if-else chain
     * on collectType. Many branches split on ModuleVersionCheck.isUnsetVersion: with no version a
     * fixed localized label is used, with a version the module name is used, and a non-empty
     * target is appended in parentheses. Codes matched by no branch return the code itself.
     */
    public static String buildCollectTitle(final String sysObjectId,
                                            final String collectType,
                                            final String deviceId,
                                            final String collectName,
                                            final String moduleName,
                                            String target,
                                            final Locale locale,
                                            final String moduleVersion) {

        // Port
        if (collectType.equalsIgnoreCase("PMT")) {
            // モデル監視（履歴以外）：LAN死活
            if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
                // Without a version the generic watch label is used, and the target is appended
                // with no empty check, unlike the versioned branch below.
                return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale))).append(" (").append(target).append(")").toString();
            } else {
                if (StringUtils.isEmpty(target)) {
                    // An empty or null target yields the module name alone, so no empty " ()" is
                    // added.
                    return moduleName;
                } else {
                    return new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")").toString();
                }
            }
        }

        // Ping
        else if (collectType.equalsIgnoreCase("PNG")) {
            // モデル監視（履歴以外）：LAN死活(Ping)
            if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
                // Only the collect name "run", in any letter case, gets the run label; every other
                // Ping name is titled as a performance result. collectName must be non-null here.
                if (collectName.equalsIgnoreCase("run")) {
                    return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.run", locale);
                }
                else {
                    return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.performance", locale);
                }
            } else {
                // When a version is set, the Ping title is the module name and the target is not
                // shown.
                return moduleName;
            }
        }

        // WMM(Windows MIB Monitor)
        else if (collectType.equalsIgnoreCase("WMM")) {
            // モデル監視（履歴以外）：リソース
            if (StringUtils.isEmpty(target)) {
                return moduleName;
            }
            else {
                // WMM ignores the version and always uses the module name, adding the target when
                // there is one.
                return new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")").toString();
            }
        }

        // SNP
        else if (collectType.equalsIgnoreCase("SNP")) {
            // モデル監視（履歴以外）：アプリケーション
            if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
                // The plugin is looked up by sysObjectId and used without a null check, so a
                // plugin must be registered for that ID whenever SNP results without a version are
                // titled.
                PluginObject pluginObject = PluginManager.getPlugin(sysObjectId);
                String displayName = pluginObject.getDisplayName(collectName);
                // A plugin with no display name for this collect name hands over to
                // getInterfaceTitle, which knows the interface counters and otherwise echoes the
                // collect name.
                if (displayName == null) {
                    return getInterfaceTitle(collectType, collectName, target, locale);
                } else {
                    if (target == null || target.isEmpty()) {
                        return displayName;
                    }
                    return new StringBuilder(displayName).append(" (").append(target).append(")").toString();
                }
            } else {
                // モデル監視（履歴）
                if (StringUtils.isEmpty(target)) {
                    return moduleName;
                }
                else {
                    return new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")").toString();
                }
            }
        }

        // SYS（Syslog）（受信）
        else if (collectType.equalsIgnoreCase("SYS")) {
            // The device list is searched only when no target was stored and a device ID is
            // present; both must be non-null, since isEmpty is called on them. The list is fetched
            // with a cap read from the max_device_count setting, 1000 if unset, so a device beyond
            // that cap is not found.
            if (target.isEmpty() && (!deviceId.isEmpty())) {
                int maxDeviceCount =  ApplicationConfigUtil.getIntValue("max_device_count", 1000);
                List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);
                for (DeviceMgmtVO dev : deviceList) {
                    // Device IDs are compared as text, so the String.valueOf form of the stored ID
                    // must match deviceId exactly: 42 matches "42" but not "042".
                    if (String.valueOf(dev.getDeviceId()).equals(deviceId)) {
                        // The first matching device wins and the loop stops; its maker name
                        // replaces the empty target.
                        target = dev.getDeviceMakerName();
                        break;
                    }
                }
            }
            // With no match, target stays the empty string, and getCollectTitle then falls back to
            // the bare type name.
            return target;
        }

        // SNT（SnmpTrap）（受信）
        else if (collectType.equalsIgnoreCase("SNT")) {
            // Trap results get a fixed received label, whatever the name, target or version.
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.receipt", locale);
        }

        // URL監視
        else if (collectType.equalsIgnoreCase("URL")) {
            if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
                return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale))).append(" (").append(target).append(")").toString();
            }
            else {
                if (StringUtils.isEmpty(target)) {
                    return moduleName;
                }
                else {
                    return new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")").toString();
                }
            }
        }

        // プラグイン
        else if (collectType.equalsIgnoreCase("PLG")) {
            // Plugin results are titled by module name only; target and version are ignored.
            return moduleName;
        }

        // Metrics監視
        else if (collectType.equalsIgnoreCase("MTR")
        || collectType.equalsIgnoreCase("MTC")
        || collectType.equalsIgnoreCase("OFA")
        || collectType.equalsIgnoreCase("BOX")
        || collectType.equalsIgnoreCase("GWA")
        || collectType.equalsIgnoreCase("ARB")
        || collectType.equalsIgnoreCase("TAC")
        || collectType.equalsIgnoreCase("CTO")) {
            // All eight metrics-style codes share one rule: with no version, the fixed watch label
            // plus the target; otherwise the module name with the target when there is one.
            if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
                return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale))).append(" (").append(target).append(")").toString();
            } else {
                if (StringUtils.isEmpty(target)) {
                    return moduleName;
                } else {
                    return new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")").toString();
                }
            }
        }

        // MQT(MQTT)
        else if (collectType.equalsIgnoreCase("MQT")) {
            // MQTT results are titled by their collect name; module name, target and version are
            // not used.
            return collectName;
        }

        // VMware監視
        else if (collectType.equalsIgnoreCase("VMM")) {
            // モデル監視（履歴以外）：ホスト名/IPアドレス
            if (StringUtils.isEmpty(target)) {
                return moduleName;
            }
            else {
                return new StringBuilder(String.valueOf(moduleName)).append(" (").append(target).append(")").toString();
            }
        }

        // ACW(ACL update)
        else if (collectType.equalsIgnoreCase("ACW")) {
            // ACL update results, like ACL results below, use the module name alone.
            return moduleName;
        }

        // ACL(ACL)
        else if (collectType.equalsIgnoreCase("ACL")) {
            return moduleName;
        }

        // ファイル収集
        else if (CollectTypeConstants.isFileCollection(collectType)) {
            return collectName;
        }

        // Unknown codes return themselves, so the title for them is never null.
        return collectType;
    }

    /**
     * インターフェイス表示名を取得
     *
     * @param collectType 種別
     * @param collectName 監視結果名
     * @param target 監視対象
     * @param locale ロケール
     * @return タイトル
     */
    protected static String getInterfaceTitle(final String collectType,
                                                final String collectName,
                                                final String target,
                                                final Locale locale) {
        // 特定インターフェイス監視
        if (collectName.equalsIgnoreCase("if_sts")) {
            // Each of the five known interface collect names maps to its own localized label
            // followed by the target in parentheses. Matching ignores letter case, and collectName
            // must be non-null.
            return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.lan_status", locale))).append(" (").append(target).append(")").toString();
        }

        // 特定インターフェイス監視
        if (collectName.equalsIgnoreCase("cnt_i")) {
            return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_in_counter", locale))).append(" (").append(target).append(")").toString();
        }

        // 特定インターフェイス監視
        if (collectName.equalsIgnoreCase("cnt_o")) {
            return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_out_counter", locale))).append(" (").append(target).append(")").toString();
        }

        // 特定インターフェイス監視
        if (collectName.equalsIgnoreCase("bps_i")) {
            return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_traffic_in", locale))).append(" (").append(target).append(")").toString();
        }

        // 特定インターフェイス監視
        if (collectName.equalsIgnoreCase("bps_o")) {
            return new StringBuilder(String.valueOf(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_traffic_out", locale))).append(" (").append(target).append(")").toString();
        }

        // 対応する属性名がない場合
        if (target == null || target.isEmpty()) {
            // A name without a label is echoed: "cpu" with target "eth0" becomes "cpu (eth0)", and
            // with an empty or null target just "cpu".
            return collectName;
        }
        return new StringBuilder(collectName).append(" (").append(target).append(")").toString();
    }

    /**
     * 監視結果値の表示値を整形
     *
     * @param collectType 監視種別
     * @param collectName 監視結果名
     * @param value 監視結果値
     * @param colCount 集計分類データの集計数
     * @param status 監視判定（MonitorStatus）
     * @param locale ロケール
     * @return 表示用文字列
     */
    public static String formatDisplayValue(final String collectType,
                                            final String collectName,
                                            final String value,
                                            final long colCount,
                                            final MonitorStatus status,
                                            final Locale locale) {
        // SYS
        if (collectType.equalsIgnoreCase("SYS")) {
            // Branches are tested in order and the first match returns, so a SYS value is always
            // replaced by the received label, whatever the value or status.
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.receipt", locale);
        }

        // SNP
        if (collectType.equalsIgnoreCase("SNP")) {
            // SNMP units are chosen by the start of the collect name, and this test is
            // case-sensitive, unlike the type code. "bps" names get " (bps)", "cps" " (cps)",
            // "dio" " (byte/s)" and "rto" " (%)", so value "1200" for "bps_i" shows "1200 (bps)".
            // An empty or null value shows as an empty string rather than a bare unit.
            if (collectName.startsWith("bps")) {
                if (value == null || value.isEmpty()) {
                    return "";
                }
                return new StringBuilder(value).append(" (bps)").toString();
            }
            if (collectName.startsWith("cps")) {
                if (value == null || value.isEmpty()) {
                    return "";
                }
                return new StringBuilder(value).append(" (cps)").toString();
            }
            if (collectName.startsWith("dio")) {
                if (value == null || value.isEmpty()) {
                    return "";
                }
                return new StringBuilder(value).append(" (byte/s)").toString();
            }
            if (collectName.startsWith("rto")) {
                if (value == null || value.isEmpty()) {
                    return "";
                }
                return new StringBuilder(value).append(" (%)").toString();
            }
            if (collectName.equalsIgnoreCase("if_sts")) {
                // For interface status the value "1" maps to the run label, and any other value
                // shows the status text instead; value must be non-null here.
                if (value.equals("1")) {
                    return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.run", locale);
                }
                return MonitorStatus.toDisplayString(status, locale);
            }
            // Other SNMP names pass the value through unchanged.
            return value;
        }

        // SNT（SnmpTrap）（受信）
        if (collectType.equalsIgnoreCase("SNT")) {
            // Trap values, like syslog values, always show the received label.
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.receipt", locale);
        }

        // ACL
        if (collectType.equalsIgnoreCase("ACL")) {
            // The count label is looked up before the status check, although only the last branch
            // uses it.
            String caseLetter = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.case", locale);
            if (status == MonitorStatus.FAIL) {
                // A failed ACL result shows the raw value instead of a count.
                return value;
            }
            else if ((status == MonitorStatus.CAUTION || status == MonitorStatus.WARNING)
                        && StringUtils.isEmpty(value)) {
                // Caution or warning with an empty value returns that value as it is, null
                // included, rather than an empty string.
                return value;
            }
            else {
                // In every other case the count is shown: colCount 12 gives "12 (" plus the count
                // label plus ")".
                return new StringBuilder().append(colCount).append(" (").append(caseLetter).append(")").toString();
            }
        }

        // ファイル収集, MQT(MQTT)
        if (CollectTypeConstants.isFileCollection(collectType)
        || collectType.equalsIgnoreCase("MQT")) {
            String caseLetter = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.case", locale);
            // For file collection and MQTT the count appears only on OK; any other status, null
            // included, shows the raw value.
            if (status == MonitorStatus.OK) {
                return new StringBuilder().append(colCount).append(" (").append(caseLetter).append(")").toString();
            }
            else {
                return value;
            }
        }

        // PMT, PNG
        if (collectType.equalsIgnoreCase("PMT")) {
            // Port results show the status text, except caution or warning with no value, which
            // show nothing.
            if ((status == MonitorStatus.CAUTION || status == MonitorStatus.WARNING)
                 && StringUtils.isEmpty(value)) {
                return "";
            } else {
                return MonitorStatus.toDisplayString(status, locale);
            }
        }
        if (collectType.equalsIgnoreCase("PNG")) {
            // For Ping "run" results, an empty value under caution or warning shows nothing, OK
            // shows the run label, and every other status, FAIL and null included, shows the
            // abnormality label.
            if (collectName.equalsIgnoreCase("run")) {
                if ((status == MonitorStatus.CAUTION || status == MonitorStatus.WARNING)
               		&& StringUtils.isEmpty(value)) {
                    return "";
                }
                if (status == MonitorStatus.OK) {
                    return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.run", locale);
                }
                else {
                    return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.abnormality", locale);
                }
            }
            else {
                // Other Ping names are shown as response times: value "15" shows "15 (ms)", and an
                // empty or null value shows nothing.
                if (value == null || value.isEmpty()) {
                    return "";
                }
                return new StringBuilder(value).append(" (ms)").toString();
            }
        }

        // URL
        if (collectType.equalsIgnoreCase("URL")) {
            return value;
        }

        // MTR
        if (collectType.equalsIgnoreCase("MTR")) {
            return value;
        }

        // WMM
        if (collectType.equalsIgnoreCase("WMM")) {
            // WMM applies the same "rto" and "dio" units as SNMP, testing emptiness with
            // StringUtils, so null and empty both give an empty string.
            if (collectName.startsWith("rto")) {
                if (StringUtils.isEmpty(value)) {
                    return "";
                }
                return new StringBuilder(value).append(" (%)").toString();
            }
            if (collectName.startsWith("dio")) {
                if (StringUtils.isEmpty(value)) {
                    return "";
                }
                return new StringBuilder(value).append(" (byte/s)").toString();
            }
            return value;
        }

        // VMM
        if (collectType.equalsIgnoreCase("VMM")) {
            return value;
        }

        // ACW
        if (collectType.equalsIgnoreCase("ACW")) {
            return value;
        }

        // Codes matched by no branch above, including the metrics-style codes other than MTR,
        // return the value unchanged.
        return value;
    }

    /**
     * 収集種別から収集種別名を取得
     *
     * @param collectType 収集種別コード
     * @param locale ロケール
     * @return 収集種別名
     */
    private static String getCollectTypeName(String collectType, Locale locale) {
        // Maps a type code to its localized name by an if-else chain. SYS, SNP, SNT, FTS, WEL,
        // WMM, PMT, PNG, URL, MTR, MTC and MQT must match exactly in upper case; the other codes
        // match in any letter case.
        GlobalMessageSourceAccessor asccessor = GlobalMessageSourceAccessor.instance();
        if (collectType.equals("SYS")) {
            return asccessor.getMessage("lsc.title.monitor.syslog", locale);
        } else if (collectType.equals("SNP")) {
            return asccessor.getMessage("lsc.title.monitor.snmp", locale);
        } else if (collectType.equals("SNT")) {
            return asccessor.getMessage("lsc.title.monitor.trap", locale);
        } else if (collectType.equalsIgnoreCase("HTP")) {
            return asccessor.getMessage("lsc.title.monitor.http", locale);
        } else if (collectType.equalsIgnoreCase("HTS")) {
            return asccessor.getMessage("lsc.title.monitor.https", locale);
        } else if (collectType.equalsIgnoreCase("FPS")) {
            // FPS and FPT resolve to the same message key.
            return asccessor.getMessage("lsc.title.monitor.ftp.active", locale);
        } else if (collectType.equalsIgnoreCase("FPT")) {
            return asccessor.getMessage("lsc.title.monitor.ftp.active", locale);
        } else if (collectType.equalsIgnoreCase("SCP")) {
            return asccessor.getMessage("lsc.title.monitor.scp", locale);
        } else if (collectType.equalsIgnoreCase("FLC")) {
            return asccessor.getMessage("lsc.title.monitor.file.copy", locale);
        } else if (collectType.equalsIgnoreCase("FLM")) {
            return asccessor.getMessage("lsc.title.monitor.file.move", locale);
        } else if (collectType.equals("FTS")) {
            return asccessor.getMessage("lsc.title.monitor.ftpserver", locale);
        } else if (collectType.equals("WEL")) {
            return asccessor.getMessage("lsc.title.monitor.wmi", locale);
        } else if (collectType.equals("WMM")) {
            return asccessor.getMessage("lsc.title.monitor.wmm", locale);
        } else if (collectType.equals("PMT")) {
            return asccessor.getMessage("lsc.title.monitor.port", locale);
        } else if (collectType.equals("PNG")) {
            return asccessor.getMessage("lsc.title.monitor.ping", locale);
        } else if (collectType.equals("URL")) {
            return asccessor.getMessage("lsc.title.monitor.url", locale);
        } else if (collectType.equals("MTR")) {
            return asccessor.getMessage("lsc.title.monitor.metrics", locale);
        } else if (collectType.equals("MTC")) {
            return asccessor.getMessage("lsc.title.monitor.metrics_log", locale);
        } else if (collectType.equals("MQT")) {
            return asccessor.getMessage("lsc.title.monitor.mqtt", locale);
        } else if (collectType.equalsIgnoreCase("VMM")) {
            return asccessor.getMessage("lsc.title.monitor.vmware", locale);
        } else if (collectType.equalsIgnoreCase("OFA")) {
            return asccessor.getMessage("lsc.title.monitor.office365", locale);
        } else if (collectType.equalsIgnoreCase("ACL")) {
            return asccessor.getMessage("lsc.title.monitor.acl", locale);
        } else if (collectType.equalsIgnoreCase("BOX")) {
            return asccessor.getMessage("lsc.title.monitor.box", locale);
        } else if (collectType.equalsIgnoreCase("GWA")) {
            return asccessor.getMessage("lsc.title.monitor.gwa", locale);
        } else if (collectType.equalsIgnoreCase("ARB")) {
            return asccessor.getMessage("lsc.title.monitor.aruba", locale);
        } else if (collectType.equalsIgnoreCase("TAC")) {
            return asccessor.getMessage("lsc.title.monitor.tac", locale);
        }  else if (collectType.equalsIgnoreCase("CTO")) {
            return asccessor.getMessage("lsc.title.monitor.cto", locale);
        } else if (collectType.equalsIgnoreCase("PLG")) {
            return asccessor.getMessage("lsc.title.monitor.plugin", locale);
        }

        // An unmatched code is returned as it is, so callers always get a non-null name for a
        // non-null code.
        return collectType;
    }

    /**
     * 画面で利用されるURL監視の表示名.
     * @param moduleName モジュール名
     * @param strMonItemParam String 監視項目パラメータ(JSON)
     * @param locale ロケールID
     * @return 表示名の末尾にモニタ目的(ACK/CHG/ORG/ETM/PTN)を付し、画面用に成型したもの.
     */
    public static String getUrlDisplayName(final String moduleName, final String strMonItemParam, final Locale locale) {
        // Same as the four-argument form with HTML escaping off, so the returned text is not
        // escaped.
        return getUrlDisplayName(moduleName, strMonItemParam, locale, false);
    }


    /**
     * 画面で利用されるURL監視の表示名.
     * @param moduleName モジュール名
     * @param strMonItemParam String 監視項目パラメータ(JSON)
     * @param locale ロケールID
     * @param escapeYN HTMLエスケープするか
     * @return 表示名の末尾にモニタ目的(ACK/CHG/ORG/ETM/PTN)を付し、画面用に成型したもの.
     */
    public static String getUrlDisplayName(final String moduleName, final String strMonItemParam, final Locale locale, boolean escapeYN) {

        final GlobalMessageSourceAccessor asccessor = GlobalMessageSourceAccessor.instance();

        // Both parts start empty, and the suffix stays empty unless a recognized purpose entry is
        // found.
        String collectURLDispName = "";
        String collectURLDispNameTarget = "";

        // ACK/CHG/ORG/ETM/PTNごとに対応する言語を持つ.
        JSONArray monItemParamList = null;          // 監視項目パラメータ
        JSONObject obj = null;

        // An empty or null module name is replaced by the default URL monitor label.
        if (StringUtils.isEmpty(moduleName)) {
            collectURLDispName = asccessor.getMessage("lsc.title.monitor.url.disp",locale);
        } else {
            collectURLDispName = moduleName;
        }

        // Without parameter JSON the name is returned with no suffix.
        if (!StringUtils.isEmpty(strMonItemParam)) {
            JSONParser jParser = new JSONParser();
            try {
                // The parameter text must be a JSON array of objects, and each object is read by
                // its mon_para_id and mon_para_value keys.
                monItemParamList = (JSONArray)jParser.parse(strMonItemParam);
                for(int j=0;j<monItemParamList.size();j++){
                    obj = (JSONObject) monItemParamList.get(j);
                    String tmpParaId = (String) obj.get("mon_para_id");
                    // Only entries whose mon_para_id is the string "2" carry the monitor purpose,
                    // and such an entry must then have a mon_para_value, since equals is called on
                    // it. If several such entries occur, the last recognized one sets the suffix;
                    // an unrecognized purpose leaves the previous suffix in place.
                    if ("2".equals(tmpParaId)) {
                        String respnseType = (String)obj.get("mon_para_value");
                        if (respnseType.equals("ACK")) {
                            // Example: module "Shop" with purpose ACK gives "Shop (" plus the ACK
                            // label plus ")".
                            collectURLDispNameTarget = new StringBuilder(" (").append(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.monitor.url.watch.type.ack", locale)).append(")").toString();
                        } else if (respnseType.equals("CHG")) {
                            collectURLDispNameTarget = new StringBuilder(" (").append(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.monitor.url.watch.type.chg", locale)).append(")").toString();
                        } else if (respnseType.equals("ORG")) {
                            collectURLDispNameTarget = new StringBuilder(" (").append(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.monitor.url.watch.type.org", locale)).append(")").toString();
                        } else if (respnseType.equals("ETM")) {
                            collectURLDispNameTarget = new StringBuilder(" (").append(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.monitor.url.watch.type.etm", locale)).append(")").toString();
                        } else if (respnseType.equals("PTN")) {
                            collectURLDispNameTarget = new StringBuilder(" (").append(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.monitor.url.watch.type.ptn", locale)).append(")").toString();
                        }
                    }
                }
            } catch (ParseException e) {
                // On malformed JSON the error is logged and the name keeps the suffix found so
                // far, usually none, instead of the call failing.
                logger.error(e.getMessage(), e);
            }
            // The suffix is appended after the parse attempt, whether or not parsing succeeded.
            collectURLDispName = new StringBuilder(String.valueOf(collectURLDispName)).append(collectURLDispNameTarget).toString();
        }

        if (escapeYN) {
            // Escaping runs last, so both the module name and the localized suffix are escaped:
            // "A&B" becomes "A&amp;B".
            collectURLDispName = StringEscapeUtils.escapeHtml4(collectURLDispName);
        }
        return collectURLDispName;
    }


}
