/*
 * Abstract base for parsers, giving subclasses a shared UTF-8 charset.
 */
package com.selnolia.lsc.scoop.parser;

import java.nio.charset.Charset;

public abstract class BaseParser {

	protected final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
	public BaseParser() {
	}
	
}
