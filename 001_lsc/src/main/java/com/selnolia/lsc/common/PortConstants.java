/*
 * Names the collection entries and result labels for port monitoring, and gives each result a
 * numeric value. Each label has a LABEL_VALUE constant: FAIL is 0, the two "all" results are 10
 * and 30, and the two check errors are 20 and 40.
 */
package com.selnolia.lsc.common;

/**
 * ポート監視の定数
 */
public class PortConstants {

    /** コレクト名（定期実行用） */
    public static final String COLLECT_NAME_PORT = "port";
    /**
     * A second collection name, kept apart from the plain port entry for open/close checks.
     */
    public static final String COLLECT_NAME_PORT_OPEN_CLOSE = "port_oc";

    /** ポート監視の結果ラベル文字列 */
    public static final String WATCH_RESULT_ALL_OPEN = "ALL OPEN";
    /**
     * The numbers do not follow declaration order: ALL OPEN 10, OPEN CHECK ERR 20, ALL CLOSE 30,
     * CLOSE CHECK ERR 40.
     */
    public static final String WATCH_RESULT_ALL_CLOSE = "ALL CLOSE";
    public static final String WATCH_RESULT_OPEN_CHECK_ERROR = "OPEN CHECK ERR";
    public static final String WATCH_RESULT_CLOSE_CHECK_ERROR = "CLOSE CHECK ERR";
    public static final String WATCH_RESULT_FAIL = "FAIL";

    /** 監視失敗時の値 */
    public static final int LABEL_VALUE_FAIL = 0;

    /** 監視先のポートがすべてOPEN */
    public static final int LABEL_VALUE_ALL_OPEN = 10;

    /** 監視先のポートがすべてCLOSE */
    public static final int LABEL_VALUE_ALL_CLOSE = 30;

    /** 監視先のポートのOPENチェックエラー */
    public static final int LABEL_VALUE_OPEN_CHECK_ERROR = 20;

    /** 監視先のポートのCLOSEチェックエラー */
    public static final int LABEL_VALUE_CLOSE_CHECK_ERROR = 40;
}
