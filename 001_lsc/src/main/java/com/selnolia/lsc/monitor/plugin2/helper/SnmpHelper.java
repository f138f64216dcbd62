package com.selnolia.lsc.monitor.plugin2.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtilFactory;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.javascript.NativeObject;

//SUPPRESS CHECKSTYLE Utility class should have a private constructor
/**
 * SnmpUtil用ヘルパー
 *
 */
public class SnmpHelper {

    private static final Logger logger = LogManager.getLogger(SnmpHelper.class);

    /** SUFFIX置換処理のキャッシュ時間 */
	private static final int CACHE_MINUTES = ApplicationConfigUtil.getIntValue("enable.snmp.plugin.cache.time", 0);
	/** キャッシュの最大件数 */
	private static final int CACHE_SIZE = ApplicationConfigUtil.getIntValue("enable.snmp.plugin.cache.size", 0);
	/** SUFFIX置換処理をキャッシュするオブジェクト */
	private static final Cache<String, String> cacheObject = CacheBuilder.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).maximumSize(CACHE_SIZE).build();

	/**
	 * SNMP walk on Error Get
	 * <p>
	 * SNMP WALKを実施し、失敗時はGETで取得する。
	 * </p>
	 *
	 * @param ipAddress ipアドレス
	 * @param community コミュニティ名
	 * @param version SNMPバージョン
	 * @param v3Opt SNMPV3オプション
	 * @param oidString OIDチェインリスト
	 * @throws Exception
	 */
	public static List<QueryData> snmpwalkOnErrorGet(String ipAddress, String community, String version, SnmpV3OptionHelper v3Opt, String oidString) throws Exception {

		return snmpwalkOnErrorGet(ipAddress,  community, version, v3Opt,  oidString, SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
	}

	/**
	 * SNMP walk on Error Get
	 * <p>
	 * SNMP WALKを実施し、失敗時はGETで取得する。
	 * </p>
	 *
	 * @param ipAddress ipアドレス
	 * @param community コミュニティ名
	 * @param version SNMPバージョン
	 * @param v3Opt SNMPV3オプション
	 * @param oidString OIDチェインリスト
	 * @param timeOut タイムアウト時間(ms)
	 * @return SNMPResponse
	 * @throws Exception
	 */
	public static List<QueryData> snmpwalkOnErrorGet(String ipAddress,String community, String version, SnmpV3OptionHelper v3Opt, String oidString, long timeOut) throws Exception {

		// The port is read from configuration on every call and is 161 when unset.
		int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
		SnmpUtil snmpUtil = SnmpUtilFactory.createSnmpUtility(version, v3Opt, timeOut);

		return snmpUtil.snmpwalkOnErrorGet( ipAddress, port, community, oidString );
	}

	/**
	 * SNMP get on Error walk
	 * <p>
	 * SNMP GETを実施し、失敗時はWALKで取得する。
	 * </p>
	 *
	 * @param ipAddress ipアドレス
	 * @param community コミュニティ名
	 * @param version SNMPバージョン
	 * @param v3Opt SNMPV3オプション
	 * @param oidString OIDチェインリスト
	 * @throws Exception
	 */
	public static List<QueryData> snmpgetOnErrorWalk(String ipAddress, String community, String version, SnmpV3OptionHelper v3Opt, String oidString) throws Exception {
		return snmpgetOnErrorWalk(ipAddress,community, version, v3Opt, oidString, SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);

	}
	/**
	 * SNMP get on Error walk
	 * <p>
	 * SNMP GETを実施し、失敗時はWALKで取得する。
	 * </p>
	 *
	 * @param ipAddress ipアドレス
	 * @param community コミュニティ名
	 * @param version SNMPバージョン
	 * @param v3Opt SNMPV3オプション
	 * @param oidString OIDチェインリスト
	 * @param timeOut タイムアウト時間(ms)
	 * @return SNMPResponse
	 * @throws Exception
	 */
	public static List<QueryData> snmpgetOnErrorWalk(String ipAddress, String community, String version, SnmpV3OptionHelper v3Opt, String oidString, long timeOut) throws Exception {
		int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
		SnmpUtil snmpUtil = SnmpUtilFactory.createSnmpUtility(version, v3Opt, timeOut);

		return snmpUtil.snmpgetOnErrorWalk( ipAddress, port, community, oidString );
	}


	/**
	 * SNMP Suffix Oid　キャッシュ取得
	 * <p>
	 * 回収時のOID取得結果からキー値に該当するOIDサフィックスを取得する。<br/>
	 * SUFFIXの取得に成功すれば、キー値に対応付けてメモリ上のキャッシュに保存する。<br/>
	 * これにより、次回SUFFIX取得に失敗してもキャッシュから文字列の取得が可能。<br/>
	 * ただし、キャッシュ保存時間が経過した場合や、最大件数超過によりキャッシュが破棄された場合は取得できない。<br/>
	 * </p>
	 *
	 * @param basicSettingId	基本設定Id文字列
	 * @param keySource	キー値生成元ソース
	 * @param oidResultList	Oid回収結果
	 * @param mappingOid	検索OID Key
	 * @param targetName	SUFFIX回収対象
	 * @return	targetNameに該当したOIDのIndex値
	 */
	public static String getSuffixOidWithCache(String basicSettingId, String keySource,
			List<NativeObject> oidResultList, String mappingOid, String targetName) {
		// The cache key is a digest of keySource, so calls with equal sources share one cached
		// suffix.
		String key = DigestUtil.digest(keySource);
		String suffix = getSuffixOid(oidResultList, mappingOid, targetName);
		//基本設定Idが無効な場合（単独テスト等）はキャッシュを使わずに処理を抜ける
		if(isTestEnvironment(basicSettingId)){
			return suffix;
		}
		if (StringUtils.isEmpty(suffix)) {
			// The cache is consulted only when results came back but none matched. An empty result
			// list returns "" without touching the cache.
			if (oidResultList != null && oidResultList.size() > 0){
				// Both cache settings default to 0, and Guava keeps no entries with a zero size or
				// a zero expiry. This fallback therefore finds nothing unless both settings are
				// configured.
				suffix = cacheObject.getIfPresent(key);
				if (StringUtils.isNotEmpty(suffix)) {
					logger.info("bsid[{}] the suffix has been calibrated.", basicSettingId);
				} else {
					logger.error("bsid[{}] suffix mismatched and no cache data. key={}, targetName=[{}]", basicSettingId, key, targetName);
					suffix = "";
				}
			}
		} else {
			// Each successful match rewrites the cached value and restarts its expiry.
			cacheObject.put(key, suffix);
		}
		return suffix;
	}

	/**
	 * SNMP Suffix Oid 取得
	 * <p>
	 * 回収時のOID取得結果からキー値に該当するOIDサフィックスを取得する。<br/>
	 * </p>
	 *
	 * @param oidResultList　OID回収結果
	 * @param mappingOid　検索OID Key
	 * @param targetName　SUFFIX回収対象
	 * @return　targetNameに該当したOIDのIndex値
	 */
	private static String getSuffixOid(List<NativeObject> oidResultList, String mappingOid, String targetName) {
		if (oidResultList == null || oidResultList.size() == 0) {
			return "";
		}
		String normalizedTargetName = toNormalizedTargetName(targetName);
		// Exact matches are preferred; a substring match is tried only when no value equals the
		// target.
		String suffix = findSuffixByMatch(oidResultList, mappingOid, normalizedTargetName, true);
		if (suffix.isEmpty()) {
			suffix = findSuffixByMatch(oidResultList, mappingOid, normalizedTargetName, false);
		}
		if (suffix.isEmpty()) {
			suffix = "";
		}
		return suffix;
	}

	private static String toNormalizedTargetName(String targetName) {
		String normalizedTargetName = StringUtils.defaultString(targetName);
		String[] array = normalizedTargetName.split(":");
		if (CollectionUtils.size(array) < 2) {
			return normalizedTargetName.toLowerCase();
		}

		String type = array[0];
		String value = array[1];
		if ("HexString".equals(type)) {
			normalizedTargetName = "0x" + value.toUpperCase();
		} else if ("IPADDR".equals(type)) {
			String[] ipAddr = value.split("\\.");
			if (ipAddr.length == 4) {
				StringBuilder sb = new StringBuilder("0x");
				for (String number : ipAddr) {
					try {
						sb.append(String.format("%02X", Integer.parseInt(number)));
					} catch (NumberFormatException e) {
						// A non-numeric octet falls back to the lowercased original text.
						return normalizedTargetName.toLowerCase();
					}
				}
				normalizedTargetName = sb.toString();
			}
		}
		return normalizedTargetName.toLowerCase();
	}

	private static String findSuffixByMatch(List<NativeObject> oidResultList, String mappingOid,
			String normalizedTargetName, boolean exact) {
		String suffix = "";
		for (NativeObject item : oidResultList) {
			String oid = (String) item.get("oid");
			// Values are lowercased so that matching ignores case, in line with the lowercased
			// target.
			String valueName = ((String) item.get("value")).toLowerCase();
			boolean matched = exact
					? valueName.equals(normalizedTargetName)
					: valueName.contains(normalizedTargetName);
			if (!matched) {
				continue;
			}
			// Aligns the leading dot with mappingOid before it is removed. Mapping
			// .1.3.6.1.2.1.2.2.1.2 and oid 1.3.6.1.2.1.2.2.1.2.5 give the suffix .5.
			if (mappingOid.startsWith(".") && !oid.startsWith(".")) {
				oid = "." + oid;
			}
			suffix = oid.replace(mappingOid, "");
			// Stops at the first match in list order.
			break;
		}
		return suffix;
	}

	/**
	 * 基本設定Idが無効（負数または数値でない）な場合の機能OFF判定
	 *
	 * @param basicSettingIdStr 基本設定Id文字列
	 * @return 基本設定Idが無効な場合true
	 */
	private static boolean isTestEnvironment(String basicSettingIdStr){
		// 0 counts as a valid id, so only negative or unparsable values disable the cache.
		int basicSettingId = NumberUtils.toInt(basicSettingIdStr, -1);
		if(basicSettingId < 0 ) {
			return true;
		}
		return false;
	}
}
