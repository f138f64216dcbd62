/*
 * Reads a plugin's optional screen definition JSON into a field list and two display flags, and
 * parsing never throws. Empty, non-object or unparsable input yields one shared fallback instance
 * whose isPresent is false. The stored fields stay as parsed: localizeFields returns per-locale
 * copies with labels resolved through LocaleTexts, and validate checks those same labels for all
 * required languages. The two ignore-cert checks look for fields keyed ignoreCertError and test
 * their type.
 */
package com.selnolia.lsc.collect.plugin;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * プラグインのscreen.json(任意ファイル)を読み取るクラス。
 */
public class ScreenLayout {

	private static final Logger logger =
			LogManager.getLogger( ScreenLayout.class );

	/** screen.jsonの[プロパティ]群 */
	private final boolean present;
	/**
	 * Holds the raw entries of the fields array; each method either passes through or skips
	 * entries that are not objects.
	 */
	private final JSONArray fields;
	private final boolean showTimeCalc;
	private final boolean showProxy;

	/** 未定義・パース失敗時に使用する固定画面のデフォルト(項目なし・基本項目だけ表示) */
	private static final ScreenLayout fallback =
			new ScreenLayout( false, new JSONArray(), true, true );

	/**
	 * 画面定義のJSON文字列をパースしてインスタンスを返す。
	 * 未指定・パース失敗時はフォールバックのレイアウトを返す。
	 *
	 * @param json 画面定義のJSON文字列
	 * @return パースされたscreen.jsonのインスタンス
	 */
	public static ScreenLayout parse( String json ) {
		// Covers both null and "".
		if ( StringUtils.isEmpty( json ) ) {
			return fallback;
		}
		try {
			Object obj = new JSONParser().parse( json );
			if ( !( obj instanceof JSONObject ) ) {
				logger.warn(
						"collect plugin screen.json is not a JSON object. "
								+ "fallback to fixed screen layout." );
				return fallback;
			}
			return new ScreenLayout( ( JSONObject )obj );
		} catch ( Exception e ) {
			logger.warn( "collect plugin screen.json parse failed. "
					+ "fallback to fixed screen layout. err={}", e.getMessage(), e );
			return fallback;
		}
	}

	/** JSONオブジェクトの要素としてインスタンスを初期化する。 */
	private ScreenLayout( JSONObject layout ) {
		this.present = true;

		// A missing or non-array fields value leaves an empty list, but present stays true.
		Object fieldsObj = layout.get( "fields" );
		this.fields =
				fieldsObj instanceof JSONArray ? ( JSONArray )fieldsObj : new JSONArray();

		// Only a JSON boolean can hide a section; a string "false" leaves it shown.
		this.showTimeCalc = parseFlag( layout.get( "showTimeCalc" ) );
		this.showProxy = parseFlag( layout.get( "showProxy" ) );
	}

	/** フォールバック用のインスタンスを初期化する。 */
	private ScreenLayout( boolean present, JSONArray fields, boolean showTimeCalc, boolean showProxy ) {
		this.present = present;
		this.fields = fields;
		this.showTimeCalc = showTimeCalc;
		this.showProxy = showProxy;
	}

	/** boolean以外(未指定等)は表示(true)とする */
	private static boolean parseFlag( Object value ) {
		return value instanceof Boolean ? ( ( Boolean )value ).booleanValue() : true;
	}

	public boolean isPresent() {
		return present;
	}

