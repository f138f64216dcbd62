/*
 * Shared compile-time constants used across the application: header and request-parameter key
 * names, single-character and numeric classification codes, icon paths, license names and kinds,
 * limits and defaults. The only derived value is the public release type, which aliases a private
 * string. Several constants in different groups share the same text or number ("free", "nss", "0",
 * "1"), so a stored value makes sense only next to the constant group it was written from. All
 * values are independent literals, and none depends on call order or shared mutable state.
 */
package com.selnolia.lsc.common;

/**
 * Every field is a public static final primitive or String initialised with a literal, so Java
 * inlines the value into each class that reads it; changing a value here takes effect only in
 * classes that are recompiled.
 */
public class Constants {

    /**
     * Kallistaのプロジェクトホーム用フォルダ
     */
    public static final String HOME_ENV_NAME = "SA_KALLISTA_HOME";

    /**
     * システムリリース種別
     */
    private static final String SYSTEM_RELEASE_TYPE_REGULAR = "LogStare Collector";
    /**
     * Callers use SYSTEM_RELEASE_TYPE, and the private constant holds the text; because the alias
     * is itself a constant expression, it is inlined like the others.
     */
    public static final String SYSTEM_RELEASE_TYPE = SYSTEM_RELEASE_TYPE_REGULAR;

    /**
     * A constant ユーザID
     */
    public static final String USER_ID = "user_id";

    /**
     * A constant ユーザ名
     */
    public static final String USER_NAME = "user_name";

    /**
     * A constant パスワード
     */
    public static final String PASSWD = "passwd";

    /**
     * A constant session id, セッションに格納する時のkey名
     */
    public static final String SESSION_ID = "session_id";

    /**
     * A constant 成功時
     */
    public static final String STATUS_SUCCESS = "s";

    /**
     * A constant 失敗時
     */
    public static final String STATUS_FAILED = "f";

    /**
     * CSVファイル出力時の一括処理用読み込み単位行数
     */
    public static final int CSV_BULK_MAX_ROWS = 100000;

    /**
     * A constant API連携時利用header key名
     */
    public static final String API_HEADER_KEY = "sa_consumer_key";

    /**
     * A constant 拠点情報コード(REQUEST HEADER)
     */
    public static final String SITE_CODE = "siteCode";
    
    /**
     * A constant LCM情報コード(REQUEST HEADER)
     */
	public static final String LCM_CODE = "lcmCode";
	
    /**
     * A constant CTM識別子(REQUEST HEADER)
     */
	public static final String CTM_ID = "ctmId";

    /**
     * A constant LSC識別子(REQUEST HEADER)
     */
	public static final String LSC_ID = "lscId";

    /**
     * A constant LSCバージョン(REQUEST HEADER)
     */
	public static final String LSC_VERSION = "lscVer";

    /**
     * A constant ビルド番号(REQUEST HEADER)
     */
    public static final String BUILD_NUM = "bldNum";

    /**
     * A constant ルート機器グループID
     */
    public static final int ROOT_GROUP_ID = -1;

    /**
     * A constant グループアイコンパス情報
     */
	public static final String ICON_GROUP_BASE_PATH = "/assets/lsc/group/";
	/**
	 * Each full path is its base path with "icon/" appended, but the two are separate literals, so
	 * moving the base directory means editing both lines.
	 */
	public static final String ICON_GROUP_FULL_PATH = "/assets/lsc/group/icon/";
    /**
     * Ends in an underscore, so it is a name prefix rather than a whole file name; the extension
     * is kept apart in ICON_FILE_TYPE, which includes its leading dot.
     */
    public static final String ICON_GROUP_FILENAME = "group_16px_";

    /**
     * A constant 機器アイコンパス情報
     */
	public static final String ICON_DEVICE_BASE_PATH = "/assets/lsc/network/";
	/**
	 * Same base-plus-"icon/" layout as the group icon paths above.
	 */
	public static final String ICON_DEVICE_FULL_PATH = "/assets/lsc/network/icon/"; 
    /**
     * Device counterpart of the group filename prefix, combined with the same ICON_FILE_TYPE
     * extension.
     */
    public static final String ICON_DEVICE_FILENAME = "server_16px_";

