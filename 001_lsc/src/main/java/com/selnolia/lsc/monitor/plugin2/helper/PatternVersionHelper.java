/*
 * Decides whether a device's pattern version is current by comparing it with a baseline from the
 * Pacific delivery API, and returns a code (1, 2 or 0) with a localized text. `judge` checks its
 * inputs and calls `getBaseline`, which may refresh the cache through `triggerRefreshIfNeeded`,
 * `refreshBaseline`, `fetchPatternVersionJson` and `parseBaselineJson`. It then compares the
 * versions with `compareVersion`. All callers share the singleton's `baselineCache` map, keyed
 * "vendor/kind", and its `baselineLoadedAt` timestamp. A failed fetch or parse keeps the previous
 * map but still stamps the time, so the next attempt waits one full TTL.
 */
package com.selnolia.lsc.monitor.plugin2.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * パターンバージョン最新版判定 helper。
 * <p/>
 * 機器のパターンバージョンと Pacific 配信のベースラインを比較し、
 * 判定コードとメッセージを返す。
 * <p/>
 * 判定コード:
 * <ul>
 *   <li>1: 最新版</li>
 *   <li>2: 更新が必要（機器がベースラインより古い）</li>
 *   <li>0: no-baseline - ベースライン取得失敗・未登録、または比較不能</li>
 * </ul>
 */
public class PatternVersionHelper {

    private static final Logger logger = LogManager.getLogger(PatternVersionHelper.class);

    // 判定コード定数
    static final String CODE_LATEST = "1";
    static final String CODE_UPDATE_REQUIRED = "2";

    /** 比較不能（ベースライン取得失敗・未登録）判定コード */
    static final String CODE_NO_BASELINE = "0";

    // Pacific API の読込タイムアウト(ms)
    private static final int PACIFIC_READ_TIMEOUT_MS = 30000;

    // 判定コードごとのラベルキーと、出力文字列生成用のラベルキー
    static final Map<String, String> LABEL_KEYS = Maps.newHashMap();
    static final String MSG_KEY_DEVICE = "lsc.module.pattern.version.device";
    static final String MSG_KEY_BASELINE = "lsc.module.pattern.version.baseline";
    /**
     * These three keys label the device value, the baseline version and the baseline date inside
     * the text that `judge` builds.
     */
    static final String MSG_KEY_BASELINE_DATE = "lsc.module.pattern.version.baseline.date";

    static {
        // The map is filled only here, so every code that `judge` can produce has a label key.
        LABEL_KEYS.put(CODE_LATEST, "lsc.module.pattern.version.latest");
        LABEL_KEYS.put(CODE_UPDATE_REQUIRED, "lsc.module.pattern.version.update.required");
        LABEL_KEYS.put(CODE_NO_BASELINE, "lsc.module.pattern.version.no.baseline");
    }

    /**
     * `volatile` is needed for the double-checked lock in `instance()`, so that another thread
     * never sees a half-built helper.
     */
    private static volatile PatternVersionHelper instance = null;

    public static PatternVersionHelper instance() {
        if (instance == null) {
            synchronized (PatternVersionHelper.class) {
                if (instance == null) {
                    instance = new PatternVersionHelper();
                }
            }
        }
        return instance;
    }

    /** ベースラインキャッシュ。key は "deviceType/kind"。null はキャッシュ未取得。 */
    private volatile Map<String, BaselineEntry> baselineCache = null;

    /** キャッシュ最終取得日時(ms)。0 は未取得 */
    private volatile long baselineLoadedAt = 0L;

    /** キャッシュ更新の同時実行制御ロック */
    private final ReentrantLock refreshLock = new ReentrantLock();

    /** ベースライン情報（version が空の場合は no-baseline と同等に扱う） */
    private static class BaselineEntry {
        /** ベースライン版名 */
        private final String version;
        /** ベースライン配信日 */
        private final String date;
        private BaselineEntry(String version, String date) {
            this.version = version;
            this.date = date;
        }
    }

    /** 判定結果。判定コードと生成済み文字列を保持する */
    public static final class JudgeResult {
        private final String code;
        private final String text;
        private JudgeResult(String code, String text) {
            this.code = code;
            this.text = text;
        }
        public String getCode() {
            return code;
        }
        public String getText() {
            return text;
        }
    }

