package com.selnolia.lsc.monitor.engine.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Map;

/**
 * 실패한 파일의 재로딩 옵션 상태를 관리한다.
 * 
 */
public class FailedFileReloadPolicy {
	private static FailedFileReloadPolicy instance = null;
	private boolean reloaded = false;
	private boolean reloadEnabled = false;
	private Map<String, Integer> retryCounts = Maps.newHashMap();

	/**
	 * The option is read once; later config changes are not seen by this instance.
	 */
	protected FailedFileReloadPolicy() {
		if (ApplicationConfigUtil.isNristReLoadFailedFileEnabled()) {
			this.reloadEnabled = true;
		}
	}
	/**
	 * FailedFileReloadPolicy 싱글톤 인스턴스 얻는다.
	 * @return FailedFileReloadPolicy 싱글톤 인스턴스 
	 */
	public static FailedFileReloadPolicy getInstance() {
		if (instance == null) {
			synchronized (FailedFileReloadPolicy.class) {
				if (instance == null) {
					instance = new FailedFileReloadPolicy();
				}
			}
		}
		return instance;
	}

	/**
	 * 옵션이 설정되었는지 여부를 확인한다.
	 * @return 옵션이 설정되었음: true, 옵션이 설정 되지 않았음: false
	 */
	public boolean isReloadEnabled() {
		return this.reloadEnabled;
	}

	/**
	 * Only FPT and FPS, in any case, can be reloaded; any other type returns false whatever the
	 * option. A null type throws.
	 */
	public boolean isReloadEnabledFor(String collectType) {
		if (!(collectType.equalsIgnoreCase("FPT") 
				|| collectType.equalsIgnoreCase("FPS"))) {
			return false;
		}
		return this.reloadEnabled;	
	}

	/**
	 * 마킹 설정을 한다.
	 * true: 마킹이 되어 있음, false: 마킹이 되지 않음 
	 */
	public void markReloaded() {
		this.reloaded = true;
	}
	/**
	 * 마킹이 설정되었는지 여부를 확인한다.
	 * @return 마킹이 되었음: true, 마킹이 되지 않았음: false
	 */
	public boolean isReloaded() {
		return this.reloaded;
	}

}
