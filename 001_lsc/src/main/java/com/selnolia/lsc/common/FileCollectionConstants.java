/*
 * Holds the numeric and letter codes for file collection (match result, size check, interval,
 * status) and turns a three-letter collection type into a localized menu title.
 * getCollectTypeTitle looks up a fixed message key through the global message accessor for eight
 * known types and otherwise returns the input unchanged.
 */
package com.selnolia.lsc.common;

import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.Locale;

public class FileCollectionConstants {

    // ファイルマッチの状態
    public static final int TEXT_MATCH_CATCH = 1;
    /**
     * A match is 1 and no match is 0.
     */
    public static final int TEXT_MATCH_NONE = 0;

    // ファイルサイズチェックの状態
    public static final int FILE_SIZE_OK = 0;
    /**
     * 0 is the only passing size result; 1 and 2 are the two failure kinds.
     */
    public static final int FILE_SIZE_ODD = 1;
    public static final int FILE_SIZE_TOO_BIG = 2;

    // ファイル収集間隔種別
    public static final int FILE_INTERVAL_TYPE_DAY = 0;         // 日
    /**
     * These use the same numbers as the CYCLE_EVERY_* codes in Constants, including hour as 3,
     * after month.
     */
    public static final int FILE_INTERVAL_TYPE_WEEK = 1;        // 週
    public static final int FILE_INTERVAL_TYPE_MONTH = 2;       // 月
    public static final int FILE_INTERVAL_TYPE_HOUR = 3;        // 時

    // ファイルステータス
    public static final String STATUS_OK = "Y";                 // 完了
    /**
     * Status codes are single upper-case letters; "I" marks a file still being collected.
     */
    public static final String STATUS_ING = "I";                // 収集中
    public static final String STATUS_NG = "N";                 // エラー
    public static final String STATUS_SKIPPED = "S";            // スキップ

    /**
     * 収集メニューの表すタイトル名を取得する
     * @param collectType 収集種別
     * @param locale ロケール
     * @return タイトル名
     */
    public static String getCollectTypeTitle(String collectType, Locale locale) {
        // The accessor is fetched on each call instead of being held in a field, so the method
        // needs the message source to be available whenever it is called.
        GlobalMessageSourceAccessor messageSourceAccessor = GlobalMessageSourceAccessor.instance();

        // Putting the literal first means a null collectType fails every test without an exception
        // and falls through to the final return.
        if ("HTP".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.http", locale);
        }
        else if ("HTS".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.https", locale);
        }
        else if ("FTS".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.ftpserver", locale);
        }
        else if ("FPS".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.ftp.passive", locale);
        }
        else if ("FPT".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.ftp.active", locale);
        }
        else if ("SCP".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.scp", locale);
        }
        else if ("FLC".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.file.copy", locale);
        }
        else if ("FLM".equals(collectType)) {
            return messageSourceAccessor.getMessage("lsc.title.monitor.file.move", locale);
        }
        // For an unknown code the code itself is returned, for example "XYZ" gives "XYZ", and null
        // gives null; the locale is used only for known codes.
        return collectType;
    }
}
