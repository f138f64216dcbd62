package com.selnolia.lsc.utils.csv;

/**
 * CSV Formula Injection 중립화 및 복원 유틸리티.
 */
public final class CsvInjectionGuard {

	/**
	 * CSV 셀 값이 수식 계산 시작 문자로 해석되지 않도록 작은 따옴표 방어 문자열을 붙입니다.
	 * @param value 원본 값
	 * @return 중립화된 값
	 */
	public static String neutralize(String value) {
		if (value != null && value.length() > 0) {
			// A leading quote is also escaped, so "'abc" becomes "''abc" and restore gives "'abc"
			// back.
			if (value.charAt(0) == '\'' || "=+-@\t\r".indexOf(value.charAt(0)) >= 0) {
				return "'" + value;
			}
		}
		return value;
	}

	/**
	 * CSV 셀 값이 수식 계산 시작 문자로 해석될 경우를 방지하는 작은 따옴표 방어 문자열을 복원합니다.
	 * @param value 방어 처리된 값
	 * @return 복원된 원본 값
	 */
	public static String restore(String value) {
		if (value != null && value.length() >= 2 && value.charAt(0) == '\'') {
			// "'x" stays unchanged, so restore(neutralize(v)) always equals v.
			if (value.charAt(1) == '\'' || "=+-@\t\r".indexOf(value.charAt(1)) >= 0) {
				return value.substring(1);
			}
		}
		return value;
	}

	/**
	 * 배열의 모든 셀 값을 중립화합니다.
	 * @param values 원본 값 배열
	 * @return 중립화된 값 배열
	 */
	public static String[] neutralizeAll(String[] values) {
		// Null elements pass through as null; the array itself must not be null.
		String[] neutralizedValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			neutralizedValues[i] = neutralize(values[i]);
		}
		return neutralizedValues;
	}

	/**
	 * 배열의 모든 셀 값의 이스케이프를 복원합니다.
	 * @param values 방어 처리된 값 배열
	 * @return 복원된 원본 값 배열
	 */
	public static String[] restoreAll(String[] values) {
		String[] restoredValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			restoredValues[i] = restore(values[i]);
		}
		return restoredValues;
	}
}