    /**
     * A constant アイコンファイル種類
     */
    public static final String ICON_FILE_TYPE = ".png";

    /**
     * A constant Snippet API連携時利用header key名
     */
    public static final String REQ_HEADER_SNIPPET_HEADER_KEY = "sa_snippet_key";

    /**
     * A constant Request Header ホスト名
     */
    public static final String REQ_HEADER_HOSTNAME = "hostname";

    /**
     * A constant Request Header IPアドレス
     */
    public static final String REQ_HEADER_IPADDRESS = "ipaddress";

    /**
     * A constant Request Header MAC
     */
    public static final String REQ_HEADER_MAC = "mac";

    /**
     * A constant Request Header OS
     */
    public static final String REQ_HEADER_OS = "os";

    /**
    * A constant Request Header ビルド番号
    */
    public static final String REQ_HEADER_BUILD = "build";

    /**
     * A constant Request Header 機器数
     */
    public static final String REQ_HEADER_DEVICE_COUNT = "device_cnt";

    /**
     * A constant Request Header 収集データ数
     */
    public static final String REQ_HEADER_COLLECT_COUNT = "collect_cnt";

    /**
     * A constant Request Header ライセンス番号
     */
    public static final String REQ_HEADER_LIC_KEY = "lic_key";

    /**
     * A constant Request Parameter 加工データ日付
     */
    public static final String REQ_REQUEST_RESOURCE_DATE = "date";

    /**
     * A constant Request Parameter ファイル種別
     */
    public static final String REQ_REQUEST_FILE_TYPE = "type";

    /**
     * A constant Request Parameter GuestUser用通知一覧日付
     */
    public static final String REQ_REQUEST_NOTICE_TIME = "noticeTime";

    /**
     * A constant サーバ活動種別
     */
    public static final String SERVER_STATUS_ACTIVE = "A";
    /**
     * Status codes are single upper-case letters compared as strings, so a lower-case "a" or "d"
     * matches neither.
     */
    public static final String SERVER_STATUS_SHUTDOWN = "D";

    /**
     * A constant サーバ種別
     */
    public static final String SERVER_TYPE_TCP_UDP = "STUP";
    /**
     * All five server type codes are four characters long; SERVER_TYPE_MQTT has the same text as
     * ProtocolConstants.COLLECT_PROTOCOL_MQTT, so the string alone does not show which set it came
     * from.
     */
    public static final String SERVER_TYPE_SYSLOG = "SSYS";
    public static final String SERVER_TYPE_SNMP_TRAP = "SSNT";
    public static final String SERVER_TYPE_FTP = "SFTP";
    public static final String SERVER_TYPE_MQTT = "MQTT";

    /**
     * 共通ファイル収集のログファイル名
     */
    public static final String LSC_COMMON_LOG_FILENAME = "lsc";
    /**
     * Watch logs use a different base name from the common collection log, which keeps the two
     * kinds of output apart.
     */
    public static final String LSC_WATCH_LOG_FILENAME = "hlogs";

    /**
     * ログ文字コードの分類コード
     */
    public static final int CODESET_UTF8 = 0;
    /**
     * The text encodings take the contiguous codes 0 through 4, so a check such as code <=
     * CODESET_CP932 picks out a real character set.
     */
    public static final int CODESET_SHIFTJIS = 1;
    public static final int CODESET_EUCJP = 2;
    public static final int CODESET_JIS = 3;
    public static final int CODESET_CP932 = 4;
    /**
     * Binary and "none" are placed at 98 and 99, apart from the encoding range, so new encodings
     * can take 5 and up without clashing.
     */
    public static final int CODESET_BINARY = 98;
    public static final int CODESET_NONE = 99;

    /**
     * ファイルログ収集種類の分類コード
     */
    public static final int LOG_TYPE_COLLECT = 1;
    /**
     * Log type codes start at 1, so 0 is not a valid collection kind.
     */
    public static final int LOG_TYPE_MONITOR = 2;
    public static final int LOG_TYPE_FILE_BACKUP = 3;

    /**
     * ログMatch時フィルター区分コード
     */
    public static final int LOG_STR_FILTER = 0;
    /**
     * 0 selects the matching filter and 1 selects the other filter mode; these are plain ints, not
     * booleans.
     */
    public static final int LOG_EXC_STR_FILTER= 1;

