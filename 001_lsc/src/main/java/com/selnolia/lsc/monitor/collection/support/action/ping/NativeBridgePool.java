/*
 * Keeps one shared commons-pool GenericObjectPool of icmp4j NativeBridge objects made by
 * NativeBridgePoolFactory. initPool must run before borrowBridge because the pool is built only
 * there, and only when PlatformUtil reports OS family code 1. Borrowed bridges go back through
 * returnBridge.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.icmp4j.platform.NativeBridge;
import org.icmp4j.util.PlatformUtil;

/**
 * ICMP ネイティブ用の NativeBridge を管理するプールクラス
 */
public class NativeBridgePool {
	protected static NativeBridgePool instance = null;

	private GenericObjectPool pool = null;

	public static NativeBridgePool getInstance() {
		if (instance == null) {
			instance = new NativeBridgePool();
		}

		return instance;
	}

	protected NativeBridgePool() {}

	/**
	 * コネクションプールの初期化
	 */
	public void initPool() {

		PlatformUtil.initialize();
		int osFamilyCode = PlatformUtil.getOsFamilyCode();

		/* プールの作成は OS ファミリーコードが 1 の場合のみ */
		if (osFamilyCode == 1 && pool == null) {
			GenericObjectPool.Config conf = new GenericObjectPool.Config();
			// A negative maxActive puts no cap on bridges lent out at once, and up to 20 returned
			// bridges stay idle for reuse.
			conf.maxActive = -1;
			conf.maxIdle = 20;
			pool = new GenericObjectPool(new NativeBridgePoolFactory(), conf);
		}
	}

	/**
	 * コネクションの取得
	 */
	public synchronized NativeBridge borrowBridge() throws Exception {
		NativeBridge nativeBridge = (NativeBridge) pool.borrowObject();
		return nativeBridge;
	}

	/**
	 * コネクションの戻し作業
	 */
	public synchronized void returnBridge(NativeBridge nativeBridge) throws Exception {
		if (nativeBridge != null) {
			pool.returnObject(nativeBridge);
		}
	}

	/**
	 * プール内のコネクションを初期化
	 */
	public void clearPool() {
		if (pool != null) {
			pool.clear();
		}
	}

}
