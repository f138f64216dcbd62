package com.selnolia.lsc.sync;

/**
 *
 * <pre>
 * 同期に失敗した時の例外
 * </pre>
 *
 *
 */
public class SyncException extends Exception {

	/**
	 * コンストラクタ
	 * 
	 * @param message エラー情報
	 */
	public SyncException(String message) {
		// Carries the server's message. Being checked, it must be handled by syncFirstRelay.
		super(message);
	}
}
