/*
 * Parses a plugin's manifest JSON text into final fields, and throws PluginException when the text
 * is not a JSON object or a required or typed property is wrong. parse handles the JSON syntax.
 * The private constructor reads each property through optString, optLong and optLocalizedName,
 * which throw on wrong types and return defaults when a property is absent. The display name is
 * kept in its raw string-or-map form and is resolved per locale through LocaleTexts on each
 * getName call.
 */
package com.selnolia.lsc.collect.plugin;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * プラグインのmanifest.json(必須プロパティ)を読み取るクラス。
 * <code>
 * {
 *   "pluginId": "vmware-esxi-object-collector",
 *   "name": {"ja": "VMwareESXiオブジェクト収集", "en": "VMware ESXi object collection", "ko": "VMware ESXi 개체 수집"},
 *   "version": "1.4.0",
 *   "checkpointVersion": 1,
 *   "timeoutSec": 1800,
 *   "eventTimeKey": "esxTime",
 *   "requiredParams": [],
 *   "providedItems": []
 * }
 * </code>
 */
public class PluginManifest {

	/** プラグインID */
	private final String pluginId;

	/** 収集項目の表示名(ロケール別) */
	private final Object localizedName;

	/** プラグインバージョン */
	private final String version;

	/** チェックポイントのバージョン */
	private final long checkpointVersion;

	/** 収集処理のタイムアウト時間(単位は秒) */
	private final int timeoutSec;

	/** イベント時刻キー。無ければnull */
	private final String eventTimeKey;

	/** プラグインが必要とするパラメータの配列 */
	private final JSONArray requiredParams;

	/** プラグインが提供するアイテムの配列 */
	private final JSONArray providedItems;

	/** manifestのJSONオブジェクト */
	private final JSONObject manifest;

	/**
	 * manifest.jsonをパースしてインスタンスを生成するファクトリメソッド。
	 *
	 * @param manifestJson manifest.jsonの文字列
	 * @return PluginManifestのインスタンス
	 * @throws PluginException manifest.jsonが要件を満たさない場合
	 */
	public static PluginManifest parse( String manifestJson )
			throws PluginException {
		Object parsedObj;
		try {
			// JSONParser may yield an array or a scalar for valid JSON, so the object check below
			// is still needed.
			parsedObj = new JSONParser().parse( manifestJson );
		} catch ( ParseException e ) {
			throw new PluginException(
					"invalid manifest: manifest.json is not valid JSON (position "
							+ e.getPosition() + ").",
					e );
		}

		if ( !( parsedObj instanceof JSONObject ) ) {
			throw new PluginException(
					"invalid manifest: manifest.json must be a JSON object." );
		}
		return new PluginManifest( ( JSONObject )parsedObj );
	}

	private PluginManifest( JSONObject manifest ) throws PluginException {
		this.manifest = manifest;
		// A non-string pluginId, name or version throws here, before the required-value check
		// runs.
		pluginId = optString( manifest, "pluginId" );
		localizedName = optLocalizedName( manifest, "name" );
		version = optString( manifest, "version" );

		// isEmpty rejects only null and ""; a value made of spaces passes.
		if ( StringUtils.isEmpty( pluginId )
				|| StringUtils.isEmpty( version ) ) {
			throw new PluginException(
					"invalid manifest: pluginId and version are required." );
		}

		// An absent checkpointVersion defaults to 1, while an explicit 0 or a negative number is
		// rejected.
		this.checkpointVersion = optLong( manifest, "checkpointVersion", 1 );
		if ( this.checkpointVersion < 1 ) {
			throw new PluginException(
					"invalid manifest: checkpointVersion must be 1 or more." );
		}

		// An absent timeout becomes 0, and the value is clamped to 0 through Integer.MAX_VALUE
		// before the cast, e.g. -30 gives 0 and 5000000000 gives 2147483647.
		long rawTimeout = optLong( manifest, "timeoutSec", 0 );
		this.timeoutSec =
				( int )Math.max( 0, Math.min( rawTimeout, Integer.MAX_VALUE ) );

		// A blank or whitespace-only key becomes null, which matches the field's documented absent
		// value.
		this.eventTimeKey =
				StringUtils.trimToNull( optString( manifest, "eventTimeKey" ) );

		// A missing or non-array value, such as an object, becomes an empty array rather than an
		// error; providedItems below follows the same rule.
		Object obj = manifest.get( "requiredParams" );
		this.requiredParams =
				obj instanceof JSONArray ? ( JSONArray )obj : new JSONArray();

		obj = manifest.get( "providedItems" );
		this.providedItems =
				obj instanceof JSONArray ? ( JSONArray )obj : new JSONArray();
	}

	/**
	 * JSONオブジェクトの指定プロパティから文字列値を取得する。
	 */
	private static String optString( JSONObject obj, String key )
			throws PluginException {
		// Absent keys and JSON null both return null; numbers and booleans are rejected.
		Object value = obj.get( key );
		if ( value == null ) {
			return null;
		}
		if ( !( value instanceof String ) ) {
			throw new PluginException(
					"invalid manifest: " + key + " must be a string." );
		}
		return ( String )value;
	}

	/**
	 * 収集項目の表示名を言語別文字列のJSONオブジェクトまたは文字列として取得する。
	 */
	private static Object optLocalizedName( JSONObject obj, String key )
			throws PluginException {
		Object value = obj.get( key );
		// A plain string name is accepted as is. Only an object name has its values checked, and
		// keys other than ja, en and ko are allowed in it.
		if ( value == null || value instanceof String ) {
			return value;
		}
		if ( value instanceof JSONObject
				&& allTextsAreStrings( ( JSONObject )value ) ) {
			return value;
		}
		throw new PluginException( "invalid manifest: " + key
				+ " must be an object that maps language codes "
				+ "(ja, en, ko) to strings." );
	}

	/**
	 * JSONオブジェクトの値がすべて文字列であるかを判定する。
	 */
	private static boolean allTextsAreStrings( JSONObject obj ) {
		// An empty object passes, since it has no values to reject.
		for ( Object value : obj.values() ) {
			if ( !( value instanceof String ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * JSONオブジェクトの指定プロパティから整数値を取得する。
	 */
	private static long optLong( JSONObject obj, String key,
			long defaultVal ) throws PluginException {
		Object value = obj.get( key );
		if ( value == null ) {
			return defaultVal;
		}
		// json-simple parses integral numbers as Long and fractional ones as Double, so 1800
		// passes while 1800.0 or "1800" is rejected.
		if ( !( value instanceof Long ) ) {
			throw new PluginException(
					"invalid manifest: " + key + " must be an integer "
							+ "(a number without quotes or decimals)." );
		}
		return ( ( Long )value ).longValue();
	}

	public String getPluginId() {
		return pluginId;
	}

	/** 表示名を指定ロケールで解決する。 */
	public String getName( Locale locale ) {
		// Returns null when the name is absent or holds no non-blank text.
		return LocaleTexts.resolveText( localizedName, locale, null );
	}

	/**
	 * 表示名が必須3言語を完全に定義しているかを確認する。
	 */
	public boolean hasAllLocalizedNames() {
		// A plain string name yields false here.
		return LocaleTexts.hasAllLocales( localizedName );
	}

	public String getVersion() {
		return version;
	}

	public long getCheckpointVersion() {
		return checkpointVersion;
	}

	public int getTimeoutSec() {
		return timeoutSec;
	}

	public String getEventTimeKey() {
		return eventTimeKey;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller are seen by later calls.
	 */
	public JSONArray getRequiredParams() {
		return requiredParams;
	}

	public JSONArray getProvidedItems() {
		return providedItems;
	}

}
