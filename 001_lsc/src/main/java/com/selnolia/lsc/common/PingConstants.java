package com.selnolia.lsc.common;

/**
 * PING監視の定数
 */
public class PingConstants {
    /** コレクト名（PING結果） */
    public static final String COLLECT_NAME_PING_RUN = "run";

    /** コレクト名（TTL） */
    public static final String COLLECT_NAME_PING_TTL = "ttl";

    /** パケット送信回数 */
    public static final int PING_COUNT = 1;

    /** PING応答待ち時間 */
    public static final int PING_TIMEOUT = 3;   // unit:sec

    /** PING実行のクエリタイムアウト値 */
    public static final int DEFAUTL_QUERY_TIMEOUT = 1000;
}