    /**
     * ログMatch時、大文字小文字区別コード
     */
    public static final int LOG_MATCH_CASE_SENSITIVE = 0;
    /**
     * 0 means case-sensitive matching and 1 case-insensitive, the reverse of the usual "1 = on"
     * reading for a flag named for sensitivity.
     */
    public static final int LOG_MATCH_CASE_INSENSITIVE = 1;

    /**
     * ファイル圧縮タイプ分類コード
     */
    public static final String COMPRESS_TYPE_NONE = "";
    /**
     * The three non-empty values are file extensions without a leading dot, unlike ICON_FILE_TYPE,
     * which keeps its dot.
     */
    public static final String COMPRESS_TYPE_ZIP = "zip";
    public static final String COMPRESS_TYPE_GZIP = "gz";
    public static final String COMPRESS_TYPE_BZIP2 = "bz2";

    /**
     * 定期実行周期の分類コード
     */
    public static final int CYCLE_EVERY_DAY = 0;
    /**
     * Hour is 3 and comes after month, so the numeric order does not follow period length;
     * FileCollectionConstants uses the same numbers for its interval types (day 0, week 1, month
     * 2, hour 3).
     */
    public static final int CYCLE_EVERY_WEEK = 1;
    public static final int CYCLE_EVERY_MONTH = 2;
    public static final int CYCLE_EVERY_HOUR = 3;

    /**
     * 曜日の分類コード
     */
    public static final int SUNDAY = 0;
    /**
     * Sunday is 0 and Saturday 6; java.util.Calendar numbers SUNDAY as 1 and java.time.DayOfWeek
     * numbers MONDAY as 1, so values must be converted when mixed with either.
     */
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;

    /**
     * ファイル容量単位分類コード
     */
    public static final int BYTE = 0;
    /**
     * These are unit indexes, not byte multipliers: GBYTE is 3, so byte counts must be computed
     * from the unit, not from this value.
     */
    public static final int KBYTE = 1;
    public static final int MBYTE = 2;
    public static final int GBYTE = 3;

    /**
     * ダウンロードディレクトリ
     */
    public static final String FILE_DOWNLOAD_DIR = "download";

    /**
     * 辞書ID（日付書式用）
     */
    public static final int DICT_ID_DATE_FORMAT = 4;

    /**
     * 辞書ID（圧縮形式用）
     */
    public static final int DICT_ID_COMPRESS_TYPE = 5;

    /**
     * 辞書ID（NetStare日付書式変換用）
     */
    public static final int DICT_ID_NRI_DATE_FORMAT = 13;

    /**
     * ライセンスキーファイル名
     */
    public static final String LICENSE_LSC_FILE_NM = "license_lsc.dat";
    /**
     * There is one license file name per license family, matching the two type constants below.
     */
    public static final String LICENSE_NSS_FILE_NM = "license.dat";

    /**
     * ライセンス種別（LSC）
     */
    public static final String LICENSE_LSC_TYPE = "lsc";
    /**
     * LICENSE_NSS_TYPE has the same text as SCAN_MODE_NETSTARE ("nss").
     */
    public static final String LICENSE_NSS_TYPE = "nss";

    /**
     * ライセンス種別（nss）
     */
    public static final String LICENSE_NSS_TYPE_FREE = "free";
    /**
     * "free" appears both here and in LICENSE_LSC_TYPE_FREE, so a stored "free" does not say which
     * license family it belongs to.
     */
    public static final String LICENSE_NSS_TYPE_CLOUD = "cloud";

    /**
     * ライセンス種別（LSC）
     */
    public static final String LICENSE_LSC_TYPE_FREE = "free";
    /**
     * The LSC license kinds are lower-case and hyphenated; equals comparisons need that exact
     * spelling.
     */
    public static final String LICENSE_LSC_TYPE_PRO_LIMIT = "pro-limited";
    public static final String LICENSE_LSC_TYPE_PRO_UNLIMIT = "pro-unlimited";
    /**
     * Promotion licenses pair with PROMOTION_LICENSE_ALERT_BEFORE_DAY further down.
     */
    public static final String LICENSE_LSC_TYPE_PROMOTION = "promotion";

