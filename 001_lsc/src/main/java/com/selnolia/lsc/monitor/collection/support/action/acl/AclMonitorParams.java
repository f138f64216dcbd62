/*
 * Reads the collector's monitoring parameters by position from a list of JSON objects, each
 * holding its value under "mon_para_value". Index 5 gives the case flag. Index 6 gives a
 * comma-separated filter list whose entries are Base64 and URL decoded, then split into expression
 * and setting name. getLastExecTime supplies the start of the next fetch, taken from the stored
 * last-execution record or a default built from the monitor interval.
 */
package com.selnolia.lsc.monitor.collection.support.action.acl;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.date.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;

/**
 *  ACLコレクタの収集パラメータ管理クラス
 */
public class AclMonitorParams {
    /** log4j instance */
    protected static final Logger logger = LogManager.getLogger(AclMonitorParams.class);

    protected MonitorConfiguration monitorConfig = null;
    protected List<JSONObject> params = null;
    private static final SyncDataService syncDataService = new SyncDataService();

    public AclMonitorParams(MonitorConfiguration monitorConfig, List<JSONObject> params) {
        this.monitorConfig = monitorConfig;
        this.params = params;
    }

    /**
     * 第1検索パラメータを返す
     *
     * @return 第1検索パラメータを返す
     */
    public String getFirstParam() {
        return getParamValue(0);
    }

    /**
     * 第2検索パラメータを返す
     *
     * @return 第2検索パラメータを返す
     */
    public String getSecondParam() {
        return getParamValue(1);
    }

    /**
     * 第3検索パラメータを返す
     *
     * @return 第3検索パラメータを返す
     */
    public String getThirdParam() {
        return getParamValue(2);
    }

    /**
     * 第4検索パラメータを返す
     *
     * @return 第4検索パラメータを返す
     */
    public String getFourthParam() {
        return getParamValue(3);
    }

    /**
     * 大文字/小文字の区別フラグの取得
     *
     * @return 大文字/小文字の区別フラグ
     */
    public boolean isCaseInsensitive() {
        // Any non-empty value gives true, not only "1". Only a null or empty value keeps matching
        // case-sensitive.
        String str = getParamValue(5);

        if (StringUtils.isEmpty(str)) {
            return false;
        }
        if (str.equals("1")) {
            return true;
        }
        return true; // 値が設定されていれば大文字/小文字を区別しない
    }

    /**
     * 正規表現フィルタ指定をパースして取得
     */
    public List<RegexFilter> getRegexFilters() {
        List<RegexFilter> list = Lists.newArrayList();
        String str = getParamValue(6);

        if (StringUtils.isEmpty(str)) {
            return list;
        }

        // Base64 text contains no commas, so splitting before decoding cannot cut an encoded
        // expression apart.
        String[] ss = str.split(","); // CSV
        for (String currentAppRexpStr : ss) {
            // DBにはbase64+URLEncodingで保存されているので、デコード
            currentAppRexpStr = decodeParam(currentAppRexpStr, "");
            // 正規表現と設定名をparseして保存
            String[] tempArray = currentAppRexpStr.split("\u00a0::\u00a0");
            String matchRexp;
            String settingName = "";
            matchRexp = tempArray[0];
            if (tempArray.length > 1) {
              settingName = tempArray[1];
            }

            RegexFilter p = new RegexFilter(matchRexp, settingName);
            list.add(p);
        }

        return list;
    }

    /**
     * 指定インデックスのパラメータ取得
     *
     * @param idx
     *            収集定義の監視パラメータ順番
     * @return パラメータ値
     */
    private String getParamValue(int idx) {
        // Throws IndexOutOfBoundsException when the list has no entry at idx, so getRegexFilters
        // needs at least seven parameters. A missing key returns null.
        String value = (String) params.get(idx).get("mon_para_value");
        return value;
    }

    public LastExecTimeObject getLastExecTime(int monitorIntervalSec) {
        LastExecTimeObject lxtObj = null;

        // 前回の最終実行時刻を取得

        if (monitorConfig != null) {
            // Looked up per collect id. When monitorConfig is null, or nothing is stored, the
            // default below is used.
            lxtObj = syncDataService.selectLastExecTime(monitorConfig.getCollection().getCollectId());
        }
        // 初期値
        if (lxtObj == null) {
            // The default carries only a date from getSecondAgoDate with the interval in seconds.
            // No key is set, so collectAclLog starts from this date.
            lxtObj = new LastExecTimeObject();
            //   LastExecDate = 監視間隔分前のSysdate。
            lxtObj.setLxtDate(DateUtil.getSecondAgoDate(new Date(), 1 * monitorIntervalSec));
        }
        return lxtObj;
    }

    /**
     * パラメータ文字列をデコード
     * @param value
     *            Base64+URLエンコードされた文字列
     * @param defaultValue
     *            デフォルト値
     * @return デコード結果またはデフォルト値
     */
    private String decodeParam(String value, String defaultValue) {
        if (value != null && !value.isEmpty()) {
            try {
                //Caution: Must replace before decoding!
                // Need to replace " " to "+" to decode base64
                value = value.replace(" ", "+");
                // Base64 decoding gives URL-encoded text, which is then decoded as UTF-8.
                value = URLDecoder.decode(new String(Base64.decode(value)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error(e.getMessage(), e);
            }
        }

        // Returns the default only for null. If UTF-8 decoding is rejected, the space-replaced
        // text comes back undecoded.
        return ((value == null) ? defaultValue : value);
    }

}
