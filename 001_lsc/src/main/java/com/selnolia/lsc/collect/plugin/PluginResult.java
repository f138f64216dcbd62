/*
 * Parses the JSON text a plugin returns after a run into a status, metrics, the next checkpoint,
 * warnings and an error message. It throws PluginException for empty text, invalid JSON, a top
 * level that is not an object, or an oversized checkpoint. Absent properties get defaults, so none
 * of the getters returns null.
 */
package com.selnolia.lsc.collect.plugin;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * プラグインの実行結果JSON(PluginResult)を読み取るクラス。
 * <code>
 * {
 *   "status": "OK",
 *   "metrics": {"itemsCollected": 12345, "itemsSkipped": 0, "triggered": true},
 *   "nextCheckpoint": "5084",
 *   "warnings": [],
 *   "errorMessage": ""
 * }
 * </code>
 */
public class PluginResult {

	/** ステータス。未指定時は"ERROR"扱いとなる */
	private final String status;

	/** 処理件数等の集計情報 */
	private final JSONObject metrics;

	/** 次回チェックポイント */
	private final String nextCheckpoint;

	/** 警告メッセージ配列 */
	private final JSONArray warnings;

	/** エラーメッセージ */
	private final String errorMessage;

	/**
	 * 実行結果の文字列をパースしてインスタンスを生成するファクトリメソッド。
	 *
	 * @param json PluginResultの文字列
	 * @return PluginResultのインスタンス
	 * @throws PluginException 出力JSONが要件を満たさない場合
	 */
	public static PluginResult parse( String json ) throws PluginException {
		// Null or whitespace-only output is reported as empty before any JSON parsing is tried.
		if ( json == null || json.trim().isEmpty() ) {
			throw new PluginException( "plugin returned empty result." );
		}

		Object parsedObj;
		try {
			parsedObj =new JSONParser().parse( json );
		} catch ( ParseException e ) {
			throw new PluginException( "plugin result is not valid JSON (position "
					+ e.getPosition() + ").", e );
		}
		if ( !( parsedObj instanceof JSONObject ) ) {
			throw new PluginException( "plugin result must be a JSON object." );
		}
		return new PluginResult( ( JSONObject )parsedObj );
	}

	private PluginResult( JSONObject result ) throws PluginException {
		Object obj = result.get( "status" );		
		// Any non-null value is taken through toString, so a number 1 becomes "1"; an absent
		// status makes isOk false.
		this.status = obj == null ? "ERROR" : obj.toString();

		obj = result.get( "metrics" );
		this.metrics =
				obj instanceof JSONObject ? ( JSONObject )obj : new JSONObject();
		obj = result.get( "nextCheckpoint" );
		// A numeric checkpoint such as 5084 is stored as "5084", and the 4096-character limit
		// applies to this text form.
		String checkpoint = obj == null ? "" : obj.toString();
		if (checkpoint.length() > 4096) {
			throw new PluginException( "nextCheckpoint exceeds 4096 characters." );
		}
		this.nextCheckpoint = checkpoint;
		obj = result.get( "warnings" );
		this.warnings =
				obj instanceof JSONArray ? ( JSONArray )obj : new JSONArray();
		obj = result.get( "errorMessage" );
		this.errorMessage = obj == null ? "" : obj.toString();
	}

	public boolean isOk() {
		// The match ignores case, so "ok" and "Ok" also succeed; any other value, including the
		// default ERROR, is not OK.
		return "OK".equalsIgnoreCase( status );
	}

	public String getStatus() {
		return status;
	}

	public JSONObject getMetrics() {
		return metrics;
	}

	public String getNextCheckpoint() {
		return nextCheckpoint;
	}

	public JSONArray getWarnings() {
		return warnings;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