    /**
     * モジュール復号化キーファイル名
     */
    public static final String MODULE_DECRYPTION_KEY = "mdk.data";

    /**
     * LSC Cache履歴保存最大世代数
     * 最新が[0]、古いと最大値までファイル名が増大する
     * (例: cache.dat、cache.dat.1、cache.dat.2）
     */
    public static final int CACHE_HISTORY_MAX_COUNT = 3;

    /* LSCフリーバージョンログバックアップ日数 */
    public static final int LIC_FREE_BACKUP_DAYS = 10;

    /* LSCプロフェッショナルバージョンログバックアップ日数 */
    public static final int LIC_PRO_BACKUP_DAYS = 90;

    /* アラートトリガー、アラート送信ログ保持区分単位 */
    public static final String COLLECT_LOG_KEEP_UNIT_DAY = "D";         // すべて日数単位
    /**
     * As the trailing comments say, only "D" applies to every log, while "W", "M" and "Y" are
     * limited to alert triggers.
     */
    public static final String COLLECT_LOG_KEEP_UNIT_WEEK = "W";        // アラートトリガーのみ週単位
    public static final String COLLECT_LOG_KEEP_UNIT_MONTH = "M";       // アラートトリガーのみ月単位
    public static final String COLLECT_LOG_KEEP_UNIT_YEAR = "Y";        // アラートトリガーのみ年単位

    /*** ファイル収集条件関連(SRC:発信元、DST:通信先) ***/
    public static final String SEARCH_TYPE_AND = "a";                   // すべての条件に一致で検索対象とする
    /**
     * The AND/OR codes are lower-case letters, while the condition types below are digit strings.
     */
    public static final String SEARCH_TYPE_OR = "o";                    // いずれかの条件に一致で検索対象とする

    /**
     * The codes run "1" to "8" as strings: even codes 2, 4 and 8 negate the odd code before them
     * (part, whole, regular expression), while front "5" and rear "6" have no negated form.
     */
    public static final String SEARCH_CONDITION_TYPE_PART = "1";       // 文字列一部一致
    public static final String SEARCH_CONDITION_TYPE_PART_NOT = "2";   // 文字列一部不一致
    public static final String SEARCH_CONDITION_TYPE_ALL = "3";        // 全文一致
    public static final String SEARCH_CONDITION_TYPE_ALL_NOT = "4";    // 全文不一致
    public static final String SEARCH_CONDITION_TYPE_FRONT = "5";      // 先頭一致
    public static final String SEARCH_CONDITION_TYPE_REAR = "6";       // 末尾一致
    public static final String SEARCH_CONDITION_TYPE_REGX = "7";       // 正規表現一致
    public static final String SEARCH_CONDITION_TYPE_REGX_NOT = "8";   // 正規表現不一致

     /*** 監視ファイル収集版NetStareバージョン ***/
    public static final String DEFAULT_MONITORING_VERSION_NETSTARE = "1.0.0";
    /**
     * The standalone default is the plain string "0", not a dotted version like "1.0.0", so
     * version parsing must allow for both forms.
     */
    public static final String DEFAULT_MONITORING_VERSION_STANDALONE = "0";

    /*** 状態監視有効/無効化  ***/
    public static final String MON_ACTION_ACTIVE = "1";
    /**
     * These flags are the strings "1"/"0", not ints like ENABLE/DISABLE at the end of this class,
     * so an int comparison never matches them.
     */
    public static final String MON_ACTION_INACTIVE = "0";

    /*** アラート連動(Email送信)利用有無  ***/
    public static final String ALERT_EMAIL_USED = "1";
    /**
     * Uses the same string "1"/"0" convention as the monitoring flags above.
     */
    public static final String ALERT_EMAIL_UNUSED = "0";
    /**
     * The defaults are the standard SMTP ports, 465 for implicit SSL/TLS and 587 for STARTTLS,
     * stored as strings.
     */
    public static final String ALERT_EMAIL_SSL_PORT_DEFAULT = "465";
    public static final String ALERT_EMAIL_STARTTLS_PORT_DEFAULT = "587";

