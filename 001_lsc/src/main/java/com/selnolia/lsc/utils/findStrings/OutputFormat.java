/*
 * Names the three output formats StringFinder's format field can hold.
 */
package com.selnolia.lsc.utils.findStrings;

public enum OutputFormat {
	MARKDOWN,
	XML,
	JSON,
}
