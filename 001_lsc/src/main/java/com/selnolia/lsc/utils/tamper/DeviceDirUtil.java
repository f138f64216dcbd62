package com.selnolia.lsc.utils.tamper;

import java.io.File;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * device_id 디렉터리 구조 판별 유틸.
 */
public final class DeviceDirUtil {
	
	/** Logger */
	private static final Logger logger = LogManager.getLogger(DeviceDirUtil.class);
	
	/**
	 * Holds only static methods and is never instantiated.
	 */
	private DeviceDirUtil() {}

	/**
	 * 수집 파일의 부모 디렉터리가 숫자형인지 판별한다.
	 * 
	 * @param file 수집 대상 파일
	 * @return 부모 디렉터리가 숫자형이면 true
	 */
	public static boolean hasNumericDeviceDir(final File file) {
		if (file == null || file.getParentFile() == null) {
			return false;
		}

		// isDigits accepts only digit characters, so "-1", "1.0" and "" give false.
		return NumberUtils.isDigits(file.getParentFile().getName());
	}

	/**
	 * 수집 파일의 설비 유형 디렉터리명을 반환한다.
	 * 
	 * @param file 수집 대상 파일
	 * @return 설비 유형 디렉터리명, 없으면 공백 문자열
	 */
	public static String getCollectType(final File file) {
		if (file == null || file.getParentFile() == null || file.getParentFile().getParentFile() == null) {
			return "";
		}

		return file.getParentFile().getParentFile().getName();
	}
	
	/**
	 * 수집 파일의 부모 디렉터리에서 device_id를 추출한다.
	 *
	 * - 숫자형 디렉터리명이면 해당 값을 device_id로 사용한다.
	 * - 숫자 추출 실패 시 0(fallback)을 사용한다.
	 *
	 * @param file 수집 대상 파일
	 * @return 추출 device_id, 추출 실패 시 0
	 */
	public static int getDeviceId(final File file) {
		if (file == null || file.getParentFile() == null) {
			return 0;
		}

		final String deviceName = file.getParentFile().getName();
		if (!NumberUtils.isDigits(deviceName)) {
			logger.warn("device_id parse failed, fallback to 0: path={}, dirName={}", file.getAbsolutePath(), deviceName);
			return 0;
		}

		// isDigits also accepts strings beyond int range, such as "99999999999". toInt then
		// returns the default 0, with no warning logged.
		return NumberUtils.toInt(deviceName, 0);
	}
}