    /*** モジュールの設定の「LSC表示範囲（0〜10）」設定値「0」：アラートの判定の対象外とする ***/
    public static final String MODULE_VALUE_DISPLAY_UNUSED = "0";

    /*** モジュールの設定の「LSC表示範囲（0〜10）」設定値「1」：アラートの判定の対象とする ***/
    public static final String MODULE_VALUE_DISPLAY_USED = "1";

    /*** モジュールの設定の「LSC表示範囲（0〜10）」設定値「2」：アラートの判定の対象とする ***/
    public static final String MODULE_VALUE_DISPLAY_USED_SUM = "2";

    /*** モジュールの設定の「LSC表示範囲（0〜10）」設定値「3」：表示はする（状態が常に「正常」で変わらないため対象外）***/
    public static final String MODULE_VALUE_DISPLAY_OUT_MESSAGE = "3";

    /*** モジュールの設定の「LSC表示範囲（0〜10）」設定値「4」：アラートの判定の対象とする ***/
    public static final String MODULE_VALUE_DISPLAY_ALERT_CHECK = "4";

    /*** 機器監視状態「注意」判定のデフォルト閾値 ***/
    public static final int DEFAULT_CAUTION_COUNT = 1;

    /*** 機器監視状態「警告」判定のデフォルト閾値 ***/
    public static final int DEFAULT_WARNING_COUNT = 3;

    /*** SCAN MODE：NETSTARE ***/
    public static final String SCAN_MODE_NETSTARE = "nss";

    /*** SCAN MODE：STANDALONE ***/
    public static final String SCAN_MODE_STANDALONE = "sta";

    /*** ログの表示順（昇順）***/
    public static final String LOG_ORDER_DIRECTION_ASC = "1";

    /*** ログ表示順（降順）***/
    public static final String LOG_ORDER_DIRECTION_DESC = "0";

    /*** LSCデフォルトタイムゾーン ***/
    public static final String LSC_DEFAULT_TIMEZONE = "Asia/Tokyo";

    /*** 稼働Watchログ最大収集間隔の初期値（分） ***/
    public static final int WATCH_LOG_TRANS_INTERVAL_DEFAULT = 10;

    /*** ダッシュボードデフォルトグループ名 ***/
    public static final String DASHBOARD_TAB_GROUP_BASIC_NM = "Dashboard 1";

    /* ダッシュボード最大数 */
    public static final int DASHBOARD_TAB_MAX_COUNT = 3;

    /* ダッシュボードウィジット最大数 */
    public static final int DASHBOARD_TAB_WIDGET_MAX_COUNT = 20;

    /* ダッシュボード機器監視機能の選択可能な監視対象機器上限数 */
    public static final int DEFAULT_WATCH_COUNT = 5;

    /* CPUやメモリ監視の監視表示数 */
    public static final int DEFAULT_DEVICE_COUNT = 10;

    /* CPUやメモリ監視の監視表示数ライセンス無しの最大上限 */
    public static final int MAX_DEVICE_COUNT = 1000;

    /*
        プロモーションライセンス利用時、有効期限の何日前か数字で指定される。
        EXP：10(=日前)
        具体的には、指定値を本日が超えると、ステータスバーに表示されて超えなければ表示されない。
    */
    public static final int PROMOTION_LICENSE_ALERT_BEFORE_DAY = 7;

    // SSL分析コード
    public static final String SSL_TYPE_NO = "0";
    /**
     * SSL type codes are strings "0" to "2", with no SSL as "0".
     */
    public static final String SSL_TYPE_SSL_TLS = "1";
    public static final String SSL_TYPE_STARTTLS = "2";

    // LSCのお知らせとお知らせ詳細のURL
	public static final String NOTICE_DETAIL_URL = "/guest/notice/noticeDetail.do";
	/**
	 * Both paths start with "/" and end in ".do", so they are relative to the web application
	 * context.
	 */
	public static final String NOTICE_LIST_URL = "/guest/notice/noticeList.do";

	/**
	 * SNMP response checking uses ints 1/0, unlike the string flags used for monitoring and email.
	 */
	public static final int SNMP_RESPONSE_CHECK_ON = 1;
	public static final int SNMP_RESPONSE_CHECK_OFF = 0;

