/*
 * Turns a text that is either a plain string or a map from language code to string into one
 * display string, and checks that such a map covers every required language. resolveText builds a
 * lookup order from the display language, a fixed fallback list and the map's own keys, and
 * resolveLanguage supplies the first entry of that order.
 */
package com.selnolia.lsc.collect.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON記述の言語別文字列を指定ロケールで解決する。
 */
public final class LocaleTexts {

	/** 収集項目の表示名で参照可能とする言語 */
	private static final String[] supportedLocales = { "ja", "en", "ko" };

	/** 表示ロケールに対応する文字列が無い場合のフォールバック言語順 */
	private static final String[] fallbackLocales = { "en", "ja" };

	/**
	 * 言語別文字列({"ja":"...","en":"..."})またはプレーンな文字列を取得する。
	 *
	 * @param value 言語別文字列または文字列
	 * @param locale 表示ロケール
	 * @param defaultText 未指定時に返す文字列
	 * @return 解決済みの文字列
	 */
	public static String resolveText( Object value, Locale locale,
			String defaultText ) {
		// A blank plain string such as "  " counts as unset and yields defaultText.
		if ( value instanceof String ) {
			return StringUtils.isBlank( ( String )value ) ? defaultText : ( String )value;
		}
		if ( !( value instanceof Map ) ) {
			return defaultText;
		}

		Map<?, ?> texts = ( Map<?, ?> )value;
		// The map's keys are sorted so the pick among the remaining languages is stable; for
		// example, if only ko and zh have text and the resolved display language is neither, ko is
		// picked.
		List<String> localeOrder = new ArrayList<>();
		List<String> extraLocales = new ArrayList<>();
		for ( Object key : texts.keySet() ) {
			extraLocales.add( String.valueOf( key ) );
		}
		Collections.sort( extraLocales );

		// Codes can repeat, e.g. display language ja with keys {en, ja} gives ja, en, ja, en, ja;
		// a repeat only costs another lookup.
		localeOrder.add( resolveLanguage( locale ) );
		Collections.addAll( localeOrder, fallbackLocales );
		localeOrder.addAll( extraLocales );

		for ( String localeCode : localeOrder ) {
			Object text = texts.get( localeCode );
			if ( text instanceof String && StringUtils.isNotBlank( ( String )text ) ) {
				return ( String )text;
			}
		}
		return defaultText;
	}

	/**
	 * 言語別文字列が必須言語({"ja","en","ko"})を完全に定義しているか確認する。
	 *
	 * @param localizedName 言語別文字列
	 * @return 全言語で文字列が定義されている場合はtrue
	 */
	public static boolean hasAllLocales( Object localizedName ) {
		if ( !( localizedName instanceof Map ) ) {
			return false;
		}
		Map<?, ?> texts = ( Map<?, ?> )localizedName;
		for ( String localeCode : supportedLocales ) {
			Object text = texts.get( localeCode );
			if ( !( text instanceof String ) || StringUtils.isBlank( ( String )text ) ) {
				return false;
			}
		}
		return true;
	}

	/** 表示ロケールの言語が日本語(ja)、英語(en)、韓国語(ko)ならそれを、それ以外はデフォルトロケールの言語を返す。 */
	private static String resolveLanguage( Locale locale ) {
		// A null or unsupported locale falls through to the JVM default language, which is
		// returned even when it is not ja, en or ko.
		String lang = locale == null ? "" : locale.getLanguage();
		for ( String supported : supportedLocales ) {
			if ( supported.equals( lang ) ) {
				return lang;
			}
		}
		return java.util.Locale.getDefault().getLanguage();
	}

}