	/**
	 * 表示ロケールに応じて項目ラベルと選択肢ラベルを解決済みの文字列にした fields を返す。
	 *
	 * @param locale 表示ロケール
	 * @return labelが文字列のfields
	 */
	public JSONArray localizeFields( Locale locale ) {
		JSONArray resolved = new JSONArray();
		for ( Object item : fields ) {
			if ( !( item instanceof JSONObject ) ) {
				resolved.add( item );
				continue;
			}
			// Copies each field so the stored fields are not altered. The copy is shallow, so
			// options is rebuilt below instead of being edited in place.
			JSONObject field = new JSONObject( ( JSONObject )item );
			// A field without usable label text shows its key, e.g. {"key":"host"} gets the label
			// "host"; with no key either, the label is "".
			String defaultLabel = Objects.toString( field.get( "key" ), "" );
			field.put( "label",
					LocaleTexts.resolveText( field.get( "label" ), locale, defaultLabel ) );
			Object options = field.get( "options" );
			if ( options instanceof JSONArray ) {
				JSONArray localizedOptions = new JSONArray();
				for ( Object optionObj: ( JSONArray )options ) {
					if ( !( optionObj instanceof JSONObject ) ) {
						localizedOptions.add( optionObj );
						continue;
					}
					JSONObject option = new JSONObject( ( JSONObject )optionObj );
					// An option without label text likewise shows its value, so every object
					// option ends up with a string label.
					String optionDefaultLabel =
							Objects.toString( option.get( "value" ), "" );
					option.put( "label",
							LocaleTexts.resolveText( option.get( "label" ), locale,
									optionDefaultLabel ) );
					localizedOptions.add( option );
				}
				field.put( "options", localizedOptions );
			}
			resolved.add( field );
		}
		return resolved;
	}

	/**
	 * fields の各項目のラベル、およびラベルを持つ各選択肢のラベルが
	 * 必須言語をすべて定義しているかを検証する。
	 *
	 * @return 不正な場合、不正箇所を示す文字列、正常ならnull。
	 */
	public String validate() {
		// Returns at the first problem found, scanning fields and then each field's options in
		// array order.
		for ( int i = 0; i < fields.size(); i++ ) {
			if ( !( fields.get( i ) instanceof JSONObject ) ) {
				continue;
			}
			JSONObject field = ( JSONObject )fields.get( i );
			// The path names a field by its key, or by its index when the key is absent; e.g. a
			// second field with no key whose label lacks ko gives "screen.json: fields[1].label".
			String pathPrefix =
					"fields[" + Objects.toString( field.get( "key" ), String.valueOf( i ) ) + "]";
			// Every object field needs a full label map, so a plain string label fails even when
			// it is not blank.
			if ( !LocaleTexts.hasAllLocales( field.get( "label" ) ) ) {
				return "screen.json: " + pathPrefix + ".label";
			}

			Object options = field.get( "options" );
			if ( !( options instanceof JSONArray ) ) {
				continue;
			}
			JSONArray optionArray = ( JSONArray )options;
			for ( int j = 0; j < optionArray.size(); j++ ) {
				if ( !( optionArray.get( j ) instanceof JSONObject ) ) {
					continue;
				}
				JSONObject option = ( JSONObject )optionArray.get( j );
				// Options without a label key pass, since localizeFields falls back to their
				// value.
				if ( option.containsKey( "label" )
						&& !LocaleTexts.hasAllLocales( option.get( "label" ) ) ) {
					return "screen.json: " + pathPrefix + ".options["
							+ Objects.toString( option.get( "value" ), String.valueOf( j ) ) + "].label";
				}
			}
		}
		return null;
	}

	/** 証明書エラー無視欄がcheckboxタイプで提供されているかどうかを返す。 */
	public boolean hasIgnoreCertCheckbox() {
		// This method and hasIgnoreCertNonCheckbox can both return true when several fields share
		// the key ignoreCertError with different types.
		for ( Object item : fields ) {
			if ( !( item instanceof JSONObject ) ) {
				continue;
			}
			JSONObject field = ( JSONObject )item;
			if ( !isIgnoreCertField( field ) ) {
				continue;
			}
			if ( "checkbox".equals( field.get( "type" ) ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 証明書エラー無視欄がcheckboxタイプ以外で提供されているかどうかを返す。
	 */
	public boolean hasIgnoreCertNonCheckbox() {
		for ( Object item : fields ) {
			if ( !( item instanceof JSONObject ) ) {
				continue;
			}
			JSONObject field = ( JSONObject )item;
			if ( !isIgnoreCertField( field ) ) {
				continue;
			}
			if ( !"checkbox".equals( field.get( "type" ) ) ) {
				return true;
			}
		}
		return false;
	}

	/** keyが"ignoreCertError"であることのみで証明書エラー無視欄と判断する。 */
	private static boolean isIgnoreCertField( JSONObject field ) {
		// The comparison is exact and case-sensitive, and a non-string key never matches.
		return "ignoreCertError".equals( field.get( "key" ) );
	}

	public boolean isShowTimeCalc() {
		return showTimeCalc;
	}

	public boolean isShowProxy() {
		return showProxy;
	}

}