	/**
	 * Admin is "0" and an ordinary user "1", so this is not an on/off flag where "1" means more
	 * rights.
	 */
	public static final String ACCOUNT_TYPE_ADMIN = "0";
	public static final String ACCOUNT_TYPE_USER = "1";

    // NW機能監視のインターフェース名（long名をshort名へ）
    public static final String SHOW_FULL_NAME_GIGABIT = "GigabitEthernet";
    /**
     * Note the case: a case-sensitive match of "ethernet" does not hit "GigabitEthernet" or
     * "FastEthernet", which contain "Ethernet" with a capital E.
     */
    public static final String SHOW_FULL_NAME_FASTETHER= "FastEthernet";
    public static final String SHOW_FULL_NAME_ETHER= "ethernet";
    /**
     * Each short name pairs with the long name above it: GigabitEthernet→Gi, FastEthernet→Fa,
     * ethernet→eth.
     */
    public static final String SHOW_SHORT_NAME_GIGABIT = "Gi";
    public static final String SHOW_SHORT_NAME_FASTETHER = "Fa";
    public static final String SHOW_SHORT_NAME_ETHER = "eth";

    // NW機能監視のインターフェース名の区切り分析文字
    public static final String APP_REXP_SEPARATOR = "\u03B8";

    //　デフォルトの言語を仕様
    public static final String LSC_LANGUAGE_JP_WITH_DEFAULT = "ja";

    // アクティベートリクエストのライセンスキー
    public static final String REQ_LIC_KEY = "licKey";

    // スクリプト収集パラメータ表示と実際の定義値を区切る文字
    public static final String SCRIPT_VAL_DELIMETER = "\u00A0::\u00A0";

    //  スクリプト実行時のステータスコード構成時
    public static final String CONFIGURE_NOT_SET = "1";
	/**
	 * The script status codes continue one numbering across the lines: "1" not set, "2" configure
	 * failure, "3" port failure, "4" start failure.
	 */
	public static final String CONFIGURE_FAILURE = "2";

	/**
	 * These carry on the sequence from the configure codes, so a new status needs the next free
	 * number, "5".
	 */
	public static final String PORT_FAILURE = "3";
	public static final String START_FAILURE = "4";

    //  スクリプト実行時の認証タイプ
    public static final String METRIC_AUTH_NONE = "0";
	/**
	 * Auth types are "0" none, "1" basic and "2" OAuth client credentials.
	 */
	public static final String METRIC_AUTH_BASIC = "1";
	public static final String METRIC_AUTH_OAUTH_CLIENT_CREDENTIALS = "2";
	/**
	 * The OAuth request-type codes reuse "0" and "1", so they must be compared only against the
	 * request-type setting, never against the auth type.
	 */
	public static final String METRIC_AUTH_OAUTH_REQ_TYPE_PARAM = "0";
	public static final String METRIC_AUTH_OAUTH_REQ_TYPE_JSON = "1";

	// ファイルプレビューのステータス
	public static final int PROC_STATUS_IDLE = 0;
	/**
	 * The values rise in the order the states are listed, from idle 0 to completed 3.
	 */
	public static final int PROC_STATUS_READY = 1;
	public static final int PROC_STATUS_WORKING = 2;
	public static final int PROC_STATUS_COMPLETED = 3;

	// select属性
	public static final String ATTRIBUTE_CLASSNAME = "className";
	/**
	 * These are the attribute key names for select options, not CSS class values.
	 */
	public static final String ATTRIBUTE_ICONCLASS = "iconClass";

	// アラート送信 スキップ判定
    public static final int ALERT_SKIP_TYPE_EVERYDAY = 1;
    /**
     * The skip types start at 1, leaving 0 unused.
     */
    public static final int ALERT_SKIP_TYPE_WEEK = 2;
    public static final int ALERT_SKIP_TYPE_EVERYMONTH = 3;

	// 有効化・無効化の指定
	public static final int ENABLE = 1;
	/**
	 * ENABLE and DISABLE are ints 1/0, unlike the "1"/"0" string flags elsewhere in this class.
	 */
	public static final int DISABLE = 0;

}
