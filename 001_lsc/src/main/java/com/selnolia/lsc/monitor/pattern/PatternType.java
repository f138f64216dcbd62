/*
 * Maps the numeric pattern codes 0 to 4 to enum constants and back, and any code outside that
 * range maps to PATTERN_OFF.
 */
package com.selnolia.lsc.monitor.pattern;

public enum PatternType {
	PATTERN_OFF(0), 
	PATTERN1(1), 
	PATTERN2(2), 
	PATTERN3(3), 
	PATTERN4(4);

	private int value;

	private PatternType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static PatternType fromString(String x) {
		// Non-numeric text such as "abc" throws NumberFormatException instead of falling back.
		Integer x2 = Integer.valueOf(x);
		return PatternType.fromValue(x2);
	}

	public static PatternType fromValue(int x) {

		switch (x) {
		case 0:
			return PatternType.PATTERN_OFF;
		case 1:
			return PatternType.PATTERN1;
		case 2:
			return PatternType.PATTERN2;
		case 3:
			return PatternType.PATTERN3;
		case 4:
			return PatternType.PATTERN4;
		}

		// Out-of-range codes, such as 7 or -1, end up here.
		return PatternType.PATTERN_OFF;
	}

}