    /**
     * シングルトンとしてインスタンス化
     */
    protected PatternVersionHelper() {
    }

    /**
     * パターンバージョン最新版判定を実施し、判定コードと判定テキストを返す。
     * ベースラインの取得失敗・未登録・版名空、およびバージョン比較不能の場合は
     * 判定不能 (no-baseline) として判定コード 0 を返す。
     *
     * @param deviceType デバイス種別名
     * @param kind       種別
     * @param deviceValue 機器側のバージョン値
     * @return 判定結果（code=判定コード(0/1/2)、text=判定テキスト）
     * @throws IllegalArgumentException deviceType / kind のいずれかが空（ベースライン参照キーが構築できない）
     * @throws IllegalStateException deviceValue が空
     */
    public JudgeResult judge(String deviceType, String kind, String deviceValue) {
        // This runs before any baseline lookup, so an empty device value never triggers a fetch.
        if (StringUtils.isEmpty(deviceValue)) {
            throw new IllegalStateException(new StringBuilder()
                    .append("pattern version device value is empty. deviceType=")
                    .append(deviceType).append(", kind=").append(kind).toString());
        }

        // ベースライン参照キー（deviceType/kind）が空の場合は例外とする
        String key = StringUtils.trim(deviceType);
        // Both parts are trimmed before the lookup, so " X " and "X" resolve to the same cache
        // key.
        String kindKey = StringUtils.trim(kind);
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(kindKey)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("pattern version baseline key is empty. deviceType=")
                    .append(key).append(", kind=").append(kindKey).toString());
        }

        // This call may block on a network fetch if the cache is missing or expired.
        BaselineEntry base = getBaseline(key, kindKey);
        // `parseBaselineJson` stores a missing version as "", so an entry with no version counts
        // as no baseline, just like an absent key.
        if (base == null || StringUtils.isEmpty(base.version)) {
            // ベースライン取得失敗・未登録 or 版名空 -> no-baseline 判定。text にベースライン情報は含めない
            logger.warn("pattern version baseline not found. deviceType={}, kind={}, deviceValue={}",
                    key, kindKey, deviceValue);
            return new JudgeResult(CODE_NO_BASELINE,
                    getMessage(LABEL_KEYS.get(CODE_NO_BASELINE)) + " "
                            + getMessage(MSG_KEY_DEVICE) + "=" + deviceValue);
        }

        // バージョン比較: 機器が古ければ 2、それ以外は 1、比較不能時は no-baseline(0)
        String code;
        try {
            int cmp = compareVersion(deviceValue, base.version);
            // An equal or newer device version counts as latest. For example, device 1.9.63
            // against baseline 1.34.2 gives 9 < 34 in the second segment, so the result is
            // negative and the code is "2".
            code = cmp < 0 ? CODE_UPDATE_REQUIRED : CODE_LATEST;
        } catch (Exception e) {
            logger.warn("pattern version compare failed. deviceType={}, kind={}, deviceValue={}, baseline={}",
                    key, kindKey, deviceValue, base.version, e);
            // Mixed segment types fall back to code 0, yet the text below still shows the baseline
            // version and date.
            code = CODE_NO_BASELINE;
        }

        // 判定ラベル、機器値、ベースライン版名、ベースライン配信日を連結する
        String text = getMessage(LABEL_KEYS.get(code)) + " "
                + getMessage(MSG_KEY_DEVICE) + "=" + deviceValue + " "
                + getMessage(MSG_KEY_BASELINE) + "=" + base.version + " "
                + getMessage(MSG_KEY_BASELINE_DATE) + "=" + base.date;
        return new JudgeResult(code, text);
    }

    /**
     * バージョン同士を比較する。区切り文字 {.-} で分割し各項を比較する。
     * 両方数値の項は数値として（例：1.34.2 > 1.9.63）、両方非数値の項は文字列として比較する。
     * 項数が異なる場合は前方一致として短い方が小さい。
     *
     * @return deviceValue が baseline より小さければ負、等しければ0、大きければ正
     * @throws IllegalArgumentException 同じ位置の項で数値と非数値が混在する場合
     */
    static int compareVersion(String deviceValue, String baseline) {
        String[] curValues = splitVersion(deviceValue);
        String[] latestValues = splitVersion(baseline);
        // Only the common prefix is compared segment by segment; the length tiebreak comes after
        // the loop.
        int len = Math.min(curValues.length, latestValues.length);
        for (int i = 0; i < len; i++) {
            int cmp;
            // `isNumeric` is false for "", so empty segments (as from a leading '-') compare as
            // strings and equal each other.
            boolean curNum = StringUtils.isNumeric(curValues[i]);
            boolean latestNum = StringUtils.isNumeric(latestValues[i]);
            if (curNum && latestNum) {
                // `BigInteger` compares digit runs of any length without overflowing `int` or
                // `long`.
                cmp = new BigInteger(curValues[i]).compareTo(new BigInteger(latestValues[i]));
            } else if (!curNum && !latestNum) {
                // Non-numeric segments compare lexicographically, so "10a" sorts before "9a".
                cmp = curValues[i].compareTo(latestValues[i]);
            } else {
                // 想定外の値が来たので状態異常
                throw new IllegalArgumentException(new StringBuilder()
                        .append("pattern version segments differ in type (numeric vs non-numeric). device=")
                        .append(deviceValue).append(", baseline=").append(baseline).toString());
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        // When all shared segments are equal, the version with fewer segments is older. For
        // example, "1.2" against "1.2.0" gives 2 vs 3, which is negative, so the code is "2".
        return Integer.compare(curValues.length, latestValues.length);
    }

    private static String[] splitVersion(String version) {
        // '(' 以降は比較対象外とする
        int paren = version.indexOf('(');
        // For example, "1.2.3 (build)" becomes "1.2.3" and splits into [1, 2, 3]; runs of '.' and
        // '-' count as one separator.
        String main = (paren >= 0) ? version.substring(0, paren).trim() : version;
        return main.split("[.\\-]+");
    }

    /**
     * メッセージキーからメッセージを取得する。
     *
     * @param messageKey メッセージキー
     * @return メッセージ（取得できない場合はキーそのもの）
     */
    private static String getMessage(String messageKey) {
        return GlobalMessageSourceAccessor.instance().getMessage(messageKey, messageKey);
    }

    /**
     * ベースラインを取得する。取得タイミングで必要に応じてキャッシュを更新する。
     *
     * @param deviceType デバイス種別名
     * @param kind 種別
     * @return ベースライン情報。キャッシュ未取得状態・未登録時は null を返す
     */
    private BaselineEntry getBaseline(String deviceType, String kind) {
        triggerRefreshIfNeeded();
        // The field is read once into a local, so a concurrent refresh that swaps the map cannot
        // change it partway through this method.
        Map<String, BaselineEntry> cache = baselineCache;
        if (cache == null) {
            return null;
        }
        // The key format matches the "vendor/kind" keys that `parseBaselineJson` stores.
        return cache.get(new StringBuilder().append(deviceType).append("/").append(kind).toString());
    }

    /**
     * キャッシュの有効期限切れ時にキャッシュ更新を実行する。
     * <ul>
     *   <li>キャッシュがnullの場合: lock を待って更新する</li>
     *   <li>キャッシュ存在時: tryLock により先にロックを取得した1スレッドのみが更新、他は即return</li>
     * </ul>
     */
    private void triggerRefreshIfNeeded() {
        long now = System.currentTimeMillis();
        // This lock-free fast path skips the refresh while the last load is younger than the TTL.
        if (baselineLoadedAt != 0L && (now - baselineLoadedAt) < getCacheTtlMillis()) {
            return;
        }

        // With no cache yet, callers wait for the lock so the first judgments use fetched data.
        // Once a cache exists, `tryLock` lets one thread refresh while the others return at once
        // and use the old map.
        if (baselineCache == null) {
            refreshLock.lock();
            try {
                refreshBaseline();
            } finally {
                refreshLock.unlock();
            }
        } else if (refreshLock.tryLock()) {
            try {
                refreshBaseline();
            } finally {
                refreshLock.unlock();
            }
        }
    }

    /**
     * Pacific からベースライン JSON を取得・解析してキャッシュを更新する。
     * 取得・解析に失敗した場合は既存のキャッシュを維持し、取得日時のみ更新する。
     */
    private void refreshBaseline() {
        long now = System.currentTimeMillis();
        // This is re-checked under the lock because another thread may have finished a refresh
        // while this one waited.
        if (baselineLoadedAt != 0L && (now - baselineLoadedAt) < getCacheTtlMillis()) {
            return;
        }
        String rawData = null;
        try {
            // Fetch exceptions are logged and treated the same as an empty response.
            rawData = fetchPatternVersionJson();
        } catch (Exception e) {
            logger.warn("pattern version baseline fetch failed.", e);
        }
        // 取得完了後の時刻を取得日時とする
        now = System.currentTimeMillis();

        if (StringUtils.isEmpty(rawData)) {
            if (baselineCache == null) {
                // 初回未取得の場合は no-baseline 扱いとなる
                logger.warn("pattern version baseline is not available and no cache exists. all items will be judged as no-baseline.");
            } else {
                logger.warn("pattern version baseline fetch failed. previous cache will be used.");
            }
            // The timestamp is stamped even on failure, so a down API is retried once per TTL
            // rather than on every call.
            baselineLoadedAt = now;
            return;
        }

        Map<String, BaselineEntry> newCache;
        try {
            // Parsing fills a new map, and the field is replaced only on success, so readers never
            // see a partly built map.
            newCache = parseBaselineJson(rawData);
        } catch (Exception e) {
            // 解析失敗時は上書き更新せず、既存のキャッシュを維持
            logger.warn("pattern version baseline parse failed. previous cache will be used.", e);
            baselineLoadedAt = now;
            return;
        }
        // 解析成功時のみキャッシュを差し替える
        baselineCache = newCache;
        baselineLoadedAt = now;
        logger.info("pattern version baseline refreshed. entries={}", newCache.size());
    }

    /**
     * ベースラインJSONを解析して、"vendor/kind" をキーとするバージョン情報マップを作成して返す。
     *
     * @param json ベースラインJSON
     */
    private static Map<String, BaselineEntry> parseBaselineJson(String json) throws Exception {
        Map<String, BaselineEntry> result = Maps.newHashMap();
        JSONParser parser = new JSONParser();
        // The expected shape is {"vendors":{vendor:{kind:{"version":…,"getDate":…}}}}. A value of
        // another type throws `ClassCastException`, which `refreshBaseline` catches as a parse
        // failure.
        JSONObject root = (JSONObject) parser.parse(json);
        JSONObject vendors = (JSONObject) root.get("vendors");
        if (vendors == null) {
            throw new IllegalStateException("pattern version baseline json has no vendors key.");
        }
        for (Object vendor : vendors.keySet()) {
            JSONObject kinds = (JSONObject) vendors.get(vendor);
            if (kinds == null) {
                continue;
            }
            for (Object kind : kinds.keySet()) {
                JSONObject entry = (JSONObject) kinds.get(kind);
                if (entry == null) {
                    continue;
                }
                BaselineEntry baseline = new BaselineEntry(
                        StringUtils.defaultString((String) entry.get("version")),
                        StringUtils.defaultString((String) entry.get("getDate")));
                // A duplicate vendor/kind pair cannot occur because JSON object keys are unique
                // within each level.
                result.put(vendor + "/" + kind, baseline);
            }
        }
        return result;
    }

    /**
     * Pacific の配信 API からパターンバージョンの JSON を取得する。
     *
     * @return ベースライン JSON 文字列。取得失敗時は null
     */
    protected String fetchPatternVersionJson() {
        PacificApi api = new PacificApi();
        api.setReadTimeout(PACIFIC_READ_TIMEOUT_MS);
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        List<String> filedProperties = Lists.newArrayList("patternVersion");
        PacificResult result = api.requestPatternVersion(headerParams, requestParams, filedProperties);
        // A non-success result returns null, which `refreshBaseline` handles like an empty
        // response.
        if (!result.isSuccess()) {
            logger.warn("pattern version delivery api failed. responseCode={}, message={}",
                    result.getResponseCode(), result.getMessage());
            return null;
        }
        return result.getField("patternVersion");
    }

    /** キャッシュ有効期間(ms)。設定値 pattern_version_cache_sec（既定 3600 秒）から求める */
    protected long getCacheTtlMillis() {
        // The seconds value is multiplied as a `long`; for example, the default 3600 gives
        // 3,600,000 ms.
        return ApplicationConfigUtil.getIntValue("pattern_version_cache_sec", 3600) * 1000L;
    }
}
